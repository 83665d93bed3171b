/*
 * Maps each internal alarm action to a service event number and starts MonitorService with it.
 * Only the calendar alarm carries an extra, its source. The sent-text result skips the mapping and
 * becomes a system event.
 */
package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Manifest receiver for the service's own alarms: the time alarm (ALARUM), a calendar source's
 * alarm (CALARUM, source in csrc), the end of a profile cooldown (COOLORUM) and the user-absent
 * check (ANOFFCHECKORUM), each becoming the matching service event, and a sent text's result
 * (SMSEY), handed on as a system event. Where the component can't be
 * switched off, {@link #setEnabled(boolean)} turns the forwarding off instead.
 */
public class ReceiverStaticInternal extends BroadcastReceiver {

	/**
	 * volatile so a change made by setEnabled on any thread is seen by the next onReceive.
	 */
	private static volatile boolean enabled = true;

	static void setEnabled(boolean on) {
		enabled = on;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Disabled or action-less broadcasts are dropped before any lookup.
		if (!enabled || action == null)
			return;
		int eventType;
		// Example: CALARUM gives event 9988 and copies csrc; ALARUM gives 9998 with no extras.
		if (action.equals("net.ixletro.android.tasker.ALARUM"))
			eventType = 9998;
		else if (action.equals("net.ixletro.android.tasker.CALARUM"))
			eventType = 9988;
		else if (action.equals("net.ixletro.android.tasker.COOLORUM"))
			eventType = 9984;
		else if (action.equals("net.ixletro.android.tasker.ANOFFCHECKORUM"))
			eventType = 9999;
		else if (action.equals("net.ixletro.android.tasker.SMSEY")) {
			// a sent text's result from the radio, for the Text Sent and Text Send Failed events
			MonitorService.sendSystemEvent(context, new Intent(intent).putExtra("rcvres", getResultCode()), -1);
			return;
		} else {
			Logger.warn("M", "internal receiver: unknown action " + action);
			return;
		}
		Intent service = new Intent(context, MonitorService.class);
		service.putExtra("eventType", eventType);
		// A calendar alarm without csrc passes -1 as its source.
		if (eventType == 9988)
			service.putExtra("csrc", intent.getIntExtra("csrc", -1));
		MonitorService.startMonitorService(context, service);
	}
}
