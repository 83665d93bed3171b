/*
 * Checks and requests groups of runtime permissions for editor screens. check walks the chosen set
 * and collects the permissions that are denied. It shows a rationale once if any of them needs
 * one, then starts the system request. The outcome reaches the caller later, through its
 * permission-result callback with the same requestCode.
 */
package net.ixletro.android.tasker;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions an editor needs, in sets: set 0 reading storage (file events and picked
 * files), set 1 reading the phone state (phone events). check asks for the missing ones.
 */
public final class PermissionUtil
{
	private static final String TAG = "PermissionUtil";

	/**
	 * The outer index is check's set argument; a set outside 0-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[][] SETS = {
		{ Manifest.permission.READ_EXTERNAL_STORAGE },
		{ Manifest.permission.READ_PHONE_STATE },
	};

	private PermissionUtil() {}

	/**
	 * True when every permission of the set is granted. Otherwise the missing ones are requested
	 * with requestCode (string rationaleId is shown first when the system says an explanation is
	 * due) and false is returned.
	 */
	public static boolean check(Activity activity, int set, int rationaleId, int requestCode)
	{
		// storage reads need no permission from Android 13 on (media permissions took its place)
		if (set == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			return true;

		List<String> missing = new ArrayList<String>();
		boolean explain = false;
		for (String p : SETS[set])
		{
			if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
			{
				missing.add(p);
				// One permission that needs an explanation is enough to show the rationale once
				// for the whole request.
				explain |= activity.shouldShowRequestPermissionRationale(p);
			}
		}
		if (missing.isEmpty())
			return true;

		Logger.info(TAG, "requesting " + missing);
		if (explain)
			AppUtil.showMessage(activity, rationaleId);
		// The request is asynchronous: false here means the permissions were asked for, and the
		// caller acts on the answer in its result callback.
		activity.requestPermissions(missing.toArray(new String[0]), requestCode);
		return false;
	}
}
