/*
 * Static helpers for theme values. Attribute look-up goes through AttrUtil, dp converts with the
 * system display metrics, and isIconStale is true only for a drawable icon whose resource id
 * resolves to 0, never for a file.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Theme look-ups for the main screen: drawables named by theme attributes, sizes in dp, and the
 * tool bar's background.
 */
public final class ThemeUtils {

	private ThemeUtils() {}

	/** The resource a theme attribute points at, 0 when the theme has none. */
	public static int attrRes(Context c, int attr) { return AttrUtil.getResourceId(c, attr); }

	/** Pixels for dp on this device's display. */
	public static int dp(int dp) {
		// Uses the system resources' metrics, not a context's, and the cast truncates: 1 dp at
		// density 1.5 gives 1 pixel, and 10 dp gives 15.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
	}

	public static int toolsBackground(Context c) { return c.getResources().getColor(R.color.tools_background); }

	/** A drawable icon whose name no longer exists in this build. */
	public static boolean isIconStale(Context c, TaskerIcon icon) { return !icon.isFile() && icon.getResourceId(c) == 0; }
}
