/*
 * On a positive answer, with data loaded, asks for the user key store's password outside an
 * export. Cancelling that dialog therefore leaves Main's edit state untouched.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

/** Confirms starting the App Factory with the user's key store (its password asked). */
final class LaunchFactoryListener implements DialogInterface.OnClickListener {
    final Main main;

    LaunchFactoryListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE || main.data == null)
            return;
        KeyStores.askUserPassword(main, false);
    }
}
