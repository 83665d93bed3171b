package net.ixletro.android.tasker;

import android.content.ClipData;
import android.view.View;

/**
 * Lets the rows of an element's item list be dragged while a scene is built: a long press on a
 * row starts a platform drag that carries the row's position.
 */
public class DragHelper {

    /**
     * Makes the row draggable; its position is kept as the view's tag and is the drag's local
     * state.
     */
    public final void attach(View row, final int position) {
        row.setTag(position);
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return v.startDragAndDrop(ClipData.newPlainText("position", String.valueOf(position)),
                        new View.DragShadowBuilder(v), position, 0);
            }
        });
    }
}
