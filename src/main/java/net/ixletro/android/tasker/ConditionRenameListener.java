/*
 * Checks the new name against other named conditions of the same type, then renames, registers and
 * marks the profile changed before refreshing the profile list.
 */
package net.ixletro.android.tasker;

import android.view.View;

/** A condition's new name: named conditions can be picked again for other profiles. */
final class ConditionRenameListener implements NamePicker.Listener {
    final Main main;
    final ContextData profile;
    final PluginEvent condition;
    final View anchor;

    ConditionRenameListener(Main main, ContextData profile, PluginEvent condition, View anchor) {
        this.main = main;
        this.profile = profile;
        this.condition = condition;
        this.anchor = anchor;
    }

    @Override
    public final void onNameChosen(String name) {
        if (main.data == null)
            return;
        // Keeping the condition's own name is not a clash, so renaming "Home" to "Home" passes.
        boolean taken = !name.equals(condition.getName()) && main.data.getNamedConditionNames(condition.getType()).contains(name);
        if (!main.validateName(name, taken, null))
            return;
        // Rename, registration and the change mark happen only after validation, so a refused name
        // changes nothing.
        condition.setName(name);
        main.data.registerNamedCondition(condition);
        main.data.entityChanged(profile);
        main.refreshLists(true, false, EntityType.Profile);
        // a new location profile is named first, then asks for its task
        if (profile.taskCount() == 0)
            main.runProfileAction(profile, true);
    }
}
