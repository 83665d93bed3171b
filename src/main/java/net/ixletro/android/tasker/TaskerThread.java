/*
 * Renames the calling thread to "Tasker." plus a short name, for example "Tasker.M".
 */
package net.ixletro.android.tasker;

/** Names the current thread after the app part running on it (for example "M" for the monitor). */
final class TaskerThread {

	private TaskerThread() {
	}

	static void register(String name) {
		Thread.currentThread().setName("Tasker." + name);
	}
}
