/*
 * Keeps the app's own record of whether the keyguard is on, since the platform gives no way to
 * read it. It starts as on. The record can only be checked for availability and read here.
 */
package net.ixletro.android.tasker;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * The keyguard (lock screen) setting the keyguard action changes. The platform can't report it,
 * so the app keeps it: on unless the app has turned the keyguard off.
 */
final class FeatureToggle {

	/**
	 * The field is volatile, so a value written on one thread is seen by readers on other threads
	 * without locking.
	 */
	private static volatile boolean keyguardOn = true;

	private FeatureToggle() {
	}

	/** Whether the device has a keyguard service to switch. */
	static boolean isAvailable(Context context) {
		return context.getSystemService(Context.KEYGUARD_SERVICE) instanceof KeyguardManager;
	}

	static boolean getValue() {
		return keyguardOn;
	}
}
