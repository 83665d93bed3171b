/*
 * The ordinals are stored in project data, so the constants must keep their order.
 */
package net.ixletro.android.tasker;

/**
 * Orders of a project's profile list; User is the order the user dragged them into.
 */
public enum ProfileSort {
	User, Alpha, Created, Edited
}
