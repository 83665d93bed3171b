/*
 * Turns the answer to the export's key store question into the next step. A positive answer asks
 * for the password with export set; any other button ends the edit state.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

/** The app export's key store choice: yes signs with the user's own key store (its password asked), no drops the export. */
final class KeyStoreChoiceListener implements DialogInterface.OnClickListener {
    final Main main;

    KeyStoreChoiceListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // With no data loaded in Main the click does nothing: there is no dialog and no clearing.
        if (main.data == null)
            return;
        if (which == DialogInterface.BUTTON_POSITIVE)
            KeyStores.askUserPassword(main, true);
        else
            main.clearEditState();
    }
}
