/*
 * Item click handler that takes the Variable at the clicked position and asks Main to open its
 * edit dialog, passing the row view, the list and the position.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/** A click on a row of Main's variable list: opens the value editor for that variable. */
final class VariableClickListener implements AdapterView.OnItemClickListener {
    final Main main;

    VariableClickListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast assumes the adapter holds Variable items and that the parent is a ListView.
        Variable variable = (Variable)parent.getItemAtPosition(position);
        // A null item opens nothing.
        if (variable != null)
            main.showVariableEditDialog(variable, view, (ListView)parent, position);
    }
}
