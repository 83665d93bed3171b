/*
 * A LockManager listener holding the EventEdit; onUnlocked calls its openSettings with 1 and 1.
 */
package net.ixletro.android.tasker;

/**
 * Opens the app's preferences from the event editor once the user has unlocked the locked data.
 */
class SettingsListener implements LockManager.Listener
{
	private final EventEdit edit;

	SettingsListener(EventEdit edit)
	{
		this.edit = edit;
	}

	@Override
	public void onUnlocked()
	{
		edit.openSettings(1, 1);
	}
}
