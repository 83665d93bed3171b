/*
 * Adds a project named by the user after checking the name, then moves the tab bar to it.
 */
package net.ixletro.android.tasker;

import android.view.View;

/** The name of a new project: it is added as the last tab and shown. */
final class AddProjectListener implements NamePicker.Listener {
    final Main main;
    final View anchor;

    AddProjectListener(Main main, View anchor) {
        this.main = main;
        this.anchor = anchor;
    }

    @Override
    public final void onNameChosen(String name) {
        // Without loaded data the name is dropped.
        if (main.data == null)
            return;
        // validateName is told whether the name is already taken; a rejected name adds nothing.
        if (!main.validateName(name, main.data.hasProjectNamed(name), null))
            return;
        main.data.addProject(new Project(name));
        main.projectTabs.addTab(main);
        main.refreshProjectTabLabels();
        main.updateData();
        // This must follow addTab, because only then is count() - 1 the new tab.
        main.selectProjectTabClick(main.projectTabs.count() - 1);
    }
}
