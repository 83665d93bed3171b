/*
 * Applies the app theme to an activity, and makes a dialog-style screen close on a touch outside
 * it.
 */
package net.ixletro.android.tasker;

import android.app.Activity;

/** Gives a screen the app's theme (AppTheme, which defines the icon attributes) before its views are made. */
public final class Theme {

    private Theme() {}

    /** Sets AppTheme; a dialog-like screen (dialog true) also closes on a touch outside it. */
    public static void apply(Activity activity, boolean dialog) {
        activity.setTheme(R.style.AppTheme);
        if (dialog)
            activity.setFinishOnTouchOutside(true);
    }
}
