/*
 * One static check made before the user-absent checks run. It returns true when the power service
 * can't be had, so a missing service never blocks the checks.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.PowerManager;

/**
 * Whether the user-absent checks may run now: not while the device is in power-save mode, as
 * the platform then holds back location and scans anyway.
 */
final class PowerState {

	private PowerState() {
	}

	static boolean isCheckAllowed(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm == null || !pm.isPowerSaveMode();
	}
}
