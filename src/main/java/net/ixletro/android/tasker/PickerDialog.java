/*
 * Builds an AlertDialog with four NumberPickers in a row above an on/off Switch. The picker and
 * switch views go to PickerOkListener, which reads them when OK is pressed;
 * SendMessageClickListener handles cancel. Both listeners receive this dialog, so they can reach
 * its handler. applyPick is the shared way to post an answer.
 */
package net.ixletro.android.tasker;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;

/**
 * A dialog of four number pickers and an on/off switch. Its answer goes to the caller's handler:
 * message 0 with the PickerValue (obj) for OK, empty message 1 for cancel.
 */
public class PickerDialog
{
	/** Receives the answer. */
	final Handler handler;
	private final AlertDialog dialog;

	/**
	 * maxima gives each picker's highest value (the lowest is 0); initial the values shown first
	 * (null: all 0 and the switch on).
	 */
	public PickerDialog(Context context, Handler handler, String title, int[] maxima, PickerValue initial)
	{
		this.handler = handler;
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = new LinearLayout(context);
		// maxima needs at least four entries, one per picker, or the loop throws.
		NumberPicker[] pickers = new NumberPicker[4];
		for (int i = 0; i < pickers.length; i++)
		{
			pickers[i] = new NumberPicker(context);
			pickers[i].setMinValue(0);
			pickers[i].setMaxValue(maxima[i]);
			// Initial values are capped at the picker's maximum; an initial 75 with maximum 59
			// shows 59.
			pickers[i].setValue(initial == null ? 0 : Math.min(initial.getValue(i), maxima[i]));
			// Width 0 with weight 1 gives the four pickers equal shares of the row.
			row.addView(pickers[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		content.addView(row);
		Switch enabled = new Switch(context);
		enabled.setText(R.string.enabled);
		enabled.setChecked(initial == null || initial.isEnabled());
		content.addView(enabled);
		dialog = new AlertDialog.Builder(context)
			.setTitle(title)
			.setView(content)
			.setPositiveButton(android.R.string.ok, new PickerOkListener(this, pickers, enabled))
			.setNegativeButton(android.R.string.cancel, new SendMessageClickListener(this))
			.create();
	}

	public void show()
	{
		dialog.show();
	}

	/** Hands the answer to the owner's handler as message what. */
	static void applyPick(PickerDialog owner, int what, PickerValue value)
	{
		// obtainMessage sets the handler as the message's target, so sendToTarget delivers it on
		// the handler's own thread.
		owner.handler.obtainMessage(what, value).sendToTarget();
	}
}
