/*
 * Lists the four orders a project's scene list can be shown in.
 */
package net.ixletro.android.tasker;

/**
 * Orders of a project's scene list; User is the order the user dragged them into.
 */
public enum SceneSort {
	User, Alpha, Created, Edited
}
