/*
 * Deletes a project once its tab's fade-out animation has ended, so the tab disappears before the
 * data changes.
 */
package net.ixletro.android.tasker;

import android.view.animation.Animation;

/** End of a deleted project tab's fade-out: deletes the project. */
final class ProjectDeleteAnimListener implements Animation.AnimationListener {
    final Main main;
    final int tabIndex;
    final boolean deleteFiles;

    ProjectDeleteAnimListener(Main main, int tabIndex, boolean deleteFiles) {
        this.main = main;
        this.tabIndex = tabIndex;
        this.deleteFiles = deleteFiles;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        if (main.data == null)
            return;
        // deleteProject takes no tab index, so the tab is passed through Main.editTab, which is
        // set just before the call.
        main.editTab = tabIndex;
        main.deleteProject(deleteFiles);
    }
}
