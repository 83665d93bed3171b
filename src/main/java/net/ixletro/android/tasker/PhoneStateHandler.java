/*
 * Relays phone listener messages to a StateEdit and refreshes its phone info display. The editor
 * is held through a WeakReference, so a pending message does not keep it reachable. Once the
 * editor is gone, the message is only logged as a warning. Code 0 first stores arg1 as the signal
 * strength, codes 1 and 3 only refresh, and other codes are ignored.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class PhoneStateHandler extends Handler {
    WeakReference editRef;

    PhoneStateHandler(final StateEdit edit) {
        editRef = new WeakReference(edit);
    }

    @Override
    public final void handleMessage(Message msg) {
        StateEdit edit = (StateEdit) editRef.get();
        if (edit == null) {
            Logger.warn("StateEdit", "phoneStateHandler: handleMessage: no activity");
        } else {
            switch (msg.what) {
            case 0:
                Logger.log("StateEdit", "--- listener sent ss");
                edit.signalStrength = msg.arg1;
                edit.showPhoneInfo();
                break;
            case 1:
                Logger.log("StateEdit", "--- listener sent loc");
                edit.showPhoneInfo();
                break;
            case 3:
                Logger.log("StateEdit", "--- listener sent info");
                edit.showPhoneInfo();
                break;
            default:
                break;
            }
        }
    }
}
