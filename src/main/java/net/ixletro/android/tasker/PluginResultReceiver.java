/*
 * Routes the plug-in's reply to one ordered query broadcast back into MonitorService's static
 * handlers, chosen by result code. Each receiver is bound at construction to one plug-in, event
 * and profile, so it serves a single query and carries all the reply handler needs.
 */
package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Gets the answer of an event plug-in to the ordered query broadcast MonitorService sends for one
 * profile. Result code 16 means the event happened (its extras go to handlePluginEvent), 18 that
 * the plug-in could not tell; any other answer is only logged.
 */
public class PluginResultReceiver extends BroadcastReceiver
{
	private final MonitorService service;
	private final String pluginName;
	private final EventInstance event;
	private final int profileId;

	public PluginResultReceiver(MonitorService service, String pluginName, EventInstance event, int profileId)
	{
		this.service = service;
		this.pluginName = pluginName;
		this.event = event;
		this.profileId = profileId;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// getResultCode reads what the last receiver of the ordered broadcast left.
		// getResultExtras(true) gives an empty Bundle rather than null when none was set, and each
		// reply gets a fresh PluginEventLock.
		int resultCode = getResultCode();
		if (resultCode == 16)
			MonitorService.handlePluginEvent(service, profileId, new PluginEventLock(), getResultExtras(true));
		else if (resultCode == 18)
			MonitorService.logUnknownPluginResult(service, "event", pluginName, new PluginInfo(EventKind.Event, event.getCode()));
		else
			Logger.debug("Plugin", pluginName + ": event result " + resultCode + " for profile " + profileId);
	}
}
