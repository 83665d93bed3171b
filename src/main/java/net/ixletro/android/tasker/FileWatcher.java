/*
 * Turns the FileObserver callbacks for one watched path into the app's file-change broadcasts.
 * getEventMask maps a profile's event code to the observer bits passed to the constructor. onEvent
 * then sends every change to MonitorService, tagged with the profile id and that event code.
 * Watching begins only with startWatching, which the constructor does not call.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.net.Uri;
import android.os.FileObserver;

import java.io.File;

/**
 * Watches the file or directory of one profile's file event (220 created, 222 deleted, 224
 * opened, 226 moved, 228 closed, 230 modified). Each matching change is sent to the service as
 * a file change (FCHANGUM) carrying the event code and the file's path.
 */
class FileWatcher extends FileObserver {

	private final MonitorService service;
	private final String path;
	private final int eventCode;
	private final int profileId;

	FileWatcher(MonitorService service, String path, int eventCode, int mask, int profileId) {
		super(path, mask);
		this.service = service;
		this.path = path;
		this.eventCode = eventCode;
		this.profileId = profileId;
	}

	/** The FileObserver events that make up the given file event, for a directory or a file. */
	static int getEventMask(int eventCode, boolean isDirectory) {
		switch (eventCode) {
			case 220:
				return CREATE;
			case 222:
				return isDirectory ? DELETE | DELETE_SELF : DELETE_SELF;
			case 224:
				return OPEN;
			case 226:
				return isDirectory ? MOVED_FROM | MOVED_TO | MOVE_SELF : MOVE_SELF;
			case 228:
				return CLOSE_WRITE | CLOSE_NOWRITE;
			case 230:
				return MODIFY;
			default:
				Logger.warn("M", "file watcher: unknown event " + eventCode);
				return 0;
		}
	}

	@Override
	public void onEvent(int event, String name) {
		// name is null when the event concerns the watched path itself, and otherwise relative to
		// it: path "/sdcard/Download" with name "a.txt" gives "/sdcard/Download/a.txt".
		File changed = name == null ? new File(path) : new File(path, name);
		// the path itself is the data, as the event compares it with its file argument
		Intent intent = new Intent("net.ixletro.android.tasker.FCHANGUM", Uri.parse(changed.getPath()));
		// The code sent is the profile's event code, not the observer's event bits.
		intent.putExtra("sEventType", eventCode);
		MonitorService.sendSystemEvent(service, intent, profileId);
	}
}
