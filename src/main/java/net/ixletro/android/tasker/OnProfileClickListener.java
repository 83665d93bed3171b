/*
 * Callback for a tap on a profile row; clickType tells which part of the row was used, and
 * position is the row in lv.
 */
package net.ixletro.android.tasker;

import android.widget.ListView;

/**
 * Told of a click on a profile row: clickType 0 the on/off switch, 2 the name (open or close), 3 a long press (select).
 */
public interface OnProfileClickListener {
	void onProfileClick(ListView lv, int clickType, int position);
}
