/*
 * Shows a string resource as a long toast a limited number of times per tip id. Each id keeps two
 * counters in the private "tips" preferences: "tip<id>" counts showings and "tip<id>a" counts
 * asks. showIfDue raises the ask counter on every call before it decides, and reset removes both
 * counters so the tip starts over.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * One-time hints: each tip (a string number) is shown until it has been shown enough times; the
 * counts are kept in their own preferences file ("tips").
 */
public final class Tips {

	private static final String PREFIX = "tip";

	private Tips() {}

	private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("tips", Context.MODE_PRIVATE); }

	private static int count(Context c, int id) { return prefs(c).getInt(PREFIX + id, 0); }

	/** Shows the tip once ever; gives whether it was shown now. */
	public static boolean show(Context c, int id) { return showIfDue(c, 0, id, 1); }

	/** Shows the tip when it has been shown fewer than times times (after skipping the first skip asks). */
	public static boolean showIfDue(Context c, int skip, int id, int times) {
		String askKey = PREFIX + id + "a";
		int asked = prefs(c).getInt(askKey, 0);
		// The ask counter is raised before the check, so calls that show nothing still count.
		// Example with skip 2 and times 1: asks 0 and 1 return false, ask 2 shows the tip, and
		// later asks return false because the count is then 1.
		prefs(c).edit().putInt(askKey, asked + 1).commit();
		if (asked < skip || count(c, id) >= times)
			return false;
		prefs(c).edit().putInt(PREFIX + id, count(c, id) + 1).commit();
		Toast.makeText(c, ResourceStrings.get(c, id), Toast.LENGTH_LONG).show();
		return true;
	}

	public static boolean isDone(Context c, int id) { return count(c, id) > 0; }

	public static void reset(Context c, int id) { prefs(c).edit().remove(PREFIX + id).remove(PREFIX + id + "a").commit(); }
}
