/*
 * Keeps the profile ids chosen when the dialog was built. On the positive button, while Main holds
 * data, it passes them to Main.deleteProfiles; any other button leaves them untouched.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

/** Confirms deleting the given profiles. */
final class DeleteProfilesListener implements DialogInterface.OnClickListener {
    final Main main;
    final int[] pids;

    DeleteProfilesListener(Main main, int[] pids) {
        this.main = main;
        this.pids = pids;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE || main.data == null)
            return;
        main.deleteProfiles(pids);
    }
}
