/*
 * Forwards drag events on one entity list to Main's onListDrag together with that list. Main's
 * answer is returned as whether the drag is handled.
 */
package net.ixletro.android.tasker;

import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;

/** Drags over one of Main's entity lists: reorders the list on drop. */
final class ListDragListener implements View.OnDragListener {
    final Main main;
    final ListView list;

    ListDragListener(Main main, ListView list) {
        this.main = main;
        this.list = list;
    }

    @Override
    public final boolean onDrag(View v, DragEvent event) {
        return main.onListDrag(list, v, event);
    }
}
