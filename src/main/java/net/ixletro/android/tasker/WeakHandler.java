/*
 * Relays any message it receives as empty message 1 to a handler it holds only weakly. Once that
 * handler is collected, nothing is sent.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class WeakHandler extends Handler {
  WeakReference target;
  WeakHandler(Handler handler) {
    super();
    target=new WeakReference(handler);
  }
  @Override public final void handleMessage(Message msg) {
    if(target != null) {
      Handler h=(Handler)target.get();
      if(h!=null)
        h.sendEmptyMessage(1);
      }
    }
}
