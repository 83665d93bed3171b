/*
 * Runs third-party actions. The action code is mapped to candidate package names, and the first
 * package that yields a launch intent is used. The action's arguments are copied into that intent
 * as extras, and the intent is started as a new task. Code 450 first tries a fixed action intent
 * that some activity must handle. Extra names come from each argument's label resource through
 * LABELS and KEYS, falling back to "arg" plus the index.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The third-party actions (category 130): each starts the installed app it drives (the packages
 * ActionSpecs.updateThirdPartyAvailability checks) with the action's arguments as extras named
 * by their labels; Mobile Data Status sends the APN switch app's change request.
 */
final class ThirdPartyActions {

	private static final String TAG = "ThirdPartyActions";
	/** Argument label strings (Command, Name, Set, Title, Message, Operation, Data, Brightness, Status) and their extras' names. */
	private static final int[] LABELS = {317, 1298, 73, 580, 986, 270, 527, 971, 1313};
	/**
	 * Same length and order as LABELS: a label found at index i names its extra KEYS[i].
	 */
	private static final String[] KEYS = {"command", "name", "set", "title", "message", "operation", "data", "brightness", "status"};
	/** Gentle Alarm counts only from this version on. */
	private static final int GENTLE_ALARM_MIN_VERSION = 75;
	private static final String APN_CHANGE_REQUEST = "com.google.code.apndroid.intent.action.CHANGE_REQUEST";

	private ThirdPartyActions() {}

	/** Runs the action: true done, false failed (reason logged); an exception fails it with its message. */
	static boolean run(ExecuteService service, Action action, Bundle vars) throws Exception {
		final int code = action.getCode();
		String[] packages;
		// Packages are tried in the listed order, and codes 456 and 395 share one list. An unknown
		// code throws instead of returning false.
		switch (code) {
		case 558: packages = new String[] {"org.damazio.notifier"}; break;
		case 371: packages = new String[] {"com.timsu.astrid"}; break;
		case 555: packages = new String[] {"mobi.beyondpod"}; break;
		case 568: packages = new String[] {"com.dailyroads.v"}; break;
		case 599: packages = new String[] {"com.lakeridge.DueToday"}; break;
		case 911: packages = new String[] {"com.mobitobi.android.gentlealarm", "com.mobitobi.android.gentlealarmbeta", "com.mobitobi.android.gentlealarmtrial"}; break;
		case 456:
		case 395: packages = new String[] {"com.latedroid.juicedefender", "com.latedroid.juicedefender.beta"}; break;
		case 556: packages = new String[] {"com.grazerss"}; break;
		case 643: packages = new String[] {"ocs.android.pro"}; break;
		case 442: packages = new String[] {"com.lslk.sleepbot"}; break;
		case 553: packages = new String[] {"com.zegoggles.smssync"}; break;
		case 444: packages = new String[] {"com.teslacoilsw.flashlight", "com.teslacoilsw.flashlightDonate"}; break;
		case 458: packages = new String[] {"com.teslacoilsw.widgetlocker"}; break;
		// The list for 450 starts empty and is replaced below.
		case 450: packages = new String[0]; break;
		default:
			throw new IllegalArgumentException("not a third-party action: " + code);
		}
		PackageManager pm = service.getPackageManager();
		Intent intent = null;
		if (code == 450) {
			// the APN switch app's change request, the intent ActionSpecs checks this action's availability by
			Intent request = new Intent(APN_CHANGE_REQUEST);
			if (!pm.queryIntentActivities(request, 0).isEmpty())
				intent = request;
			// When no activity handles the request, the loop below tries the action string with
			// getLaunchIntentForPackage, and the warning lists it.
			packages = new String[] {APN_CHANGE_REQUEST};
		}
		// The loop stops at the first package with a launch intent. For code 911, a package below
		// GENTLE_ALARM_MIN_VERSION is skipped.
		for (int i = 0; i < packages.length && intent == null; i++)
			if (code != 911 || PackageUtils.isInstalledMinVersion(pm, packages[i], GENTLE_ALARM_MIN_VERSION))
				intent = pm.getLaunchIntentForPackage(packages[i]);
		if (intent == null) {
			Logger.warn(TAG, ActionSpecs.getActionName(code) + ": no installed app takes it (" + AppUtil.join(packages, ",") + ")");
			return false;
		}
		ActionSpec spec = ActionSpecs.getSpec(code);
		// Arguments beyond either the action's count or the spec's count are ignored. An argument
		// whose label is resource 1298 goes in as extra "name", while one at index 2 whose label
		// is not in LABELS becomes "arg2".
		for (int i = 0; i < action.getArgCount() && i < spec.getArgCount(); i++) {
			int at = AppUtil.indexOf(spec.getArgLabelRes(i), LABELS);
			String key = at == -1 ? "arg" + i : KEYS[at];
			// Type 0 goes in as an int with variables resolved, type 3 as the boolean as stored,
			// and every other type as a string with variables resolved.
			switch (action.getArgType(i)) {
			case 0: intent.putExtra(key, ExecuteService.getIntArgWithVariables(service, i, action, vars)); break;
			case 3: intent.putExtra(key, action.getBoolArg(i).getValue()); break;
			default: intent.putExtra(key, ExecuteService.getArgWithVariables(service, i, action, vars));
			}
		}
		// FLAG_ACTIVITY_NEW_TASK is required because a service, not an activity, starts it.
		service.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return true;
	}
}
