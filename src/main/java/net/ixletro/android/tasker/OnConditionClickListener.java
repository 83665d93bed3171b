/*
 * Callback for a tapped condition line, with its view, row position, condition slot and a fromMenu
 * flag.
 */
package net.ixletro.android.tasker;

import android.view.View;

/**
 * Told of a click on a context line of an open profile (slot: the context's slot).
 */
public interface OnConditionClickListener {
	void onConditionClick(View view, int position, int slot, boolean fromMenu);
}
