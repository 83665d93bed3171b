/*
 * Reads the tab records of the older data format, either from the state preferences or from a
 * backup's XML properties file. Both use the key "otab" plus the tab index plus a letter: n for
 * name, s for sort, i for icon and p for the profile entries. Loading fills the given array slot
 * by slot and collects each tab's entries into one static map. That map stays until
 * clearRefileData, so the refiling step can read it through getRefileData. clearPrefs later
 * removes every such key, and saveToFile writes an empty properties file in the same format.
 */
package net.ixletro.android.tasker;

import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A profile tab of the data format before projects (up to 6 tabs kept in the state preferences or
 * in usertabs.xml of a backup): its name, sort and icon, and the profiles filed in it ("pid,position"
 * entries), which are refiled into projects once after migration.
 */
public class OldTab {

	private static final String KEY_PREFIX = "otab";

	/**
	 * Shared across loads and null at first; each tab index maps to its ";"-separated entries, and
	 * a later load of the same index replaces them.
	 */
	private static Map<Integer, List<String>> refileData = null;

	private final String name;
	private final int sort;
	private final String icon;

	private OldTab(String name, int sort, String icon) {
		this.name = name;
		this.sort = sort;
		this.icon = icon;
	}

	/**
	 * Usable only with a name and a sort from 0 to ProfileSort.values().length - 1.
	 */
	public final boolean isValid() { return name != null && sort >= 0 && sort < ProfileSort.values().length; }

	public final int getSort() { return sort; }

	public final boolean hasIcon() { return icon != null && icon.length() > 0; }

	public final TaskerIcon getIcon() { return TaskerIcon.fromString(icon); }

	public static void loadFromPrefs(SharedPreferences prefs, OldTab[] tabs) {
		for (int i = 0; i < tabs.length; i++) {
			String p = KEY_PREFIX + i;
			// A tab exists only when its name key does; its other keys fall back to defaults, so a
			// tab without "s" gets sort 0.
			if (prefs.contains(p + "n")) {
				tabs[i] = new OldTab(prefs.getString(p + "n", null), prefs.getInt(p + "s", 0), prefs.getString(p + "i", null));
				addRefile(i, prefs.getString(p + "p", null));
			}
		}
	}

	/** Reads the tabs from a backup folder's file; a missing file leaves them empty. */
	public static void loadFromFile(File dir, String name, OldTab[] tabs) {
		File f = new File(dir, name);
		if (!f.exists())
			return;
		Properties props = new Properties();
		try {
			FileInputStream in = new FileInputStream(f);
			try {
				props.loadFromXML(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A file that can't be read or parsed is logged and leaves the tabs as they were, just
			// as a missing file does.
			Logger.warn("OldTab", "load " + f + ": " + e.getMessage());
			return;
		}
		for (int i = 0; i < tabs.length; i++) {
			String p = KEY_PREFIX + i;
			if (props.containsKey(p + "n")) {
				tabs[i] = new OldTab(props.getProperty(p + "n"), Integer.parseInt(props.getProperty(p + "s", "0")), props.getProperty(p + "i"));
				addRefile(i, props.getProperty(p + "p"));
			}
		}
	}

	private static void addRefile(int tab, String entries) {
		if (entries == null || entries.length() == 0)
			return;
		if (refileData == null)
			refileData = new HashMap<Integer, List<String>>();
		List<String> l = new ArrayList<String>();
		// "12,3;15,0" becomes ["12,3", "15,0"]; each entry keeps its "pid,position" form for the
		// reader to split.
		for (String e : entries.split(";"))
			l.add(e);
		refileData.put(tab, l);
	}

	public static void clearPrefs(SharedPreferences prefs) {
		SharedPreferences.Editor ed = prefs.edit();
		// Every key starting with "otab" goes, whatever its index or letter.
		for (String key : prefs.getAll().keySet())
			if (key.startsWith(KEY_PREFIX))
				ed.remove(key);
		// commit writes the removal before returning.
		ed.commit();
	}

	/** The profiles to refile by old tab id; null when there is nothing to refile. */
	public static Map<Integer, List<String>> getRefileData() { return refileData; }

	public static void clearRefileData() { refileData = null; }

	/** Backups keep no old tabs any more: the file written holds none. */
	public static void saveToFile(File dir, String name) {
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			try {
				// An empty Properties still writes a complete XML document, so loadFromFile reads
				// it back as no tabs.
				new Properties().storeToXML(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Logger.warn("OldTab", "save: " + e.getMessage());
		}
	}
}
