/*
 * Fetches the clipboard system service through ServiceLocator and casts it to ClipboardManager.
 * Callers must handle null.
 */
package net.ixletro.android.tasker;

import android.content.ClipboardManager;
import android.content.Context;

/** Gets the clipboard service, or null where there is none. */
final class ClipboardAccess {

	private ClipboardAccess() {
	}

	static ClipboardManager getClipboardManager(Context context) {
		return (ClipboardManager) ServiceLocator.getService(context, Context.CLIPBOARD_SERVICE, "M", "clip");
	}
}
