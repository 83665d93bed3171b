/*
 * Acts on the chosen item of a profile's task menu. It is bound at construction to the profile,
 * the tapped task slot and the anchor view used by any follow-up picker or dialog.
 */
package net.ixletro.android.tasker;

import android.view.View;

/** The menu of a profile's task (ProfileTaskMenuItem), slot 0 enter or 1 exit. */
final class ProfileTaskMenuListener implements PopupMenuBuilder.Listener {
    final Main main;
    final View anchor;
    final ContextData profile;
    final int slot;
    final int position;

    ProfileTaskMenuListener(Main main, View anchor, ContextData profile, int slot, int position) {
        this.main = main;
        this.anchor = anchor;
        this.profile = profile;
        this.slot = slot;
        this.position = position;
    }

    @Override
    public final void onItemSelected(int id) {
        // Nothing happens once Main has no data.
        if (main.data == null)
            return;
        switch (ProfileTaskMenuItem.values()[id]) {
        case Add:
            // Add fills the enter slot when it is empty, otherwise the exit slot.
            main.showTaskSelectMenu(TaskSelectMode.ProfileAddOfType, anchor, profile, profile.hasTask(0) ? 1 : 0);
            break;
        case AddEnter:
            main.showTaskSelectMenu(TaskSelectMode.ProfileAddOfType, anchor, profile, 0);
            break;
        case AddExit:
            main.showTaskSelectMenu(TaskSelectMode.ProfileAddOfType, anchor, profile, 1);
            break;
        case MoveToEnter:
        case MoveToExit: {
            int to = ProfileTaskMenuItem.values()[id] == ProfileTaskMenuItem.MoveToEnter ? 0 : 1;
            int taskId = profile.getTaskId(slot);
            // The old slot is cleared before the target is set, so moving a task to the slot it is
            // already in still leaves it there.
            profile.setTaskId(slot, -1);
            profile.setTaskId(to, taskId);
            main.data.entityChanged(profile);
            main.refreshLists(true, false, EntityType.Profile);
            break;
        }
        case Name:
            // The name dialog works on the task linked in the tapped slot.
            main.showTaskNameDialog(anchor, main.data.getProfileTask(profile, slot));
            break;
        case Reselect:
            main.showTaskSelectMenu(TaskSelectMode.ProfileReplace, anchor, profile, slot);
            break;
        case Unlink:
            main.unlinkTask(profile, slot);
            break;
        default:
            break;
        }
    }
}
