/*
 * Feeds SelectableAdapter the project's tasks as BundleVarStore items, labelled by name and
 * identified by task id.
 */
package net.ixletro.android.tasker;

/**
 * The named tasks of the current project, in the project's task sort.
 */
public class TaskListAdapter extends SelectableAdapter {

	public TaskListAdapter(android.content.Context main) { super(main); }

	public final void load(ContextStore data, int project, TaskSort sort) {
		// With no projects, the list is empty instead of asking the store for tasks.
		setItems(data.projectCount() == 0 ? new java.util.ArrayList() : data.getTasksSorted(project, sort));
	}

	protected String labelOf(Object item) { return ((BundleVarStore) item).getName(); }

	public long getItemId(int position) { return ((BundleVarStore) items.get(position)).getId(); }
}
