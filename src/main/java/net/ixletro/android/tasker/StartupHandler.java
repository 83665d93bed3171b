/*
 * A Handler tied to one Main. Message 0 runs checkLicenceState only while Main has data and is not
 * finishing; other messages are ignored.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Main's start-up work (message 0, 750 ms after onCreate; cancelRefresh removes it when Main
 * pauses first): the licence and lock checks.
 */
final class StartupHandler extends Handler {
    final Main main;

    StartupHandler(Main main) {
        this.main = main;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 0 && main.data != null && !main.isFinishing())
            main.checkLicenceState();
    }
}
