/*
 * Runs the chosen tab menu job through Main.handleTabMenu once the user presses the positive
 * button of a confirm dialog.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

/** Confirms a data menu job (7 backup, 47 data description) and runs it. */
final class BackupConfirmListener implements DialogInterface.OnClickListener {
    final Main main;
    final int itemId;

    BackupConfirmListener(Main main, int itemId) {
        this.main = main;
        this.itemId = itemId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any other button, or a null main.data, leaves the job unrun.
        if (which != DialogInterface.BUTTON_POSITIVE || main.data == null)
            return;
        main.handleTabMenu(itemId);
    }
}
