/*
 * Carries out telephony actions for ExecuteService, dispatched by action code. Most branches build
 * an intent and launch it through start. Others call TelecomManager, SmsManager, the
 * blocked-number provider or AudioManager directly. Arguments are read through FileActions.arg so
 * that variables are replaced first, and number lists are split by numbers. The static diverted
 * flag links Divert Calls to a later Revert Call Blocking, across separate runs.
 */
package net.ixletro.android.tasker;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BlockedNumberContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The phone actions: calls and the dialer through call intents and TelecomManager, messages
 * through SmsManager and the messaging intents, blocking through the platform's blocked-number
 * list, diverting by the network's call-forwarding codes, the radio and Bluetooth voice.
 */
final class PhoneActions {

	private static final String TAG = "PhoneActions";
	/** Views of the Contacts action: contacts, favourites, groups, call log. */
	private static final Uri[] CONTACT_VIEWS = {ContactsContract.Contacts.CONTENT_URI, ContactsContract.Contacts.CONTENT_STREQUENT_URI,
			ContactsContract.Groups.CONTENT_URI, CallLog.Calls.CONTENT_URI};
	/** Call-log types for the Call Log action's options after "All" (option 4, Clear All, empties the log). */
	private static final int[] CALL_TYPES = {CallLog.Calls.INCOMING_TYPE, CallLog.Calls.OUTGOING_TYPE, CallLog.Calls.MISSED_TYPE,
			0, CallLog.Calls.BLOCKED_TYPE, CallLog.Calls.VOICEMAIL_TYPE};
	/** Divert Calls set forwarding that Revert Call Blocking must cancel. */
	private static boolean diverted;

	private PhoneActions() {}

