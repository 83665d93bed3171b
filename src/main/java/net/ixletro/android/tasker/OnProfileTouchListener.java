/*
 * Callback for touches on profile list rows, reporting the list, row position, motion action,
 * touch coordinates and whether the drag handle was hit.
 */
package net.ixletro.android.tasker;

import android.widget.ListView;

/**
 * Told of a touch on a profile row (action a MotionEvent action), fromHandle when on its drag handle.
 */
public interface OnProfileTouchListener {
	void onProfileTouch(ListView lv, int position, int action, float x, float y, boolean fromHandle);
}
