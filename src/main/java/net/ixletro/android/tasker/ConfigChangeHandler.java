/*
 * Only message 0 is acted on, switching Main's static resumed flag back on; other what values are
 * ignored.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/** Message 0, 300 ms after a configuration change on old SDKs: lets the pager move again. */
final class ConfigChangeHandler extends Handler {
    final Main main;

    ConfigChangeHandler(Main main) {
        this.main = main;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 0)
            Main.setResumed(true);
    }
}
