/*
 * Tags an edited action as coming from the user interface or from a task.
 */
package net.ixletro.android.tasker;

/**
 * Where an action being edited comes from.
 */
public enum ActionSource {
	UI, Task
}
