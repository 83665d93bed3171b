/*
 * Turns the chosen delete option into a call that animates the tab away. Only the DeleteContents
 * id removes the contents; any other id keeps them.
 */
package net.ixletro.android.tasker;

/** Deleting a project: with its contents, or keeping them (they go to the first project). */
final class ProjectDeleteOptionListener implements PopupMenuBuilder.Listener {
    final Main main;
    final int tabIndex;

    ProjectDeleteOptionListener(Main main, int tabIndex) {
        this.main = main;
        this.tabIndex = tabIndex;
    }

    @Override
    public final void onItemSelected(int id) {
        if (main.data == null)
            return;
        main.animateDeleteProject(tabIndex, id == DeleteProjectOption.DeleteContents.ordinal());
    }
}
