/*
 * Holds the scene names chosen when the dialog was built. On the positive button, while Main holds
 * data, it passes them to Main.deleteScenes; other buttons do nothing.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

/** Confirms deleting the given scenes. */
final class DeleteScenesListener implements DialogInterface.OnClickListener {
    final Main main;
    final String[] names;

    DeleteScenesListener(Main main, String[] names) {
        this.main = main;
        this.names = names;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE || main.data == null)
            return;
        main.deleteScenes(names);
    }
}
