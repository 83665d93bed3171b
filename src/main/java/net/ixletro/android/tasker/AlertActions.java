/*
 * Carries out the alert actions ExecuteService hands over, choosing a branch by action code in
 * run(). Each branch reads its arguments, with variables replaced from vars, and returns whether
 * it succeeded. On Android 8 and up, notifications build one channel per code and setting. Tones
 * and morse are built as 16-bit mono samples at 22050 Hz and played by play(), which blocks the
 * calling task for the length of the sound. A missing system service makes the action return
 * false, and an unknown code throws.
 */
package net.ixletro.android.tasker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

/**
 * Runs the actions of the Alert category for ExecuteService: flash messages, notifications,
 * vibration, lights, torch, beeps and morse. A notification is known by its title: the same title
 * replaces it, and Notify Cancel removes it.
 */
final class AlertActions {

	private static final String TAG = "AlertActions";
	/**
	 * Samples per second for all built sound; buffer sizes and sleep times are derived from it.
	 */
	private static final int SAMPLE_RATE = 22050;
	/** Letters a-z then digits 0-9. */
	private static final String[] MORSE = { ".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..", ".---", "-.-",
			".-..", "--", "-.", "---", ".--.", "--.-", ".-.", "...", "-", "..-", "...-", ".--", "-..-", "-.--", "--..",
			"-----", ".----", "..---", "...--", "....-", ".....", "-....", "--...", "---..", "----." };

	private AlertActions() {
	}

