/*
 * Dispatches by action. Plug-in finished broadcasts are only logged with their id, and task-run
 * broadcasts go to sendExternalTask. A plug-in re-query request becomes service event 9982
 * carrying the requesting edit activity. Boot is a system event with no profile (-1), and any
 * other action is logged.
 */
package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The static receiver that stays enabled; PluginRegistry.getFinishedIntent addresses the
 * plug-in-finished callback to it, with the action id in the intent data. Other apps' task-run
 * broadcasts (MonitorService.ACTION_TASK), plug-ins' requests to be queried again and the system's
 * boot broadcast (a system event, so the monitor starts only when enabled) go on to the monitor.
 */
public class ReceiverStaticAlwaysOn extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A null action matches no branch, because each test calls equals on the constant, and it
		// ends in the debug log.
		String action = intent.getAction();
		if ("net.ixletro.android.tasker.ACTION_PLUGIN_FINISHED".equals(action))
			Logger.debug("RSAO", "plugin finished: id " + PluginRegistry.getIdFromIntent(intent));
		else if (MonitorService.ACTION_TASK.equals(action))
			MonitorService.sendExternalTask(context, intent);
		else if ("com.twofortyfouram.locale.intent.action.REQUEST_QUERY".equals(action)) {
			// a plug-in asks to be queried again: its edit activity names it
			Intent query = new Intent(context, MonitorService.class).putExtra("eventType", 9982);
			// The edit activity name is copied across unchanged; when the broadcast lacks it, the
			// extra is null.
			query.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", intent.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));
			MonitorService.startMonitorService(context, query);
		}
		else if (Intent.ACTION_BOOT_COMPLETED.equals(action))
			MonitorService.sendSystemEvent(context, intent, -1);
		else
			Logger.debug("RSAO", "received: " + action);
	}
}
