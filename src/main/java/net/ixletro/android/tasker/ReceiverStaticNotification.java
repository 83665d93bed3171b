/*
 * Gate for notification broadcasts: a static flag, off by default, decides whether each broadcast
 * reaches MonitorService or is only logged.
 */
package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The manifest receiver for notification broadcasts (EventSpecs.getReceiverClass).
 * With static receivers the monitor switches it through setEnabled instead of the component
 * state; while enabled, what it receives goes to MonitorService as a system event.
 */
public class ReceiverStaticNotification extends BroadcastReceiver
{
	/**
	 * volatile so setEnabled from any thread is seen by the next delivery.
	 */
	private static volatile boolean enabled = false;

	public static void setEnabled(boolean enable)
	{
		enabled = enable;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (enabled)
			MonitorService.sendSystemEvent(context, intent, -1);
		else
			Logger.debug("RSN", "not enabled, ignoring " + intent.getAction());
	}
}
