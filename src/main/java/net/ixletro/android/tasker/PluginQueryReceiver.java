package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Gets the answer of a condition plug-in to the ordered query broadcast MonitorService sends for
 * one profile's plug-in state. An answer of 18 (the plug-in could not tell) goes to the monitor's
 * log helper; other answers are logged here.
 */
public class PluginQueryReceiver extends BroadcastReceiver
{
	private final MonitorService service;
	private final int profileId;
	private final String pluginName;
	private final ActivationState state;

	public PluginQueryReceiver(MonitorService service, int profileId, String pluginName, ActivationState state)
	{
		this.service = service;
		this.profileId = profileId;
		this.pluginName = pluginName;
		this.state = state;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		int resultCode = getResultCode();
		if (resultCode == 18)
			MonitorService.logUnknownPluginResult(service, "state", pluginName, new PluginInfo(EventKind.Condition, state.getCode()));
		else
			Logger.debug("Plugin", pluginName + ": state result " + resultCode + " for profile " + profileId);
	}
}
