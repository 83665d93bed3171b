/*
 * Supplies the action menu and the clone step for multi-selecting profiles in Main's list. The
 * rest of the selection mode is in EntityChoiceModeListener, which calls these two hooks.
 */
package net.ixletro.android.tasker;

import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

/** Multi-select on Main's profiles list: delete, export. */
final class ProfileChoiceModeListener extends EntityChoiceModeListener {
    ProfileChoiceModeListener(Main main, MyActivity activity, ProfileListAdapter adapter, ImageView addButton, View extra, ListView list) {
        super(main, activity, adapter, addButton, extra, list);
    }

    @Override
    final void addItems(Menu menu) {
        addItem(menu, ITEM_DELETE, R.string.button_label_delete, R.attr.iconTrash);
        addItem(menu, ITEM_EXPORT, R.string.export, R.attr.iconExport);
        addItem(menu, ITEM_RENAME, R.string.button_label_rename, R.attr.iconName);
        // Clone has no icon, and its label is string number 453 read through ResourceStrings
        // rather than an R id.
        menu.add(Menu.NONE, ITEM_CLONE, Menu.NONE, ResourceStrings.get(activity, 453));
    }

    /** The copy goes into the current project, after the profiles there. */
    @Override
    final void cloneItem(Object entity) {
        // The profile made by newProfile is used only for its id, which duplicate gives the copy.
        ContextData copy = ((ContextData) entity).duplicate(main.data.newProfile(main).getId());
        main.data.addProfileToProject(copy, main.projectTabIndex());
        main.data.entityChanged(copy);
        main.refreshLists(true, false, EntityType.Profile);
    }
}
