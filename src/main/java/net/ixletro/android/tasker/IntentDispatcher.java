package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Passes the service's scene-related work on to the scenes being shown: the show-scene (SS),
 * element event (CE) and dismiss (DE) requests, variable changes that scene elements display,
 * re-showing overlay scenes after a restart and configuration (orientation) changes. No scene is
 * shown until the scene display is part of the app, so until then nothing is running and the
 * requests are only logged.
 */
final class IntentDispatcher {

	private static volatile boolean running = false;

	private IntentDispatcher() {
	}

	static boolean isRunning() {
		return running;
	}

	static void dispatch(Context context, String data, Bundle extras) {
		Logger.debug("ID", "show scene request: " + data);
	}

	static void dispatch(Context context, String data, Intent intent) {
		Logger.debug("ID", "element event request: " + data);
	}

	static void dispatchAlt(Context context, String data, Intent intent) {
		Logger.debug("ID", "dismiss request: " + data);
	}

	static void broadcastVariableChange(Context context, String name, String value) {
		if (running)
			Logger.debug("ID", "variable changed: " + name);
	}

	static void sendVariableChange(Context context, String sceneName, String name, String value) {
		if (running)
			Logger.debug("ID", "scene " + sceneName + ": variable changed: " + name);
	}

	static void reshowOverlays(Context context) {
		Logger.debug("ID", "reshow overlays");
	}

	static void handleConfigChange(Context context) {
		Logger.debug("ID", "configuration changed");
	}
}
