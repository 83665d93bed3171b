/*
 * On any message, rechecks missed calls. It then records the outgoing call only while the
 * outgoing-call flag is set; the message's contents are never read.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Callback of the call-log content observer: records missed calls and the newest outgoing call
 * once the call log has settled.
 */
class CallLogContentHandler extends Handler {

	private final MonitorService service;

	CallLogContentHandler(MonitorService service) {
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		service.recordMissedCalls(true);
		if (TaskerVariables.isOutgoingCallFlagged())
			MonitorService.recordOutgoingCall(service, true);
	}
}
