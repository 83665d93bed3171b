/*
 * Redraws the edit's doodleView on message 0 and ignores every other message.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class DoodleEditHandler extends Handler
{
    final DoodleEdit edit;
    DoodleEditHandler(DoodleEdit edit) { super(); this.edit=edit; }
    @Override
    public final void handleMessage(Message message) {
      if(message.what==0)
        edit.doodleView.redraw();
    }
    
}
