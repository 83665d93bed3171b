/*
 * Reads an app argument's package, activity class and label from its ActionArg. The label falls
 * back to the package name, and the icon is the activity's when a class is named, else the app's.
 */
package net.ixletro.android.tasker;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * The view of an app argument (kind 2): a package, optionally an activity class, and its label.
 */
public final class AppArg
{
	private final ActionArg arg;

	AppArg(ActionArg arg)
	{
		this.arg = arg;
	}

	/** An app has been chosen. */
	public boolean isSet()
	{
		String pkg = arg.getPackage();
		return pkg != null && pkg.length() > 0;
	}

	public String getLabel()
	{
		String label = arg.getLabel();
		return label != null ? label : arg.getPackage();
	}

	/** The app's (or its activity's) icon, null when it isn't installed. */
	public Drawable getIcon(PackageManager pm)
	{
		try
		{
			String cls = arg.getClassName();
			if (cls != null && cls.length() > 0)
				return pm.getActivityIcon(new android.content.ComponentName(arg.getPackage(), cls));
			return pm.getApplicationIcon(arg.getPackage());
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// A package or activity that is no longer installed gives no icon rather than an
			// error.
			return null;
		}
	}
}
