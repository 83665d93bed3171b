package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Passes the service's scene-related work on to the scene runtime (SceneRuntime): the show-scene
 * (SS: the scene the data names, created from the store first, in its own display mode, centred),
 * element event (CE: the data names the scene, the extra "element" its element and "event" the
 * ElementEvent, Click when absent) and dismiss (DE: the scene the data names is destroyed)
 * requests, variable changes that shown texts display, re-showing overlay scenes whose window went
 * after a restart, and configuration (orientation) changes, which lay the shown scenes out again.
 * It is running while a scene is shown.
 */
final class IntentDispatcher {

	private IntentDispatcher() {
	}

	static boolean isRunning() {
		return SceneRuntime.isAnyShown();
	}

	static void dispatch(final Context context, final String data, Bundle extras) {
		MiscActions.onMain(new Runnable() {
			public void run() {
				Scene found = data == null || SceneRuntime.isCreated(data) ? null : SceneActions.findScene(context, data);
				if (found != null)
					SceneRuntime.createScene(context, found);
				if (data == null || !SceneRuntime.showScene(context, data, null, 100, 100))
					Logger.warn("ID", "show scene request: no scene " + data);
			}
		});
	}

	static void dispatch(Context context, final String data, Intent intent) {
		final String element = intent.getStringExtra("element");
		String name = intent.getStringExtra("event");
		ElementEvent event = null;
		for (ElementEvent e : ElementEvent.values())
			if (e.name().equals(name == null ? "Click" : name))
				event = e;
		if (event == null || element == null) {
			Logger.warn("ID", "element event request: bad element or event: " + element + " " + name);
			return;
		}
		final ElementEvent ev = event;
		MiscActions.onMain(new Runnable() {
			public void run() {
				if (!SceneRuntime.fireEvent(data, element, ev))
					Logger.warn("ID", "element event request: no element " + data + "/" + element);
			}
		});
	}

	static void dispatchAlt(final Context context, final String data, Intent intent) {
		MiscActions.onMain(new Runnable() {
			public void run() {
				SceneRuntime.destroyScene(context, data, true);
			}
		});
	}

	static void broadcastVariableChange(Context context, String name, String value) {
		sendVariableChange(context, null, name, value);
	}

	/** The variable changed in the scene of the name (null: anywhere). */
	static void sendVariableChange(Context context, final String sceneName, final String name, String value) {
		MiscActions.onMain(new Runnable() {
			public void run() {
				SceneRuntime.variableChanged(sceneName, name);
			}
		});
	}

	static void reshowOverlays(Context context) {
		MiscActions.onMain(new Runnable() {
			public void run() {
				SceneRuntime.reshow(true);
			}
		});
	}

	static void handleConfigChange(Context context) {
		MiscActions.onMain(new Runnable() {
			public void run() {
				SceneRuntime.reshow(false);
			}
		});
	}
}
