/*
 * Handles a pick from the export popup for a selection of profiles, tasks or scenes. It turns the
 * picked item into an export mode, sends the selected items to the matching export method on main,
 * and then closes the action mode that held the selection.
 */
package net.ixletro.android.tasker;

import java.util.List;

/** The export menu (ExportType) for the selected profiles, tasks or scenes. */
final class ExportSelectListener implements PopupMenuBuilder.Listener {
    final Main main;
    final EntityType type;
    final List items;

    ExportSelectListener(Main main, EntityType type, List items) {
        this.main = main;
        this.type = type;
        this.items = items;
    }

    @Override
    public final void onItemSelected(int id) {
        if (main.data == null)
            return;
        // The menu id is used as an ordinal into ExportType, so menu items must be added in enum
        // order. For example, id 2 gives DescrToEmail, and an id past the last constant throws.
        ExportType mode = ExportType.values()[id];
        switch (type) {
        case Profile:
            main.exportProfiles(items, mode);
            break;
        case Task:
            main.exportTasks(items, mode);
            break;
        case Scene:
            main.exportScenes(items, mode);
            break;
        default:
            break;
        }
        // The action mode ends after every handled pick, including an entity type that has no
        // export case.
        main.finishActionMode();
    }
}
