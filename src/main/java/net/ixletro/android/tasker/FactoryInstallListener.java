/*
 * Handles the dialog shown when the App Factory is not installed. Only the positive button acts,
 * and it opens the store page for AppFactory.PACKAGE_NAME through a market URI.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** The App Factory is missing: OK opens its store page. */
final class FactoryInstallListener implements DialogInterface.OnClickListener {
    final Main main;

    FactoryInstallListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE || main.data == null)
            return;
        // The intent goes through startActivityIfRunning with a label, rather than straight to
        // startActivity.
        main.startActivityIfRunning("factoryInstall", new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + AppFactory.PACKAGE_NAME)));
    }
}
