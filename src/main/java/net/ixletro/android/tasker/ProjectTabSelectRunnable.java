/*
 * Deferred tab selection: when run, it selects the stored position only if Main still has both its
 * data and its tab bar at that moment.
 */
package net.ixletro.android.tasker;

/** Posted by Main.postSelectProjectTab: selects a project tab once the tab bar is laid out. */
final class ProjectTabSelectRunnable implements Runnable {
    final Main main;
    final int position;

    ProjectTabSelectRunnable(Main main, int position) {
        this.main = main;
        this.position = position;
    }

    @Override
    public final void run() {
        if (main.data != null && main.projectTabs != null)
            main.selectProjectTabClick(position);
    }
}
