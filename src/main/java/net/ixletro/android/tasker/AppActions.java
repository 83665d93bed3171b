/*
 * Carries out one App action for ExecuteService, chosen by its code. Each case reads its arguments
 * with variables from vars filled in, and most cases build an intent that the shared end of run
 * starts as a new task. Calendar insertion and killing an app do their work directly and return
 * their own result. An unknown code throws, and run returns false when a needed app, activity,
 * calendar or last app is missing.
 */
package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.util.TimeZone;

/** Runs the actions of the App category for ExecuteService: launching and killing apps, alarms, timers, calendar and maps. */
final class AppActions {

	private static final String TAG = "AppActions";

	private AppActions() {
	}

	/**
	 * True when the action was carried out; exceptions from the su process, number parsing or
	 * startActivity pass to the caller.
	 */
	static boolean run(ExecuteService service, Action action, Bundle vars) throws Exception {
		int code = action.getCode();
		Intent intent;
		switch (code) {
		case 566:
			// Arguments 0 and 1 are read as numbers and 2 as text, with variables filled in;
			// ActionSpecs builds the alarm intent from them and the flag in argument 3.
			intent = ActionSpecs.createSetAlarmIntent(ExecuteService.getIntArgWithVariables(service, 0, action, vars),
					ExecuteService.getIntArgWithVariables(service, 1, action, vars),
					ExecuteService.getArgWithVariables(service, 2, action, vars), action.getBoolArg(3).getValue());
			break;
		case 543: {
			intent = new Intent(AlarmClock.ACTION_SET_TIMER).putExtra(AlarmClock.EXTRA_LENGTH,
					ExecuteService.getIntArgWithVariables(service, 0, action, vars));
			String message = ExecuteService.getArgWithVariables(service, 1, action, vars);
			// An empty message adds no extra, so no empty label is sent.
			if (!TextUtils.isEmpty(message))
				intent.putExtra(AlarmClock.EXTRA_MESSAGE, message);
			// with Notify When Done the clock app shows the timer and its alert, else it runs unseen
			intent.putExtra(AlarmClock.EXTRA_SKIP_UI, !action.getBoolArg(2).getValue());
			break;
		}
		case 567:
			return insertEvent(service, action, vars);
		case 25:
			// the home screen's page (arg 0) is the launcher's own: no intent extra selects it
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
			break;
		case 18: {
			String pkg = action.getArg(0).getPackage();
			// With argument 1 set, the app is force-stopped through su and the result is the
			// shell's exit status, 0 meaning success; otherwise only its background processes are
			// killed, and true is returned whatever that achieves.
			if (action.getBoolArg(1).getValue()) {
				// waitFor blocks this thread until the su command ends.
				int exit = Runtime.getRuntime().exec(new String[] { "su", "-c", "am force-stop " + pkg }).waitFor();
				if (exit != 0)
					Logger.warn(TAG, "kill " + pkg + ": su exit " + exit);
				return exit == 0;
			}
			ActivityManager am = (ActivityManager) ServiceLocator.getService(service, "activity", TAG, "kill");
			if (am == null)
				return false;
			am.killBackgroundProcesses(pkg);
			return true;
		}
		case 20: {
			ActionArg app = action.getArg(0);
			if (!ActivityResolver.isPackageInstalled(service.getPackageManager(), app.getPackage())) {
				Logger.warn(TAG, "launch: app not installed: " + app.getPackage());
				return false;
			}
			// Without a class name the package's launcher intent is used, which is null for an app
			// with no launcher activity; with a class name, that exact activity is started.
			intent = TextUtils.isEmpty(app.getClassName()) ? service.getPackageManager().getLaunchIntentForPackage(app.getPackage())
					: new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app.getPackage(), app.getClassName()));
			if (intent == null) {
				Logger.warn(TAG, "launch: no launcher activity in " + app.getPackage());
				return false;
			}
			String data = ExecuteService.getArgWithVariables(service, 1, action, vars);
			if (!TextUtils.isEmpty(data))
				intent.setData(Uri.parse(data));
			if (action.getBoolArg(2).getValue())
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			break;
		}
		case 22: {
			ComponentName last = MonitorService.getLastApp();
			if (last == null) {
				Logger.warn(TAG, "no last app known");
				return false;
			}
			intent = new Intent(Intent.ACTION_MAIN).setComponent(last);
			break;
		}
		case 119: {
			// a15: Point, Navigate To, Search; a location is "lat,long"
			int mode = ExecuteService.getIntArgWithVariables(service, 0, action, vars);
			String address = ExecuteService.getArgWithVariables(service, 1, action, vars);
			String location = ExecuteService.getArgWithVariables(service, 2, action, vars);
			String label = ExecuteService.getArgWithVariables(service, 4, action, vars);
			// A given location wins over the address for the place searched or navigated to.
			String place = TextUtils.isEmpty(location) ? address : location;
			// For example, mode 0 with location "51.5,-0.1", zoom 15 and label "Home" gives
			// "geo:51.5,-0.1?z=15&q=51.5%2C-0.1(Home)", because Uri.encode escapes the comma but
			// not the brackets; mode 2 always searches the address.
			String uri = mode == 1 ? "google.navigation:q=" + Uri.encode(place)
					: mode == 2 ? "geo:0,0?q=" + Uri.encode(address)
					: "geo:" + (TextUtils.isEmpty(location) ? "0,0" : location) + "?z=" + ExecuteService.getIntArgWithVariables(service, 3, action, vars)
							+ "&q=" + Uri.encode(place + (TextUtils.isEmpty(label) ? "" : "(" + label + ")"));
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			break;
		}
		default:
			throw new IllegalArgumentException("unknown action code " + code);
		}
		// NEW_TASK is needed because the activity is started from a service, not from an activity.
		service.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return true;
	}

	/**
	 * Calendar Insert: an event in the named calendar, starting at the given time in seconds since
	 * the epoch (empty: now); an all-day event lasts the day, another has no length.
	 */
	private static boolean insertEvent(ExecuteService service, Action action, Bundle vars) {
		String calendar = ExecuteService.getArgWithVariables(service, 1, action, vars);
		// Looks the calendar up by name in the map CalendarCheck returns; an unknown name gives
		// null, and the action fails without inserting.
		Long id = (Long) CalendarCheck.getCalendars(service.getContentResolver(), -1, false, false).get(calendar);
		if (id == null) {
			Logger.warn(TAG, "no calendar " + calendar);
			return false;
		}
		String start = ExecuteService.getArgWithVariables(service, 0, action, vars).trim();
		// Seconds become milliseconds, so "60" gives 60000; text that isn't a whole number throws
		// NumberFormatException out of run.
		long startMs = TextUtils.isEmpty(start) ? System.currentTimeMillis() : Long.parseLong(start) * 1000L;
		boolean allDay = action.getBoolArg(5).getValue();
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, id);
		values.put(CalendarContract.Events.TITLE, ExecuteService.getArgWithVariables(service, 2, action, vars));
		values.put(CalendarContract.Events.DESCRIPTION, ExecuteService.getArgWithVariables(service, 3, action, vars));
		values.put(CalendarContract.Events.EVENT_LOCATION, ExecuteService.getArgWithVariables(service, 4, action, vars));
		values.put(CalendarContract.Events.DTSTART, startMs);
		// An all-day event ends 86400000 ms (24 hours) after its start; any other event ends where
		// it starts.
		values.put(CalendarContract.Events.DTEND, allDay ? startMs + 86400000L : startMs);
		values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
		values.put(CalendarContract.Events.AVAILABILITY, action.getBoolArg(6).getValue()
				? CalendarContract.Events.AVAILABILITY_FREE : CalendarContract.Events.AVAILABILITY_BUSY);
		// The calendar provider requires all-day events to be stored in UTC; other events use the
		// device's time zone.
		values.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
		Uri uri = service.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
		Logger.debug(TAG, "calendar insert: " + uri);
		// A null URI means the provider did not insert the event.
		return uri != null;
	}
}
