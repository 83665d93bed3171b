/*
 * Reaches the popup menu or alert dialog shown last through Robolectric shadows, acts on it, then
 * drains the main looper so that whatever the click posted has run before the test asserts. Each
 * helper acts only on what was shown last, so a test must open that menu or dialog right before
 * calling it.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** What the Main tests do as a user: pick menu items, answer dialogs, let the main looper run. */
final class MainUi {

	private MainUi() {}

	/**
	 * Runs every task already queued on the paused main looper; without it, work posted by a click
	 * listener would not yet show when the test checks.
	 */
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** Chooses item id of the popup menu shown last. */
	static void choose(int id) {
		PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
		// findItem gives null for an id not in the menu, and that null is passed on to the
		// listener.
		shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(id));
		idle();
	}

	/** Types text into the dialog shown last and presses OK. */
	static void enter(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		((EditText) firstEdit(d.getWindow().getDecorView())).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Depth-first and in child order, so the first EditText found is the topmost one in layout
	 * order; a view tree holding none gives null.
	 */
	static View firstEdit(View v) {
		if (v instanceof EditText)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View e = firstEdit(((ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	/** Presses button of the dialog shown last. */
	static void press(int button) {
		// The isShowing check makes a press on a dialog already dismissed fail the test instead of
		// clicking a stale button.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}
}
