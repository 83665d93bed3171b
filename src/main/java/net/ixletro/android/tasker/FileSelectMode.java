/*
 * The two kinds of thing a file picker can return.
 */
package net.ixletro.android.tasker;

/**
 * What a file picker picks.
 */
public enum FileSelectMode {
	File, Dir
}
