/*
 * Routes a tap on a project tab by its Integer tag: a different tab is selected through Main,
 * while a tap on the tab already shown opens its menu, going through Main's lock check first only
 * when that project is locked.
 */
package net.ixletro.android.tasker;

import android.view.View;

/**
 * A click on a project tab (the tab's tag is its index): another tab is selected; the tab shown
 * already opens its project menu (after the lock check, code 12).
 */
final class ProjectTabClickListener implements View.OnClickListener {
    final Main main;

    ProjectTabClickListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onClick(View v) {
        // Taps before Main has data, or on a view whose tag is not an Integer, do nothing.
        if (main.data == null || !(v.getTag() instanceof Integer))
            return;
        int index = ((Integer)v.getTag()).intValue();
        // tryLockAction is reached only for a locked project, because the || short-circuits; when
        // it returns false no menu opens.
        if (index != main.projectTabs.currentIndex())
            main.selectProjectTabClick(index);
        else if (!main.data.getProject(index, "ptcl").isLocked() || main.tryLockAction(12, new Object[] { index }))
            main.showProjectTabMenu(index);
    }
}
