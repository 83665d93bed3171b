/*
 * Holds one plug-in settings bundle: getSummary and getPluginBundle read it, and buildPluginBundle
 * turns it into fresh intent extras without changing it.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Bundle;

/**
 * The plug-in bundle argument of an action, context or event: the extras a plug-in's edit activity
 * returned (flattened by PluginRegistry.extractResultBundle), kept so they can be rebuilt into the
 * extras of the next edit, fire or query intent for that plug-in.
 */
public class ReconProvider
{
	/**
	 * Null means no settings are stored; every reader checks for that.
	 */
	private Bundle pluginBundle;

	public ReconProvider()
	{
		this(null);
	}

	public ReconProvider(Bundle pluginBundle)
	{
		this.pluginBundle = pluginBundle;
	}

	public boolean hasPluginBundle()
	{
		return pluginBundle != null;
	}

	/**
	 * The plug-in's own description of its settings (the BLURB extra it returned), "" when none.
	 */
	public String getSummary()
	{
		String blurb = pluginBundle == null ? null : pluginBundle.getString("com.twofortyfouram.locale.intent.extra.BLURB");
		return blurb == null ? "" : blurb;
	}

	/**
	 * The stored bundle itself, not a copy, so callers can remove keys from it; null when none.
	 */
	public Bundle getPluginBundle()
	{
		return pluginBundle;
	}

	/**
	 * A fresh bundle of intent extras built from the stored one. When extractResultBundle had
	 * merged the plug-in's nested BUNDLE into the top level (the subbundled flag), the values are
	 * put back under that key as well, so a plug-in finds them in either place. The flag itself is
	 * not passed on. Entries of extra, when given, are added last.
	 */
	public Bundle buildPluginBundle(Context context, String label, Bundle extra)
	{
		Bundle result = new Bundle();

		if (pluginBundle != null)
		{
			// Works on a copy so removing the flag leaves the stored bundle intact.
			Bundle values = new Bundle(pluginBundle);
			boolean subBundled = values.getBoolean("net.ixletro.android.tasker.subbundled", false);
			values.remove("net.ixletro.android.tasker.subbundled");

			// Example: stored {a=1, subbundled=true} gives {a=1, BUNDLE={a=1}}; stored {a=1} gives
			// {a=1}. The nested bundle is the copy, never the stored object.
			result.putAll(values);
			if (subBundled)
				result.putBundle("com.twofortyfouram.locale.intent.extra.BUNDLE", values);
		}

		// Added after, so an extra key overrides a stored one of the same name; with no stored
		// bundle and no extra the result is empty.
		if (extra != null)
			result.putAll(extra);

		Logger.debug("Plugin", "buildPluginBundle: " + label + ": " + result.size() + " keys");
		return result;
	}
}
