package net.ixletro.android.tasker;

import android.view.View;

/**
 * Main's bottom-right (help) button: pops up the home menu of help and information entries, the
 * same entries the options menu carries when this button is hidden.
 */
final class HelpClickListener implements View.OnClickListener {
    final Main main;

    HelpClickListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onClick(View v) {
        main.showHomeMenu(v);
    }
}
