/*
 * Looks up the WiMAX system service by name and reads its state by reflection; a missing service
 * or any failure gives 4.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/**
 * The WiMAX radio of devices that have one (system service "wimax"): 0 disabling, 1 disabled,
 * 2 enabling, 3 enabled, 4 unknown.
 */
final class WimaxHelper {

	private WimaxHelper() {
	}

	private static Object service(Context context) {
		try {
			// Looked up again on every call; a throw from getSystemService counts as no service.
			return context.getSystemService("wimax");
		} catch (Exception e) {
			return null;
		}
	}

	static boolean isSupported(Context context) {
		return service(context) != null;
	}

	static int getState(Context context) {
		Object wimax = service(context);
		if (wimax == null)
			return 4;
		try {
			// Returned as the manager reports it, with no range check on the value.
			return (Integer) wimax.getClass().getMethod("getWimaxState").invoke(wimax);
		} catch (Exception e) {
			Logger.debug("M", "getWimaxState: " + e.toString());
			return 4;
		}
	}
}
