/*
 * Receives the text typed in the picker for one variable. Empty text clears the variable, other
 * text is stored as its new value, and Main then refreshes the variable list.
 */
package net.ixletro.android.tasker;

/** A variable's new value, set as typed (empty clears it). */
final class VariableEditListener implements NamePicker.Listener {
    final Main main;
    final Variable variable;

    VariableEditListener(Main main, Variable variable) {
        this.main = main;
        this.variable = variable;
    }

    @Override
    public final void onNameChosen(String name) {
        // The name parameter holds the typed value, not the variable's name. Nothing happens once
        // Main's data is gone.
        if (main.data == null)
            return;
        if (name.length() == 0)
            TaskerVariables.clearVar(main, variable.getName());
        else
            TaskerVariables.storeVar(main, variable.getName(), name, "VariableEditListener");
        main.refreshTypes(EntityType.Variable);
    }
}
