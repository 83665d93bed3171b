/*
 * Last step of the proximity path: ProximityListener posts here, and each message becomes one
 * boolean state change on the service.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Receives the proximity listener's message 0 (arg1 1 = near) and stores it as the proximity
 * state (slot 23, state 125).
 */
class ProximityHandler extends Handler {

	private final MonitorService service;

	ProximityHandler(MonitorService service) {
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		// Other message codes are ignored; arg1 is compared with 1, so any other value counts as
		// far.
		if (msg.what == 0)
			MonitorService.onBooleanStateChanged(service, 23, msg.arg1 == 1, true);
	}
}
