/*
 * store copies the system wallpaper's image file into the app's files directory at getFile,
 * replacing any earlier copy. It returns true only when the whole copy has finished; getFile gives
 * the same location for reading the copy back.
 */
package net.ixletro.android.tasker;

import android.app.WallpaperManager;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps a copy of the current wallpaper (files/wallpaper_snapshot) before a profile changes
 * it, so that it can be put back when the profile ends.
 */
final class SettingSnapshot {

	static final String FILE_NAME = "wallpaper_snapshot";

	private SettingSnapshot() {
	}

	static boolean store(Context context) {
		try (ParcelFileDescriptor pfd = WallpaperManager.getInstance(context).getWallpaperFile(WallpaperManager.FLAG_SYSTEM)) {
			if (pfd == null) {
				Logger.warn("M", "wallpaper snapshot: no image wallpaper");
				return false;
			}
			try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
					FileOutputStream out = new FileOutputStream(getFile(context))) {
				FileActions.pipe(in, out);
				return true;
			}
		} catch (IOException | RuntimeException e) {
			// An I/O or runtime failure at any step, including part way through the copy, is
			// logged and gives false.
			Logger.warn("M", "wallpaper snapshot: " + e.toString());
			return false;
		}
	}

	/** Where the copy is kept. */
	static File getFile(Context context) {
		return new File(context.getFilesDir(), FILE_NAME);
	}
}
