/*
 * Applies a text result from a message with what 1 to the editor, using the second space-separated
 * word of its "text" string. When the current field is 1, that word is appended on a new line. Any
 * other field has its values stored, arg 0 replaced and the display redrawn.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class TextHandler extends Handler {
    final StateEdit editor;

    TextHandler(final StateEdit edit) {
        editor = edit;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 1) {
            // "a b" yields "b"; text with fewer than two words would throw
            // ArrayIndexOutOfBoundsException.
            String[] parts = msg.getData().getString("text").split(" ");
            if (editor.currentField == 1) {
                editor.editors[editor.currentField].append("\n" + parts[1]);
            } else {
                editor.storeValues();
                editor.setArgText(parts[1], 0);
                editor.updateDisplay();
            }
        }
    }
}
