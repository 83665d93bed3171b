/*
 * Loads an animation resource, gives it the caller's start delay and duration, and starts it on
 * the view; the shorter form passes no listener.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Runs a view animation from a resource, after a delay and over a duration, optionally telling a listener.
 */
public final class Animations {

	private Animations() {}

	public static void run(Context c, View v, int animId, long delay, long duration) {
		run(c, v, animId, delay, duration, null);
	}

	/**
	 * The delay and duration set here replace any the resource declares, and a null listener
	 * leaves the listener unset.
	 */
	public static void run(Context c, View v, int animId, long delay, long duration, Animation.AnimationListener l) {
		Animation a = AnimationUtils.loadAnimation(c, animId);
		a.setStartOffset(delay);
		a.setDuration(duration);
		if (l != null)
			a.setAnimationListener(l);
		v.startAnimation(a);
	}
}
