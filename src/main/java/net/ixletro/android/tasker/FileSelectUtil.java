/*
 * Fills a text field from the contacts, in two steps split across the activity's lifecycle. pick
 * launches the system picker under REQUEST_CONTACT. The activity's onActivityResult checks
 * isRequest, then passes the result and the same field to handleResult. handleResult queries one
 * column of the picked row and writes it into the field.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;

/**
 * Fills a text field from the contacts: pick starts the system's contact picker, handleResult
 * reads the chosen entry and puts its number or name into the field.
 */
public final class FileSelectUtil
{
	private static final String TAG = "FileSelectUtil";

	/** Request code of a contact pick (kept clear of the editors' own codes). */
	static final int REQUEST_CONTACT = 3471;

	/** What handleResult puts into the field: the contact's display name or its phone number. */
	static final int FIELD_NAME = 1;
	static final int FIELD_NUMBER = 2;

	private FileSelectUtil() {}

	/**
	 * Starts the contact picker; phoneNumbers picks one phone number of a contact, otherwise a
	 * contact. The field to fill is given again to handleResult.
	 */
	public static void pick(Activity activity, EditText field, boolean phoneNumbers)
	{
		// A Phone pick returns the Uri of one phone data row; a Contacts pick returns the Uri of a
		// whole contact.
		Intent i = new Intent(Intent.ACTION_PICK,
			phoneNumbers ? ContactsContract.CommonDataKinds.Phone.CONTENT_URI : ContactsContract.Contacts.CONTENT_URI);
		try
		{
			activity.startActivityForResult(i, REQUEST_CONTACT);
		}
		catch (ActivityNotFoundException e)
		{
			// With no picker app, nothing starts and handleResult is never reached.
			Logger.warn(TAG, "pick: no contact picker");
		}
	}

	public static boolean isRequest(int requestCode)
	{
		return requestCode == REQUEST_CONTACT;
	}

	/**
	 * Puts field (FIELD_NUMBER or FIELD_NAME) of the picked entry into the text field, replacing
	 * its text or adding it after a "/" (an alternative in a match pattern). A cancelled pick
	 * changes nothing and gives true; false when the entry couldn't be read.
	 */
	public static boolean handleResult(int requestCode, int resultCode, Intent data, ContentResolver cr,
		EditText editText, int field, boolean replace)
	{
		// requestCode is not looked at here; callers filter with isRequest first. Any non-OK
		// result, cancel included, leaves the field as it was.
		if (resultCode != Activity.RESULT_OK)
			return true;
		Uri uri = data == null ? null : data.getData();
		if (uri == null)
			return false;

		// Any field other than FIELD_NUMBER reads the display name. The column must exist for the
		// picked Uri; a query that throws is logged and gives false.
		String column = field == FIELD_NUMBER ?
			ContactsContract.CommonDataKinds.Phone.NUMBER : ContactsContract.Contacts.DISPLAY_NAME;
		String value = null;
		Cursor c = null;
		try
		{
			c = cr.query(uri, new String[] { column }, null, null, null);
			// Only the first row is read.
			if (c != null && c.moveToFirst())
				value = c.getString(0);
		}
		catch (RuntimeException e)
		{
			Logger.warn(TAG, "handleResult: " + e);
		}
		finally
		{
			if (c != null)
				c.close();
		}
		if (value == null || value.length() == 0)
			return false;

		String old = AppUtil.getText(editText);
		// Example: old text "Bob", value "Ann", replace false gives "Bob/Ann"; with an empty field
		// it is just "Ann".
		editText.setText(replace || old.length() == 0 ? value : old + "/" + value);
		AppUtil.moveCursorToEnd(editText);
		return true;
	}
}
