/*
 * None replaces the clipboard text; Append adds to the end of what is there.
 */
package net.ixletro.android.tasker;

/**
 * Options for copying text to the clipboard.
 */
public enum ClipFlags {
	None, Append
}
