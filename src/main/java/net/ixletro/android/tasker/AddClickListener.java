/*
 * Forwards each click to Main.onAddClicked on the Main it was built with.
 */
package net.ixletro.android.tasker;

import android.view.View;

/** Main's add button: offers what can be added to the entity list shown. */
final class AddClickListener implements View.OnClickListener {
    final Main main;

    AddClickListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onClick(View v) {
        main.onAddClicked();
    }
}
