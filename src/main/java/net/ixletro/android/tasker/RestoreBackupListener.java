/*
 * Restores a backup chosen from Main's list. The backup folder is listed again at click time, with
 * its dates ordered like the list shown. The backup at the tapped position is then handed to
 * Main.importData.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

import java.io.File;
import java.util.Map;

/**
 * The list of backups (newest first, as Main lists their dates): the chosen backup is imported
 * in place of the current data.
 */
final class RestoreBackupListener implements DialogInterface.OnClickListener {
    final Main main;

    RestoreBackupListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Negative which values are the dialog's buttons, not list rows, so they do nothing.
        if (main.data == null || which < 0)
            return;
        File dir = ContextStore.backupDir();
        Map backups = ContextStore.listBackups(dir);
        Long[] dates = AppUtil.toLongArray(backups.keySet(), true);
        // Guards against the folder holding fewer backups now than when the list was shown.
        if (which >= dates.length)
            return;
        Object entry = backups.get(dates[which]);
        // A map value may be a File or just a name, which is taken relative to the backup folder.
        File file = entry instanceof File ? (File)entry : new File(dir, String.valueOf(entry));
        main.importData(main, file.getParentFile(), file.getName(), false);
    }
}
