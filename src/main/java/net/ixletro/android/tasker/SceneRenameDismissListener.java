/*
 * When the name picker is dismissed, renames the scene if Main still has data and the picked name
 * differs from the current one. validateName is told whether another scene already has that name,
 * and Main's scene lists are refreshed only when it passes and renameScene succeeds.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

/** The scene name picker closed: a changed, free name renames the scene. */
final class SceneRenameDismissListener implements DialogInterface.OnDismissListener {
    final Main main;
    final NamePicker picker;
    final Scene scene;

    SceneRenameDismissListener(Main main, NamePicker picker, Scene scene) {
        this.main = main;
        this.picker = picker;
        this.scene = scene;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (main.data == null)
            return;
        String name = picker.getName();
        if (name.equals(scene.getName()))
            return;
        if (main.validateName(name, main.data.getScene(name) != null, EntityType.Scene)
                && main.data.renameScene(scene.getName(), name))
            main.refreshLists(true, false, EntityType.Scene);
    }
}
