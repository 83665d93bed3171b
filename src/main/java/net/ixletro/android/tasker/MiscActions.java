/*
 * Carries out a group of miscellaneous actions for the executing service, dispatched by action
 * code in run, which returns true on success and otherwise the value of FileActions.fail.
 * Arguments are read through FileActions.arg and ExecuteService.getIntArgWithVariables, so
 * variables inside them are resolved against vars. Two pieces of static state outlive a single
 * run: the trackers array of active location listeners, guarded by its own monitor, and the shared
 * TextToSpeech engine, guarded by the class monitor. locate and say block the calling thread on
 * CountDownLatches while callbacks arrive from the main looper or the speech engine.
 */
package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The miscellaneous actions: tests of apps and the device into a variable, intents, location
 * fixes into the location variables, CPU settings (as root), reboot, speech through
 * TextToSpeech, web search, the clipboard and the time zone.
 */
final class MiscActions {

	private static final String TAG = "MiscActions";
	/** Location providers of Get/Stop Location's sources: GPS, net, any. */
	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
	/**
	 * One slot per PROVIDERS entry, holding the listener registered for that provider or null;
	 * every read and write is synchronized on the array.
	 */
	private static final LocationListener[] trackers = new LocationListener[2];
	/**
	 * Shared by Say, Say To File and the stop case; every access is synchronized on
	 * MiscActions.class.
	 */
	private static TextToSpeech tts;

	private MiscActions() {}

