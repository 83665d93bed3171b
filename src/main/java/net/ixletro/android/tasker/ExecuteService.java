/*
 * Work flows from the static entry points through one shared static queue to worker threads.
 * enqueue adds a Run and starts the service, onStartCommand calls startWorker, and each worker's
 * drain repeatedly takes the best Run, wraps it in a TaskState and calls executeTask. executeTask
 * calls step for each action, and step calls runAction for anything that is not a Flow action. The
 * monitor of queue guards the queue and every counter and name set shared between callers and
 * workers; sleepLock serves only to wait and to wake sleepers.
 */
package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's own service that runs tasks. Callers hand it a task (or a single action) with its
 * run mode, the profile it runs for and its local variables; the request is queued and the
 * service started to work through the queue on a worker thread, one task at a time, the
 * highest priority first (first come first among equals). While every worker's task waits
 * (sleepFor), another worker takes the queue, so the waiting tasks run side by side with it. A
 * task's actions run in order with the task's local variables; Flow actions (category 105) are
 * run here, the other categories by their own classes. A failing action stops its task unless
 * it is set to continue on error; the run log records each task's start and end and each
 * failure. The names of the tasks being run are what %TRUN shows.
 */
public class ExecuteService extends MyService {

	/** Broadcast (see broadcastIntent) telling the running service that the tasks were edited. */
	static final String ACTION_REFRESH = "net.ixletro.android.tasker.ACTION_EXECUTE_REFRESH";

	/** One queued run: a task or a single action, with what it runs for. */
	static final class Run {
		/**
		 * Exactly one of task and action is set: runTask and startTask give a task, while
		 * runAction and runActionForTask give an action, with taskName naming the task it acts on.
		 */
		final BundleVarStore task;
		final Action action;
		final String taskName;
		final int mode;
		final int parentId;
		final int profileId;
		final Object caller;
		final Bundle vars;
		final int priority;
		final long seq;

		Run(BundleVarStore task, Action action, String taskName, int mode, int parentId, int profileId, Object caller, Bundle vars) {
			this.task = task;
			this.action = action;
			this.taskName = taskName;
			this.mode = mode;
			this.parentId = parentId;
			this.profileId = profileId;
			this.caller = caller;
			this.vars = vars;
			// single actions are the monitor's own quick jobs: they go before any task
			this.priority = task != null ? task.getPriority() : TaskPriority.MAX;
			// seq is drawn under the queue lock, so runs built on different threads get distinct
			// numbers.
			synchronized (queue) {
				this.seq = nextSeq++;
			}
		}
	}

	/** A task being run: its actions, local variables, and how it ended. */
	static final class TaskState {
		final BundleVarStore task;
		final String name;
		final Bundle vars;
		final int priority;
		/**
		 * 0 for a queued run, and one more for each Perform Task nested inside it.
		 */
		final int depth;
		/** For action index -> the items still to go round. */
		final Map loops = new HashMap();
		boolean ended = false;
		boolean failed = false;
		String returnValue = null;
		boolean returnVars = false;

		TaskState(BundleVarStore task, String name, Bundle vars, int priority, int depth) {
			this.task = task;
			this.name = name;
			this.vars = vars;
			this.priority = priority;
			this.depth = depth;
		}
	}

	/**
	 * Runs in arrival order; takeNext scans it for the highest priority.
	 */
	private static final LinkedList queue = new LinkedList();
	private static final List runningNames = new ArrayList();
	/** Names of tasks told to stop (Stop with a task name). */
	private static final Set stopNames = new HashSet();
	private static final Object sleepLock = new Object();
	private static long nextSeq = 0;
	/**
	 * Set by enqueue and cleared when the last worker finds the queue empty or takeQueuedRuns
	 * empties it; it is volatile so isRunning can read it without the lock.
	 */
	private static volatile boolean running = false;
	private static volatile boolean userAbsent = false;
	/** The workers taking from the queue, and how many of them are in a wait. */
	private static int workers = 0, waiting = 0;

	/** The task whose actions this worker thread is running (the innermost one, for nested tasks). */
	private final ThreadLocal<String> currentTask = new ThreadLocal<String>();
	/**
	 * stopSelf is given the latest start id, so a start that arrives after it keeps the service
	 * running.
	 */
	private volatile int lastStartId;
	private BroadcastReceiver refreshReceiver;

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

