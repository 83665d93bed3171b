/*
 * Action names and alarm-type labels for event 446, read by index.
 */
package net.ixletro.android.tasker;

/**
 * Broadcasts of the gentle alarm app (event 446). actions is indexed by the event's first
 * argument (alarm started, snoozed, dismissed, pre-alarm started); typeNames by its alarm type
 * argument.
 */
public final class GentleAlarmPackages {
    /**
     * The order is the index the event's first argument uses: 0 is ALARM_START, 3 is
     * PREALARM_START.
     */
    public static final String[] actions = {
            "com.mobitobi.android.gentlealarm.ALARM_START",
            "com.mobitobi.android.gentlealarm.ALARM_SNOOZE",
            "com.mobitobi.android.gentlealarm.ALARM_DISMISS",
            "com.mobitobi.android.gentlealarm.PREALARM_START"
    };
    public static final String[] typeNames = {"any", "normal", "nap"};

    private GentleAlarmPackages() {
    }
}
