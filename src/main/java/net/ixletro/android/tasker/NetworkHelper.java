/*
 * Asks ConnectivityManager by reflection which interfaces and patterns can be tethered, and
 * whether mobile data is on. Every query goes through call, which turns a missing manager, a
 * missing method or any thrown exception into null after a debug log. strings then turns any
 * answer that isn't a String array into null. The package methods map that null to a fixed
 * default: false, an empty array or a null pattern.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.net.ConnectivityManager;

import java.lang.reflect.Method;

/**
 * Tethering and mobile data as the connectivity service reports them. These are framework
 * methods that not every platform version lets an app reach; each call says "not supported" (or
 * gives null/false) when it can't.
 */
final class NetworkHelper {

	private NetworkHelper() {
	}

	/**
	 * Looks up only public methods without parameters; any failure, including one thrown inside
	 * the invoked method, is logged and answered with null.
	 */
	private static Object call(Object target, String name) {
		if (target == null)
			return null;
		try {
			Method m = target.getClass().getMethod(name);
			return m.invoke(target);
		} catch (Exception e) {
			Logger.debug("M", "connectivity " + name + ": " + e.toString());
			return null;
		}
	}

	private static ConnectivityManager cm(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static String[] strings(Object o) {
		return o instanceof String[] ? (String[]) o : null;
	}

	static boolean isWifiTetherSupported(Context context) {
		// Supported only when the pattern list is present and has at least one entry.
		String[] regexs = strings(call(cm(context), "getTetherableWifiRegexs"));
		return regexs != null && regexs.length > 0;
	}

	static boolean isUsbTetherSupported(Context context) {
		String[] regexs = strings(call(cm(context), "getTetherableUsbRegexs"));
		return regexs != null && regexs.length > 0;
	}

	/** One regular expression matching any USB tethering interface name, or null. */
	static String getUsbRegex(Context context) {
		String[] regexs = strings(call(cm(context), "getTetherableUsbRegexs"));
		if (regexs == null || regexs.length == 0)
			return null;
		StringBuilder sb = new StringBuilder();
		// Each pattern is wrapped in a group and the groups are joined with "|". Patterns "usb\d"
		// and "rndis\d" give "(usb\d)|(rndis\d)", which matches a name fitting either one.
		for (String r : regexs) {
			if (sb.length() > 0)
				sb.append("|");
			sb.append("(").append(r).append(")");
		}
		return sb.toString();
	}

	/** The interfaces ready to be tethered (empty when unknown). */
	static String[] getTetherableInterfaces(Context context) {
		String[] ifaces = strings(call(cm(context), "getTetherableIfaces"));
		// Never null, so callers can loop over the answer without a check.
		return ifaces == null ? new String[0] : ifaces;
	}

	static boolean canToggleMobileData() {
		try {
			// Only checks that the method exists, without calling it; any lookup failure means no
			// switch.
			ConnectivityManager.class.getMethod("setMobileDataEnabled", boolean.class);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static boolean isMobileDataEnabled(ConnectivityManager connectivityManager) {
		Object o = call(connectivityManager, "getMobileDataEnabled");
		// Anything but a Boolean true, including a failed lookup, counts as off.
		return o instanceof Boolean && (Boolean) o;
	}
}
