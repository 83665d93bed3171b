/*
 * Forwards each click into DoodleEdit.handleClick for the edit it was built with.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class DoodleEditClickListener implements View.OnClickListener
{
    final DoodleEdit edit;
    DoodleEditClickListener(DoodleEdit edit) { this.edit=edit; }

    @Override
    public final void onClick(View view) {
      DoodleEdit.handleClick(edit);
    }
}
