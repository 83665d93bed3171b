/*
 * Applies a new name picked for the project at the tab index.
 */
package net.ixletro.android.tasker;

/** A project's new name. */
final class ProjectRenameListener implements NamePicker.Listener {
    final Main main;
    final int tabIndex;

    ProjectRenameListener(Main main, int tabIndex) {
        this.main = main;
        this.tabIndex = tabIndex;
    }

    @Override
    public final void onNameChosen(String name) {
        if (main.data == null)
            return;
        Project project = main.data.getProject(tabIndex, "prl");
        // An unchanged name is dropped without validation. Otherwise validateName is told whether
        // a project already has the name, and a rejected name changes nothing.
        if (name.equals(project.getName()) || !main.validateName(name, main.data.hasProjectNamed(name), null))
            return;
        project.setName(name);
        main.updateData();
        main.refreshProjectTabLabels();
    }
}
