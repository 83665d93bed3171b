/*
 * Forwards a tap on a row of Main's scene list to Main.onSceneClick with the row's position; the
 * tapped view and the row id are not used.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.AdapterView;

/** A click on a row of Main's scene list: opens that scene for editing. */
final class SceneClickListener implements AdapterView.OnItemClickListener {
    final Main main;

    SceneClickListener(Main main) {
        this.main = main;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        main.onSceneClick(position);
    }
}
