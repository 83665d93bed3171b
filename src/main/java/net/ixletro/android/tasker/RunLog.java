/*
 * Holds both the run log's writer and its viewer. Each static log method builds one text line and
 * passes it to write, which appends it with the current epoch milliseconds in front. The screen
 * reads the same file back and shows the lines newest first with a formatted time. A tapped line
 * is matched against Main's data by name to find the profile or task it names. Clearing deletes
 * the file, so the next write starts a new one.
 */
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
		// Cleared even when the screen was already finishing, so a later call does nothing.
		instance = null;
	}

	/** The log's lines shown, newest first, without their time. */
	private final java.util.List<String> entries = new java.util.ArrayList<String>();

	/**
	 * The screen: the log's lines, newest first, with their time, and a button that clears the log.
	 * A picked profile, task or action line closes it with RESULT_OK, "name" (RunLogEntryType) and
	 * "ID" (the profile's or task's id in Main's data); a line of the monitor, or of a profile or
	 * task that no longer exists, has nowhere to go and leaves the screen open.
	 */
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the screen is built so finishInstance can close it from now on; onDestroy
		// clears it only if it still points here.
		instance = this;
		// Leaving without a pick, for example with back, returns RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		final android.widget.ArrayAdapter<String> rows = new android.widget.ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM);
		// A null text gives no lines; an empty text splits into one empty line, which the check
		// below skips.
		String text = AppUtil.readFile(new File(getFilesDir(), FILE_NAME));
		if (text != null)
			for (String line : text.split("\n")) {
				int sp = line.indexOf(' ');
				// Only lines starting with digits and a space are used. Example: 5000 Task Running
				// Sync shows time 5000 through the date format, and the entry is Task Running
				// Sync.
				if (sp <= 0 || !line.substring(0, sp).matches("\\d+"))
					continue;
				// Both entries and rows insert at position 0, so they stay parallel and newest
				// first, and a list position picks the matching entry.
				entries.add(0, line.substring(sp + 1));
				rows.insert(df.format(new java.util.Date(Long.parseLong(line.substring(0, sp)))) + "  " + line.substring(sp + 1), 0);
			}
		android.widget.LinearLayout root = new android.widget.LinearLayout(this);
		root.setOrientation(android.widget.LinearLayout.VERTICAL);
		android.widget.Button clear = new android.widget.Button(this);
		clear.setText(R.string.clear);
		clear.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(android.view.View v) {
				// The file and both lists are cleared together, so positions keep matching.
				new File(getFilesDir(), FILE_NAME).delete();
				entries.clear();
				rows.clear();
			}
		});
		root.addView(clear);
		android.widget.ListView list = new android.widget.ListView(this);
		list.setId(android.R.id.list);
		list.setAdapter(rows);
		list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			public void onItemClick(android.widget.AdapterView<?> parent, android.view.View v, int position, long id) {
				pick(entries.get(position));
			}
		});
		// Width -1 is MATCH_PARENT; height 0 with weight 1 gives the list all the height the
		// button leaves.
		root.addView(list, new android.widget.LinearLayout.LayoutParams(-1, 0, 1f));
		setContentView(root);
	}

	/** Goes back to Main with the profile or task a line names, if it still exists. */
	private void pick(String entry) {
		// The Passive data slot is used when present, otherwise the data file is loaded; with
		// neither there is nothing to match.
		ContextStore data = ContextStore.getSlot(DataSlot.Passive, this, false);
		if (data == null)
			data = Search.loadFile(this);
		// Profile and Task lines take the name after the status word; an Action line takes the
		// task name before the last .number that is followed by a code. Example: Action Sync.3 42
		// OK gives Sync; Monitor lines match neither.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(Profile|Task) \\S+ (.*)$|^Action (.*)\\.\\d+ -?\\d+ ").matcher(entry);
		if (data == null || !m.find())
			return;
		// An Action line leaves group 1 empty and is looked up among tasks, since it names the
		// task it ran in.
		RunLogEntryType type = m.group(1) == null ? RunLogEntryType.Action : RunLogEntryType.valueOf(m.group(1));
		String name = m.group(1) == null ? m.group(3) : m.group(2);
		int found = Integer.MIN_VALUE;
		// Names are compared exactly; with duplicates the last id found wins, because the loops do
		// not stop at a match.
		if (type == RunLogEntryType.Profile) {
			for (Object id : data.getProfileIds())
				if (name.equals(data.getProfile((Integer) id).getName()))
					found = (Integer) id;
		} else {
			for (Object t : data.getTasksSorted(-2, TaskSort.Alpha))
				if (name.equals(((BundleVarStore) t).getName()))
					found = ((BundleVarStore) t).getId();
		}
		// MIN_VALUE means not found: the named profile or task no longer exists, so the screen
		// stays open.
		if (found == Integer.MIN_VALUE)
			return;
		// For an Action line the type is Action and the id is its task's.
		setResult(RESULT_OK, new android.content.Intent().putExtra("name", type.toString()).putExtra("ID", found));
		finish();
	}

	@Override
	protected void onDestroy() {
		// A newer screen may already have replaced instance; only this screen's own reference is
		// cleared.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	static final String FILE_NAME = "runlog.txt";
	static final String PREF_ENABLED = "lrun";

	/**
	 * Monitor lines carry the RunResult name; pick matches none of them.
	 */
	static void log(Context context, SharedPreferences prefs, RunResult result) {
		write(context, prefs, "Monitor " + result.name());
	}

	static void logProfile(Context context, SharedPreferences prefs, RunLogEvent event, ContextData profile) {
		write(context, prefs, "Profile " + event.name() + " " + profile.getName());
	}

	/**
	 * Activation-kind lines share the Profile prefix with logProfile, so both are parsed and
	 * picked the same way.
	 */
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

	/**
	 * synchronized on the class, so lines from different threads are appended whole and one at a
	 * time.
	 */
	private static synchronized void write(Context context, SharedPreferences prefs, String text) {
		// A null prefs skips the check and always writes.
		if (prefs != null && !prefs.getBoolean(PREF_ENABLED, true))
			return;
		// The file is opened in append mode for each line and closed by try-with-resources; a
		// write error is only logged, so logging never fails the caller.
		try (FileWriter out = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true)) {
			// Epoch milliseconds, a space, the text and a newline: exactly what onCreate parses
			// back.
			out.write(System.currentTimeMillis() + " " + text + "\n");
		} catch (IOException e) {
			Logger.warn("RunLog", "write: " + e.toString());
		}
	}
}
