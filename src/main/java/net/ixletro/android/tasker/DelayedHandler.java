/*
 * Runs the deferred dock and USB state collection. Any message it receives, whatever its contents,
 * adds the states to the set given at construction. It then passes that same set, with the forced
 * flag, to MonitorService.onCollectionChanged.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

import java.util.Set;

/**
 * Delayed form of the service's dock/USB check: when its message comes due it collects the dock
 * (8) and USB states into the given set and stores them as state list 4.
 */
class DelayedHandler extends Handler {

	private final MonitorService service;
	private final Set states;
	private final boolean forced;

	DelayedHandler(MonitorService service, Set states, boolean forced) {
		this.service = service;
		this.states = states;
		this.forced = forced;
	}

	@Override
	public void handleMessage(Message msg) {
		// The set is changed in place, so the caller's set also holds the added states.
		if (MonitorService.dockConnected)
			states.add(8);
		USBHandler.addStates(service, states);
		MonitorService.onCollectionChanged(service, 4, states, forced);
	}
}
