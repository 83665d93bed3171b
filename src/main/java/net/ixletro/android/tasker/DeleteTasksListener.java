/*
 * Holds the task ids chosen when the dialog was built. On the positive button, while Main holds
 * data, it passes them to Main.deleteTasks; other buttons do nothing.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

/** Confirms deleting the given tasks. */
final class DeleteTasksListener implements DialogInterface.OnClickListener {
    final Main main;
    final int[] taskIds;

    DeleteTasksListener(Main main, int[] taskIds) {
        this.main = main;
        this.taskIds = taskIds;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE || main.data == null)
            return;
        main.deleteTasks(taskIds);
    }
}
