/*
 * Dialog callback: on the positive button, while Main holds data, it removes the profile item of
 * Main's current edit type, then refreshes the lists for profiles and variables. Other buttons do
 * nothing.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

/** Confirms deleting the condition being edited from its profile. */
final class DeleteConditionListener implements DialogInterface.OnClickListener {
    final Main main;

    DeleteConditionListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE || main.data == null)
            return;
        main.removeProfileItem(main.editType);
        main.refreshLists(true, false, EntityType.Profile, EntityType.Variable);
    }
}
