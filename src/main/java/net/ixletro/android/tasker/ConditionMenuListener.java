/*
 * Acts on an item picked from a condition's menu. It sets Main's editProfile and editType before
 * calling the Main method that reads them, and refreshes lists only after a change.
 */
package net.ixletro.android.tasker;

import android.view.View;

/** The menu of a profile's condition (ConditionMenuItem) in slot type. */
final class ConditionMenuListener implements PopupMenuBuilder.Listener {
    final Main main;
    final View anchor;
    final ContextData profile;
    final int type;

    ConditionMenuListener(Main main, View anchor, ContextData profile, int type) {
        this.main = main;
        this.anchor = anchor;
        this.profile = profile;
        this.type = type;
    }

    @Override
    public final void onItemSelected(int id) {
        if (main.data == null)
            return;
        // The id is used as an ordinal; an id outside the enum throws
        // ArrayIndexOutOfBoundsException.
        switch (ConditionMenuItem.values()[id]) {
        case Add:
            // The add-condition menu adds to this profile through editProfile.
            main.editProfile = profile;
            main.showAddConditionMenu(anchor);
            break;
        case Clone:
            // The copy becomes the first condition of a new profile.
            main.editProfile = null;
            main.pendingProfileName = null;
            // The duplicate, not the profile's own condition, goes to the editor, so the original
            // stays unchanged.
            main.handleConditionEdit(profile.getContext(type).duplicate());
            break;
        case Delete:
            main.editProfile = profile;
            // deleteEditCondition works on editProfile and editType, so both must be set first.
            // Lists refresh only when it reports a change.
            main.editType = type;
            if (main.deleteEditCondition())
                main.refreshLists(true, false, EntityType.Profile, EntityType.Variable);
            break;
        case Name:
            // The rename is handled by the dialog.
            main.showConditionNameDialog(profile, profile.getContext(type), anchor);
            break;
        default:
            break;
        }
    }
}
