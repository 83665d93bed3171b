/*
 * Applies a rename when the name picker closes, however it closes.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

/** The task name picker closed: a changed, free name renames the task; an empty or taken one is refused with its message. */
final class TaskRenameDismissListener implements DialogInterface.OnDismissListener {
    final Main main;
    final NamePicker picker;
    final BundleVarStore task;

    TaskRenameDismissListener(Main main, NamePicker picker, BundleVarStore task) {
        this.main = main;
        this.picker = picker;
        this.task = task;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // With no data loaded, there is nothing to rename.
        if (main.data == null)
            return;
        String name = picker.getName();
        // An unchanged name needs no check and no save.
        if (name.equals(task.getName()))
            return;
        // validateName is told whether another task already has the name. On success the store is
        // notified and the profile and task lists are refreshed.
        if (main.validateName(name, main.data.getTaskByName(name) != null, EntityType.Task)) {
            task.setName(name);
            main.data.entityChanged(task);
            main.refreshLists(true, false, EntityType.Profile, EntityType.Task);
        }
    }
}
