/*
 * Works on the editor's fields directly. Its tEvent being null means no event type was ever
 * chosen.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

/**
 * When the event editor's type chooser is cancelled: with no event chosen yet there is nothing to
 * edit, so the editor closes as cancelled; otherwise the event stays as it was.
 */
class CancelListener implements DialogInterface.OnCancelListener
{
	private final EventEdit edit;
	private final View content;

	CancelListener(EventEdit edit, View content)
	{
		this.edit = edit;
		this.content = content;
	}

	@Override
	public void onCancel(DialogInterface di)
	{
		// The hidden content is shown again in both cases, before the editor may finish.
		content.setVisibility(View.VISIBLE);
		if (edit.tEvent == null)
		{
			edit.setResult(Activity.RESULT_CANCELED);
			edit.finish();
		}
	}
}
