/*
 * Animation callback that acts only when the fade-out ends, hiding the tab bar through
 * Main.showProjectTabs(false); the start and repeat callbacks do nothing.
 */
package net.ixletro.android.tasker;

import android.view.animation.Animation;

/** End of the project tabs' fade-out: takes the tab bar away. */
final class ProjectTabsHideListener implements Animation.AnimationListener {
    final Main main;

    ProjectTabsHideListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // The tab host may be gone by the time the animation ends, and then nothing is done.
        if (main.projectTabHost != null)
            main.showProjectTabs(false);
    }
}
