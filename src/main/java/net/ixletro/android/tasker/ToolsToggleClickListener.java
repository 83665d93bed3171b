/*
 * Click handler that flips the tools bar's visibility through Main and stores the new state in the
 * "lastVT" preference.
 */
package net.ixletro.android.tasker;

import android.view.View;

/** Main's tools toggle: shows or hides the variable tools bar and remembers the choice. */
final class ToolsToggleClickListener implements View.OnClickListener {
    final Main main;

    ToolsToggleClickListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onClick(View v) {
        // The new state is the inverse of what Main reports now, so repeated clicks alternate.
        boolean show = !main.isToolsBarVisible();
        main.setToolsBarVisible(show, true, false, true);
        // Read back at start-up, when the variable page is shown first.
        main.putPrefBoolean("lastVT", show);
    }
}
