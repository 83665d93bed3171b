/*
 * On a choice it looks up the project of the current project tab, stores the new sort for the list
 * type Main has pending, and refreshes that list.
 */
package net.ixletro.android.tasker;

/** The sort menu of an entity tab: the current project sorts that list (pendingType) the chosen way. */
final class SortSelectListener implements PopupMenuBuilder.Listener {
    final Main main;

    SortSelectListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onItemSelected(int id) {
        if (main.data == null)
            return;
        Project project = main.data.getProject(main.projectTabIndex(), "ssl");
        switch (main.pendingType) {
        case Profile:
            // id is an index into the sort enum's values, so the menu items must be listed in enum
            // order.
            project.setProfileSort(ProfileSort.values()[id]);
            break;
        case Task:
            project.setTaskSort(TaskSort.values()[id]);
            break;
        case Scene:
            project.setSceneSort(SceneSort.values()[id]);
            break;
        default:
            return;
        }
        main.refreshLists(true, false, main.pendingType);
    }
}
