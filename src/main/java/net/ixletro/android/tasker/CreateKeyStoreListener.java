/*
 * Dialog callback: on the positive button, and only while Main has data loaded, it opens the key
 * store creator; any other button does nothing.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

/** Confirms creating a new user key store for signing exported apps. */
final class CreateKeyStoreListener implements DialogInterface.OnClickListener {
    final Main main;

    CreateKeyStoreListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE || main.data == null)
            return;
        main.openKeyStoreCreator();
    }
}
