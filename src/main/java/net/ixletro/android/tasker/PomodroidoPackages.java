/*
 * Broadcast action strings for one timer event, kept in a fixed order so the event's first
 * argument indexes the array directly; reordering them changes which broadcast each value means.
 */
package net.ixletro.android.tasker;

/**
 * Broadcasts of the Pomodroido timer app (event 444), indexed by the event's first argument:
 * started, ended, paused, resumed.
 */
public final class PomodroidoPackages {
    public static final String[] actions = {
            "net.artifix.pomodroido.START",
            "net.artifix.pomodroido.STOP",
            "net.artifix.pomodroido.PAUSE",
            "net.artifix.pomodroido.RESUME"
    };

    private PomodroidoPackages() {
    }
}
