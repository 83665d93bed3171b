/*
 * Base for services that are only ever started: onBind returns null, so a bind request gets no
 * binder.
 */
package net.ixletro.android.tasker;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's long-running services. They are started, not bound, so binding returns null.
 */
public abstract class MyService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
