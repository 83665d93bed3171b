/*
 * One receiver is built per query, holding the profile, the plug-in name and the ActivationState
 * to update. It reads the final result code of the ordered broadcast. Only a 16 or 17 answer that
 * flips the state leads to MonitorService.setProfiles for that single profile, which also receives
 * any variables the plug-in returned.
 */
package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Gets the answer of a condition plug-in to the ordered query broadcast MonitorService sends for
 * one profile's plug-in state. 16 (satisfied) or 17 (not satisfied) sets the state and, when that
 * changed, has the monitor recheck the profile; 18 (the plug-in could not tell) goes to the
 * monitor's log helper.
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
		// 18 leaves the state as it was.
		if (resultCode == 18)
			MonitorService.logUnknownPluginResult(service, "state", pluginName, new PluginInfo(EventKind.Condition, state.getCode()));
		else {
			Logger.debug("Plugin", pluginName + ": state result " + resultCode + " for profile " + profileId);
			// 16 the condition is satisfied, 17 it is not; a change rechecks the profile, with
			// the variables the plug-in returned
			if ((resultCode == 16 || resultCode == 17) && state.isActive() != (resultCode == 16)) {
				state.setActive(resultCode == 16);
				Bundle vars = new Bundle();
				// getResultExtras(true) creates an empty bundle when none was set, so a null is
				// never passed here.
				PluginRegistry.putReturnedVars(getResultExtras(true), vars);
				Set ids = new HashSet();
				ids.add(Integer.valueOf(profileId));
				// Passes null rather than an empty bundle when the plug-in returned no variables.
				MonitorService.setProfiles(service, ids, null, vars.isEmpty() ? null : vars);
			}
		}
	}
}
