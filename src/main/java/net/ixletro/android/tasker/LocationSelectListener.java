/*
 * Menu handler for picking a location condition. It either opens the condition editor on a fresh
 * location for the profile being edited, or passes the duplicate() of a stored named location to
 * Main's condition handling.
 */
package net.ixletro.android.tasker;

import java.util.List;

/** The named locations menu: a new location opens the location editor, a named one is reused. */
final class LocationSelectListener implements PopupMenuBuilder.Listener {
    final Main main;
    final List names;

    LocationSelectListener(Main main, List names) {
        this.main = main;
        this.names = names;
    }

    @Override
    public final void onItemSelected(int id) {
        // With no loaded data there are no named conditions to look up, so the selection is
        // ignored.
        if (main.data == null)
            return;
        // 9535435 is the menu's "new location" entry.
        if (id == 9535435 || id < 0 || id >= names.size())
            main.startConditionEdit(main.editProfile, 3, false);
        else {
            PluginEvent named = main.data.getNamedCondition(3, (String)names.get(id));
            if (named != null)
                main.handleConditionEdit(named.duplicate());
        }
    }
}
