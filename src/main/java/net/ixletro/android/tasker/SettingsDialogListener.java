/*
 * Listener of the restore confirmation. Only the positive button, and only while Main has its data
 * loaded, goes on to showBackupsDialog.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

/** Confirms restoring the data from a backup: the list of backups follows. */
final class SettingsDialogListener implements DialogInterface.OnClickListener {
    final Main main;

    SettingsDialogListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE || main.data == null)
            return;
        main.showBackupsDialog();
    }
}
