/*
 * Holds one project's settings and membership lists and converts them to and from an ElementState
 * of type Project, version 1. The ElementState constructor reads back the keys serialize writes,
 * so a key added to one must be added to the other. Membership is kept as profile ids, task ids
 * and scene names. The getters hand out the live lists, so a caller that changes them changes the
 * project.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One project tab of the main screen: a name or icon, and the profiles, tasks and scenes filed in
 * it, each list in the user's order, with the sort order of each list.
 */
public class Project implements Packable {

	private static final String TYPE_NAME = "Project";

	private String name;
	private TaskerIcon icon;
	private boolean locked;
	private ProfileSort profileSort = ProfileSort.User;
	private TaskSort taskSort = TaskSort.User;
	private SceneSort sceneSort = SceneSort.User;
	private final List<Integer> profileIds = new ArrayList<Integer>();
	private final List<Integer> taskIds = new ArrayList<Integer>();
	private final List<String> sceneNames = new ArrayList<String>();
	private KidConfigAction kidConfig;

	public Project(String name) { this.name = name; }

	public Project(ElementState s) {
		s.checkVersion(TYPE_NAME, 1);
		name = s.getString("name");
		// The icon key is optional; without it icon stays null and hasIcon is false.
		if (s.has("icon"))
			icon = TaskerIcon.fromString(s.getString("icon"));
		locked = s.getBoolean("lock");
		// Sorts are stored as ordinals: tsort 2 gives the third TaskSort constant, and a number
		// past the last constant throws.
		profileSort = ProfileSort.values()[s.getInt("psort")];
		taskSort = TaskSort.values()[s.getInt("tsort")];
		sceneSort = SceneSort.values()[s.getInt("ssort")];
		for (int id : s.getIntArray("pids")) profileIds.add(id);
		for (int id : s.getIntArray("tids")) taskIds.add(id);
		// Scene names are read by index until the first missing key, so a gap at index 2 ends the
		// list with two names.
		for (int i = 0; s.has(ElementState.indexedKey("scn", i)); i++)
			sceneNames.add(s.getString(ElementState.indexedKey("scn", i)));
		// The kid key is optional; its nested state is parsed by KidConfigAction.
		if (s.has("kid"))
			kidConfig = new KidConfigAction(s.getState("kid"));
	}

	/**
	 * The version argument only goes on to the kid config; this object always writes version 1.
	 */
	public final ElementState serialize(int version) {
		ElementState s = new ElementState(TYPE_NAME, 1);
		s.putString("name", name);
		if (icon != null)
			s.putString("icon", icon.toString());
		s.putBoolean("lock", locked);
		s.putInt("psort", profileSort.ordinal());
		s.putInt("tsort", taskSort.ordinal());
		s.putInt("ssort", sceneSort.ordinal());
		s.putIntArray("pids", toArray(profileIds));
		s.putIntArray("tids", toArray(taskIds));
		// Each scene name goes under indexedKey("scn", i), counting from 0, which is the
		// contiguous run the reading loop expects.
		for (int i = 0; i < sceneNames.size(); i++)
			s.putString(ElementState.indexedKey("scn", i), sceneNames.get(i));
		if (kidConfig != null)
			s.putState("kid", kidConfig.serialize(version));
		return s;
	}

	/**
	 * Unboxes the ids for putIntArray.
	 */
	private static int[] toArray(List<Integer> l) {
		int[] a = new int[l.size()];
		for (int i = 0; i < a.length; i++) a[i] = l.get(i);
		return a;
	}

	/** The name of the project made when there is none. */
	public static String defaultName(Context c) { return c.getString(R.string.project_default_name); }

	/** Where exported projects go; null when there is no external storage. */
	public static File exportDir() {
		// Only builds the path below the external storage root; the directory is not created here.
		File root = Environment.getExternalStorageDirectory();
		return root == null ? null : new File(root, "Tasker/projects");
	}

	public final String getName() { return name; }

	public final void setName(String name) { this.name = name; }

	public final boolean hasIcon() { return icon != null; }

	public final TaskerIcon getIcon() { return icon; }

	public final void setIcon(TaskerIcon icon) { this.icon = icon; }

	public final boolean isLocked() { return locked; }

	public final void setLocked(boolean locked) { this.locked = locked; }

	public final ProfileSort getProfileSort() { return profileSort; }

	public final void setProfileSort(ProfileSort sort) { profileSort = sort; }

	public final TaskSort getTaskSort() { return taskSort; }

	public final void setTaskSort(TaskSort sort) { taskSort = sort; }

	public final SceneSort getSceneSort() { return sceneSort; }

	public final void setSceneSort(SceneSort sort) { sceneSort = sort; }

	/**
	 * The live list, not a copy: reordering it changes the order that is saved.
	 */
	public final List<Integer> getProfileIds() { return profileIds; }

	public final void clearProfiles() { profileIds.clear(); }

	/**
	 * A second add of the same id is ignored, so each id appears once.
	 */
	public final void addProfile(int id) { if (!profileIds.contains(id)) profileIds.add(id); }

	public final boolean containsProfile(int id) { return profileIds.contains(id); }

	public final List<Integer> getTaskIds() { return taskIds; }

	public final int taskCount() { return taskIds.size(); }

	public final boolean containsTask(int id) { return taskIds.contains(id); }

	public final List<String> getSceneNames() { return sceneNames; }

	public final boolean containsScene(String name) { return sceneNames.contains(name); }

	public final KidConfigAction getKidConfig() { return kidConfig; }

	public final void setKidConfig(KidConfigAction config) { kidConfig = config; }
}
