/*
 * Serves as the common base of the app's screens. It holds the multi-select ActionMode a screen is
 * showing, builds labelled single-line fields, and starts or stops MonitorService when the app's
 * on/off setting changes. The action-mode helpers all treat a null actionMode as no mode, so they
 * can be called whether or not a mode is open.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Base of the app's screens: a support FragmentActivity (the main screen's pager needs a
 * FragmentManager) that keeps the current multi-select action mode, and the relaunch code that a
 * started editor hands back so the caller can reopen the screen the edit came from.
 */
public class MyActivity extends FragmentActivity {

	/** Extra holding the request code to relaunch with; it comes back on the result intent. */
	public static final String EXTRA_RELAUNCH_CODE = "relaunchReqCode";

	/** The multi-select action mode shown now, null when none. */
	protected ActionMode actionMode = null;

	/**
	 * Stores the code under EXTRA_RELAUNCH_CODE on the intent itself, so it must be called before
	 * the intent is started.
	 */
	public static void setRelaunchCode(Intent intent, int code) {
		intent.putExtra(EXTRA_RELAUNCH_CODE, code);
	}

	/** Adds a label and, under it, a one-line text field tagged tag to root: the field. */
	final EditText addField(LinearLayout root, int labelId, String tag) {
		// Views are added in this order, so in a vertical root the label sits directly above its
		// field.
		TextView label = new TextView(this);
		label.setText(labelId);
		root.addView(label);
		EditText edit = new EditText(this);
		edit.setSingleLine(true);
		edit.setTag(tag);
		root.addView(edit);
		return edit;
	}

	public boolean inActionMode() {
		return actionMode != null;
	}

	public void finishActionMode() {
		// Finishing lets the mode's callback run, but actionMode is not set back to null here, so
		// inActionMode stays true until the field is reset elsewhere.
		if (actionMode != null)
			actionMode.finish();
	}

	/** Redraws the action mode's title and items after the selection changed. */
	public void updateActionMode() {
		if (actionMode != null)
			actionMode.invalidate();
	}

	/** The app's on/off setting changed: start the monitor when it is now on, stop it when off. */
	public static void notifyStateChange(Context context, String caller) {
		// The setting is read fresh each time, so callers only report that something changed;
		// caller is used only in the debug line.
		boolean enabled = MonitorService.isEnabled(context);
		Logger.debug("MyActivity", "state change from " + caller + ": enabled " + enabled);
		if (enabled)
			MonitorService.startMonitorIfNeeded(context, false);
		else
			context.stopService(new Intent(context, MonitorService.class));
	}
}
