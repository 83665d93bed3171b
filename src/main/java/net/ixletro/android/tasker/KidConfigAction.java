/*
 * Holds an exported app's launch task id, name and version code. It converts them to and from an
 * ElementState of type KidConfig, version 1, under the keys tid, name and vc.
 */
package net.ixletro.android.tasker;

/**
 * The settings of a task or project exported as a stand-alone app: the task the app runs on
 * launch, the app's name and version. Saved as an ElementState.
 */
public class KidConfigAction implements Packable {

	private static final String TYPE_NAME = "KidConfig";

	/**
	 * Stays -1 until a task is set.
	 */
	private int taskId = -1;
	private String appName;
	private int versionCode;

	public KidConfigAction() {}

	public KidConfigAction(ElementState state) {
		// The type and version are checked before any value is read.
		state.checkVersion(TYPE_NAME, 1);
		taskId = state.getInt("tid");
		appName = state.getString("name");
		versionCode = state.getInt("vc");
	}

	/**
	 * taskId is not touched here and keeps its current value.
	 */
	public final void initDefaults() {
		appName = "";
		versionCode = 1;
	}

	public final void setTaskId(int id) { taskId = id; }

	public final int getTaskId() { return taskId; }

	public final String getAppName() { return appName; }

	public final void setAppName(String name) { appName = name; }

	public final int getVersionCode() { return versionCode; }

	public final void setVersionCode(int code) { versionCode = code; }

	/** Brings settings saved by an older version up to date: missing values get their defaults. */
	public final void refresh() {
		if (appName == null)
			appName = "";
	}

	/** Puts values that can't be built into an app back in range. */
	public final void validate() {
		if (versionCode < 1)
			versionCode = 1;
	}

	/**
	 * The version argument is not used, and the state is always written as version 1.
	 */
	public final ElementState serialize(int version) {
		ElementState s = new ElementState(TYPE_NAME, 1);
		s.putInt("tid", taskId);
		// A null name is left out of the state instead of being stored.
		if (appName != null)
			s.putString("name", appName);
		s.putInt("vc", versionCode);
		return s;
	}
}
