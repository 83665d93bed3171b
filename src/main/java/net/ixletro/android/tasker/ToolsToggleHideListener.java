/*
 * When the tools toggle's fade-out ends, the toggle is set GONE so it no longer takes space in the
 * layout.
 */
package net.ixletro.android.tasker;

import android.view.animation.Animation;

/** End of the tools toggle's fade-out: the toggle leaves the layout. */
final class ToolsToggleHideListener implements Animation.AnimationListener {
    final Main main;

    ToolsToggleHideListener(Main main) {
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
        // Guarded because Main may have dropped its toggle before the animation finishes.
        if (main.toolsToggle != null)
            main.toolsToggle.setVisibility(android.view.View.GONE);
    }
}
