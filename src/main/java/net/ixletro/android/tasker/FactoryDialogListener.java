/*
 * Carries out a confirmed factory reset on main's data. It deletes every profile, task and scene,
 * then removes every project except the one at index 0. Finally it rebuilds the project tabs,
 * selects the first tab and refreshes the lists of every entity type.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Confirms resetting the data to the factory state: every profile, task and scene is deleted and
 * only the first project stays.
 */
final class FactoryDialogListener implements DialogInterface.OnClickListener {
    final Main main;

    FactoryDialogListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE || main.data == null)
            return;
        ContextStore data = main.data;
        // The id list is copied first, so deleting profiles doesn't change the collection being
        // iterated.
        for (Object pid : new ArrayList(data.getProfileIds()))
            data.deleteProfile(((Integer)pid).intValue());
        for (Object task : data.getTasks(-2))
            data.deleteTask(((BundleVarStore)task).getId());
        for (Object scene : data.getScenes(-2, SceneSort.User, true))
            data.deleteScene(((Scene)scene).getName());
        // Projects are removed from the highest index down to 1, so removing one never shifts the
        // index of a project still waiting to be removed. Index 0 always stays.
        for (int i = data.projectCount() - 1; i > 0; i--)
            data.deleteProject(main.getPackageManager(), i, true);
        // The tabs are rebuilt before tab 0 is selected, because the deleted projects' tabs no
        // longer have data behind them.
        main.rebuildProjectTabs();
        main.selectProjectTabClick(0);
        main.refreshTypes(EntityType.values());
    }
}
