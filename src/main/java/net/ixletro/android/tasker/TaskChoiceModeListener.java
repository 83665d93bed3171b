/*
 * Supplies the contextual action menu for Main's task list; everything else comes from
 * EntityChoiceModeListener.
 */
package net.ixletro.android.tasker;

import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

/** Multi-select on Main's tasks list: delete, export. */
final class TaskChoiceModeListener extends EntityChoiceModeListener {
    TaskChoiceModeListener(Main main, MyActivity activity, TaskListAdapter adapter, ImageView addButton, View extra, ListView list) {
        super(main, activity, adapter, addButton, extra, list);
    }

    @Override
    final void addItems(Menu menu) {
        // Adds delete, export and rename in that order, each with a theme icon attribute.
        addItem(menu, ITEM_DELETE, R.string.button_label_delete, R.attr.iconTrash);
        addItem(menu, ITEM_EXPORT, R.string.export, R.attr.iconExport);
        addItem(menu, ITEM_RENAME, R.string.button_label_rename, R.attr.iconName);
    }
}
