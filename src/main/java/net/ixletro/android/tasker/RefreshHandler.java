/*
 * Runs Main's profile-list refresh when message 1 arrives, but only while Main still has its data
 * and profile adapter.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Main's delayed refresh (message 1, sent by scheduleRefresh): brings the profiles' active flags
 * in line with the monitor and redraws the profile list when any changed.
 */
final class RefreshHandler extends Handler {
    final Main main;

    RefreshHandler(Main main) {
        this.main = main;
    }

    @Override
    public final void handleMessage(Message msg) {
        // syncTaskEnabled is reached only after both null checks pass, and the list is redrawn
        // only when it returns true.
        if (msg.what == 1 && main.data != null && main.profileAdapter != null && main.syncTaskEnabled())
            main.refreshLists(false, false, EntityType.Profile);
    }
}
