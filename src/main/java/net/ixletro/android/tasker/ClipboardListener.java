/*
 * On each primary-clip change, reports variable 20 as set to the service only while the clip flag
 * is on. The listener itself reads no clip text.
 */
package net.ixletro.android.tasker;

import android.content.ClipboardManager;

/**
 * Clipboard listener of the clip monitor (monitor 18): a new primary clip is a change of the
 * %CLIP variable (index 20), announced when that variable is in use.
 */
class ClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener {

	private final MonitorService service;

	ClipboardListener(MonitorService service) {
		this.service = service;
	}

	@Override
	public void onPrimaryClipChanged() {
		if (TaskerVariables.isClipFlagged())
			TaskerVariables.notifyVarSet(service, 20);
	}
}
