/*
 * Forwards a row click on the task list to Main by position, ignoring the view and the row id.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.AdapterView;

/** A click on a row of Main's task list: opens that task for editing. */
final class TaskClickListener implements AdapterView.OnItemClickListener {
    final Main main;

    TaskClickListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        main.onTaskClick(position);
    }
}
