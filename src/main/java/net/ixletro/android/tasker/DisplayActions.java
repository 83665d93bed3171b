/*
 * Dispatches one Display action by its code. The setting-based codes 808, 822, 810, 812 and 820
 * write through SettingsActions.putSetting. The other codes call platform services found through
 * ServiceLocator. A case returns false when its service is not available. Unknown codes throw, and
 * exceptions from the platform calls pass to the caller. The keyguard lock is kept in a static
 * field between calls.
 */
package net.ixletro.android.tasker;

import android.app.KeyguardManager;
import android.app.UiModeManager;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.os.Bundle;
import android.os.PowerManager;

import java.io.FileInputStream;
import java.io.InputStream;

/** Runs the actions of the Display category for ExecuteService: brightness, timeouts, keyguard and modes. */
final class DisplayActions {

	private static final String TAG = "DisplayActions";
	/** Without Disable Safeguard the brightness is kept at least this high, so the screen stays readable. */
	private static final int MIN_SAFE_BRIGHTNESS = 10;
	/** How long Turn On holds the screen awake; the screen timeout goes on from there. */
	private static final long TURN_ON_MILLIS = 1000L;

	/** Held while Keyguard is set off; reenabled and dropped when set on. */
	private static KeyguardManager.KeyguardLock keyguardLock;

	private DisplayActions() {
	}

	static boolean run(ExecuteService service, Action action, Bundle vars) throws Exception {
		int code = action.getCode();
		switch (code) {
		case 808: case 822:
			// A checked arg 0 writes 1; unchecked writes 0.
			return SettingsActions.putSetting(service, code, action.getBoolArg(0).getValue() ? 1 : 0);
		case 810: {
			// Clamps the level to 0..255: 300 becomes 255 and -5 becomes 0. Without Disable
			// Safeguard (arg 1), a level of 3 is then raised to 10.
			int level = Math.min(Math.max(ExecuteService.getIntArgWithVariables(service, 0, action, vars), 0), 255);
			if (!action.getBoolArg(1).getValue())
				level = Math.max(level, MIN_SAFE_BRIGHTNESS);
			// unless told to ignore it, a level already set is left alone
			if (!action.getBoolArg(2).getValue() && AppUtil.getSettingInt(service.getContentResolver(), code) == level)
				return true;
			// the system applies a written level at once, so Immediate Effect (arg 3) needs no more
			return SettingsActions.putSetting(service, code, level);
		}
		case 812:
			// Arg 0 is seconds, arg 1 minutes and arg 2 hours, written as milliseconds: 30 seconds
			// plus 1 minute gives 1000 * (30 + 60) = 90000. The sum is int arithmetic, so about
			// 597 hours or more wraps around.
			return SettingsActions.putSetting(service, code, 1000 * (ExecuteService.getIntArgWithVariables(service, 0, action, vars)
					+ 60 * ExecuteService.getIntArgWithVariables(service, 1, action, vars)
					+ 3600 * ExecuteService.getIntArgWithVariables(service, 2, action, vars)));
		case 820:
			// a17: Never, AC, USB, AC or USB: the BatteryManager.BATTERY_PLUGGED_* bits
			return SettingsActions.putSetting(service, code, ExecuteService.getIntArgWithVariables(service, 0, action, vars));
		case 150: {
			KeyguardManager km = (KeyguardManager) ServiceLocator.getService(service, "keyguard", TAG, "keyguard");
			if (km == null)
				return false;
			// Off disables the keyguard, creating one lock the first time. On reenables only when
			// this class holds a lock, so On without an earlier Off changes nothing but still
			// returns true.
			if (!action.getBoolArg(0).getValue()) {
				if (keyguardLock == null)
					keyguardLock = km.newKeyguardLock(TAG);
				keyguardLock.disableKeyguard();
			} else if (keyguardLock != null) {
				keyguardLock.reenableKeyguard();
				// Dropped so that the next Off creates a fresh lock.
				keyguardLock = null;
			}
			return true;
		}
		case 16: {
			DevicePolicyManager dpm = (DevicePolicyManager) ServiceLocator.getService(service, "device_policy", TAG, "lock");
			if (dpm == null)
				return false;
			// The platform lets only an active device admin call lockNow; otherwise its
			// SecurityException passes to the caller.
			dpm.lockNow();
			return true;
		}
		case 109: {
			String path = ExecuteService.getArgWithVariables(service, 0, action, vars);
			// "STORED": the wallpaper the monitor kept before a profile changed it
			try (InputStream in = new FileInputStream("STORED".equals(path) ? SettingSnapshot.getFile(service).getPath() : path)) {
				WallpaperManager.getInstance(service).setStream(in);
			}
			return true;
		}
		case 512: {
			// a25: Collapsed, Expanded; the status bar service's methods are not public API
			Object bar = ServiceLocator.getService(service, "statusbar", TAG, "status bar");
			if (bar == null)
				return false;
			// A value of 1 expands the panel and any other value collapses it. getMethod finds
			// only public no-argument methods; when the method is absent, NoSuchMethodException
			// goes to the caller.
			String method = ExecuteService.getIntArgWithVariables(service, 0, action, vars) == 1 ? "expandNotificationsPanel" : "collapsePanels";
			bar.getClass().getMethod(method).invoke(bar);
			return true;
		}
		case 806: {
			PowerManager pm = (PowerManager) ServiceLocator.getService(service, "power", TAG, "turn on");
			if (pm == null)
				return false;
			// The timed acquire releases the wake lock by itself after TURN_ON_MILLIS, so no
			// release call follows.
			pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG + ":turnOn").acquire(TURN_ON_MILLIS);
			return true;
		}
		case 988: case 989: {
			UiModeManager um = (UiModeManager) ServiceLocator.getService(service, "uimode", TAG, "ui mode");
			if (um == null)
				return false;
			// 989 sets night mode. 988 is car mode: arg 0 on enables it and off disables it, and
			// arg 1 adds the go-home flag either way.
			if (code == 989)
				// a22: Auto, Off, On, the UiModeManager.MODE_NIGHT_* values (as the monitor stores them)
				um.setNightMode(ExecuteService.getIntArgWithVariables(service, 0, action, vars));
			else if (action.getBoolArg(0).getValue())
				um.enableCarMode(action.getBoolArg(1).getValue() ? UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME : 0);
			else
				um.disableCarMode(action.getBoolArg(1).getValue() ? UiModeManager.DISABLE_CAR_MODE_GO_HOME : 0);
			return true;
		}
		case 15:
			// Lock shows the app's Lock scene
			return SceneActions.showPanel(service, action, vars);
		default:
			throw new IllegalArgumentException("unknown action code " + code);
		}
	}
}
