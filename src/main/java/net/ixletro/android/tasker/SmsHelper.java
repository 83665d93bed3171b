/*
 * Two static calls: a version test, and the framework's parsing of an SMS_RECEIVED intent into
 * messages.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/** Reads the messages of an SMS_RECEIVED broadcast. */
final class SmsHelper {

	private SmsHelper() {
	}

	/** Telephony.Sms.Intents.getMessagesFromIntent exists from API 19. */
	static boolean canGetMessages() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
	}

	/**
	 * There is no version check here, so callers test canGetMessages first.
	 */
	static SmsMessage[] getMessages(Intent intent) {
		return Telephony.Sms.Intents.getMessagesFromIntent(intent);
	}
}
