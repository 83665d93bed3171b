/*
 * A single static entry point, run, switches on the action code and returns whether the action
 * succeeded; an unknown code throws. Most arguments are read through ExecuteService with variables
 * replaced. Results go into the shared preferences or the ContextStore, after which the monitor is
 * told or restarted, or the widgets are redrawn, so the change takes effect.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Runs the actions of the app's own category (110) for ExecuteService: switching profiles,
 * setting the app's preferences, running one action by name, the notification icon and the
 * widgets' icon and label.
 */
final class TaskerActions {

	/**
	 * Preference keys of Set Preference's choices 0-13 (arg 0, in its option order). The monitor
	 * reads none for 4, 6, 11 and 12: they are kept under keys named after the choice. 5 and 6
	 * are on/off (arg 2), the others numbers (arg 1).
	 */
	private static final String[] prefKeys = {"acMSr", "acrmd", "lperiod", "btpiod", "btScanIntervalDisplayOff",
			"workForLoc", "displayOffAllChecks", "sows", "guped", "gupt", "luped", "networkLocationTimeout",
			"proximitySensorSampleRate", "wfpiod"};

	/** Prefix of the preference holding the label a task's widgets show (Set Widget Label). */
	static final String WIDGET_LABEL_PREFIX = "wlabel:";

	private TaskerActions() {
	}

	/**
	 * Returns false after logging when a named profile or task is missing, when a named action
	 * cannot be run, or for an unknown preference choice.
	 */
	static boolean run(ExecuteService service, Action action, Bundle vars) throws Exception {
		SharedPreferences prefs = AppUtil.getPrefs(service);
		switch (action.getCode()) {
		case 159: { // toggle profile: name, set (0 toggle, 1 on, 2 off)
			String name = ExecuteService.getArgWithVariables(service, 0, action, vars);
			ContextStore store = ContextStore.get(service);
			ContextData profile = store.getProfileByName(name);
			if (profile == null) {
				Logger.warn("E", "toggle profile: no profile " + name);
				return false;
			}
			int set = ExecuteService.getIntArgWithVariables(service, 1, action, vars);
			// Set 0 flips the current state, 1 enables, and any other value disables; set 2 on an
			// enabled profile disables it.
			boolean enable = set == 0 ? !profile.isEnabled() : set == 1;
			profile.setDisabled(!enable);
			// The store is marked changed and the monitor restarted if needed so the new enabled
			// state takes effect.
			store.setChanged(true);
			MonitorService.startMonitorIfNeeded(service, true);
			return true;
		}
		case 134: { // run action: the action named by arg 0, with its default arguments
			String name = ExecuteService.getArgWithVariables(service, 0, action, vars);
			int code = ActionSpecs.getCodeForName(name);
			// Unknown names and actions of category 105 are refused; an allowed action runs with
			// new Action(code)'s defaults and the current vars.
			if (code == -1 || ActionSpecs.getActionCategory(code) == 105) {
				Logger.warn("E", "run action: can't run " + name);
				return false;
			}
			return service.runAction(new Action(code), vars);
		}
		case 133: { // set pref: which, value, on/off
			// The choice is read without variable replacement, unlike the other arguments.
			int which = action.getIntArg(0).getInt();
			SharedPreferences.Editor edit = prefs.edit();
			// Choices 0-13 use the fixed keys, while from 14 on arg 1 indexes Settings' preference
			// names; choice 14 with arg 1 set to 3 writes Settings' fourth name.
			String key = which < prefKeys.length ? prefKeys[which]
					: Settings.getPrefNames(service.getResources())[ExecuteService.getIntArgWithVariables(service, 1, action, vars)];
			// 14 Boolean Preference, 15 Reset Preference: arg 1 picks the preference (Settings'
			// names), arg 2 holds the boolean's value
			if (which == 5 || which == 6 || which == 14)
				edit.putBoolean(key, ExecuteService.getBoolArgWithVariables(service, 2, action, vars));
			else if (which < prefKeys.length)
				edit.putLong(key, ExecuteService.getIntArgWithVariables(service, 1, action, vars));
			else if (which == 15)
				edit.remove(key);
			else {
				// Reached only for choices above 15, after the key was already looked up through
				// arg 1.
				Logger.warn("E", "set preference: no choice " + which);
				return false;
			}
			// commit writes synchronously, so the monitor sees the new value when the update
			// arrives.
			edit.commit();
			// the monitor reloads its intervals (and the preference's own state) on this update
			MonitorService.sendPrefsUpdate(service, key);
			return true;
		}
		case 138: // set notification icon
			// Stored as text, then applied by restarting the monitor if needed.
			prefs.edit().putString("cust_notification", action.getArg(0).getText()).commit();
			MonitorService.startMonitorIfNeeded(service, true);
			return true;
		case 139: // disable the app
			// The enabled flag is saved before the monitor service is stopped.
			prefs.edit().putBoolean("enabled", false).commit();
			service.stopService(new Intent(service, MonitorService.class));
			return true;
		case 152: // widget icon: task name, icon
		case 155: { // widget label: task name, label
			String name = ExecuteService.getArgWithVariables(service, 0, action, vars);
			ContextStore store = ContextStore.get(service);
			if (!store.hasTask(name)) {
				Logger.warn("E", "widget: no task " + name);
				return false;
			}
			// Icons go into the store with the task. Labels go into a preference whose key is
			// WIDGET_LABEL_PREFIX plus the task name, such as "wlabel:Lights".
			if (action.getCode() == 152) {
				store.setTaskIcon(name, action.getArg(1).getText());
				store.setChanged(true);
			} else // the task's local variables are replaced now, the global ones as the widget is drawn
				prefs.edit().putString(WIDGET_LABEL_PREFIX + name,
						TaskerVariables.doReplacements(service, action.getStringArg(1).getText(), false, true, vars)).commit();
			// Both paths redraw all of the app's widgets.
			TaskerAppWidgetConfigure.refreshWidgets(service);
			return true;
		}
		case 140: { // change icon set: icons named with the current set's prefix get the new one's
			String from = ExecuteService.getArgWithVariables(service, 0, action, vars);
			String to = ExecuteService.getArgWithVariables(service, 1, action, vars);
			ContextStore store = ContextStore.get(service);
			store.replaceIconPrefix(from, to);
			// Saved like the other store changes, then the widgets are redrawn to show the new
			// icons.
			store.setChanged(true);
			TaskerAppWidgetConfigure.refreshWidgets(service);
			return true;
		}
		default:
			throw new IllegalArgumentException("unknown action code " + action.getCode());
		}
	}
}
