/*
 * Static checks of device state, made through the power service. One reports whether that service
 * exists, which the monitor needs to read the screen state. The other reports whether the device
 * is in doze idle mode right now.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.PowerManager;

/**
 * Device features the monitor depends on: whether the screen state can be read, and whether
 * the device restricts the app from working while the user is away (it then starts with the user
 * treated as absent until the screen comes on).
 */
final class FeatureCheck {

	private FeatureCheck() {
	}

	static boolean hasScreenState(Context context) {
		return context.getSystemService(Context.POWER_SERVICE) != null;
	}

	/** True while the device is in an idle (doze) restriction. */
	static boolean isRestricted(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A missing power service counts as not restricted.
		return pm != null && pm.isDeviceIdleMode();
	}
}
