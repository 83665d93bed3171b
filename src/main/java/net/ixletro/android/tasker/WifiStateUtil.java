/*
 * Tells whether the platform and a given WifiManager allow wifi scanning while wifi itself is off.
 */
package net.ixletro.android.tasker;

import android.net.wifi.WifiManager;
import android.os.Build;

/** Wifi scan-always mode: scanning while wifi is off (API 18 on). */
final class WifiStateUtil {

	private WifiStateUtil() {
	}

	static boolean isAlwaysScanSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	static boolean isScanAlwaysAvailable(WifiManager wifiManager) {
		// A null manager reads as not available. The SDK check is left to isAlwaysScanSupported,
		// because isScanAlwaysAvailable only exists from API 18.
		return wifiManager != null && wifiManager.isScanAlwaysAvailable();
	}
}
