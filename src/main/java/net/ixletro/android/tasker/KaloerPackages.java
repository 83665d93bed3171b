package net.ixletro.android.tasker;

/**
 * Broadcasts of the Kaloer clock app (event 428), indexed by the event's first argument: alarm
 * started, stopped, snoozed.
 */
public final class KaloerPackages {
    public static final String[] actions = {
            "org.kaloersoftware.kaloerclock.ALARM_STARTED",
            "org.kaloersoftware.kaloerclock.ALARM_STOPPED",
            "org.kaloersoftware.kaloerclock.ALARM_SNOOZED"
    };

    private KaloerPackages() {
    }
}
