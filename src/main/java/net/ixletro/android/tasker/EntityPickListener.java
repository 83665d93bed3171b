/*
 * Main builds this for an add menu with the entity type, the anchor view and, for a profile's
 * task, the slot the task fills. onNameChosen then starts the matching edit or dialog on Main. An
 * empty name means no name wherever a kind allows that.
 */
package net.ixletro.android.tasker;

import android.view.View;

/** The name typed in the add menu of an entity tab: a profile takes it as its name, a task or scene is created under it, a variable gets its value asked. */
final class EntityPickListener implements NamePicker.Listener {
    final Main main;
    final EntityType type;
    final View anchor;
    final int slot;
    final String filter;

    EntityPickListener(Main main, EntityType type, View anchor, int slot, String filter) {
        this.main = main;
        this.type = type;
        this.anchor = anchor;
        this.slot = slot;
        this.filter = filter;
    }

    @Override
    public final void onNameChosen(String name) {
        // With no data loaded nothing can be created, so the choice is dropped.
        if (main.data == null)
            return;
        switch (type) {
        case Profile:
            main.pendingProfileName = name.length() == 0 ? null : name;
            main.editProfile = null;
            main.showAddConditionMenu(anchor);
            break;
        case Task:
            // The name is checked against existing tasks, except when it is empty and the task is
            // for the profile being edited, which may leave it unnamed. A failed check drops the
            // choice.
            if ((name.length() > 0 || main.editProfile == null) && !main.validateName(name, main.data.getTaskByName(name) != null, EntityType.Task))
                return;
            if (main.editProfile != null)
                main.startTaskEdit(main.editProfile, slot, -1, name.length() == 0 ? null : name);
            else
                main.startMacroEdit(-1, -1, name.length() == 0 ? null : name, -1);
            break;
        case Scene:
            if (main.validateName(name, main.data.getScene(name) != null, EntityType.Scene))
                main.startSceneEdit(name, null, -1);
            break;
        case Variable:
            if (TaskerVariables.isValidVarName(name))
                main.showVariableEditDialog(new Variable(name, ""), anchor, main.currentList(), -1);
            else
                AppUtil.showError(main, 990);
            break;
        default:
            break;
        }
    }
}
