/*
 * run gets the AudioManager and switches on the action code to set a stream volume, hand a toggle
 * to SettingsActions, set mute, vibrate, ringer or speaker, or change a default sound. It returns
 * true when it acts, false when the manager is missing or a sound lookup fails, and throws for a
 * code it does not know.
 */
package net.ixletro.android.tasker;

import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/** Runs the actions of the Audio category for ExecuteService: volumes, ringer and audio settings. */
final class AudioActions {

	private static final String TAG = "AudioActions";

	private AudioActions() {
	}

	static boolean run(ExecuteService service, Action action, Bundle vars) throws Exception {
		int code = action.getCode();
		AudioManager am = (AudioManager) ServiceLocator.getService(service, "audio", TAG, "run");
		// This check runs before the switch, so with no AudioManager even an unknown code returns
		// false instead of throwing.
		if (am == null)
			return false;
		switch (code) {
		case 303: case 311: case 309: case 306: case 307: case 305: case 304: case 308: {
			int stream = ActionSpecs.getStreamType(code);
			// The level is capped at the stream's maximum; an argument of 20 on a stream with
			// maximum 15 sets 15, and a negative one becomes 0 below.
			int level = Math.min(ExecuteService.getIntArgWithVariables(service, 0, action, vars), am.getStreamMaxVolume(stream));
			int flags = (action.getBoolArg(1).getValue() ? AudioManager.FLAG_SHOW_UI : 0)
					| (action.getBoolArg(2).getValue() ? AudioManager.FLAG_PLAY_SOUND : 0);
			am.setStreamVolume(stream, Math.max(level, 0), flags);
			return true;
		}
		case 177: case 259: case 136:
			// The boolean argument is stored as 1 or 0 through SettingsActions.putSetting, whose
			// result is returned.
			return SettingsActions.putSetting(service, code, action.getBoolArg(0).getValue() ? 1 : 0);
		case 301:
			am.setMicrophoneMute(action.getBoolArg(0).getValue());
			return true;
		case 258: case 256:
			am.setVibrateSetting(code == 258 ? AudioManager.VIBRATE_TYPE_NOTIFICATION : AudioManager.VIBRATE_TYPE_RINGER,
					action.getBoolArg(0).getValue() ? AudioManager.VIBRATE_SETTING_ON : AudioManager.VIBRATE_SETTING_OFF);
			return true;
		case 310: {
			// a70: Off, Vibrate, On (silent mode on is the silent ringer)
			int[] modes = { AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT };
			// The argument must be 0, 1 or 2; any other index throws out of run.
			am.setRingerMode(modes[ExecuteService.getIntArgWithVariables(service, 0, action, vars)]);
			return true;
		}
		case 254:
			am.setSpeakerphoneOn(action.getBoolArg(0).getValue());
			return true;
		case 457: {
			// a18: Alarm, Notification, Ringer; an empty sound sets silence. A sound with no scheme is
			// a title (the monitor stores the title to restore), looked up among the type's sounds.
			String sound = ExecuteService.getArgWithVariables(service, 1, action, vars);
			// The chosen index is converted to a bit value, which is passed as the RingtoneManager
			// type.
			int type = ActionSpecs.getBitForIndex(ExecuteService.getIntArgWithVariables(service, 0, action, vars));
			Uri uri = TextUtils.isEmpty(sound) ? null : Uri.parse(sound);
			// A text with no scheme is replaced by the lookup result in the same condition; a null
			// result ends the action through FileActions.fail.
			if (uri != null && uri.getScheme() == null && (uri = TitleLookup.findByTitle(service, type, sound)) == null)
				return FileActions.fail("no sound titled " + sound);
			// A null uri here, from an empty sound, sets the type to silence.
			RingtoneManager.setActualDefaultRingtoneUri(service, type, uri);
			return true;
		}
		default:
			throw new IllegalArgumentException("unknown action code " + code);
		}
	}
}
