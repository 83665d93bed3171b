/*
 * Passes every drag event over a project tab straight to Main.onProjectTabDrag, whose boolean
 * becomes the result Android reads from onDrag.
 */
package net.ixletro.android.tasker;

import android.view.DragEvent;
import android.view.View;

/** Drags over the project tab bar: entities dropped on a tab move to that project. */
final class ProjectTabDragListener implements View.OnDragListener {
    final Main main;

    ProjectTabDragListener(Main main) {
        this.main = main;
    }

    @Override
    public final boolean onDrag(View v, DragEvent event) {
        return main.onProjectTabDrag(v, event);
    }
}
