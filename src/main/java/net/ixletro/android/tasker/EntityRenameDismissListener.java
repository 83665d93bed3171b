/*
 * Runs when the name dialog for an entity closes. It compares the picked name with the current one
 * and, if they differ, stores it, reports the change to the data and refreshes the lists of the
 * entity's type.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;
import android.view.View;

/** The name picker of a profile (or other entity) closed: a changed name renames it. */
final class EntityRenameDismissListener implements DialogInterface.OnDismissListener {
    final Main main;
    final NamePicker picker;
    final Entity entity;
    final View anchor;
    final boolean addMenu;
    final int position;

    EntityRenameDismissListener(Main main, NamePicker picker, Entity entity, View anchor, boolean addMenu, int position) {
        this.main = main;
        this.picker = picker;
        this.entity = entity;
        this.anchor = anchor;
        this.addMenu = addMenu;
        this.position = position;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (main.data == null)
            return;
        String name = picker.getName();
        // An entity without a name compares as the empty string, so closing the dialog empty on an
        // unnamed entity does nothing; an empty new name clears the name.
        if (name.equals(entity.hasName() ? entity.getName() : ""))
            return;
        entity.setName(name.length() == 0 ? null : name);
        main.data.entityChanged(entity);
        main.refreshLists(true, false, entity.getEntityType());
    }
}
