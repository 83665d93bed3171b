/*
 * Opens Main's key store creator only on the positive button and only while Main has data loaded;
 * every other answer leaves everything as it is.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

/** Confirms replacing the existing user key store with a new one. */
final class KeyStoreReplaceListener implements DialogInterface.OnClickListener {
    final Main main;

    KeyStoreReplaceListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE || main.data == null)
            return;
        main.openKeyStoreCreator();
    }
}
