/*
 * Looks up AudioManager.getRouting(int) by reflection once and keeps the Method, or its absence,
 * in static fields. isSupported and getRouting both go through the synchronized method(), so the
 * first caller pays for the lookup and every later caller reuses the result.
 */
package net.ixletro.android.tasker;

import android.media.AudioManager;

import java.lang.reflect.Method;

/**
 * Reads the audio routing of an audio mode through AudioManager.getRouting(int), a framework
 * method that only some platform versions make reachable. isSupported says whether it is.
 */
final class AudioRouting {

	private static Method getRouting = null;
	private static boolean looked = false;

	private AudioRouting() {
	}

	private static synchronized Method method() {
		if (!looked) {
			// looked is set before the lookup is tried, so a failed lookup is never retried, and a
			// null getRouting means unsupported for the life of the process.
			looked = true;
			try {
				getRouting = AudioManager.class.getMethod("getRouting", int.class);
			} catch (Exception e) {
				Logger.debug("M", "no audio routing: " + e.toString());
			}
		}
		return getRouting;
	}

	static boolean isSupported() {
		return method() != null;
	}

	/** The routing bits of the mode (1 = earpiece/speaker route on), or -1 when unreadable. */
	static int getRouting(AudioManager audioManager, int mode) {
		Method m = method();
		if (m == null)
			return -1;
		try {
			// The result comes back boxed; any failure of the call, the cast or the unboxing lands
			// in the catch and gives -1.
			return (Integer) m.invoke(audioManager, mode);
		} catch (Exception e) {
			Logger.warn("M", "getRouting: " + e.toString());
			return -1;
		}
	}
}