	/**
	 * Ends an external task call: ok when its task ran through, not when the call was refused
	 * (the monitor) or the task failed. The run log records which.
	 */
	static void finishExternalCall(Context context, String name, Object caller, boolean ok) {
		Logger.debug("E", "external call " + name + (ok ? ": done" : ": refused or failed"));
		RunLog.logTask(context, AppUtil.getPrefs(context), ok ? "ExtDone" : "ExtRefused", name);
		synchronized (queue) {
			runningNames.remove(name);
		}
	}

	/** Whether tasks are queued or being run. */
	static boolean isRunning() {
		return running;
	}

	/**
	 * Takes the runs queued and not yet started off the queue, oldest first; with the queue empty
	 * nothing counts as running, as when the worker finds it empty.
	 */
	static List takeQueuedRuns() {
		synchronized (queue) {
			List runs = new ArrayList(queue);
			queue.clear();
			running = false;
			return runs;
		}
	}

	/** The names of the tasks being run, comma-separated, or null when none runs. */
	static String getRunningTaskNames() {
		synchronized (queue) {
			if (runningNames.isEmpty())
				return null;
			StringBuilder sb = new StringBuilder();
			// Example: a task "Outer" performing "Inner" inline reads "Outer,Inner"; two runs of
			// one name show it twice.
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
		SceneActions.rememberedLockCode = null;
	}

	/** The intent that tells a running service the tasks were edited (Main sends it). */
	static Intent broadcastIntent(Context context) {
		return new Intent(ACTION_REFRESH).setPackage(context.getPackageName());
	}

	/** Text argument i of the action, with the variables in it replaced. */
	static String getArgWithVariables(Context context, int i, Action action, Bundle vars) {
		return TaskerVariables.replaceVars(context, action.getStringArg(i).getText(), false, vars);
	}

	/** Number argument i of the action: the value of the variable it names, or its number. */
	static int getIntArgWithVariables(Context context, int i, Action action, Bundle vars) {
		ActionArg arg = action.getIntArg(i);
		// A variable argument must read as an integer after replacement and trimming; otherwise
		// parseInt throws, and inside step that fails the action with the exception's message.
		if (!arg.isVariable())
			return arg.getInt();
		return Integer.parseInt(TaskerVariables.replaceVars(context, arg.getVariable(), true, vars).trim());
	}

	/**
	 * Boolean argument i of the action. Text arguments count as true when, with the variables
	 * replaced, they read "true", "on", "yes" or a number other than 0.
	 */
	static boolean getBoolArgWithVariables(Context context, int i, Action action, Bundle vars) {
		ActionArg arg = action.getArg(i);
		if (arg.getKind() != 1)
			return arg.isTrue();
		String s = getArgWithVariables(context, i, action, vars).trim().toLowerCase();
		if (s.equals("true") || s.equals("on") || s.equals("yes"))
			return true;
		try {
			// Example: "2" and "0.5" give true, while "0", "off" or any other non-number gives
			// false.
			return Double.parseDouble(s) != 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static void enqueue(Context context, Run run) {
		synchronized (queue) {
			// The run is queued and running is set under one lock before the service starts, so
			// isRunning is already true when enqueue returns.
			queue.add(run);
			running = true;
		}
		context.startService(new Intent(context, ExecuteService.class));
	}

	/** Takes the queued run of highest priority (the earliest among equals); null when none. */
	private static Run takeNext() {
		synchronized (queue) {
			Run best = null;
			for (Object o : queue) {
				Run r = (Run) o;
				// Strict greater-than keeps the earliest of equal priorities, because the queue is
				// in arrival order: priorities 3, 7, 7 give the first 7.
				if (best == null || r.priority > best.priority)
					best = r;
			}
			if (best == null) {
				// Leaving happens under the same lock as the empty check. A run queued before it
				// is taken by this worker, and one queued after finds the worker count lowered and
				// gets a new worker from startWorker.
				workers--;
				running = workers > 0;
			} else
				queue.remove(best);
			return best;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ActionSpecs.initNames(this);
		refreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.debug("E", "tasks edited, reload");
				// Reloading the store lets Perform Task find tasks as they were edited.
				ContextStore.get(ExecuteService.this).reload(false);
			}
		};
		// RECEIVER_NOT_EXPORTED makes the receiver accept only broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(refreshReceiver, new IntentFilter(ACTION_REFRESH), Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(refreshReceiver, new IntentFilter(ACTION_REFRESH));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		startWorker();
		return START_NOT_STICKY;
	}

	/** Starts a worker on the queue when there is work and every worker is waiting (or none is). */
	private void startWorker() {
		synchronized (queue) {
			// A new worker starts only when work is queued and every existing worker is counted as
			// waiting. With one worker asleep in a Wait (workers 1, waiting 1), a new run gets a
			// second worker; with that worker busy (waiting 0), the run waits its turn.
			if (workers > waiting || queue.isEmpty())
				return;
			// The worker is counted under the lock before its thread starts, so two calls cannot
			// both start a worker for the same gap.
			workers++;
		}
		final HandlerThread worker = new HandlerThread("ExecuteService");
		worker.start();
		new Handler(worker.getLooper()).post(new Runnable() {
			public void run() {
				drain();
				worker.quit();
			}
		});
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

	/** Runs queued work until the queue is empty, then stops the service unless another worker runs. */
	private void drain() {
		Run run;
		while ((run = takeNext()) != null) {
			try {
				runQueued(run);
			} catch (RuntimeException | Error e) {
				Logger.error("E", "run failed: " + e);
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// running is read on the main thread after the drain; if work was queued in the
				// meantime it is true again and the service stays.
				if (!running)
					stopSelf(lastStartId);
			}
		});
	}

	private void runQueued(Run run) {
		BundleVarStore task = run.task;
		String name = run.task != null ? run.task.getName() : run.taskName;
		if (task == null) {
			// A single action is wrapped in a one-action task, named after the task it acts on if
			// any and given MAX priority, so the rest of the path treats it like a task.
			task = new BundleVarStore();
			task.setName(name);
			task.setPriority(run.priority);
			task.addAction(run.action);
		}
		// Variables come from the run, otherwise from the task's own, otherwise they start empty;
		// whichever source is used is copied into a new Bundle before the task writes to it.
		Bundle vars = run.vars != null ? new Bundle(run.vars) : task.hasVars() ? new Bundle(task.getVars()) : new Bundle();
		Logger.debug("E", "run " + (run.task != null ? "task " + name : "action " + run.action.getCode())
				+ " mode " + run.mode + " profile " + run.profileId);
		TaskState ts = new TaskState(task, name, vars, run.priority, 0);
		executeTask(ts);
		// Mode 2 is an external call, which is reported as ok only when the task did not fail.
		if (run.mode == 2)
			finishExternalCall(this, name, run.caller, !ts.failed);
	}

	/** Runs a task's actions in order; the state says how it ended. */
	void executeTask(TaskState ts) {
		// Unnamed tasks show as "anon", but stop requests are looked up by ts.name, and
		// isStopRequested ignores null, so an unnamed task is never stopped by name.
		String label = ts.name != null ? ts.name : "anon";
		synchronized (queue) {
			runningNames.add(label);
		}
		MonitorService.onRunningTasksChanged(this);
		RunLog.logTask(this, AppUtil.getPrefs(this), "Running", label);
		// The thread's current task is saved and restored, so after a nested Perform Task returns,
		// sleepFor checks stops for the outer task again.
		String outer = currentTask.get();
		currentTask.set(ts.name);
		try {
			int pc = 0;
			while (pc < ts.task.getActionCount() && !ts.ended) {
				if (isStopRequested(ts.name)) {
					Logger.debug("E", "task " + label + " stopped");
					ts.ended = true;
					break;
				}
				Action action = ts.task.getAction(pc);
				int next = pc + 1;
				if (action.isOn()) {
					boolean ok;
					String error = null;
					// Cleared first, so only a reason set by this action is reported.
					FileActions.failReason.remove();
					try {
						next = step(ts, pc, action);
						ok = next != -1;
						if (!ok)
							error = FileActions.failReason.get();
					} catch (Exception | LinkageError | StackOverflowError e) {
						ok = false;
						error = e.getMessage() != null ? e.getMessage() : e.toString();
					}
					if (!ok) {
						String text = ActionSpecs.getActionName(action.getCode()) + (error != null ? ": " + error : "");
						Logger.warn("E", label + " action " + (pc + 1) + " failed: " + text);
						RunLog.logAction(this, AppUtil.getPrefs(this), label, pc + 1, action, "Err " + text);
						// Example: a failing third action sets %err to "3" and %errmsg to the
						// action's name plus any reason.
						ts.vars.putString("%err", String.valueOf(pc + 1));
						ts.vars.putString("%errmsg", text);
						// With continue-on-error the task goes on at the next action, whatever
						// step returned.
						next = pc + 1;
						if (!action.isContinueOnError()) {
							ts.failed = true;
							ts.ended = true;
						}
					}
				}
				pc = next;
			}
		} finally {
			currentTask.set(outer);
			synchronized (queue) {
				runningNames.remove(label);
				// a Stop that came as the task ended must not stop its next run
				if (ts.name != null && !runningNames.contains(ts.name))
					stopNames.remove(ts.name);
			}
			MonitorService.onRunningTasksChanged(this);
			RunLog.logTask(this, AppUtil.getPrefs(this), ts.failed ? "ExitErr" : "ExitOK", label);
		}
	}

	/**
	 * Runs the action at pc and gives the index of the next one, or -1 when it failed (the
	 * reason logged).
	 */
	private int step(TaskState ts, int pc, Action action) throws Exception {
		final int code = action.getCode();
		final Bundle vars = ts.vars;
		switch (code) {
		// Flow structure actions are handled before the condition check below, because an If's
		// condition is its test and not a rule for skipping it.
		case 37: // If
			if (action.hasCondition() && !action.getConditions().evaluate(this, false, vars)) {
				return findBlockEnd(ts.task, pc, true);
			}
			return pc + 1;
		case 43: // Else reached from the If branch: skip to End If
			return findBlockEnd(ts.task, pc, false);
		case 38: // End If
		case 300: // anchor
			return pc + 1;
		case 39:
			return stepFor(ts, pc, action);
		case 40: { // End For: round again
			// End For jumps back to its For, which hands out the next item or leaves the loop.
			int f = findForStart(ts.task, pc);
			return f == -1 ? pc + 1 : f;
		}
		case 35:
			return waitUntil(action, vars) ? pc + 1 : -1;
		}
		if (action.hasCondition() && !action.getConditions().evaluate(this, false, vars)) {
			Logger.debug("E", ts.name + ": action " + (pc + 1) + " skipped, condition false");
			return pc + 1;
		}
		switch (code) {
		case 135:
			return stepGoto(ts, pc, action);
		case 30:
			// The result of sleepFor is not needed: a stop during the wait is caught by the task
			// loop's next check.
			sleepFor(waitMillis(action, vars));
			return pc + 1;
		case 137:
			return stepStop(ts, action) ? pc + 1 : -1;
		case 126:
			ts.returnValue = getArgWithVariables(this, 0, action, vars);
			ts.returnVars = action.getArg(1).isTrue();
			ts.ended = true;
			return pc + 1;
		case 130:
			return performTask(ts, action) ? pc + 1 : -1;
		}
		return runAction(action, vars) ? pc + 1 : -1;
	}

	/**
	 * Runs one action that isn't a Flow action, by its category; true when it did its job.
	 */
	boolean runAction(Action action, Bundle vars) throws Exception {
		final int code = action.getCode();
		final int category = ActionSpecs.getActionCategory(code);
		// 102 and 125 share the scene runner; a deprecated or unknown category counts as a
		// failure.
		switch (category) {
		case 10: return AlertActions.run(this, action, vars);
		case 15: return AppActions.run(this, action, vars);
		case 20: return AudioActions.run(this, action, vars);
		case 30: return SettingsActions.run(this, action, vars);
		case 40: return DisplayActions.run(this, action, vars);
		case 45: return EncryptionActions.run(this, action, vars);
		case 50: return FileActions.run(this, action, vars);
		case 52: return ImageActions.run(this, action, vars);
		case 55: return InputActions.run(this, action, vars);
		case 65: return MediaActions.run(this, action, vars);
		case 70: return MiscActions.run(this, action, vars);
		case 80: return NetActions.run(this, action, vars);
		case 90: return PhoneActions.run(this, action, vars);
		case 100: return PluginActions.run(this, action, vars);
		case 103: return ScriptActions.run(this, action, vars);
		case 110: return TaskerActions.run(this, action, vars);
		case 120: return VariableActions.run(this, action, vars);
		case 130: return ThirdPartyActions.run(this, action, vars);
		case 102:
		case 125:
			return SceneActions.run(this, action, vars);
		case 140:
			Logger.warn("E", ActionSpecs.getActionName(code) + ": deprecated action, not run");
			return false;
		default:
			Logger.warn("E", ActionSpecs.getActionName(code) + ": category " + category + " has no runner");
			return false;
		}
	}

	/**
	 * From the If (or Else) at index i, the index to go on at: for an If whose condition fails, the
	 * action after its Else or its End If; for an Else, the action after its End If. The task's end
	 * when there is none.
	 */
	private static int findBlockEnd(BundleVarStore task, int i, boolean stopAtElse) {
		int depth = 0;
		// Example: If(0) X(1) Else(2) Y(3) End If(4). A failing If returns 3, and the Else reached
		// from X returns 5. A nested If raises depth, so its own Else and End If are passed over.
		for (int j = i + 1; j < task.getActionCount(); j++) {
			int c = task.getAction(j).getCode();
			if (c == 37)
				depth++;
			else if (c == 38) {
				if (depth == 0)
					return j + 1;
				depth--;
			} else if (c == 43 && depth == 0 && stopAtElse)
				return j + 1;
		}
		return task.getActionCount();
	}

	/** The End For of the For at i, or -1. */
	private static int findForEnd(BundleVarStore task, int i) {
		int depth = 0;
		for (int j = i + 1; j < task.getActionCount(); j++) {
			int c = task.getAction(j).getCode();
			if (c == 39)
				depth++;
			else if (c == 40) {
				if (depth == 0)
					return j;
				depth--;
			}
		}
		return -1;
	}

	/** The For that the End For (or any action) at i is inside, or -1. */
	private static int findForStart(BundleVarStore task, int i) {
		// Scanning backwards, each End For passed must be matched by a For before a For counts:
		// For(0) For(1) End(2) X(3) End(4) gives 0 from 4.
		int depth = 0;
		for (int j = i - 1; j >= 0; j--) {
			int c = task.getAction(j).getCode();
			if (c == 40)
				depth++;
			else if (c == 39) {
				if (depth == 0)
					return j;
				depth--;
			}
		}
		return -1;
	}

	/**
	 * For: arg 0 the variable, arg 1 the items, comma-separated after the variables are replaced
	 * (an array reference gives its elements); an item "a:b" or "a:b:step" of numbers stands for
	 * that range. Each round sets the variable to the next item; when none is left the task goes
	 * on after the End For.
	 */
	private int stepFor(TaskState ts, int pc, Action action) {
		// Items are built once, on the For's first round, from the text as it reads then. Later
		// rounds take the next stored item, so variables changed inside the loop do not change its
		// items.
		LinkedList items = (LinkedList) ts.loops.get(pc);
		if (items == null) {
			items = new LinkedList();
			String text = getArgWithVariables(this, 1, action, ts.vars);
			for (String item : text.split(",")) {
				String t = item.trim();
				if (t.length() == 0)
					continue;
				String[] range = t.split(":");
				// Only the first two parts must be integers. A third part that is 0 or not a
				// number gives step 1, and a negative step counts by its size. Example: "a, 1:3,
				// 9:5:2" gives a, 1, 2, 3, 9, 7, 5.
				if (range.length >= 2 && AppUtil.toInteger(range[0].trim()) != null && AppUtil.toInteger(range[1].trim()) != null) {
					int from = AppUtil.toInteger(range[0].trim());
					int to = AppUtil.toInteger(range[1].trim());
					Integer stepValue = range.length > 2 ? AppUtil.toInteger(range[2].trim()) : null;
					int by = Math.abs(stepValue == null || stepValue == 0 ? 1 : stepValue);
					if (from <= to)
						for (int v = from; v <= to; v += by)
							items.add(String.valueOf(v));
					else
						for (int v = from; v >= to; v -= by)
							items.add(String.valueOf(v));
				} else
					items.add(t);
			}
			ts.loops.put(pc, items);
		}
		// An item list that is empty from the start skips the body; without an End For the task
		// ends.
		if (items.isEmpty()) {
			ts.loops.remove(pc);
			int end = findForEnd(ts.task, pc);
			return end == -1 ? ts.task.getActionCount() : end + 1;
		}
		String name = action.getStringArg(0).getValue();
		TaskerVariables.storeVarLogged(this, name, (String) items.removeFirst(), true, ts.vars, "for");
		return pc + 1;
	}

	/**
	 * Goto: arg 0 the kind (0 action number in arg 1, 1 the action labelled as arg 2, 2 the top of
	 * the loop it is in, 3 past the end of that loop).
	 */
	private int stepGoto(TaskState ts, int pc, Action action) {
		int count = ts.task.getActionCount();
		switch (action.getIntArg(0).getInt()) {
		case 0: {
			int n = getIntArgWithVariables(this, 1, action, ts.vars);
			// Numbers run from 1 to count + 1. With 5 actions, 6 jumps past the last one and ends
			// the task, while 0 or 7 fails.
			if (n < 1 || n > count + 1) {
				Logger.warn("E", "goto: no action number " + n);
				return -1;
			}
			return n - 1;
		}
		case 1: {
			String wanted = getArgWithVariables(this, 2, action, ts.vars);
			for (int j = 0; j < count; j++)
				if (wanted.equals(ts.task.getAction(j).getLabel()))
					return j;
			Logger.warn("E", "goto: no action labelled " + wanted);
			return -1;
		}
		case 2: {
			// Jumping to the For itself continues the loop with its next item.
			int f = findForStart(ts.task, pc);
			if (f == -1) {
				Logger.warn("E", "goto: not in a loop");
				return -1;
			}
			return f;
		}
		// Any kind other than 0 to 2 acts as 3; the loop's items are dropped so a later arrival at
		// the For starts it afresh.
		default: {
			int f = findForStart(ts.task, pc);
			if (f == -1) {
				Logger.warn("E", "goto: not in a loop");
				return -1;
			}
			ts.loops.remove(f);
			int end = findForEnd(ts.task, f);
			return end == -1 ? count : end + 1;
		}
		}
	}

	/** Stop: arg 0 with error; arg 1 the task to stop (empty: this one). */
	private boolean stepStop(TaskState ts, Action action) {
		boolean withError = action.getArg(0).isTrue();
		String other = getArgWithVariables(this, 1, action, ts.vars);
		// Stopping this task with error returns false, so the failure is logged and %err is set.
		// The task ends even with continue-on-error, because ended is already set.
		if (other.length() == 0 || other.equals(ts.name)) {
			ts.ended = true;
			if (withError)
				Logger.warn("E", ts.name + ": stopped with error");
			return !withError;
		}
		synchronized (queue) {
			// Another task is flagged only while it runs, and its queued runs are removed so they
			// never start; naming a task that neither runs nor is queued still succeeds.
			if (runningNames.contains(other))
				stopNames.add(other);
			for (Iterator it = queue.iterator(); it.hasNext();) {
				Run r = (Run) it.next();
				String name = r.task != null ? r.task.getName() : r.taskName;
				if (other.equals(name))
					it.remove();
			}
		}
		synchronized (sleepLock) {
			// Wakes every sleeping worker, so sleepFor sees the new stop at once instead of when
			// its time runs out.
			sleepLock.notifyAll();
		}
		return true;
	}

	private static boolean isStopRequested(String name) {
		if (name == null)
			return false;
		synchronized (queue) {
			// remove both answers and consumes the request, so one Stop ends one run; sleepFor
			// only uses contains, leaving the request for this check.
			return stopNames.remove(name);
		}
	}

	/**
	 * Perform Task: arg 0 the task's name, arg 1 pass the local variables through, arg 2 its
	 * priority, args 3 and 4 %par1 and %par2, arg 5 the variable for its return value. A task
	 * whose priority is at least the caller's runs now, the caller waiting for it; a lower one is
	 * queued to run after.
	 */
	private boolean performTask(TaskState ts, Action action) {
		String name = getArgWithVariables(this, 0, action, ts.vars);
		BundleVarStore found = ContextStore.get(this).getTaskByName(name);
		if (found == null) {
			Logger.warn("E", "perform task: no task " + name);
			return false;
		}
		// The task is copied before its priority is set, so the stored task keeps its own
		// priority.
		BundleVarStore child = found.copy();
		boolean passThrough = action.getArg(1).isTrue();
		int priority = getIntArgWithVariables(this, 2, action, ts.vars);
		child.setPriority(priority);
		Bundle childVars = passThrough ? new Bundle(ts.vars) : new Bundle();
		String par1 = getArgWithVariables(this, 3, action, ts.vars);
		String par2 = getArgWithVariables(this, 4, action, ts.vars);
		if (par1.length() > 0)
			childVars.putString(BundleVarStore.paramVarName(1), par1);
		if (par2.length() > 0)
			childVars.putString(BundleVarStore.paramVarName(2), par2);
		// Example: a caller at priority 5 performing a task at 3 queues it and goes on at once,
		// with no return value. At priority 5 or more, the child runs on this thread one level
		// deeper and the caller waits for it.
		if (priority < ts.priority) {
			enqueue(this, new Run(child, null, null, 0, -1, child.getProfileId(), null, childVars));
			return true;
		}
		TaskState cs = new TaskState(child, name, childVars, priority, ts.depth + 1);
		executeTask(cs);
		// Child variables flow back only when the child asked for that on Return and the caller
		// passed its own variables in.
		if (cs.returnVars && passThrough)
			ts.vars.putAll(cs.vars);
		String returnVar = action.getArgCount() > 5 ? action.getStringArg(5).getValue() : "";
		if (cs.returnValue != null && returnVar.length() > 0)
			TaskerVariables.storeVarLogged(this, returnVar, cs.returnValue, true, ts.vars, "performTask");
		return !cs.failed;
	}

	/** Wait's time: milliseconds, seconds, minutes, hours and days (args 0-4). */
	private long waitMillis(Action action, Bundle vars) {
		long[] unit = {1L, 1000L, 60000L, 3600000L, 86400000L};
		long ms = 0;
		for (int i = 0; i < unit.length && i < action.getArgCount(); i++)
			ms += unit[i] * getIntArgWithVariables(this, i, action, vars);
		return ms;
	}

	/**
	 * Sleeps for the time, another worker taking the queue meanwhile; false when cut short by a
	 * Stop of the task being run (the task loop then ends it).
	 */
	boolean sleepFor(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		synchronized (queue) {
			// Counted as waiting before startWorker runs, so the check there sees this worker as
			// free and may start another one for the queue.
			waiting++;
		}
		try {
			startWorker();
			synchronized (sleepLock) {
				long left;
				while ((left = end - System.currentTimeMillis()) > 0) {
					// wait releases sleepLock and can return early, on notifyAll from a Stop or
					// spuriously; each round recomputes the time left.
					sleepLock.wait(left);
					String name = currentTask.get();
					synchronized (queue) {
						// contains, not remove: the request is left for the task loop's
						// isStopRequested, which ends the task.
						if (name != null && stopNames.contains(name))
							return false;
					}
				}
			}
		} finally {
			synchronized (queue) {
				waiting--;
			}
		}
		return true;
	}

	/**
	 * Wait Until: checks the action's condition, then again after each wait of its time (at
	 * least a second), until it holds.
	 */
	private boolean waitUntil(Action action, Bundle vars) throws InterruptedException {
		if (!action.hasCondition())
			return true;
		// Example: a Wait Until with no time checks every 1000 ms; with 5 s it checks every 5000
		// ms.
		long interval = Math.max(1000L, waitMillis(action, vars));
		while (!action.getConditions().evaluate(this, false, vars)) {
			// A Stop ends the wait with true, and the task loop then ends the task at its next
			// check.
			if (!sleepFor(interval))
				return true;
		}
		return true;
	}
}
