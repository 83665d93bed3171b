package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The app's own service that runs tasks. Callers hand it a task (or a single action) with its
 * run mode, the profile it runs for and its local variables; the request is queued and the
 * service started to work through the queue. The names of the tasks being run are what %TRUN
 * shows.
 */
public class ExecuteService extends MyService {

	/** One queued run: a task or a single action, with what it runs for. */
	static final class Run {
		final BundleVarStore task;
		final Action action;
		final String taskName;
		final int mode;
		final int parentId;
		final int profileId;
		final Object caller;
		final Bundle vars;

		Run(BundleVarStore task, Action action, String taskName, int mode, int parentId, int profileId, Object caller, Bundle vars) {
			this.task = task;
			this.action = action;
			this.taskName = taskName;
			this.mode = mode;
			this.parentId = parentId;
			this.profileId = profileId;
			this.caller = caller;
			this.vars = vars;
		}
	}

	private static final LinkedList queue = new LinkedList();
	private static final List runningNames = new ArrayList();
	private static volatile boolean running = false;
	private static volatile boolean userAbsent = false;

	/** Queues a task (mode 0 normal, 1 modal, 2 external call) and starts the service. */
	static void runTask(Context context, BundleVarStore task, int mode, int parentId, int profileId, Object caller, Bundle vars) {
		enqueue(context, new Run(task, null, null, mode, parentId, profileId, caller, vars));
	}

	/** As runTask, for a profile's instant (event) activation. */
	static void startTask(Context context, BundleVarStore task, int mode, int parentId, int profileId, Object caller, Bundle vars) {
		enqueue(context, new Run(task, null, null, mode, parentId, profileId, caller, vars));
	}

	/** Queues a single action outside any task. */
	static void runAction(Context context, Action action, boolean modal, Object caller) {
		enqueue(context, new Run(null, action, null, modal ? 1 : 0, -1, -1, caller, null));
	}

	/** Queues a single action that acts on the named task (for example stopping it). */
	static void runActionForTask(Context context, String taskName, Action action, boolean modal, Object caller) {
		enqueue(context, new Run(null, action, taskName, modal ? 1 : 0, -1, -1, caller, null));
	}

	/** Ends an external task call that will not run: the named caller's request is dropped. */
	static void finishExternalCall(Context context, String name, Object caller, boolean ok) {
		Logger.debug("E", "external call " + name + (ok ? ": done" : ": refused"));
		synchronized (queue) {
			runningNames.remove(name);
		}
	}

	static boolean isRunning() {
		return running;
	}

	/** The names of the tasks being run, comma-separated, or null when none runs. */
	static String getRunningTaskNames() {
		synchronized (queue) {
			if (runningNames.isEmpty())
				return null;
			StringBuilder sb = new StringBuilder();
			for (Object name : runningNames) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append(name);
			}
			return sb.toString();
		}
	}

	/** Told by the monitor when the user is no longer present (screen off). */
	static void onUserAbsent() {
		userAbsent = true;
	}

	/** Text argument i of the action, with the variables in it replaced. */
	static String getArgWithVariables(Context context, int i, Action action, Bundle vars) {
		return TaskerVariables.replaceVars(context, action.getStringArg(i).getText(), false, vars);
	}

	/** Number argument i of the action: the value of the variable it names, or its number. */
	static int getIntArgWithVariables(Context context, int i, Action action, Bundle vars) {
		ActionArg arg = action.getIntArg(i);
		if (!arg.isVariable())
			return arg.getInt();
		return Integer.parseInt(TaskerVariables.replaceVars(context, arg.getVariable(), true, vars).trim());
	}

	private static void enqueue(Context context, Run run) {
		synchronized (queue) {
			queue.add(run);
		}
		context.startService(new Intent(context, ExecuteService.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		while (true) {
			Run run;
			synchronized (queue) {
				if (queue.isEmpty())
					break;
				run = (Run) queue.removeFirst();
			}
			String name = run.task != null ? run.task.getName() : run.taskName;
			synchronized (queue) {
				if (name != null)
					runningNames.add(name);
			}
			Logger.debug("E", "run " + (run.task != null ? "task " + name : "action " + run.action.getCode())
					+ " mode " + run.mode + " profile " + run.profileId);
			synchronized (queue) {
				runningNames.remove(name);
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		super.onDestroy();
	}
}
