/*
 * Callback for the tools bar's slide-out animation. When the animation ends, it asks Main to hide
 * the tabs and passes on the moveList choice given at construction.
 */
package net.ixletro.android.tasker;

import android.view.animation.Animation;

/** End of the tools bar's slide-out: hides the tools bar. */
final class ToolsHideListener implements Animation.AnimationListener {
    final Main main;
    final boolean moveList;

    ToolsHideListener(Main main, boolean moveList) {
        this.main = main;
        this.moveList = moveList;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // If Main no longer has a tools group by the end of the animation, the callback does
        // nothing.
        if (main.toolsGroup != null)
            main.setTabsVisible(false, moveList);
    }
}
