/*
 * Preference defaults kept in one place, so every reader falls back to the same value.
 */
package net.ixletro.android.tasker;

/**
 * Default values of preferences that are read in more than one place.
 */
public final class PrefDefaults {
	/** Index into ProfileSort.values(): the user's own order. */
	public static final int PROFILE_SORT = 0;

	private PrefDefaults() {}
}
