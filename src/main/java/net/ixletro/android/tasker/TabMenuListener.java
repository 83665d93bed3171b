/*
 * Turns a tab menu id, taken as a TabMenuItem ordinal, into a call on Main, and does nothing while
 * Main has no data loaded.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

/** The menu of an entity tab (TabMenuItem): clear the variables, choose the sort order, or import. */
final class TabMenuListener implements PopupMenuBuilder.Listener {
    final Main main;
    final ActionBar.Tab tab;
    final int offset;

    TabMenuListener(Main main, ActionBar.Tab tab, int offset) {
        this.main = main;
        this.tab = tab;
        this.offset = offset;
    }

    @Override
    public final void onItemSelected(int id) {
        if (main.data == null)
            return;
        // The id must be a valid ordinal, or the values() indexing throws.
        switch (TabMenuItem.values()[id]) {
        case ClearAll: {
            // Gathers every row of Main's variable adapter and asks for confirmation only when
            // there is at least one.
            List variables = new ArrayList();
            for (int i = 0; i < main.variableAdapter.getCount(); i++)
                variables.add(main.variableAdapter.getItem(i));
            if (!variables.isEmpty())
                main.confirmClearVariables(variables);
            break;
        }
        case SetSort:
            main.showSortMenu(tab, offset);
            break;
        case Import:
            // Import uses Main's pendingType, not anything taken from this tab.
            main.importEntities(main.pendingType);
            break;
        default:
            break;
        }
    }
}
