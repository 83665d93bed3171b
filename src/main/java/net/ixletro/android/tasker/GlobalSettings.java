/*
 * Reads Settings.Global values, with a check for the release that has that class.
 */
package net.ixletro.android.tasker;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

/**
 * Access to Settings.Global, which exists from SDK 17.
 */
public final class GlobalSettings {

    private GlobalSettings() {}

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Callers check isSupported first; releases before 17 lack Settings.Global. An unset name
     * gives null.
     */
    public static String getString(ContentResolver cr, String name) {
        return Settings.Global.getString(cr, name);
    }
}
