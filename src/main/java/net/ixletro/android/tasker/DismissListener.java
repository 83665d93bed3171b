/*
 * Runs when the event type chooser closes. It first clears the editor's reference to that chooser.
 * Then, unless the editor is finishing, it shows the content again and passes on the chooser's
 * result.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;
import android.view.View;

/**
 * When the event editor's type chooser closes: shows the editor's content again and applies the
 * chosen type, if one was chosen.
 */
class DismissListener implements DialogInterface.OnDismissListener
{
	private final EventEdit edit;
	private final EventDialog dialog;
	private final View content;

	DismissListener(EventEdit edit, EventDialog dialog, View content)
	{
		this.edit = edit;
		this.dialog = dialog;
		this.content = content;
	}

	@Override
	public void onDismiss(DialogInterface di)
	{
		// Clears the field only while it still points at this dialog, so a newer chooser opened
		// since then is not lost.
		if (edit.eventDialog == dialog)
			edit.eventDialog = null;
		// A finishing editor gets no type applied, and its content stays hidden.
		if (edit.isFinishing())
			return;
		content.setVisibility(View.VISIBLE);
		edit.selectEventType(dialog.getResult());
	}
}