	/** Runs the action: true done, false failed (reason logged); an exception fails it with its message. */
	static boolean run(ExecuteService service, Action action, Bundle vars) throws Exception {
		switch (action.getCode()) {
		case 115: {
			// A null test result fails before anything is stored; an empty variable name skips
			// storing but still succeeds.
			String data = FileActions.arg(service, 1, action, vars), var = action.getStringArg(2).getValue();
			String result = test(service, action.getIntArg(0).getValue(), data);
			if (result == null)
				return FileActions.fail("test " + action.getIntArg(0).getValue() + " of " + data + ": no result");
			return var.length() == 0 || FileActions.store(service, var, result, vars);
		}
		case 877:
			return sendIntent(service, action, vars);
		case 901:
			stopTracking(service, action.getIntArg(0).getValue());
			return true;
		case 902:
			return locate(service, action, vars);
		case 915: {
			// Example: CPU argument 1 gives the directory /sys/devices/system/cpu/cpu1/cpufreq/.
			String dir = "/sys/devices/system/cpu/cpu" + action.getIntArg(0).getValue() + "/cpufreq/";
			// cmd starts as the no-op command true so each present setting can be appended with
			// &&; a failing write stops the ones after it.
			String governor = FileActions.arg(service, 1, action, vars), cmd = "true";
			int min = ExecuteService.getIntArgWithVariables(service, 2, action, vars), max = ExecuteService.getIntArgWithVariables(service, 3, action, vars);
			if (governor.length() > 0)
				cmd += " && echo " + governor + " > " + dir + "scaling_governor";
			// max is written before min, and a value of 0 or less skips that setting. Example: no
			// governor, min 300000 and max 0 give true && echo 300000 > .../scaling_min_freq.
			if (max > 0)
				cmd += " && echo " + max + " > " + dir + "scaling_max_freq";
			if (min > 0)
				cmd += " && echo " + min + " > " + dir + "scaling_min_freq";
			String[] res = ScriptActions.shell(cmd, true, 10);
			// Success requires element 2 of the shell result to be "0"; elements 2 and 1 go into
			// the failure message.
			return "0".equals(res[2]) || FileActions.fail("set cpu: " + res[2] + " " + res[1]);
		}
		case 332:
			// Boolean argument 0 picks high accuracy or off; a false from putInt becomes a logged
			// failure.
			return Settings.Secure.putInt(service.getContentResolver(), Settings.Secure.LOCATION_MODE,
					action.getBoolArg(0).getValue() ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF)
					|| FileActions.fail("can't set GPS");
		case 59: {
			// Mode 3 goes through the shell's reboot -p instead of PowerManager; mode 0 passes a
			// null reason and any other mode indexes ActionSpecs.rebootModes.
			int mode = action.getIntArg(0).getValue();
			if (mode == 3) {
				String[] res = ScriptActions.shell("reboot -p", true, 30);
				return "0".equals(res[2]) || FileActions.fail("shutdown: " + res[2] + " " + res[1]);
			}
			((PowerManager) service.getSystemService(Context.POWER_SERVICE)).reboot(mode == 0 ? null : ActionSpecs.rebootModes[mode]);
			return true;
		}
		case 559:
		case 699:
			return say(service, action, vars);
		case 697:
			// Stops current speech but keeps the engine; the next say shuts it down and creates a
			// new one.
			synchronized (MiscActions.class) {
				if (tts != null)
					tts.stop();
			}
			return true;
		case 100:
			// Boolean argument 1 chooses web search over in-app search; NEW_TASK is needed because
			// a service has no activity task to start into.
			service.startActivity(new Intent(action.getBoolArg(1).getValue() ? Intent.ACTION_WEB_SEARCH : Intent.ACTION_SEARCH)
					.putExtra(SearchManager.QUERY, FileActions.arg(service, 0, action, vars)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		case 105: {
			ClipboardManager cm = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
			String text = FileActions.arg(service, 0, action, vars);
			// With append set, the current clipboard text is read first and the new text is joined
			// after it; a null old text, as when append is off, leaves only the new text.
			String old = action.getBoolArg(1).getValue() ? ClipboardUtil.getText(service) : null;
			cm.setPrimaryClip(ClipData.newPlainText("", old == null ? text : old + text));
			return true;
		}
		case 440:
			((AlarmManager) service.getSystemService(Context.ALARM_SERVICE)).setTimeZone(FileActions.arg(service, 0, action, vars));
			return true;
		default:
			// Codes not handled here are a caller error, thrown rather than reported as a failure.
			throw new IllegalArgumentException("not a miscellaneous action: " + action.getCode());
		}
	}

	/** Runs r on the main thread: at once when already there, else posted. */
	static void onMain(Runnable r) {
		// Running inline means the runnable has finished when onMain returns; a post only queues
		// it for later.
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}

	/** Test's types: app name, package version, process running, package enabled, default SMS app, Android ID. */
	private static String test(ExecuteService service, int type, String data) {
		// Types 0, 1 and 3 return null when data names no installed package; type 2 matches
		// process names exactly; any type other than 0 to 4 ignores data and reads the Android ID.
		PackageManager pm = service.getPackageManager();
		try {
			switch (type) {
			case 0: return pm.getApplicationLabel(pm.getApplicationInfo(data, 0)).toString();
			case 1: return String.valueOf(pm.getPackageInfo(data, 0).versionCode);
			case 2: {
				List procs = ((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
				// A null process list counts as not running.
				if (procs != null)
					for (Object p : procs)
						if (((ActivityManager.RunningAppProcessInfo) p).processName.equals(data))
							return "true";
				return "false";
			}
			case 3: return String.valueOf(pm.getApplicationInfo(data, 0).enabled);
			case 4: return Telephony.Sms.getDefaultSmsPackage(service);
			default: return Settings.Secure.getString(service.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** Extras are "key:value"; "true"/"false" and whole numbers go as booleans and ints. */
	private static boolean sendIntent(ExecuteService service, Action action, Bundle vars) {
		Intent i = new Intent(FileActions.arg(service, 0, action, vars));
		// ActionSpecs maps argument 1 to a category; a null means none is added.
		String category = ActionSpecs.getIntentCategory(action.getIntArg(1).getValue());
		if (category != null)
			i.addCategory(category);
		String mime = FileActions.arg(service, 2, action, vars), data = FileActions.arg(service, 3, action, vars);
		// Data and type are set in one call because setData and setType each clear the other; an
		// empty string becomes null so only the given half is set.
		if (data.length() > 0 || mime.length() > 0)
			i.setDataAndType(data.length() > 0 ? Uri.parse(data) : null, mime.length() > 0 ? mime : null);
		// Arguments 4 and 5 are the extras. An entry with no colon or an empty key is skipped.
		// Example: "count:3" puts int 3, "on:true" puts boolean true, and "name:x:y" puts the
		// string "x:y" because only the first colon splits.
		for (int e = 4; e <= 5; e++) {
			String extra = FileActions.arg(service, e, action, vars);
			int colon = extra.indexOf(':');
			if (colon <= 0)
				continue;
			String key = extra.substring(0, colon), value = extra.substring(colon + 1);
			Integer n = AppUtil.toInteger(value);
			if (value.equals("true") || value.equals("false"))
				i.putExtra(key, Boolean.parseBoolean(value));
			else if (n != null)
				i.putExtra(key, n.intValue());
			else
				i.putExtra(key, value);
		}
		String pkg = FileActions.arg(service, 6, action, vars), cls = FileActions.arg(service, 7, action, vars);
		// A class name takes precedence over a package alone and is paired with pkg in
		// setClassName.
		if (cls.length() > 0)
			i.setClassName(pkg, cls);
		else if (pkg.length() > 0)
			i.setPackage(pkg);
		try {
			// Argument 8 picks delivery: 0 broadcast, 1 activity with NEW_TASK, anything else a
			// service, where a null from startService means nothing matched.
			switch (action.getIntArg(8).getValue()) {
			case 0: service.sendBroadcast(i); return true;
			case 1: service.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true;
			default: return service.startService(i) != null || FileActions.fail("no service for " + i);
			}
		} catch (android.content.ActivityNotFoundException e) {
			return FileActions.fail("no activity for " + i);
		}
	}

	private static void stopTracking(ExecuteService service, int source) {
		LocationManager lm = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
		synchronized (trackers) {
			// Source 2 clears both slots, while 0 or 1 clears only that one; removal and nulling
			// happen under one lock so a slot can't be replaced in between.
			for (int p = 0; p < 2; p++)
				if ((source == 2 || source == p) && trackers[p] != null) {
					lm.removeUpdates(trackers[p]);
					trackers[p] = null;
				}
		}
	}

	/**
	 * Asks the source(s) for updates and (unless told to go on at once) waits for a fix up to the
	 * timeout; each fix is put into %LOC... (GPS) or %LOCN... (net). Updates stop after the first
	 * fix unless Keep Tracking.
	 */
	private static boolean locate(final ExecuteService service, Action action, Bundle vars) throws Exception {
		final int source = action.getIntArg(0).getValue();
		final boolean keep = action.getBoolArg(3).getValue();
		final LocationManager lm = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
		// A single count, so the first fix from either provider ends the wait.
		final CountDownLatch fixed = new CountDownLatch(1);
		// Removing the old listeners first keeps a repeated action from overwriting a slot while
		// the previous listener stays registered.
		stopTracking(service, source);
		boolean asked = false;
		for (int p = 0; p < 2; p++) {
			// Disabled providers are skipped silently; the action fails only when none was asked.
			if (source != 2 && source != p || !lm.isProviderEnabled(PROVIDERS[p]))
				continue;
			final int provider = p;
			LocationListener l = new LocationListener() {
				public void onLocationChanged(Location location) {
					// Provider index 0 is the GPS entry of PROVIDERS.
					if (provider == 0) {
						// the GPS clock's offset, as the monitor's own fix sets it, for %LOCTMS
						TaskerVariables.setTimeOffset(System.currentTimeMillis() - location.getTime());
						TaskerVariables.updateGpsLocation(service);
					} else
						TaskerVariables.updateNetLocation(service);
					fixed.countDown();
					// Each provider stops itself after its own first fix, so with source 2 the
					// other provider keeps listening until it fixes or the timeout stop runs.
					if (!keep)
						stopTracking(service, provider);
				}
				public void onStatusChanged(String p, int status, Bundle extras) {}
				public void onProviderEnabled(String p) {}
				public void onProviderDisabled(String p) {}
			};
			synchronized (trackers) {
				trackers[p] = l;
			}
			// Zero minimum time and distance ask for every update. Delivery is on the main looper,
			// so a locate waiting on the main thread would see no fix before its timeout.
			lm.requestLocationUpdates(PROVIDERS[p], 0, 0, l, Looper.getMainLooper());
			asked = true;
		}
		if (!asked)
			return FileActions.fail("no location source enabled");
		// Boolean argument 2 returns at once and leaves the listeners registered, so the variables
		// fill in whenever a fix arrives.
		if (action.getBoolArg(2).getValue())
			return true;
		// Argument 1 is the wait in seconds.
		if (fixed.await(ExecuteService.getIntArgWithVariables(service, 1, action, vars), TimeUnit.SECONDS))
			return true;
		// With Keep Tracking on, a wait that times out still leaves the listeners running.
		if (!keep)
			stopTracking(service, source);
		return FileActions.fail("no location fix in time");
	}

	/** Say / Say To File: engine ("package" or "package:voice"), pitch and speed 1-10 (5 normal). */
	private static boolean say(final ExecuteService service, Action action, Bundle vars) throws Exception {
		final boolean toFile = action.getCode() == 699;
		String engine = FileActions.arg(service, 1, action, vars);
		// Only the first colon splits: "pkg:voice1" gives package "pkg" and voice "voice1"; an
		// empty engine string uses the default engine.
		final String pkg = engine.indexOf(':') >= 0 ? engine.substring(0, engine.indexOf(':')) : engine;
		final CountDownLatch ready = new CountDownLatch(1), done = new CountDownLatch(1);
		// Starts as ERROR so a missing callback reads as failure; the array lets the inner
		// listener write the status.
		final int[] status = {TextToSpeech.ERROR};
		synchronized (MiscActions.class) {
			if (tts != null)
				tts.shutdown();
			// Creation goes through onMain, so it happens on the main thread; when already there
			// it runs inline while the outer lock is held, which the reentrant class monitor
			// allows.
			onMain(new Runnable() {
				public void run() {
					TextToSpeech.OnInitListener init = new TextToSpeech.OnInitListener() {
						public void onInit(int s) {
							status[0] = s;
							ready.countDown();
						}
					};
					synchronized (MiscActions.class) {
						tts = pkg.length() > 0 ? new TextToSpeech(service, init, pkg) : new TextToSpeech(service, init);
					}
				}
			});
		}
		// Waits up to 20 seconds for onInit; a timeout or a non-SUCCESS status fails before any
		// speaking.
		if (!ready.await(20, TimeUnit.SECONDS) || status[0] != TextToSpeech.SUCCESS)
			return FileActions.fail("speech engine didn't start");
		TextToSpeech t;
		synchronized (MiscActions.class) {
			// Read under the lock because another say may have replaced tts; the local t is used
			// from here on.
			t = tts;
		}
		String voice = engine.indexOf(':') >= 0 ? engine.substring(engine.indexOf(':') + 1) : "";
		// An unmatched voice name leaves the engine's current voice; a null voice set skips the
		// search.
		if (voice.length() > 0 && t.getVoices() != null)
			for (android.speech.tts.Voice v : t.getVoices())
				if (v.getName().equals(voice))
					t.setVoice(v);
		// Both arguments are divided by 5, so 5 gives 1.0, 10 gives 2.0 and 1 gives 0.2.
		t.setPitch(ExecuteService.getIntArgWithVariables(service, 3, action, vars) / 5f);
		t.setSpeechRate(ExecuteService.getIntArgWithVariables(service, 4, action, vars) / 5f);
		t.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			public void onStart(String id) {}
			// Completion and error share one path: clear the speech variable when speaking aloud,
			// then release done.
			public void onDone(String id) { onError(id); }
			public void onError(String id) {
				// %SPEECH holds the text only while it is spoken
				if (!toFile)
					TaskerVariables.clearVarByIndex(service, 74);
				done.countDown();
			}
		});
		String text = FileActions.arg(service, 0, action, vars);
		Bundle params = new Bundle();
		int r;
		if (toFile) {
			File f = FileActions.file(service, FileActions.arg(service, 2, action, vars));
			// The "say" utterance id ties the progress callbacks to this request.
			r = t.synthesizeToFile(text, params, f, "say");
		} else {
			// Argument 2 is the audio stream; boolean 6 is passed as a "true" or "false" string
			// for network synthesis.
			params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, action.getIntArg(2).getValue());
			params.putString(TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS, String.valueOf(action.getBoolArg(6).getValue()));
			// Boolean 5 requests transient focus that lets others duck, on the same stream; the
			// finally below abandons it once waiting ends or speech is refused.
			if (action.getBoolArg(5).getValue())
				((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(null, action.getIntArg(2).getValue(),
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			// Stored before speak so the variable is set when speech starts; the listener and the
			// refusal branch clear it.
			TaskerVariables.storeVarByIndex(service, 74, text);
			r = t.speak(text, TextToSpeech.QUEUE_FLUSH, params, "say");
		}
		try {
			if (r != TextToSpeech.SUCCESS) {
				if (!toFile)
					TaskerVariables.clearVarByIndex(service, 74);
				return FileActions.fail("speech refused: " + r);
			}
			// Argument 5 for a file or 7 for speech returns without waiting. Otherwise the wait is
			// one second per character, at least 60: 200 characters wait up to 200 seconds, 30
			// characters wait 60. A wait that runs out still returns true.
			if (!action.getBoolArg(toFile ? 5 : 7).getValue())
				done.await(Math.max(60, text.length()), TimeUnit.SECONDS);
		} finally {
			if (!toFile && action.getBoolArg(5).getValue())
				((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
		}
		return true;
	}
}
