/*
 * Gathers what is needed to recognise one app's state-change broadcast: the action to filter on,
 * the extra key whose boolean carries the new state, and both the full and lite packages that send
 * it.
 */
package net.ixletro.android.tasker;

/**
 * The screen-timeout widget app (event 424): the broadcast it sends when its state changes, the
 * boolean extra holding the new state, and the packages that send it.
 */
public final class WidgetPackages {
    public static final String action = "com.keyes.screebl.STATE_CHANGED";
    public static final String EXTRA_STATE = "state";
    public static final String[] packages = {
            "com.keyes.screebl",
            "com.keyes.screebl.lite"
    };

    /**
     * Private constructor, so the class is only a holder for static constants.
     */
    private WidgetPackages() {
    }
}
