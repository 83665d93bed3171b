/*
 * Base for the action-mode listeners of Main's entity lists. Subclasses only add their menu items
 * and may override cloneItem. The shared code keeps the adapter's selection in step with the
 * list's checked rows and sends each clicked item to Main. Main is told when the mode starts and
 * when it ends, and its answer decides whether the mode starts at all. The adapter's selection is
 * the source for every item action, and onDestroyActionMode empties it, so anything an action
 * needs is read from it before the mode is finished.
 */
package net.ixletro.android.tasker;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Multi-select on one of Main's entity lists: the checked rows are the adapter's selection, the
 * action mode's title counts them, and its items delete or export them (variables: clear them).
 * Main greys out its other controls while the mode is on.
 */
abstract class EntityChoiceModeListener implements AbsListView.MultiChoiceModeListener {
    /**
     * Menu item ids. onPrepareActionMode and onActionItemClicked look items up by these, and
     * rename and clone exist only when a subclass adds them.
     */
    static final int ITEM_DELETE = 1;
    static final int ITEM_EXPORT = 2;
    static final int ITEM_CLEAR = 3;
    static final int ITEM_RENAME = 4;
    static final int ITEM_CLONE = 5;

    final Main main;
    final MyActivity activity;
    final SelectableAdapter adapter;
    final ImageView addButton;
    final View extra;
    final ListView list;

    EntityChoiceModeListener(Main main, MyActivity activity, SelectableAdapter adapter, ImageView addButton, View extra,
            ListView list) {
        this.main = main;
        this.activity = activity;
        this.adapter = adapter;
        this.addButton = addButton;
        this.extra = extra;
        this.list = list;
    }

    /** Adds the mode's items. */
    abstract void addItems(Menu menu);

    final void addItem(Menu menu, int id, int labelId, int iconAttr) {
        // The icon comes from a theme attribute, so it follows the current theme; items sit in the
        // bar when there is room and in the overflow otherwise.
        menu.add(Menu.NONE, id, Menu.NONE, labelId).setIcon(AttrUtil.getResourceId(activity, iconAttr))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        addItems(menu);
        // Returning Main's answer lets Main refuse the mode.
        return main.onActionModeChanged(mode);
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        mode.setTitle(String.valueOf(adapter.getSelectedPositions().size()));
        // rename and clone take one item
        boolean single = adapter.getSelectedPositions().size() == 1;
        // findItem gives null for an item this subclass never added, hence the check.
        for (int id : new int[] { ITEM_RENAME, ITEM_CLONE })
            if (menu.findItem(id) != null)
                menu.findItem(id).setVisible(single);
        return true;
    }

    @Override
    public final void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        adapter.setSelected(position, checked);
        activity.updateActionMode();
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // a list refresh (Main's delayed one) empties the adapter's selection; the list's checked rows stay
        android.util.SparseBooleanArray checked = list.getCheckedItemPositions();
        // Checked rows are copied back only when the adapter has lost its whole selection, and
        // checked positions past the adapter's current count are dropped. When nothing is
        // restored, the click is ignored.
        for (int i = 0; !adapter.hasSelection() && checked != null && i < checked.size(); i++)
            if (checked.valueAt(i) && checked.keyAt(i) < adapter.getCount())
                adapter.setSelected(checked.keyAt(i), true);
        if (!adapter.hasSelection())
            return false;
        switch (item.getItemId()) {
        case ITEM_DELETE:
            main.deleteSelected();
            return true;
        case ITEM_EXPORT:
            main.showExportMenu(list, adapter.getSelectedItems());
            return true;
        case ITEM_CLEAR:
            main.confirmClearVariables(adapter.getSelectedItems());
            return true;
        case ITEM_RENAME:
        case ITEM_CLONE: {
            // Entity and position are read before finish, because finishing runs
            // onDestroyActionMode, which clears the adapter's selection.
            Object entity = adapter.getSelectedItems().get(0);
            int position = adapter.getSelectedPositions().get(0).intValue();
            mode.finish();
            // Tasks and scenes have their own name dialogs; every other entity goes to the generic
            // one, which alone gets the list position.
            if (item.getItemId() == ITEM_CLONE)
                cloneItem(entity);
            else if (entity instanceof BundleVarStore)
                main.showTaskNameDialog(list, (BundleVarStore) entity);
            else if (entity instanceof Scene)
                main.showSceneNameDialog(list, (Scene) entity);
            else
                main.showEntityNameDialog(list, (Entity) entity, false, position);
            return true;
        }
        default:
            return false;
        }
    }

    /** Clones the item (lists that offer ITEM_CLONE). */
    void cloneItem(Object entity) {}

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        adapter.clearSelection();
        main.onActionModeChanged(null);
    }
}
