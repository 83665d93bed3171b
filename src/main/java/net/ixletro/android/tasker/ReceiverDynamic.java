/*
 * Each instance pairs a profile, or none, with an ordered flag; markSticky arms a one-time skip of
 * the replayed sticky delivery, and every other delivery becomes one sendSystemEvent call.
 */
package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver the service registers at run time for the system broadcasts its states and events
 * need. Each broadcast goes to the service as a system event, tagged with the profile it was
 * registered for (or -1). A receiver registered while a sticky broadcast was already present is
 * marked, and that first replayed delivery is skipped since the service reads sticky values
 * itself when it starts.
 */
class ReceiverDynamic extends BroadcastReceiver {

	private final boolean ordered;
	private final ContextData profile;
	private boolean sticky = false;

	ReceiverDynamic(boolean ordered, ContextData profile) {
		this.ordered = ordered;
		this.profile = profile;
	}

	void markSticky() {
		sticky = true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The flag is cleared on the first skip, so at most one replay is dropped and later sticky
		// deliveries pass.
		if (sticky && isInitialStickyBroadcast()) {
			sticky = false;
			return;
		}
		MonitorService.sendSystemEvent(context, intent, profile == null ? -1 : profile.getId());
		// An ordered receiver for a profile event keeps the broadcast from lower-priority receivers.
		if (ordered && profile != null && isOrderedBroadcast())
			abortBroadcast();
	}
}
