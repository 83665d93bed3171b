/*
 * Carries the main screen, a profile and its new condition to a later run, which opens the naming
 * dialog for that condition.
 */
package net.ixletro.android.tasker;

/**
 * Posted by Main.handleConditionEdit for a new unnamed condition of type 3: asks for a name for
 * it (named conditions can be picked again for other profiles), anchored at the profile's row.
 */
final class TimeConditionRunnable implements Runnable {
    final Main main;
    final ContextData profile;
    final PluginEvent condition;

    TimeConditionRunnable(Main main, ContextData profile, PluginEvent condition) {
        this.main = main;
        this.profile = profile;
        this.condition = condition;
    }

    @Override
    public final void run() {
        // If main.data is null by the time this runs, the posted runnable does nothing.
        if (main.data != null)
            main.showConditionNameDialog(profile, condition, main.getProfileView(profile.getId()));
    }
}
