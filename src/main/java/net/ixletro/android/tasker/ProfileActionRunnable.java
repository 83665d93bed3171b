/*
 * Work run later on Main: it scrolls the new profile into view, then opens the task picker for its
 * enter slot.
 */
package net.ixletro.android.tasker;

/**
 * Run after a profile got a condition but has no task yet: offers the tasks to link as its enter
 * task, anchored at the profile's row.
 */
final class ProfileActionRunnable implements Runnable {
    final Main main;
    final ContextData profile;

    ProfileActionRunnable(Main main, ContextData profile) {
        this.main = main;
        this.profile = profile;
    }

    @Override
    public final void run() {
        // The data can be null by the time this runs; nothing is shown then.
        if (main.data == null)
            return;
        main.scrollProfileIntoView(profile.getId());
        // The menu hangs from the profile's row, or from the add button when the row isn't shown.
        android.view.View anchor = main.getProfileView(profile.getId());
        main.showTaskSelectMenu(TaskSelectMode.ProfileAddOfType, anchor != null ? anchor : main.addButton, profile, 0);
    }
}
