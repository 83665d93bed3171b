package net.ixletro.android.tasker;

import android.view.View;

/** Long press on the action bar's home icon: shows or hides the project tabs. */
final class HomeLongClickListener implements View.OnLongClickListener {
    final Main main;

    HomeLongClickListener(Main main) {
        this.main = main;
    }

    @Override
    public final boolean onLongClick(View v) {
        main.vibrateTap();
        main.setProjectTabsVisible(!main.isToolsVisible(), true, false);
        return true;
    }
}
