package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class DoodleEditHandler extends Handler
{
    final DoodleEdit de;
    DoodleEditHandler(DoodleEdit d) { super(); de=d; }
    @Override
    public final void handleMessage(Message message) {
      // Only message 0 redraws; other codes are ignored.
      if(message.what==0)
        de.doodleView.redraw();
    }
    
}
