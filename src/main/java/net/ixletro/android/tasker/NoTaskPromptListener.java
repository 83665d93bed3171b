/*
 * Handles the dialog shown when a profile is left without a task. Only the positive button acts,
 * and only while Main still has data and an edited profile with no tasks; that profile is then
 * deleted by its id through Main.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

/** A profile was left without a task when its task edit was cancelled: OK deletes the profile. */
final class NoTaskPromptListener implements DialogInterface.OnClickListener {
    final Main main;

    NoTaskPromptListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE || main.data == null)
            return;
        // The task count is read at click time, so a profile that has a task by then is kept.
        if (main.editProfile != null && main.editProfile.taskCount() == 0)
            main.deleteProfiles(new int[] { main.editProfile.getId() });
    }
}
