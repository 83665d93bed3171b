package net.ixletro.android.tasker;

/**
 * Where a button places its icon relative to its text.
 */
public enum IconAlignment {
    Left
}
