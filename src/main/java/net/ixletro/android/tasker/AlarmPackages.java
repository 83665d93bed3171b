/*
 * Lists alarm clock packages together with the broadcast actions they send when an alarm rings and
 * when it ends, held as public static arrays.
 */
package net.ixletro.android.tasker;

/**
 * Known alarm clock apps and the broadcasts they send. The three arrays are parallel: entry i
 * of alarmActions and doneActions belongs to packages[i].
 */
public final class AlarmPackages {
    /**
     * Adding an app means adding one entry at the same index in all three arrays. Action names
     * don't always begin with their own package name: the fifth and sixth entries use other
     * prefixes.
     */
    public static final String[] packages = {
            "com.android.deskclock",
            "com.google.android.deskclock",
            "com.android.alarmclock",
            "com.htc.android.worldclock",
            "com.sec.android.app.clockpackage",
            "com.sonyericsson.organizer",
            "com.motorola.blur.alarmclock"
    };
    /** Sent when an alarm goes off. */
    public static final String[] alarmActions = {
            "com.android.deskclock.ALARM_ALERT",
            "com.google.android.deskclock.ALARM_ALERT",
            "com.android.alarmclock.ALARM_ALERT",
            "com.htc.android.worldclock.ALARM_ALERT",
            "com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT",
            "com.sonyericsson.alarm.ALARM_ALERT",
            "com.motorola.blur.alarmclock.ALARM_ALERT"
    };
    /** Sent when an alarm is dismissed or times out. */
    public static final String[] doneActions = {
            "com.android.deskclock.ALARM_DONE",
            "com.google.android.deskclock.ALARM_DONE",
            "com.android.alarmclock.ALARM_DONE",
            "com.htc.android.worldclock.ALARM_DONE",
            "com.samsung.sec.android.clockpackage.alarm.ALARM_DONE",
            "com.sonyericsson.alarm.ALARM_DONE",
            "com.motorola.blur.alarmclock.ALARM_DONE"
    };

    /**
     * A private constructor, so only the static arrays are used.
     */
    private AlarmPackages() {
    }
}
