/*
 * Clears each listed variable when the user confirms, then leaves action mode and refreshes the
 * variable list.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

import java.util.List;

/** Confirms clearing the given variables. */
final class ClearVariablesListener implements DialogInterface.OnClickListener {
    final Main main;
    final List variables;

    ClearVariablesListener(Main main, List variables) {
        this.main = main;
        this.variables = variables;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the positive button acts. With Main's data unloaded nothing is cleared.
        if (which != DialogInterface.BUTTON_POSITIVE || main.data == null)
            return;
        for (Object v : variables)
            TaskerVariables.clearVar(main, ((Variable)v).getName());
        main.finishActionMode();
        // Refreshed after all clears, so the list is redrawn once.
        main.refreshTypes(EntityType.Variable);
    }
}
