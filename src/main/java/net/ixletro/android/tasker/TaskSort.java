/*
 * Four orders, which TaskListAdapter and the widget list pass to getTasksSorted.
 */
package net.ixletro.android.tasker;

/**
 * Orders of a project's task list; User is the order the user dragged them into.
 */
public enum TaskSort {
	User, Alpha, Created, Edited
}
