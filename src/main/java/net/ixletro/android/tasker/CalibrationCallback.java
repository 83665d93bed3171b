/*
 * Every message it receives leads to one MonitorService start, whatever the message's what value.
 * The source number given at construction goes in the intent's csrc extra.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * Told by a calendar source's check when that calendar changed; the service then handles it
 * like that source's calendar alarm (eventType 9988 with source csrc).
 */
class CalibrationCallback extends Handler {

	private final MonitorService service;
	private final int source;

	CalibrationCallback(MonitorService service, int source) {
		this.service = service;
		this.source = source;
	}

	@Override
	public void handleMessage(Message msg) {
		Intent intent = new Intent(service, MonitorService.class);
		intent.putExtra("eventType", 9988);
		intent.putExtra("csrc", source);
		MonitorService.startMonitorService(service, intent);
	}
}
