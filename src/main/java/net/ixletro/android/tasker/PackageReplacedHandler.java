/*
 * Handler that reacts to any message by sending MonitorService one start intent per stored class
 * name, so each condition plug-in of a replaced package is queried anew. The class names and the
 * package name are fixed at construction. The message content is not read, so every message
 * triggers the whole round.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.util.List;

/**
 * Runs a moment after a plug-in package was replaced: asks the service to query each of that
 * package's condition plug-ins again (eventType 9982 with the plug-in's edit class).
 */
class PackageReplacedHandler extends Handler {

	private final MonitorService service;
	private final List classNames;
	private final String packageName;

	PackageReplacedHandler(MonitorService service, List classNames, String packageName) {
		this.service = service;
		this.classNames = classNames;
		this.packageName = packageName;
	}

	@Override
	public void handleMessage(Message msg) {
		Logger.debug("M", "package replaced: " + packageName + ": requery " + classNames.size() + " plugins");
		for (Object className : classNames) {
			Intent intent = new Intent(service, MonitorService.class);
			// Event type 9982 asks the service for a plug-in requery; the activity extra names the
			// edit class of the plug-in to query.
			intent.putExtra("eventType", 9982);
			intent.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", (String) className);
			MonitorService.startMonitorService(service, intent);
		}
	}
}
