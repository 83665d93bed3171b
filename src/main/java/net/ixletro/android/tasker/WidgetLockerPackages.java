/*
 * Holds the lock screen app's two broadcast action strings; the array order matters because the
 * event's argument picks an entry by index.
 */
package net.ixletro.android.tasker;

/**
 * Broadcasts of the WidgetLocker lock screen (event 426), indexed by the event's first argument:
 * locked, unlocked.
 */
public final class WidgetLockerPackages {
    public static final String[] actions = {
            "com.teslacoilsw.widgetlocker.intent.LOCKED",
            "com.teslacoilsw.widgetlocker.intent.UNLOCKED"
    };

    /**
     * Private constructor, so the class is only a holder for static constants.
     */
    private WidgetLockerPackages() {
    }
}
