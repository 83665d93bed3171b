/*
 * Copies the stored bundle and replaces variables in its strings, resolves the plug-in's name,
 * builds the extras and looks up the fire intent. It then sends the intent as an ordered
 * broadcast. The final receiver runs on the main thread and records the result code and extras.
 * The executing thread blocks on a CountDownLatch until that receiver runs or the timeout passes.
 * One-element arrays carry the results out of the anonymous receiver.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs plug-in actions (category 100) for ExecuteService: the fire intent from PluginRegistry of
 * the plug-in chosen in the editor (its package in arg 1, its name in arg 2), with the stored
 * bundle (arg 0, its text values with the variables replaced), goes out as an ordered broadcast.
 * The plug-in may set the result code (anything but Activity.RESULT_OK is a failure) and return
 * variables in the result extras, which go into the task's variables. The task waits for the
 * answer up to the timeout in seconds (arg 3); with no timeout it goes on at once and the answer
 * is not read.
 */
final class PluginActions {

	private PluginActions() {
	}

	static boolean run(ExecuteService service, Action action, Bundle vars) throws Exception {
		final int code = action.getCode();
		Bundle stored = action.getArg(0).getBundle();
		Bundle values = null;
		if (stored != null) {
			// Copying leaves the action's stored bundle unchanged. Only top-level String values
			// are replaced; other types pass as stored.
			values = new Bundle(stored);
			for (String key : values.keySet()) {
				Object v = values.get(key);
				if (v instanceof String)
					values.putString(key, TaskerVariables.replaceVars(service, (String) v, false, vars));
			}
		}
		PluginRegistry.initPlugins(service);
		// With two or fewer arguments, the name falls back to the action's spec name and the
		// package is not checked.
		String pkg = action.getArgCount() > 2 ? action.getArg(1).getText() : null;
		String name = action.getArgCount() > 2 && !TextUtils.isEmpty(action.getArg(2).getText())
				? action.getArg(2).getText() : ActionSpecs.getActionName(code);
		Bundle extras = new ReconProvider(values).buildPluginBundle(service, name, null);

		Intent intent = PluginRegistry.getPluginIntent(service, EventKind.Action, code, extras);
		// a plug-in of another package under the same name is not the one chosen
		if (intent == null || !TextUtils.isEmpty(pkg) && !pkg.equals(intent.getComponent().getPackageName())) {
			Logger.warn("E", name + ": no plug-in receiver to fire" + (TextUtils.isEmpty(pkg) ? "" : " in " + pkg));
			return false;
		}
		intent.putExtras(extras);

		final CountDownLatch done = new CountDownLatch(1);
		// Starts at RESULT_OK, the broadcast's initial code, so a plug-in that never sets a code
		// counts as success.
		final int[] resultCode = {Activity.RESULT_OK};
		final Bundle[] result = {null};
		// The final receiver runs on the main looper. That looper must not be the thread awaiting
		// below, or the wait could end only by timeout.
		service.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				resultCode[0] = getResultCode();
				result[0] = getResultExtras(false);
				done.countDown();
			}
		}, new Handler(Looper.getMainLooper()), Activity.RESULT_OK, null, null);

		int timeout = action.getArgCount() > 3 ? ExecuteService.getIntArgWithVariables(service, 3, action, vars) : 0;
		// Without a timeout the action succeeds once the broadcast is sent; the receiver still
		// runs later, but its result is dropped.
		if (timeout <= 0)
			return true;
		// A timeout of 5 waits at most five seconds; a later answer is ignored and the action
		// fails.
		if (!done.await(timeout, TimeUnit.SECONDS)) {
			Logger.warn("E", name + ": no answer in " + timeout + "s");
			return false;
		}
		// Returned variables are stored even when the result code marks a failure.
		if (result[0] != null)
			PluginRegistry.putReturnedVars(result[0], vars);
		if (resultCode[0] != Activity.RESULT_OK) {
			Logger.warn("E", name + ": plug-in result " + resultCode[0]);
			return false;
		}
		return true;
	}
}
