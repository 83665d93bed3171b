/*
 * Answers the unsaved-changes dialog shown on exit. The positive button exits and discards
 * changes, the neutral button saves and then exits, and any other button leaves the app open.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

/** Exit with unsaved data: positive exits without saving, neutral saves first and exits, negative stays. */
final class ExitSaveListener implements DialogInterface.OnClickListener {
    final Main main;

    ExitSaveListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // With no data loaded there is nothing to save or discard, so every button is ignored.
        if (main.data == null)
            return;
        if (which == DialogInterface.BUTTON_POSITIVE)
            main.handleExit(false, "exitNoSave");
        else if (which == DialogInterface.BUTTON_NEUTRAL)
            main.handleExit(true, "exitSave");
    }
}
