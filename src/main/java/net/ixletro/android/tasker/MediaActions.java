/*
 * Runs the media actions by code through run, each returning true on success or false when it
 * fails. Music playback keeps one MediaPlayer, its playlist and the play settings in static
 * fields. play starts a list, start plays the list's head, next advances on completion or after
 * the per-file limit, and stop releases everything. Player and recorder state are guarded by the
 * class lock, which the static synchronized methods and the synchronized blocks in run share. MIDI
 * Play builds a MIDI file in the cache directory and plays it through the same player.
 */
package net.ixletro.android.tasker;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The media actions: music through one MediaPlayer (its track in %MTRACK), media keys through
 * AudioManager, ringtones, photos through the Camera API, audio recording through MediaRecorder,
 * MIDI scores written as a MIDI file and played, and the media scanner.
 */
final class MediaActions {

	private static final String TAG = "MediaActions";
	/** Media key codes parallel to ActionSpecs.mediaKeyNames. */
	private static final int[] MEDIA_KEYS = {KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
			KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PLAY};
	private static MediaPlayer player;
	/**
	 * The files still to play, head first; next and control rotate or shrink the list.
	 */
	private static List playlist;
	private static MediaRecorder recorder;
	/** Music Play Dir's longest play per file, 0 for whole files. */
	private static int maxPlayMs;
	/**
	 * Whether a finished file goes back on the end of the list instead of being dropped.
	 */
	private static boolean repeatList;

	private MediaActions() {}

	/** Runs the action: true done, false failed (reason logged); an exception fails it with its message. */
	static boolean run(ExecuteService service, Action action, Bundle vars) throws Exception {
		switch (action.getCode()) {
		case 443: {
			// The key index picks from MEDIA_KEYS when the press goes to the system; otherwise it
			// is one of control's commands for this app's own player.
			int key = action.getIntArg(0).getValue();
			if (action.getBoolArg(1).getValue())
				return mediaKey(service, MEDIA_KEYS[key]);
			return control(service, key);
		}
		case 490:
			AppUtil.setAppMonitor(service, action.getIntArg(0).getValue() == 0);
			return true;
		case 445: {
			stop(service);
			List one = new ArrayList();
			one.add(FileActions.file(service, FileActions.arg(service, 0, action, vars)));
			// The start argument is in seconds and becomes milliseconds; a one-file list loops
			// when repeat is set.
			return play(service, one, ExecuteService.getIntArgWithVariables(service, 1, action, vars) * 1000, action.getBoolArg(2).getValue(),
					action.getIntArg(3).getValue(), 0);
		}
		case 447: {
			stop(service);
			List files = new ArrayList();
			// The listing follows subfolders when argument 1 is set, and keeps only audio file
			// names when argument 2 is set.
			collect(FileActions.file(service, FileActions.arg(service, 0, action, vars)), action.getBoolArg(1).getValue(), action.getBoolArg(2).getValue(), files);
			if (files.isEmpty())
				return FileActions.fail("nothing to play in " + action.getStringArg(0).getValue());
			if (action.getBoolArg(3).getValue())
				Collections.shuffle(files);
			return play(service, files, 0, action.getBoolArg(4).getValue(), AudioManager.STREAM_MUSIC,
					ExecuteService.getIntArgWithVariables(service, 5, action, vars) * 1000);
		}
		case 451:
		case 453:
			synchronized (MediaActions.class) {
				if (player == null)
					return FileActions.fail("no music playing");
				int ms = ExecuteService.getIntArgWithVariables(service, 0, action, vars) * 1000;
				// Code 451 seeks forward and the other backward, never before 0: at 5000 ms, a
				// 10-second backward seek lands at 0.
				player.seekTo(Math.max(0, player.getCurrentPosition() + (action.getCode() == 451 ? ms : -ms)));
			}
			return true;
		case 449:
			if (action.getBoolArg(0).getValue())
				mediaKey(service, KeyEvent.KEYCODE_MEDIA_STOP);
			stop(service);
			return true;
		case 192: {
			String sound = FileActions.arg(service, 1, action, vars);
			// An empty sound argument means the default ringtone of the chosen type.
			Uri uri = sound.length() > 0 ? Uri.parse(sound)
					: RingtoneManager.getActualDefaultRingtoneUri(service, ActionSpecs.getBitForIndex(action.getIntArg(0).getValue()));
			Ringtone tone = uri == null ? null : RingtoneManager.getRingtone(service, uri);
			if (tone == null)
				return FileActions.fail("no ringtone " + uri);
			tone.setStreamType(action.getIntArg(2).getValue());
			tone.play();
			return true;
		}
		case 101:
			return photo(service, action, vars);
		case 455: {
			synchronized (MediaActions.class) {
				if (recorder != null)
					return FileActions.fail("already recording");
				MediaRecorder r = new MediaRecorder();
				r.setAudioSource(action.getIntArg(1).getValue());
				// The output format is set before the encoder, the order MediaRecorder requires;
				// both come from tables indexed by the action's choices.
				r.setOutputFormat(ActionSpecs.formatIds[action.getIntArg(4).getValue()]);
				r.setAudioEncoder(ActionSpecs.codecIds[action.getIntArg(3).getValue()]);
				int kb = ExecuteService.getIntArgWithVariables(service, 2, action, vars);
				if (kb > 0)
					r.setMaxFileSize(kb * 1024L);
				String path = FileActions.file(service, FileActions.arg(service, 0, action, vars)).getPath();
				String ext = "." + ActionSpecs.fileExtensions[action.getIntArg(4).getValue()];
				// A path already ending in the format's extension is kept; otherwise the extension
				// is appended.
				r.setOutputFile(path.endsWith(ext) ? path : path + ext);
				try {
					r.prepare();
					r.start();
				} catch (Exception e) {
					// A failed prepare or start releases the recorder and leaves the field null,
					// so a later attempt isn't refused as already recording.
					r.release();
					throw e;
				}
				recorder = r;
			}
			return true;
		}
		case 657:
			synchronized (MediaActions.class) {
				if (recorder == null)
					return FileActions.fail("not recording");
				try {
					recorder.stop();
				} finally {
					// Release and clearing happen even when stop throws, so the next recording can
					// start.
					recorder.release();
					recorder = null;
				}
			}
			return true;
		case 459: {
			String path = FileActions.arg(service, 0, action, vars);
			File f = path.length() == 0 ? AppUtil.getExternalStorageDir() : FileActions.file(service, path);
			if (f == null)
				return FileActions.fail("no storage to scan");
			MediaScannerConnection.scanFile(service, new String[] {f.getPath()}, null, null);
			return true;
		}
		case 156:
			return midi(service, action, vars);
		default:
			throw new IllegalArgumentException("not a media action: " + action.getCode());
		}
	}