	/**
	 * Returns false when a needed system service or camera is missing or the input is bad.
	 * Exceptions, such as one from the light file write, reach the caller.
	 */
	static boolean run(ExecuteService service, Action action, Bundle vars) throws Exception {
		int code = action.getCode();
		switch (code) {
		case 548:
			AppUtil.toast(service, ExecuteService.getArgWithVariables(service, 0, action, vars),
					action.getBoolArg(1).getValue() ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			return true;
		case 523: case 525: case 538: case 536:
			return notify(service, action, vars);
		case 779: {
			NotificationManager nm = (NotificationManager) ServiceLocator.getService(service, "notification", TAG, "cancel");
			if (nm == null)
				return false;
			// The id is the title's nameHash, the same one notify() posts under, so cancelling by
			// title reaches that notification.
			int id = AppUtil.nameHash(ExecuteService.getArgWithVariables(service, 0, action, vars));
			// With argument 1 set, on Android 6 and up, a title with no active notification is
			// logged; the cancel is sent either way.
			if (action.getBoolArg(1).getValue() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				boolean found = false;
				for (StatusBarNotification n : nm.getActiveNotifications())
					found |= n.getId() == id;
				if (!found)
					Logger.warn(TAG, "cancel: no notification " + ExecuteService.getArgWithVariables(service, 0, action, vars));
			}
			nm.cancel(id);
			return true;
		}
		case 999:
			// light:1 names one of the kernel's lights; writing its brightness usually needs root
			try (Writer out = new FileWriter(new File(LightUtils.LEDS_DIR + "/" + ExecuteService.getArgWithVariables(service, 0, action, vars), "brightness"))) {
				// Argument 0 names the light's directory under LightUtils.LEDS_DIR, and argument 1
				// is written as decimal text into its brightness file.
				out.write(String.valueOf(ExecuteService.getIntArgWithVariables(service, 1, action, vars)));
			}
			return true;
		case 511: {
			CameraManager cm = (CameraManager) ServiceLocator.getService(service, "camera", TAG, "torch");
			if (cm == null)
				return false;
			// Only the first camera that reports a flash is switched, on or off as argument 0
			// says.
			for (String id : cm.getCameraIdList()) {
				if (Boolean.TRUE.equals(cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
					cm.setTorchMode(id, action.getBoolArg(0).getValue());
					return true;
				}
			}
			Logger.warn(TAG, "torch: no camera with a flash");
			return false;
		}
		case 61: case 62: {
			Vibrator v = (Vibrator) ServiceLocator.getService(service, "vibrator", TAG, "vibrate");
			if (v == null)
				return false;
			// Code 61 vibrates for argument 0 milliseconds. Code 62 plays a parsed pattern once,
			// where -1 means no repeat.
			if (code == 61) {
				v.vibrate(ExecuteService.getIntArgWithVariables(service, 0, action, vars));
				return true;
			}
			long[] pattern = ActionSpecs.parseVibratePattern(ExecuteService.getArgWithVariables(service, 0, action, vars));
			if (pattern == null) {
				Logger.warn(TAG, "bad vibrate pattern");
				return false;
			}
			v.vibrate(pattern, -1);
			return true;
		}
		case 171: {
			int ms = ExecuteService.getIntArgWithVariables(service, 1, action, vars);
			// Two bytes per sample: 500 ms gives 11025 samples, which is a 22050-byte buffer.
			byte[] pcm = new byte[2 * (ms * SAMPLE_RATE / 1000)];
			// The arguments are 0 frequency, 1 length in ms, 2 amplitude percent and 3 stream.
			tone(pcm, 0, pcm.length / 2, ExecuteService.getIntArgWithVariables(service, 0, action, vars),
					ExecuteService.getIntArgWithVariables(service, 2, action, vars));
			return play(service, ExecuteService.getIntArgWithVariables(service, 3, action, vars), pcm);
		}
		case 172:
			return morse(service, action, vars);
		case 551: case 550: case 941: case 552:
			// Menu, Popup, HTML Popup and Popup Task Buttons show the app's own scenes
			return SceneActions.showPanel(service, action, vars);
		default:
			throw new IllegalArgumentException("unknown action code " + code);
		}
	}

	/** Notify (523), with LED (525), sound (538) or vibration (536): the same first five arguments, priority last (1-5). */
	private static boolean notify(ExecuteService service, Action action, Bundle vars) {
		int code = action.getCode();
		NotificationManager nm = (NotificationManager) ServiceLocator.getService(service, "notification", TAG, "notify");
		if (nm == null)
			return false;
		String title = ExecuteService.getArgWithVariables(service, 0, action, vars);
		// The priority of 1 to 5 becomes -2 to 2, so 5 gives 2.
		int priority = ExecuteService.getIntArgWithVariables(service, code == 525 ? 6 : 5, action, vars) - 3;
		// The extra argument is nothing for 523, the flash rate for 525, and the sound or the
		// vibrate pattern text for 538 and 536.
		String extra = code == 523 ? null : code == 525 ? String.valueOf(ExecuteService.getIntArgWithVariables(service, 5, action, vars))
				: ExecuteService.getArgWithVariables(service, 4, action, vars);
		// A path starting with / becomes a file Uri; anything else is parsed as a Uri.
		Uri sound = code != 538 || TextUtils.isEmpty(extra) ? null : extra.startsWith("/") ? Uri.fromFile(new File(extra)) : Uri.parse(extra);
		long[] pattern = code == 536 ? ActionSpecs.parseVibratePattern(extra) : null;
		if (code == 536 && pattern == null) {
			Logger.warn(TAG, "bad vibrate pattern");
			return false;
		}
		int colour = code == 525 ? ActionSpecs.getColour(ExecuteService.getIntArgWithVariables(service, 4, action, vars)) : 0;
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// sound, vibration and lights belong to the channel: one channel per action and setting
			String channelId = "notify" + code + (extra == null ? "" : ":" + extra + ":" + colour);
			// The id carries the extra and the colour, so a plain Notify uses "notify523" while
			// each other sound, pattern or light gets its own channel, since a channel's sound and
			// vibration can't be changed once it is created. Priority 1 or 2 maps to HIGH, 0 to
			// DEFAULT, -1 to LOW and -2 to MIN.
			NotificationChannel channel = new NotificationChannel(channelId,
					ResourceStrings.getString(service, ActionSpecs.getSpec(code).getNameRes(), null),
					priority > 0 ? NotificationManager.IMPORTANCE_HIGH : priority == 0 ? NotificationManager.IMPORTANCE_DEFAULT
							: priority == -1 ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_MIN);
			if (code == 538)
				channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
			channel.enableVibration(pattern != null);
			channel.setVibrationPattern(pattern);
			channel.enableLights(code == 525);
			channel.setLightColor(colour);
			nm.createNotificationChannel(channel);
			builder = new Notification.Builder(service, channelId);
		} else
			builder = new Notification.Builder(service);
		String icon = action.getArg(2).getText();
		// Argument 2 is taken as written, without variable replacement, and looked up as a
		// drawable name in this app. Failing that, the app's icon is used, then a platform info
		// icon.
		int iconId = TextUtils.isEmpty(icon) ? 0 : service.getResources().getIdentifier(icon, "drawable", service.getPackageName());
		if (iconId == 0)
			iconId = ActivityResolver.getAppIcon(service);
		builder.setSmallIcon(iconId != 0 ? iconId : android.R.drawable.ic_dialog_info).setContentTitle(title)
				.setContentText(ExecuteService.getArgWithVariables(service, 1, action, vars))
				.setNumber(ExecuteService.getIntArgWithVariables(service, 3, action, vars));
		NotificationHelper.setPriority(builder, priority);
		// Only one extra applies per code: 523 may be ongoing (switch 4), 525 blinks the colour
		// with the rate as both its on and off time in ms, 538 plays a sound, and 536 vibrates.
		// Before Android 8 these builder calls are what produce the effect.
		if (code == 523)
			builder.setOngoing(action.getBoolArg(4).getValue());
		else if (code == 525) {
			int rate = ExecuteService.getIntArgWithVariables(service, 5, action, vars);
			builder.setLights(colour, rate, rate);
		} else if (sound != null)
			builder.setSound(sound);
		else if (pattern != null)
			builder.setVibrate(pattern);
		// Posting under the title's hash replaces an earlier notification with the same title.
		nm.notify(AppUtil.nameHash(title), NotificationHelper.build(builder));
		return true;
	}

	/** Morse: text, frequency, speed (100% is a 60 ms dot, 20 words a minute), amplitude, stream. */
	private static boolean morse(ExecuteService service, Action action, Bundle vars) throws InterruptedException {
		// Samples per dot: at speed 100 this is 6000 * 22050 / 1000 / 100 = 1323, which is 60 ms.
		// A speed of 0 or less is treated as 1.
		int dot = 6000 * SAMPLE_RATE / 1000 / Math.max(1, ExecuteService.getIntArgWithVariables(service, 2, action, vars));
		int frequency = ExecuteService.getIntArgWithVariables(service, 1, action, vars);
		int amplitude = ExecuteService.getIntArgWithVariables(service, 3, action, vars);
		StringBuilder marks = new StringBuilder();
		for (char c : ExecuteService.getArgWithVariables(service, 0, action, vars).toLowerCase().toCharArray()) {
			// Anything except a-z or 0-9, a space included, becomes a word gap.
			int i = c >= 'a' && c <= 'z' ? c - 'a' : c >= '0' && c <= '9' ? 26 + c - '0' : -1;
			// a dot or dash is followed by a gap of one dot, a letter by three, a word by seven
			marks.append(i < 0 ? "    " : MORSE[i].replace(".", ". ").replace("-", "- ") + "  ");
		}
		// Dashes take three units, dots and spaces one each, so the letter e, written as a dot and
		// three spaces, takes 4 units.
		int length = 0;
		for (int i = 0; i < marks.length(); i++)
			length += marks.charAt(i) == '-' ? 3 : 1;
		// Two bytes per sample; bytes left at zero are the silent gaps.
		byte[] pcm = new byte[2 * length * dot];
		for (int i = 0, at = 0; i < marks.length(); i++) {
			int n = marks.charAt(i) == '-' ? 3 : 1;
			if (marks.charAt(i) != ' ')
				tone(pcm, at * dot, n * dot, frequency, amplitude);
			at += n;
		}
		return play(service, ExecuteService.getIntArgWithVariables(service, 4, action, vars), pcm);
	}

	/** Writes a sine tone of the frequency at amplitude percent into samples from..from+count of pcm (16-bit little-endian). */
	private static void tone(byte[] pcm, int from, int count, int frequency, int amplitude) {
		for (int i = 0; i < count; i++) {
			// Amplitude is a percent of full 16-bit scale: 50 gives a peak of 16383.
			int v = (int) (32767 * amplitude / 100 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE));
			// The low byte goes first, then the high byte.
			pcm[2 * (from + i)] = (byte) v;
			pcm[2 * (from + i) + 1] = (byte) (v >> 8);
		}
	}

	/**
	 * Plays 16-bit mono samples on the stream (a1: call, system, ringer, media, alarm, notification
	 * = AudioManager's numbers), the task waiting till they end (or it is stopped).
	 */
	private static boolean play(ExecuteService service, int stream, byte[] pcm) throws InterruptedException {
		// An empty buffer plays nothing and counts as success.
		if (pcm.length == 0)
			return true;
		// MODE_STATIC with a buffer the size of the data, so the whole sound is written before
		// play().
		AudioTrack track = new AudioTrack(stream, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
		try {
			int written = track.write(pcm, 0, pcm.length);
			if (written != pcm.length) {
				Logger.warn(TAG, "audio track took " + written + " of " + pcm.length + " bytes");
				return false;
			}
			track.play();
			// Waits for the sound's length before releasing, e.g. 22050 bytes is 500 ms; releasing
			// earlier would cut the sound off.
			service.sleepFor(pcm.length / 2 * 1000L / SAMPLE_RATE);
			return true;
		} finally {
			// The track is released even when the write falls short or the wait is interrupted.
			track.release();
		}
	}
}
