/*
 * The preferences name comes from PrefKeys.MAIN, so both constants name the same file. DATA_DIR is
 * a bare folder name, not a path.
 */
package net.ixletro.android.tasker;

/**
 * Names the app keeps its files under.
 */
public final class Consts
{
	private Consts() {}

	/** The shared preferences file of the app's settings. */
	public static final String PREFERENCES_SHARED_NAME = PrefKeys.MAIN;

	/** The app's folder on external storage (licence backup, user backups). */
	public static final String DATA_DIR = "Tasker";
}
