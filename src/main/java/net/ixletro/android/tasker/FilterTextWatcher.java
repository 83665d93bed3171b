/*
 * Reloads the variable list whenever the filter text changes.
 */
package net.ixletro.android.tasker;

import android.text.Editable;
import android.text.TextWatcher;

/** The variable tools' filter field: each change reloads the variable list. */
final class FilterTextWatcher implements TextWatcher {
    final Main main;

    FilterTextWatcher(Main main) {
        this.main = main;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Ignored until the variable list's adapter exists.
        if (main.variableAdapter != null)
            main.refreshTypesFlag(false, EntityType.Variable);
    }
}
