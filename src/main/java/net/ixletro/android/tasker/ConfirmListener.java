/*
 * Any button other than the positive one just lets the dialog close. The settings screen is
 * started from the editor activity, which stays beneath it.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * The answer to the event editor's accessibility prompt: yes opens the system's accessibility
 * settings, where the app's service is switched on; the event stays in the editor.
 */
class ConfirmListener implements DialogInterface.OnClickListener
{
	private final EventEdit edit;

	ConfirmListener(EventEdit edit)
	{
		this.edit = edit;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
			edit.startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
	}
}
