/*
 * A click listener that keeps the Main it was built with and calls its openSearch on every click,
 * whatever view was clicked.
 */
package net.ixletro.android.tasker;

import android.view.View;

/** Main's bottom-left button: opens the search screen. */
final class SearchClickListener implements View.OnClickListener {
    final Main main;

    SearchClickListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onClick(View v) {
        main.openSearch();
    }
}
