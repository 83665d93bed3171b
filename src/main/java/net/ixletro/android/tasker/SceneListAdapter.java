/*
 * Loads the current project's scenes, in the given sort, into the selectable adapter and labels
 * each row with the scene's name; with no projects at all the list is empty.
 */
package net.ixletro.android.tasker;

/**
 * The scenes of the current project, in the project's scene sort.
 */
public class SceneListAdapter extends SelectableAdapter {

	public SceneListAdapter(android.content.Context main) { super(main); }

	public final void load(ContextStore data, int project, SceneSort sort) {
		setItems(data.projectCount() == 0 ? new java.util.ArrayList() : data.getScenes(project, sort, false));
	}

	protected String labelOf(Object item) { return ((Scene) item).getName(); }
}
