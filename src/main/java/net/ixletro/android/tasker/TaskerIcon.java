/*
 * Holds an icon reference as a name plus a file flag. toString writes it with an "f:" or "r:"
 * prefix, and fromString parses that form back.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;

/**
 * An icon chosen for a project or task: a drawable of the app (kept by its resource name, so it
 * survives a rebuild that renumbers resources) or an image file (kept by its path).
 */
public class TaskerIcon {

	private final String name;
	private final boolean file;

	public TaskerIcon(Resources res, int drawableId) {
		// Drawable id 0 is stored as an empty name rather than looked up.
		this(drawableId == 0 ? "" : res.getResourceEntryName(drawableId), false);
	}

	public TaskerIcon(String name, boolean file) {
		this.name = name;
		this.file = file;
	}

	public final boolean isFile() { return file; }

	/** The file path, or the resource name of a drawable. */
	public final String getPath(Context c) { return name; }

	/** The drawable id in this build, 0 for a file or an unknown name. */
	public final int getResourceId(Context c) {
		return file ? 0 : c.getResources().getIdentifier(name, "drawable", c.getPackageName());
	}

	@Override
	public String toString() { return (file ? "f:" : "r:") + name; }

	/** The reverse of toString. */
	public static TaskerIcon fromString(String s) {
		// The first two characters are the prefix, and any prefix other than "f:" reads as a
		// drawable: "r:icon_task" gives the drawable name "icon_task". A string shorter than two
		// characters makes substring throw.
		return new TaskerIcon(s.substring(2), s.startsWith("f:"));
	}
}
