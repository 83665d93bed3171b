/*
 * Reads the hotspot state by reflection and maps whatever comes back onto one 0 to 4 scale, with 4
 * for a missing manager or any failure.
 */
package net.ixletro.android.tasker;

import android.net.wifi.WifiManager;

/**
 * The wifi hotspot (AP) state: 0 disabling, 1 disabled, 2 enabling, 3 enabled, 4 failed or
 * unknown. Newer platforms number the states from 10; they are brought to the same scale.
 */
final class WifiApHelper {

	private WifiApHelper() {
	}

	static int getApState(WifiManager wifiManager) {
		if (wifiManager == null)
			return 4;
		try {
			// The method is looked up by reflection, so a missing method, an access error or a bad
			// cast all land in the catch below.
			int state = (Integer) wifiManager.getClass().getMethod("getWifiApState").invoke(wifiManager);
			// Example: a reported 13 becomes 3; a value still outside 0..4 after the shift, such
			// as 5 or -1, gives 4.
			if (state >= 10)
				state -= 10;
			return state >= 0 && state <= 4 ? state : 4;
		} catch (Exception e) {
			Logger.debug("M", "getWifiApState: " + e.toString());
			return 4;
		}
	}
}
