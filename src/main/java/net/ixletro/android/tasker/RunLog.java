package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The run log: one line per monitor start or stop, profile activation or deactivation and
 * instant (event) activation, with its time, appended to runlog.txt in the app's files folder.
 * Logging is on while the preference {@link #PREF_ENABLED} is (default on).
 */
public class RunLog {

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
