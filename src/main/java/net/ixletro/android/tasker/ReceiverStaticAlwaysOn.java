package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The static receiver that stays enabled; PluginRegistry.getFinishedIntent addresses the
 * plug-in-finished callback to it, with the action id in the intent data.
 */
public class ReceiverStaticAlwaysOn extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("net.ixletro.android.tasker.ACTION_PLUGIN_FINISHED".equals(action))
			Logger.debug("RSAO", "plugin finished: id " + PluginRegistry.getIdFromIntent(intent));
		else
			Logger.debug("RSAO", "received: " + action);
	}
}
