/*
 * A Handler holding the MonitorService; every message, whatever its what, calls
 * checkMessages(true) on that service.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Callback of the SMS/MMS content observer: after the observer's settle delay it has the
 * service re-read the unread messages and dispatch any change.
 */
class SmsContentHandler extends Handler {

	private final MonitorService service;

	SmsContentHandler(MonitorService service) {
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		service.checkMessages(true);
	}
}
