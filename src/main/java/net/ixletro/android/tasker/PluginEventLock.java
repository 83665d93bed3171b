/*
 * A held flag behind synchronized methods: setHeld sets it either way and release clears it.
 */
package net.ixletro.android.tasker;

/**
 * Marks a plug-in event as being handled: MonitorService.handlePluginEvent holds it while the
 * profile is checked and releases it afterwards.
 */
public class PluginEventLock
{
	private boolean held = false;

	public synchronized void setHeld(boolean held)
	{
		this.held = held;
	}

	public synchronized void release()
	{
		held = false;
	}
}