	/** A media key press and release through AudioManager. */
	private static boolean mediaKey(ExecuteService service, int key) {
		AudioManager am = (AudioManager) ServiceLocator.getService(service, "audio", TAG, "mediaKey");
		if (am == null)
			return FileActions.fail("no audio service");
		long now = SystemClock.uptimeMillis();
		am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, 0));
		am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, key, 0));
		return true;
	}

	/** Media Control on this app's own player: next, pause, previous, toggle, stop, play. */
	private static synchronized boolean control(ExecuteService service, int command) {
		if (player == null)
			return FileActions.fail("no music playing");
		switch (command) {
		case 0:
		case 2:
			// With fewer than two files, next and previous restart the current one. Otherwise the
			// list rotates and its new head starts: next on [a, b, c] gives [b, c, a], and
			// previous gives [c, a, b].
			if (playlist.size() < 2)
				player.seekTo(0);
			else {
				if (command == 0)
					playlist.add(playlist.remove(0));
				else
					playlist.add(0, playlist.remove(playlist.size() - 1));
				return start(service, 0);
			}
			return true;
		case 1: player.pause(); return true;
		case 3: if (player.isPlaying()) player.pause(); else player.start(); return true;
		case 4: stop(service); return true;
		default: player.start(); return true;
		}
	}

	private static void collect(File dir, boolean sub, boolean audioOnly, List out) {
		// listFiles gives null for a non-directory or an unreadable one, which adds nothing.
		File[] files = dir.listFiles();
		if (files == null)
			return;
		java.util.Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				if (sub)
					collect(f, true, audioOnly, out);
			} else if (!audioOnly || f.getName().matches("(?i).*\\.(mp3|ogg|oga|wav|m4a|aac|flac|amr|awb|mid|midi|3gp|opus)"))
				out.add(f);
		}
	}

	/** Plays the list from its first file, on to the next at each end (or after maxMs), round again when repeat. */
	private static synchronized boolean play(final ExecuteService service, List files, int startMs, boolean repeat, int stream, int maxMs)
			throws Exception {
		playlist = files;
		// Callers run stop first, so any earlier player is already released.
		player = new MediaPlayer();
		player.setAudioStreamType(stream);
		// A single file loops inside MediaPlayer; lists repeat by rotation in next.
		if (files.size() == 1)
			player.setLooping(repeat);
		maxPlayMs = maxMs;
		repeatList = repeat;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				next(service, mp);
			}
		});
		return start(service, startMs);
	}

	/** On to the next file of the list (if mp still plays it), dropping the last one unless repeating. */
	private static synchronized void next(ExecuteService service, MediaPlayer mp) {
		// A completion from an older player is ignored, and so is one from a repeating single
		// file, which loops by itself.
		if (mp != player || playlist.size() < 2 && repeatList)
			return;
		// Example without repeat: [a, b] finishing a leaves [b]; when b finishes the list is empty
		// and playback stops. With repeat, [a, b] becomes [b, a].
		Object done = playlist.remove(0);
		if (repeatList)
			playlist.add(done);
		if (playlist.isEmpty())
			stop(service);
		else
			start(service, 0);
	}

	private static synchronized boolean start(final ExecuteService service, int startMs) {
		final File f = (File) playlist.get(0);
		if (maxPlayMs > 0) {
			final MediaPlayer mp = player;
			// The timer keeps the player and the file it was started for. If either has changed by
			// the time it fires, that file was already left and the timer does nothing.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					synchronized (MediaActions.class) {
						if (mp == player && playlist.get(0) == f)
							next(service, mp);
					}
				}
			}, maxPlayMs);
		}
		try {
			player.reset();
			player.setDataSource(f.getPath());
			player.prepare();
			if (startMs > 0)
				player.seekTo(startMs);
			player.start();
		} catch (Exception e) {
			// A file that can't be played ends the whole playback rather than skipping to the next
			// file.
			stop(service);
			return FileActions.fail("can't play " + f + ": " + e);
		}
		TaskerVariables.setReportedTitle(service, f.getName(), true);
		return true;
	}

	private static synchronized void stop(ExecuteService service) {
		if (player == null)
			return;
		player.release();
		player = null;
		playlist = null;
		TaskerVariables.updateTaskerPlaying(service, true);
	}

	/** Opens the camera, sets what was chosen, takes a picture and writes it under DCIM. */
	private static boolean photo(ExecuteService service, Action action, Bundle vars) throws Exception {
		File dcim = new File(AppUtil.getExternalStorageDir(), "DCIM");
		String name = FileActions.arg(service, 1, action, vars);
		int naming = action.getIntArg(0).getValue();
		// Naming 1 tries name.jpg, then name1.jpg, name2.jpg, until one doesn't exist. Naming 0
		// adds the current time in milliseconds, and any other value overwrites name.jpg.
		File out = new File(dcim, name + ".jpg");
		for (int n = 1; naming == 1 && out.exists(); n++)
			out = new File(dcim, name + n + ".jpg");
		if (naming == 0)
			out = new File(dcim, name + System.currentTimeMillis() + ".jpg");
		int which = action.getIntArg(2).getValue();
		Camera camera = null;
		for (int i = 0; camera == null && i < Camera.getNumberOfCameras(); i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			// Choice 0 takes the first camera, 1 the first back-facing one, and any other value
			// the first front-facing one.
			if (which == 0 || info.facing == (which == 1 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT))
				camera = Camera.open(i);
		}
		if (camera == null)
			return FileActions.fail("no camera");
		try {
			Camera.Parameters p = camera.getParameters();
			String size = FileActions.arg(service, 5, action, vars);
			// The size is used only in WIDTHxHEIGHT form such as 1280x720; anything else keeps the
			// camera's size.
			if (size.matches("\\d+x\\d+"))
				p.setPictureSize(Integer.parseInt(size.split("x")[0]), Integer.parseInt(size.split("x")[1]));
			p.setSceneMode(ActionSpecs.sceneModeNames[action.getIntArg(6).getValue()]);
			p.setWhiteBalance(ActionSpecs.whiteBalanceNames[action.getIntArg(7).getValue()]);
			p.setFlashMode(ActionSpecs.flashModeNames[action.getIntArg(8).getValue()]);
			p.setFocusMode(ActionSpecs.focusModeNames[action.getIntArg(9).getValue()]);
			camera.setParameters(p);
			// takePicture needs a running preview, so the preview is sent to a SurfaceTexture that
			// is never shown.
			camera.setPreviewTexture(new SurfaceTexture(0));
			camera.startPreview();
			final CountDownLatch taken = new CountDownLatch(1);
			final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// With argument 4 set no shutter callback is passed; otherwise the callback passed
			// does nothing.
			camera.takePicture(action.getBoolArg(4).getValue() ? null : new Camera.ShutterCallback() {
				public void onShutter() {}
			}, null, new Camera.PictureCallback() {
				public void onPictureTaken(byte[] data, Camera c) {
					if (data != null)
						jpeg.write(data, 0, data.length);
					taken.countDown();
				}
			});
			// Waits up to 30 seconds for the JPEG. A timeout or empty data fails the action, and
			// the finally block releases the camera either way.
			if (!taken.await(30, TimeUnit.SECONDS) || jpeg.size() == 0)
				return FileActions.fail("camera gave no picture");
			dcim.mkdirs();
			FileActions.write(out, jpeg.toByteArray(), false);
		} finally {
			camera.release();
		}
		if (action.getBoolArg(3).getValue())
			MediaScannerConnection.scanFile(service, new String[] {out.getPath()}, null, null);
		return true;
	}

	/**
	 * MIDI Play: the score is notes such as "C4 D#4 Bb3" (a rest is "R"), each lasting the note
	 * duration, written as a one-track MIDI file on the chosen channel and instrument and played.
	 */
	private static boolean midi(ExecuteService service, Action action, Bundle vars) throws Exception {
		// The mask keeps the channel within 0 to 15.
		int channel = action.getIntArg(0).getValue() & 15, duration = ExecuteService.getIntArgWithVariables(service, 2, action, vars);
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		// Delta time 0, then a program change on the channel that selects the instrument.
		track.write(new byte[] {0, (byte) (0xC0 | channel), (byte) action.getIntArg(1).getValue()}, 0, 3);
		int rest = 0;
		// At 120 beats a minute a beat lasts 500 ms, so ticks = ms × 480 / 500: a 250 ms note gets
		// 240 ticks.
		int ticks = duration * 480 / 500; // 480 ticks a beat at the default 120 beats a minute
		for (String note : FileActions.arg(service, 3, action, vars).trim().split("\\s+")) {
			if (note.length() == 0)
				continue;
			if (note.equalsIgnoreCase("R")) {
				// Rests only add delay before the next note. A rest after the last note adds no
				// time, since end of track follows with a zero delay.
				rest += ticks;
				continue;
			}
			// The letter's index in this string is its semitone above C: C 0, D 2, E 4, F 5, G 7,
			// A 9, B 11.
			int pitch = "C D EF G A B".indexOf(Character.toUpperCase(note.charAt(0)));
			if (pitch < 0 || !note.matches("(?i)[A-G][#b]?-?\\d"))
				return FileActions.fail("bad note " + note);
			pitch += note.charAt(1) == '#' ? 1 : note.charAt(1) == 'b' ? -1 : 0;
			// C4 gives 12 × 5 + 0 = 60, and Bb3 gives 12 × 4 + 11 − 1 = 58. The octave may be
			// negative, as in C-1 = 0.
			int key = 12 * (Integer.parseInt(note.replaceAll("^[A-Ga-g][#b]?", "")) + 1) + pitch;
			// Each note is written as the accumulated rest as delta, a note on at velocity 100,
			// its length as delta, then a note off.
			varLen(track, rest);
			track.write(new byte[] {(byte) (0x90 | channel), (byte) key, 100}, 0, 3);
			varLen(track, ticks);
			track.write(new byte[] {(byte) (0x80 | channel), (byte) key, 0}, 0, 3);
			rest = 0;
		}
		// Delta 0 and the end-of-track meta event.
		track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0}, 0, 4);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// The header chunk has length 6, format 0, one track and 480 ticks a beat, matching the
		// tick count above; the track chunk's name follows.
		file.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0x01, (byte) 0xE0, 'M', 'T', 'r', 'k'}, 0, 18);
		int n = track.size();
		// The track length goes in four bytes, most significant first.
		file.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}, 0, 4);
		track.writeTo(file);
		File mid = new File(service.getCacheDir(), "midi_play.mid");
		FileActions.write(mid, file.toByteArray(), false);
		stop(service);
		List one = new ArrayList();
		one.add(mid);
		return play(service, one, 0, false, AudioManager.STREAM_MUSIC, 0);
	}

	private static void varLen(ByteArrayOutputStream out, int v) {
		// Packs v into 7-bit groups, most significant group first, with the high bit set on every
		// byte but the last. 240 gives buf 0x7081, written as 0x81 then 0x70, and 0 gives a single
		// 0 byte.
		int buf = v & 0x7F;
		while ((v >>= 7) > 0)
			buf = (buf << 8) | 0x80 | (v & 0x7F);
		for (;; buf >>= 8) {
			out.write(buf & 0xFF);
			if ((buf & 0x80) == 0)
				break;
		}
	}
}
