/*
 * run looks up the action code in ActionSpecs' map of settings targets and starts that screen.
 * putSetting writes an int setting whose name ActionSpecs gives for an action code. Neither keeps
 * any state.
 */
package net.ixletro.android.tasker;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Runs the actions of the Settings category for ExecuteService: each opens its system settings
 * screen (ActionSpecs.getSettingsIntentActions). Also writes the system settings that other
 * categories' actions change (ActionSpecs.getSettingName).
 */
final class SettingsActions {

	private SettingsActions() {
	}

	static boolean run(ExecuteService service, Action action, Bundle vars) throws Exception {
		int code = action.getCode();
		String target = (String) ActionSpecs.getSettingsIntentActions().get(code);
		// An action code without an entry is an exception for the caller, not a false return.
		if (target == null)
			throw new IllegalArgumentException("unknown action code " + code);
		// 251 and 257 name a settings class rather than an intent action
		Intent intent = code == 251 || code == 257 ? ActionSpecs.getSettingsComponentIntent(target) : new Intent(target);
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service rather
		// than from an activity.
		service.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return true;
	}

	/**
	 * Writes the int setting that the action code changes: in Settings.System, or in
	 * Settings.Global where the system has moved it (System refuses those). False when refused.
	 */
	static boolean putSetting(Context context, int code, int value) {
		String name = ActionSpecs.getSettingName(code);
		ContentResolver cr = context.getContentResolver();
		// Settings.System is tried first. Settings.Global is tried only when System returns false
		// and GlobalSettings reports support.
		if (Settings.System.putInt(cr, name, value))
			return true;
		if (GlobalSettings.isSupported() && Settings.Global.putInt(cr, name, value))
			return true;
		Logger.warn("SettingsActions", "setting " + name + " not written");
		return false;
	}
}
