/*
 * Callback for a tapped task line of a profile, with its view, row position, task slot and a
 * fromMenu flag.
 */
package net.ixletro.android.tasker;

import android.view.View;

/**
 * Told of a click on a task line of an open profile (slot 0 enter task, 1 exit task).
 */
public interface OnProfileTaskClickListener {
	void onProfileTaskClick(View view, int position, int slot, boolean fromMenu);
}
