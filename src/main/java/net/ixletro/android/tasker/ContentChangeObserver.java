/*
 * Debounces content changes. Each change holds the CrashLogger entry for key and restarts a delay,
 * so a burst of changes yields one message, delayMillis after the last change. WeakHandler relays
 * that message to the given handler as message 1. unregister releases the entry and drops any
 * pending message.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

final class ContentChangeObserver extends ContentObserver
{
  private Handler callbackHandler = null;
  private Context appContext;
  private String key;
  private long delayMillis;
  
  private Handler delayedHandler = null;
  public ContentChangeObserver(Context context,String key,long delayMillis,Handler handler) {
    super(handler);

    this.callbackHandler = handler;
    this.appContext=context.getApplicationContext();
    this.key=key;
    this.delayMillis=delayMillis;
    delayedHandler = new WeakHandler(callbackHandler);
  }

  private void cancelPending() {
    if(delayedHandler.hasMessages(2)) {
      delayedHandler.removeMessages(2);
    }
  }

  public final void unregister() {
    if(CrashLogger.isHeld(key))
      CrashLogger.release(appContext, key);
    cancelPending();
  }
  
  @Override
  public final void onChange(boolean selfChange) {
    if(!CrashLogger.isHeld(key))
      CrashLogger.acquire(appContext,key);
    super.onChange(selfChange);
    cancelPending();
    delayedHandler.sendEmptyMessageDelayed(2,delayMillis);
  }
}
