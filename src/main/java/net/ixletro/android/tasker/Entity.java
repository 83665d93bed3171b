/*
 * Contract for the items on the main screen's pages, plus a lookup from an EntityType to the
 * string id of its tab label.
 */
package net.ixletro.android.tasker;

/**
 * Something the main screen lists: a profile (ContextData), a task (BundleVarStore), a scene or a
 * variable.
 */
public interface Entity {

	EntityType getEntityType();

	boolean hasName();

	String getName();

	void setName(String name);

	/** The string id of the name of the kind (the page tab label). */
	static int typeNameId(EntityType type) {
		// Every type other than Profile, Task and Scene, which here means Variable, gets the
		// variables label.
		switch (type) {
		case Profile: return R.string.entity_profiles;
		case Task: return R.string.entity_tasks;
		case Scene: return R.string.entity_scenes;
		default: return R.string.entity_variables;
		}
	}
}
