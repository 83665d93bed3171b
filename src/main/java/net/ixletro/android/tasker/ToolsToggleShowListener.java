/*
 * When the toggle's fade-in ends, Main sets the toggle's icon from the tools bar's visibility at
 * that moment, not at the start of the fade.
 */
package net.ixletro.android.tasker;

import android.view.animation.Animation;

/** End of the tools toggle's fade-in: its icon matches the tools bar's state. */
final class ToolsToggleShowListener implements Animation.AnimationListener {
    final Main main;

    ToolsToggleShowListener(Main main) {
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
        // The guard checks toolsGroup, not toolsToggle, because the icon depends on the tools
        // bar's state.
        if (main.toolsGroup != null)
            main.setToolsToggleIcon(main.isToolsBarVisible());
    }
}
