/*
 * Builds two folders under the external storage root and takes in a dropped data.xml. loadData
 * parses the file with ContextStore.fromXml and gives null when it is absent or fails to read or
 * parse. cleanup deletes it, so the order is to load, take in, then clean up; checkPackage asks
 * ActivityResolver whether the companion package is installed.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The folder on external storage where user data can be dropped to be taken in at the next start
 * (data.xml, a full data export), and the companion package that drops it there.
 */
public final class AutoImport {

	public static final String PACKAGE = "net.ixletro.android.tasker.autoimport";
	private static final String DATA_FILE = "data.xml";

	private AutoImport() {}

	/** The drop folder; null when external storage is missing. */
	public static File getDir() {
		File root = Environment.getExternalStorageDirectory();
		return root == null ? null : new File(root, "Tasker/autoimport");
	}

	/** Where the JavaScript library file is written. */
	public static File getScriptDir() {
		File root = Environment.getExternalStorageDirectory();
		return root == null ? null : new File(root, "Tasker/javascript");
	}

	/** The dropped data, or null when there is none or it can't be read. */
	public static ContextStore loadData(Context c) {
		File dir = getDir();
		// The path is rebuilt from the storage root on each call, so a missing root means no file
		// rather than an error.
		File f = dir == null ? null : new File(dir, DATA_FILE);
		if (f == null || !f.exists())
			return null;
		try {
			// The file is read as UTF-8, and the finally closes the reader whether fromXml returns
			// or throws.
			Reader r = new InputStreamReader(new FileInputStream(f), "UTF-8");
			try {
				return ContextStore.fromXml(r);
			} finally {
				r.close();
			}
		} catch (IOException e) {
			// Read and parse failures are logged the same way and both end in null, so callers
			// can't tell a bad file from a missing one.
			Logger.warn("AutoImport", "load: " + e.getMessage());
		} catch (DataLoadException e) {
			Logger.warn("AutoImport", "load: " + e.getMessage());
		}
		return null;
	}

	/** Removes the dropped data once it has been taken in. */
	public static void cleanup(Context c) {
		File dir = getDir();
		// The result of delete is ignored; a file that stays behind is loaded again at the next
		// start, because loadData reads whatever data.xml exists.
		if (dir != null)
			new File(dir, DATA_FILE).delete();
	}

	/** Whether the companion package that drops data is installed. */
	public static boolean checkPackage(PackageManager pm) {
		return ActivityResolver.isPackageInstalled(pm, PACKAGE);
	}
}
