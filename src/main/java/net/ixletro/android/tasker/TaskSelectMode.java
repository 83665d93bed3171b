/*
 * Two modes; only ProfileReplace makes TaskSelectListener delete an old anonymous task.
 */
package net.ixletro.android.tasker;

/**
 * What a chosen task is for.
 */
public enum TaskSelectMode {
	ProfileAddOfType, ProfileReplace
}
