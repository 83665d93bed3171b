/*
 * Selection-mode listener for the variable list. It reuses EntityChoiceModeListener's setup and
 * offers a single menu item, clear, with the theme's trash icon.
 */
package net.ixletro.android.tasker;

import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

/** Multi-select on Main's variable list: clear the selected variables. */
final class VariableChoiceModeListener extends EntityChoiceModeListener {
    VariableChoiceModeListener(Main main, MyActivity activity, VariableListAdapter adapter, ImageView addButton, View extra,
            ListView list) {
        super(main, activity, adapter, addButton, extra, list);
    }

    @Override
    final void addItems(Menu menu) {
        addItem(menu, ITEM_CLEAR, R.string.clear, R.attr.iconTrash);
    }
}
