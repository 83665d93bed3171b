package net.ixletro.android.tasker;

/**
 * The page the main screen opens on when none was stored.
 */
public enum HomeTab {
	DEFAULT
}
