/*
 * Links a chosen task into one slot of a profile when a task menu item is picked, or starts the
 * task editor for the new-task entry.
 */
package net.ixletro.android.tasker;

import android.view.View;

/** The task choice for a profile's slot (0 enter, 1 exit): a new task opens the task editor, an existing one is linked. */
final class TaskSelectListener implements PopupMenuBuilder.Listener {
    final Main main;
    final ContextData profile;
    final TaskSelectMode mode;
    final View anchor;
    final int slot;

    TaskSelectListener(Main main, ContextData profile, TaskSelectMode mode, View anchor, int slot) {
        this.main = main;
        this.profile = profile;
        this.mode = mode;
        this.anchor = anchor;
        this.slot = slot;
    }

    @Override
    public final void onItemSelected(int id) {
        if (main.data == null)
            return;
        // 934524 is the menu's "new task" entry.
        if (id == 934524) {
            main.startTaskEdit(profile, slot, -1, null);
            return;
        }
        // The chosen id is remembered as "lTsk", and the profile and slot are set on Main before
        // the link is made.
        main.prefs.edit().putInt("lTsk", id).commit();
        main.editProfile = profile;
        main.editType = slot;
        // A replaced anonymous task has no other use and goes, as after the task editor.
        if (mode == TaskSelectMode.ProfileReplace && profile.hasTask(slot)) {
            // The old task is deleted only if it differs from the new one and has no name:
            // replacing anonymous task 12 with 30 deletes 12, while choosing 12 again keeps it.
            int oldId = profile.getTaskId(slot);
            if (oldId != id && !main.data.getTask(oldId).hasName())
                main.data.deleteTask(oldId);
        }
        // The slot gets the new id in both modes; only ProfileReplace cleans up.
        profile.setTaskId(slot, id);
        main.data.entityChanged(profile);
        main.refreshLists(true, false, EntityType.Profile, EntityType.Task);
    }
}
