package net.ixletro.android.tasker;

import android.view.MenuItem;
import android.widget.PopupMenu;

/** The home (help) pop-up menu: its items are options-menu items and are handled as such. */
final class HomeMenuListener implements PopupMenu.OnMenuItemClickListener {
    final Main main;

    HomeMenuListener(Main main) {
        this.main = main;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        return main.onOptionsItemSelected(item);
    }
}
