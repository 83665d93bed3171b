package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The run log: one line per monitor start or stop, profile activation or deactivation and
 * instant (event) activation, task start and end and failed action, with its time, appended to runlog.txt in the app's files folder.
 * Logging is on while the preference {@link #PREF_ENABLED} is (default on). It is also the run
 * log screen Main opens.
 */
public class RunLog extends MyActivity {

	/** The run log screen while it is open (the main screen closes it on exit). */
	private static RunLog instance;

	/** Closes the run log screen if it is open. */
	static void finishInstance(Context context) {
		if (instance != null && !instance.isFinishing())
			instance.finish();
		instance = null;
	}

	/**
	 * The screen: its list comes with a later issue; opened now, it closes at once with
	 * RESULT_CANCELED. A picked entry will come back as "name" (RunLogEntryType) and "ID".
	 */
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	static final String FILE_NAME = "runlog.txt";
	static final String PREF_ENABLED = "lrun";

	static void log(Context context, SharedPreferences prefs, RunResult result) {
		write(context, prefs, "Monitor " + result.name());
	}

	static void logProfile(Context context, SharedPreferences prefs, RunLogEvent event, ContextData profile) {
		write(context, prefs, "Profile " + event.name() + " " + profile.getName());
	}

	static void record(Context context, SharedPreferences prefs, ActivationKind kind, ContextData profile) {
		write(context, prefs, "Profile " + kind.name() + " " + profile.getName());
	}

	/** A task's start or end (status Running, ExitOK, ExitErr, ...) by ExecuteService. */
	static void logTask(Context context, SharedPreferences prefs, String status, String taskName) {
		write(context, prefs, "Task " + status + " " + taskName);
	}

	/** An action's outcome (e.g. "Err ..." for a failure) at its number in the task. */
	static void logAction(Context context, SharedPreferences prefs, String taskName, int number, Action action, String status) {
		write(context, prefs, "Action " + taskName + "." + number + " " + action.getCode() + " " + status);
	}

	private static synchronized void write(Context context, SharedPreferences prefs, String text) {
		if (prefs != null && !prefs.getBoolean(PREF_ENABLED, true))
			return;
		try (FileWriter out = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true)) {
			out.write(System.currentTimeMillis() + " " + text + "\n");
		} catch (IOException e) {
			Logger.warn("RunLog", "write: " + e.toString());
		}
	}
}
