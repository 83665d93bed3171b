/*
 * Maps an old stored icon index to an icon name by its position in a fixed table.
 */
package net.ixletro.android.tasker;

/**
 * The notification icons of old preferences, which stored the icon as an index (pref ipn) where
 * newer ones store its name.
 */
final class LegacyIcons {

	private static final String[] NAMES = { "cust_notification", "cust_transparent" };

	private LegacyIcons() {
	}

	/** The name of the icon at the old index, or null for an unknown index. */
	static String nameForIndex(int index) {
		// Only 0 and 1 give a name; negative or larger indexes give null.
		return index >= 0 && index < NAMES.length ? NAMES[index] : null;
	}
}
