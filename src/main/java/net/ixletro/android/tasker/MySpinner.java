/*
 * Records whether the user opened the spinner, so a selection listener can tell user choices from
 * selections made in code. performClick runs on the user's tap and sets the flag. The flag then
 * stays set until clearUserInitiated is called.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.widget.Spinner;

/**
 * A spinner that knows whether its next selection comes from the user: opening it marks the
 * selection user-initiated; code that selects clears the mark first.
 */
public class MySpinner extends Spinner {

    private boolean userInitiated;

    public MySpinner(Context context, int mode) {
        super(context, mode);
    }

    @Override
    public boolean performClick() {
        userInitiated = true;
        return super.performClick();
    }

    public final boolean isUserInitiated() { return userInitiated; }

    public final void clearUserInitiated() { userInitiated = false; }
}
