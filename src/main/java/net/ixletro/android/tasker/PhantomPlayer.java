/*
 * Constants for matching a music player's track-change broadcast; the action is the package name
 * plus a suffix.
 */
package net.ixletro.android.tasker;

/**
 * The Phantom music player's package and the broadcast it sends when its track or play state
 * changes (extras "label": the track, "playing": whether it plays).
 */
final class PhantomPlayer {

	static final String PACKAGE = "com.phantom.player";
	static final String BROADCAST_ACTION = PACKAGE + ".TRACK_CHANGED";

	private PhantomPlayer() {
	}
}
