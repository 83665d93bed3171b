/*
 * Passes a copy of a matching user intent to MonitorService.startMonitorServiceForPid with its
 * profile's id; the label serves only for the log.
 */
package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for one profile's user intent event (599), registered with that event's filter. A
 * matching broadcast goes to the service as a user intent for the profile.
 */
class ReceiverDynamicUser extends BroadcastReceiver {

	private final String label;
	private final ContextData profile;

	ReceiverDynamicUser(String label, ContextData profile) {
		this.label = label;
		this.profile = profile;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Without a profile there is no id to run for, so the broadcast is only logged.
		if (profile == null) {
			Logger.warn("M", "user intent " + label + ": no profile");
			return;
		}
		MonitorService.startMonitorServiceForPid(context, new Intent(intent), profile.getId());
	}
}
