/*
 * Carries out the chosen item of a project tab's menu against Main, for the tab fixed at
 * construction. A change to a project is followed by updateData and a redraw of the tab labels, or
 * of the whole tab row when tabs move.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.view.View;

/** The menu of a project tab (ProjectMenuItem). */
final class ProjectMenuListener implements PopupMenuBuilder.Listener {
    final Main main;
    final View anchor;
    final int tabIndex;

    ProjectMenuListener(Main main, View anchor, int tabIndex) {
        this.main = main;
        this.anchor = anchor;
        this.tabIndex = tabIndex;
    }

    /**
     * Shared by locking directly and locking after the user first sets a code.
     */
    private void lock(Project project) {
        project.setLocked(true);
        main.updateData();
        main.refreshProjectTabLabels();
    }

    @Override
    public final void onItemSelected(int id) {
        if (main.data == null)
            return;
        Project project = main.data.getProject(tabIndex, "pml");
        switch (ProjectMenuItem.values()[id]) {
        case Add:
            main.showAddProjectDialog(anchor, null);
            break;
        case Delete:
            main.showDeleteProjectMenu(tabIndex);
            break;
        case Export:
            main.showProjectExportMenu(tabIndex);
            break;
        case Rename:
            main.showRenameProjectDialog(tabIndex);
            break;
        case Unlock:
            // The project is unlocked only when tryLockAction returns true; otherwise it stays
            // locked.
            if (main.tryLockAction(12, new Object[] { tabIndex })) {
                project.setLocked(false);
                main.updateData();
                main.refreshProjectTabLabels();
            }
            break;
        case Lock:
            // a lock needs a code: while none is set, the user sets one first
            if (LockManager.isLockSet(main))
                lock(project);
            else {
                // A final local is what the anonymous listener can capture.
                final Project toLock = project;
                LockManager.makeSetCodeDialog(main, new LockManager.Listener() {
                    public void onUnlocked() { lock(toLock); }
                }).show(main);
            }
            break;
        case Import:
            main.pendingType = null;
            main.importEntities(null);
            break;
        case SetIcon:
            // The picked image comes back through Main's result handling under request code 13.
            main.startActivityForResultSafely(new Intent(main, ImageSelect.class), 13);
            break;
        case ShiftLeft:
        case ShiftRight: {
            // Left moves the tab one index lower and right one higher, so tab 2 goes to 1 or 3.
            // The tabs are then rebuilt and the moved one selected.
            int to = ProjectMenuItem.values()[id] == ProjectMenuItem.ShiftLeft ? tabIndex - 1 : tabIndex + 1;
            main.data.moveProject(tabIndex, to);
            main.updateData();
            main.rebuildProjectTabs();
            main.selectProjectTabClick(to);
            break;
        }
        default:
            break;
        }
    }
}
