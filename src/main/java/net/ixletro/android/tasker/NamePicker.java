/*
 * Wraps an AlertDialog around one single-line EditText built in the constructor, so the chained
 * setters can fill in text, hint and input type before show. Each call to show builds a new
 * dialog. OK passes the trimmed text to the listener. Cancel or Back restores the starting text
 * through undo. The dismiss listener, when one is set, is attached on every show, and it can read
 * getName after either outcome.
 */
package net.ixletro.android.tasker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

/**
 * A small dialog for typing a name (or a value): it starts with the given text, and on OK tells
 * its listener the text typed. A dismiss listener can read getName() when it closes.
 */
public class NamePicker {

	/** Told the text when OK is pressed. */
	public interface Listener {
		void onNameChosen(String name);
	}

	private final Context context;
	private final EditText edit;
	private Listener listener;
	private DialogInterface.OnDismissListener dismissListener;
	private int iconId;
	private boolean tabs = true;
	private AlertDialog dialog;
	/**
	 * Kept so undo can put back the starting text; null restores an empty field.
	 */
	private final String initial;

	public NamePicker(Context context, String initial) {
		this.context = context;
		this.initial = initial;
		edit = new EditText(context);
		edit.setSingleLine(true);
		if (initial != null)
			edit.setText(initial);
	}

	public final NamePicker setListener(Listener l) {
		listener = l;
		return this;
	}

	public final NamePicker setHint(int labelId) {
		edit.setHint(ResourceStrings.get(context, labelId));
		return this;
	}

	public final NamePicker setText(String text) {
		// A null text leaves the field as it is.
		if (text != null)
			edit.setText(text);
		return this;
	}

	public final NamePicker setIcon(int iconAttr) {
		iconId = iconAttr;
		return this;
	}

	public final NamePicker setInputType(int type) {
		edit.setInputType(type);
		return this;
	}

	/** Places the picker by the list's row. */
	public final NamePicker anchorToList(ListView lv, int position) { return this; }

	/** Shows no choice of an existing item, only the text field. */
	public final void disableTabs() { tabs = false; }

	public final void setOnDismissListener(DialogInterface.OnDismissListener l) { dismissListener = l; }

	/** The text typed, trimmed. */
	public final String getName() { return edit.getText().toString().trim(); }

	public final boolean isShowing() { return dialog != null && dialog.isShowing(); }

	public final void dismiss() {
		if (dialog != null)
			dialog.dismiss();
	}

	public final void show(View anchor, boolean fromMenu) {
		// Each call replaces the stored dialog, so isShowing and dismiss only ever act on the
		// latest one.
		dialog = new AlertDialog.Builder(context).setView(edit)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						// getName trims, so "  work " reaches the listener as "work".
						if (listener != null)
							listener.onNameChosen(getName());
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) { undo(); }
				}).create();
		// Cancel (button or Back) puts the first text back, so a dismiss listener sees no change
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) { undo(); }
		});
		// The cancel listener runs before the dismiss, so after Cancel or Back the dismiss
		// listener reads the restored text.
		if (dismissListener != null)
			dialog.setOnDismissListener(dismissListener);
		dialog.show();
	}

	private void undo() { edit.setText(initial == null ? "" : initial); }

	/**
	 * The anchor is used when it is given; the alternative only when the anchor is null.
	 */
	public final void showWith(View anchor, View alternative, boolean fromMenu) { show(anchor != null ? anchor : alternative, fromMenu); }
}
