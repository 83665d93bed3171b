/*
 * Tells the run log whether an entry concerns a profile, task or action.
 */
package net.ixletro.android.tasker;

/**
 * Kinds of run log entries.
 */
public enum RunLogEntryType {
	Profile, Task, Action
}
