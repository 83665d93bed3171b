/*
 * Holds the two broadcast actions a smartwatch app sends when its watch connects or disconnects,
 * looked up by the event's first argument.
 */
package net.ixletro.android.tasker;

/**
 * Broadcasts of the OpenWatch app (event 427), indexed by the event's first argument: watch
 * connected, disconnected.
 */
public final class OpenWatchPackages {
    /**
     * Position matters: index 0 must stay the connect action and index 1 the disconnect action.
     */
    public static final String[] actions = {
            "com.smartmadsoft.openwatch.action.CONNECTED",
            "com.smartmadsoft.openwatch.action.DISCONNECTED"
    };

    private OpenWatchPackages() {
    }
}
