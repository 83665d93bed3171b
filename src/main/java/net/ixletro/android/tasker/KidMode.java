/*
 * Reacts to a change of the run settings by logging the monitor's enabled flag, which defaults to
 * true. It then asks AppUtil to refresh which of the app's components are enabled.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings that decide which of the app's parts run (bit 0x10 of Settings.getChanges): the
 * components are switched on or off again to match them.
 */
public final class KidMode {

    private KidMode() {}

    public static void apply(Context context, SharedPreferences prefs) {
        Logger.debug("KidMode", "apply, monitor enabled " + prefs.getBoolean("enabled", true));
        AppUtil.refreshComponents(context, false);
    }
}
