package net.ixletro.android.tasker;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps a copy of the current wallpaper (files/wallpaper_snapshot.png) before a profile changes
 * it, so that it can be put back when the profile ends.
 */
final class SettingSnapshot {

	static final String FILE_NAME = "wallpaper_snapshot.png";

	private SettingSnapshot() {
	}

	static boolean store(Context context) {
		try {
			Drawable d = WallpaperManager.getInstance(context).getDrawable();
			if (!(d instanceof BitmapDrawable)) {
				Logger.warn("M", "wallpaper snapshot: no bitmap wallpaper");
				return false;
			}
			Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
			try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), FILE_NAME))) {
				return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} catch (IOException | RuntimeException e) {
			Logger.warn("M", "wallpaper snapshot: " + e.toString());
			return false;
		}
	}
}