	/** Runs the action: true done, false failed (reason logged); an exception fails it with its message. */
	static boolean run(ExecuteService service, Action action, Bundle vars) throws Exception {
		final int code = action.getCode();
		// Fetched up front for the call-control codes; it may be null, which those branches check.
		TelecomManager telecom = (TelecomManager) service.getSystemService(Context.TELECOM_SERVICE);
		switch (code) {
		case 296: {
			// Bluetooth voice: argument 0 starts or stops the SCO link, and the SCO routing flag
			// is set to the same value.
			AudioManager am = (AudioManager) ServiceLocator.getService(service, "audio", TAG, "sco");
			if (am == null)
				return FileActions.fail("no audio service");
			if (action.getBoolArg(0).getValue())
				am.startBluetoothSco();
			else
				am.stopBluetoothSco();
			am.setBluetoothScoOn(action.getBoolArg(0).getValue());
			return true;
		}
		case 252:
			// Opens the system prompt to make the package in argument 0 the default messaging app;
			// the user must confirm it.
			return start(service, new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
					.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, action.getArg(0).getPackage()));
		case 90:
			// With argument 1 on, the call is placed at once; with it off, the dialer only opens
			// with the number filled in.
			return start(service, new Intent(action.getBoolArg(1).getValue() ? Intent.ACTION_CALL : Intent.ACTION_DIAL,
					Uri.fromParts("tel", FileActions.arg(service, 0, action, vars), null)));
		case 910: {
			int type = action.getIntArg(0).getValue();
			// Option 4 (Clear All) deletes every call-log row and logs how many were removed.
			if (type == 4) {
				Logger.info(TAG, service.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null) + " calls cleared from the log");
				return true;
			}
			Intent i = new Intent(Intent.ACTION_VIEW).setType(CallLog.Calls.CONTENT_TYPE);
			// Option 0 shows all calls; options 1-6 map through CALL_TYPES at type-1, so option 3
			// filters to missed calls.
			if (type > 0)
				i.putExtra(CallLog.Calls.EXTRA_CALL_TYPE_FILTER, CALL_TYPES[type - 1]);
			return start(service, i);
		}
		case 909:
			// Argument 0 indexes CONTACT_VIEWS; for example, 1 opens the favourites (strequent)
			// list.
			return start(service, new Intent(Intent.ACTION_VIEW, CONTACT_VIEWS[action.getIntArg(0).getValue()]));
		case 95:
			// Adds each listed number to the platform blocked list; a blank argument adds none.
			for (String n : numbers(FileActions.arg(service, 0, action, vars))) {
				ContentValues v = new ContentValues();
				v.put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, n);
				service.getContentResolver().insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, v);
			}
			info(service, action, 1, "blocked");
			return true;
		case 97: {
			String from = FileActions.arg(service, 0, action, vars);
			// The forwarding code has no per-number form, so a source other than empty or '*' only
			// gets a log note.
			if (from.length() > 0 && !from.equals("*"))
				Logger.info(TAG, "the network diverts calls from all numbers, not only " + from);
			// Dials the standard unconditional-forwarding code **21*target#. diverted records
			// whether the dial could be started, not whether the network accepted it.
			diverted = start(service, new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", "**21*" + FileActions.arg(service, 1, action, vars) + "#", null)));
			info(service, action, 2, "diverted to " + action.getStringArg(1).getValue());
			return diverted;
		}
		case 99: {
			String match = FileActions.arg(service, 0, action, vars);
			// An empty match clears the whole blocked list, and the unblock loop below then gets
			// no numbers.
			if (match.length() == 0)
				service.getContentResolver().delete(BlockedNumberContract.BlockedNumbers.CONTENT_URI, null, null);
			for (String n : numbers(match))
				BlockedNumberContract.unblock(service, n);
			// Cancels forwarding with ##21#. If that dial cannot be started, the flag stays set,
			// so a later run tries again.
			if (diverted)
				diverted = !start(service, new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", "##21#", null)));
			info(service, action, 1, "unblocked");
			return true;
		}
		case 111: {
			// Multimedia message through a send intent, with extras for address, subject and body
			// from arguments 0-2.
			Intent i = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra("address", FileActions.arg(service, 0, action, vars))
					.putExtra("subject", FileActions.arg(service, 1, action, vars)).putExtra("sms_body", FileActions.arg(service, 2, action, vars));
			String attachment = FileActions.arg(service, 3, action, vars);
			// The attachment path in argument 3 is resolved through FileActions.file before being
			// turned into a Uri.
			if (attachment.length() > 0)
				i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(FileActions.file(service, attachment)));
			return start(service, i);
		}
		case 250:
			// Opens a compose screen. The recipient list is encoded except for commas and
			// semicolons, which keeps several recipients separate.
			return start(service, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(FileActions.arg(service, 0, action, vars), ",;")))
					.putExtra("sms_body", FileActions.arg(service, 1, action, vars)));
		case 41: {
			SmsManager sms = SmsManager.getDefault();
			String text = FileActions.arg(service, 1, action, vars);
			for (String n : numbers(FileActions.arg(service, 0, action, vars))) {
				// divideMessage splits text over the single-message limit; a 200-character GSM
				// text becomes two parts.
				ArrayList parts = sms.divideMessage(text);
				// the radio answers through the last part's intent; the monitor raises Text Sent or Text Send Failed
				ArrayList sent = new ArrayList();
				// Only the last part carries a sent intent, so one broadcast per recipient reports
				// the whole message. The tel: data keeps each recipient's PendingIntent distinct
				// despite request code 0.
				for (int p = 0; p < parts.size(); p++)
					sent.add(p < parts.size() - 1 ? null : android.app.PendingIntent.getBroadcast(service, 0,
							new Intent("net.ixletro.android.tasker.SMSEY", Uri.parse("tel:" + n), service, ReceiverStaticInternal.class),
							android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE));
				sms.sendMultipartTextMessage(n, null, parts, sent, null);
				// With argument 2 on, each recipient's message is also written into the sent box.
				if (action.getBoolArg(2).getValue()) {
					ContentValues v = new ContentValues();
					v.put(Telephony.Sms.ADDRESS, n);
					v.put(Telephony.Sms.BODY, text);
					v.put(Telephony.Sms.DATE, System.currentTimeMillis());
					service.getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, v);
				}
			}
			return true;
		}
		case 42: {
			// Data message: argument 2 becomes UTF-8 bytes, sent to the port in argument 1. The
			// port is narrowed to short, keeping its low 16 bits.
			byte[] data = FileActions.arg(service, 2, action, vars).getBytes(StandardCharsets.UTF_8);
			short port = (short) ExecuteService.getIntArgWithVariables(service, 1, action, vars);
			for (String n : numbers(FileActions.arg(service, 0, action, vars)))
				SmsManager.getDefault().sendDataMessage(n, null, port, data, null, null);
			return true;
		}
		case 733:
			// Succeeds only when a telecom service exists and endCall reports an ended call;
			// otherwise the result is FileActions.fail's.
			return telecom != null && telecom.endCall() || FileActions.fail("no call ended");
		case 734:
			if (telecom == null)
				return FileActions.fail("no telecom service");
			telecom.silenceRinger();
			return true;
		case 731:
			if (telecom == null)
				return FileActions.fail("no telecom service");
			telecom.acceptRingingCall();
			return true;
		case 732:
			// Radio on or off is a reflective setRadio call on the telephony service with argument
			// 0, made only where NetworkUtils reports radio control.
			if (!NetworkUtils.hasRadioControl())
				return FileActions.fail("no radio switch");
			return NetActions.call(service.getSystemService(Context.TELEPHONY_SERVICE), "setRadio", new Class[] {boolean.class},
					action.getBoolArg(0).getValue());
		default:
			// Codes outside this set mean the caller dispatched a non-phone action here.
			throw new IllegalArgumentException("not a phone action: " + code);
		}
	}

	/** Show Info (boolean argument i): a short message naming the numbers of argument 0. */
	private static void info(Context context, Action action, int i, String what) {
		// Argument i is the Show Info switch; the toast is titled with the action's name.
		if (action.getBoolArg(i).getValue())
			AppUtil.showMessage(context, ActionSpecs.getActionName(action.getCode()), action.getStringArg(0).getValue() + " " + what, Toast.LENGTH_SHORT);
	}

	/** Numbers separated by commas, slashes or new lines. */
	private static String[] numbers(String list) {
		// Whitespace around separators is dropped, so ' 123, 456 /789 ' gives 123, 456 and 789. A
		// blank string gives no numbers rather than one empty number.
		return list.trim().length() == 0 ? new String[0] : list.trim().split("\\s*[,/\n]\\s*");
	}

	private static boolean start(Context context, Intent intent) {
		try {
			// A missing activity becomes a logged failure result instead of an exception escaping
			// run.
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		} catch (android.content.ActivityNotFoundException e) {
			return FileActions.fail("no activity for " + intent);
		}
	}
}
