/*
 * Holds two independent parts. attach makes a row start a platform drag on long press. The
 * instance part keeps the drop target, the up and down indicators, and a ScrollListener given to
 * init. scroll shows the indicator for a zone and forwards the zone to the listener, reset hides
 * everything and clears the target, and destroy also drops the references. The static helpers map
 * a touch to a list child, a child to a scroll zone, and an x to the drag handle.
 */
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
        // The tag lets drop code read the row's position back from the view.
        row.setTag(position);
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The clip carries the position as text. Flags 0 keeps the drag within the app.
                // The result is whether the drag started, and it also decides whether the long
                // press counts as handled.
                return v.startDragAndDrop(ClipData.newPlainText("position", String.valueOf(position)),
                        new View.DragShadowBuilder(v), position, 0);
            }
        });
    }

    // dragging list rows of the main screen: the drop hint, the scroll zones at the list's ends

    /** Told to scroll while a row is dragged near the list's top (negative zone) or bottom (positive); 0 stops. */
    public interface ScrollListener {
        void onScroll(int zone);
    }

    private View dropTarget, upIndicator, downIndicator;
    private ScrollListener scrollListener;
    /**
     * The last zone passed to scroll; reset puts it back to 0.
     */
    private int zone;

    /** Rows whose top or bottom is within this many rows of the list's edge scroll it. */
    private static final int SCROLL_ROWS = 1;

    public final void init(Object unused, View dropTarget, boolean vertical, View upIndicator, View downIndicator,
            Object unused2, ScrollListener scrollListener) {
        this.dropTarget = dropTarget;
        this.upIndicator = upIndicator;
        this.downIndicator = downIndicator;
        this.scrollListener = scrollListener;
    }

    /** Scrolls the list toward the zone (negative up, positive down, 0 stop) and shows its indicator. */
    public final void scroll(android.widget.ListView lv, int zone) {
        this.zone = zone;
        // At most one indicator is visible at a time, and zone 0 shows neither.
        if (upIndicator != null)
            upIndicator.setVisibility(zone < 0 ? View.VISIBLE : View.GONE);
        if (downIndicator != null)
            downIndicator.setVisibility(zone > 0 ? View.VISIBLE : View.GONE);
        if (scrollListener != null)
            scrollListener.onScroll(zone);
    }

    public final void hideIndicators() {
        if (upIndicator != null)
            upIndicator.setVisibility(View.GONE);
        if (downIndicator != null)
            downIndicator.setVisibility(View.GONE);
    }

    public final void clearTarget() {
        if (dropTarget != null)
            dropTarget.setActivated(false);
    }

    public final void reset() {
        zone = 0;
        hideIndicators();
        clearTarget();
    }

    public final void destroy() {
        reset();
        // After destroy, scroll and the hide and clear calls do nothing until init is called
        // again.
        dropTarget = upIndicator = downIndicator = null;
        scrollListener = null;
    }

    /** Marks the drop target (a delete or copy target) while an item is dragged over it. */
    public static void showDropHint(android.content.Context c, android.widget.ImageView target, boolean show, boolean deleting, boolean copying) {
        target.setActivated(show);
    }

    /** The child view of the list at the point, -1 when none. */
    public static int childIndexAt(android.widget.ListView lv, int x, int y) {
        // Only y is tested and x is ignored. The result indexes visible children, not adapter
        // positions. A y on a divider or below the last child gives -1.
        for (int i = 0; i < lv.getChildCount(); i++) {
            View v = lv.getChildAt(i);
            if (y >= v.getTop() && y < v.getBottom())
                return i;
        }
        return -1;
    }

    /** -1 when the child is among the top rows, 1 among the bottom rows, else 0. */
    public static int scrollZoneFor(android.widget.ListView lv, int child) {
        // With SCROLL_ROWS at 1, child 0 gives -1 only when rows above it are scrolled out of
        // view. With 8 children, child 7 gives 1 only when rows below it are hidden. With one
        // child and hidden rows both ways, up wins.
        if (child < SCROLL_ROWS && lv.getFirstVisiblePosition() > 0)
            return -1;
        if (child >= lv.getChildCount() - SCROLL_ROWS && lv.getLastVisiblePosition() < lv.getCount() - 1)
            return 1;
        return 0;
    }

    /** The width of the drag handle at the right of a row of the width. */
    public static int handleWidth(int rowWidth) { return rowWidth / 8; }

    /** Whether x of a row of the width is on its drag handle. */
    public static boolean inDragHandle(android.content.Context c, int x, int rowWidth) { return x >= rowWidth - handleWidth(rowWidth); }
}
