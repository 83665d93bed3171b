/*
 * Starts dragging a row of an entity list from a touch gesture. The start coordinates are kept in
 * Main's dragX and dragY fields, and the listener acts only while Main's dragPosition is -2.
 */
package net.ixletro.android.tasker;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Touches on one of Main's entity lists. A touch that goes down on a row's drag handle records
 * the drag start point in Main (dragX/dragY); moving from there by more than the touch slop starts
 * dragging that row. Lifting or cancelling forgets the start point. The touch is never consumed,
 * so clicks and scrolling work as usual.
 */
final class ListTouchListener implements View.OnTouchListener {
    final Main main;
    final ListView list;

    ListTouchListener(Main main, ListView list) {
        this.main = main;
        this.list = list;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int x = (int)event.getX(), y = (int)event.getY();

        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // A start point is recorded only when the touch lands on a drag handle, tested against
            // the list's width.
            if (main.dragPosition == -2 && DragHelper.inDragHandle(main, x, list.getWidth())) {
                main.dragX = x;
                main.dragY = y;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // A dragX of -1 means no start point has been recorded.
            if (main.dragX != -1 && main.dragPosition == -2) {
                int slop = ViewConfiguration.get(main).getScaledTouchSlop();
                // The slop is tested per axis; with a slop of 8, a move of 9 pixels sideways alone
                // is enough.
                if (Math.abs(x - main.dragX) > slop || Math.abs(y - main.dragY) > slop) {
                    // The row is found at the start point, not at the finger's current position,
                    // so the row that was touched is the one dragged.
                    int position = list.pointToPosition(main.dragX, main.dragY);
                    // The start point is cleared before the drag starts, so one gesture starts at
                    // most one drag, even when editing is not allowed.
                    main.dragX = -1;
                    main.dragY = -1;
                    if (position != AdapterView.INVALID_POSITION && main.isEditingAllowed())
                        main.startItemDrag(list, position);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            main.dragX = -1;
            main.dragY = -1;
            break;
        default:
            break;
        }
        // Returning false lets the list handle the same events as usual.
        return false;
    }
}
