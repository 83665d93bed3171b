/*
 * Makes a view intent for the licence site. It adds the new-task flag when asked, which starting
 * an activity from a non-activity context requires.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.net.Uri;

/**
 * Where to read about licences and buy a key: the licence server's site, in a browser.
 */
public final class LicenceInfo
{
	private static final String URL = "https://app-server.example/";

	private LicenceInfo() {}

	/** A new task when started from outside an activity's own task (newTask). */
	public static Intent create(boolean newTask)
	{
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
		if (newTask)
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}
}
