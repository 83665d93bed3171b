/*
 * Sets the home-as-up option of an activity's action bar, and does nothing when getActionBar
 * returns null.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Action bar settings of the app's screens; a screen whose theme has no action bar is left as it is.
 */
public final class ActionBars
{
	private ActionBars() {}

	/** Shows the home icon as "up", so android.R.id.home leaves the screen. */
	public static void setHomeAsUp(Activity activity, boolean up)
	{
		ActionBar bar = activity.getActionBar();
		if (bar != null)
			bar.setDisplayHomeAsUpEnabled(up);
	}
}
