package net.ixletro.android.tasker;

import android.content.Context;

/**
 * Turns an icon name as stored in preferences or profiles (a bare drawable name, a resource
 * path such as "res/drawable/cust_notification.png", or "package:drawable/name") into the bare
 * drawable name to look up.
 */
final class IconResolver {

	private IconResolver() {
	}

	static String resourceName(Context context, String iconName) {
		if (iconName == null)
			return null;
		String name = iconName;
		int slash = name.lastIndexOf('/');
		if (slash != -1)
			name = name.substring(slash + 1);
		int colon = name.lastIndexOf(':');
		if (colon != -1)
			name = name.substring(colon + 1);
		int dot = name.indexOf('.');
		if (dot != -1)
			name = name.substring(0, dot);
		return name;
	}
}
