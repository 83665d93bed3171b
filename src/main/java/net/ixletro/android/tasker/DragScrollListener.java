/*
 * Each call with a nonzero zone starts one smooth scroll of zone times STEP pixels over 100 ms:
 * zone -1 moves 20 pixels up and zone 2 moves 40 down. It does nothing while Main has no data or
 * no current list.
 */
package net.ixletro.android.tasker;

import android.widget.ListView;

/**
 * Told by the drag helper while an item is dragged near the top (negative zone) or bottom
 * (positive zone) of Main's current list: scrolls the list that way, zone 0 stops.
 */
final class DragScrollListener implements DragHelper.ScrollListener {
    /** Pixels scrolled per step of zone. */
    static final int STEP = 20;

    final Main main;

    DragScrollListener(Main main) {
        this.main = main;
    }

    public final void onScroll(int zone) {
        ListView lv = main.data == null ? null : main.currentList();
        if (lv != null && zone != 0)
            lv.smoothScrollBy(zone * STEP, 100);
    }
}
