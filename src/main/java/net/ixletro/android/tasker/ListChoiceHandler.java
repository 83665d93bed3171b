/*
 * Takes a chosen list position from a message with what 1 and inserts the matching device name at
 * the cursor of the editor's current field. listType picks which device name list is read: 492 and
 * 1059 ask BluetoothHelper.getDeviceNames for different flag pairs. Any other listType or message
 * code leaves the field untouched.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class ListChoiceHandler extends Handler {
    final StateEdit editor;
    final int listType;

    ListChoiceHandler(final StateEdit edit, final int listType) {
        editor = edit;
        this.listType = listType;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 1) {
            int index = msg.getData().getInt("index");
            if (listType == 492) {
                String[] devices = BluetoothHelper.getDeviceNames(false, true);
                // The list is fetched again when the message arrives, and an index at or past its
                // end is dropped rather than inserted.
                if (index < devices.length) {
                    AppUtil.insertAtCursor(editor.editors[editor.currentField], devices[index]);
                }
            } else if (listType == 1059) {
                String[] devices = BluetoothHelper.getDeviceNames(true, false);
                if (index < devices.length) {
                    AppUtil.insertAtCursor(editor.editors[editor.currentField], devices[index]);
                }
            }
        }
    }
}
