/*
 * Looks one column up for a phone number through the contacts PhoneLookup filter. Missing input,
 * no match and any exception all give null.
 */
package net.ixletro.android.tasker;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/** Looks up contacts by phone number. */
final class ContactUtils {

	private ContactUtils() {
	}

	/**
	 * The given column (for example "display_name") of the contact with this phone number, or
	 * null when there is none or the contacts can't be read.
	 */
	static String lookupField(ContentResolver resolver, String number, String column) {
		// Null or empty input returns null without querying.
		if (resolver == null || number == null || number.length() == 0)
			return null;
		String value = null;
		try {
			// The number is URI-encoded so characters such as '+' or '#' stay inside the path
			// segment.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			Cursor cursor = resolver.query(uri, new String[] { column }, null, null, null);
			if (cursor != null) {
				// With several matching contacts, only the first row's value is returned.
				if (cursor.moveToFirst())
					value = cursor.getString(0);
				cursor.close();
			}
		} catch (Exception e) {
			// The failure is logged and the null value is returned.
			Logger.warn("M", "contact lookup: " + e.toString());
		}
		return value;
	}
}
