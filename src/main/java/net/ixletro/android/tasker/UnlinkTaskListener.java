/*
 * Dialog button handler. On the positive button, and only while Main still has data loaded, it
 * passes the profile and slot given at construction to Main.updateProfileItem.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

/** Confirms taking a task (slot 0 enter, 1 exit) off a profile. */
final class UnlinkTaskListener implements DialogInterface.OnClickListener {
    final Main main;
    final ContextData profile;
    final int slot;

    UnlinkTaskListener(Main main, ContextData profile, int slot) {
        this.main = main;
        this.profile = profile;
        this.slot = slot;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The negative and neutral buttons do nothing, and so does a Main whose data is gone.
        if (which != DialogInterface.BUTTON_POSITIVE || main.data == null)
            return;
        main.updateProfileItem(profile, slot);
    }
}
