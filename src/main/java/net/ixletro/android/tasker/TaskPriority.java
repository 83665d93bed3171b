/*
 * Bounds of a task priority, both ends inclusive: 0 and 50 pass, 51 fails.
 */
package net.ixletro.android.tasker;

/** The range of a task's priority. */
final class TaskPriority {

	static final int MIN = 0;
	static final int MAX = 50;

	private TaskPriority() {
	}

	static boolean isInRange(int priority) {
		return priority >= MIN && priority <= MAX;
	}
}
