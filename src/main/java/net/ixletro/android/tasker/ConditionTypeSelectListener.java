/*
 * Stores the picked slot type in Main, then either offers the named locations or opens the
 * condition editor for editProfile.
 */
package net.ixletro.android.tasker;

import android.view.View;

/** The add-condition menu: the chosen type's editor opens (a location may also be picked from the named ones). */
final class ConditionTypeSelectListener implements PopupMenuBuilder.Listener {
    final Main main;
    final View anchor;

    ConditionTypeSelectListener(Main main, View anchor) {
        this.main = main;
        this.anchor = anchor;
    }

    @Override
    public final void onItemSelected(int id) {
        if (main.data == null)
            return;
        // Stored before either branch, so the path that follows sees the chosen type.
        main.editType = id;
        // Slot 3 is location; the named-location menu appears only when such names exist.
        if (id == 3 && !main.data.getNamedConditionNames(3).isEmpty())
            main.showLocationMenu(anchor);
        else
            main.startConditionEdit(main.editProfile, id, false);
    }
}
