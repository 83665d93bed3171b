/*
 * load builds the rows from TaskerVariables' names and values, filtered by three tool-bar
 * preferences, the project's references and Main's filter text, and passes them to setItems.
 * refresh rebuilds each row with a freshly read value but keeps the same names and order, and does
 * nothing after setActive(false). labelOf gives each row's text.
 */
package net.ixletro.android.tasker;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's global variables with their values. While active it reloads the values on refresh;
 * it is made inactive while the list is rebuilt.
 */
public class VariableListAdapter extends SelectableAdapter {

	/**
	 * True by default, so refresh works until a caller turns it off.
	 */
	private boolean active = true;

	public VariableListAdapter(android.content.Context main) { super(main); }

	public final void setActive(boolean on) { active = on; }

	/**
	 * The stored globals and those the data's tasks refer to, through the tool bar's filters (prefs
	 * tsIndexed, tsEmpty, tsRef: each on shows array elements, empty values, names only referenced and
	 * not stored; outside project 0 only the variables the project's tasks refer to) and the main
	 * screen's filter text (in name or value).
	 */
	public final void load(ContextStore data, int project) {
		android.content.SharedPreferences prefs = AppUtil.getPrefs(context);
		boolean indexed = prefs.getBoolean("tsIndexed", true), empty = prefs.getBoolean("tsEmpty", true);
		// With no data, refs is empty, so outside project 0 every name is filtered out. Project 0
		// asks with -2, meaning all projects.
		java.util.Set refs = data == null ? new java.util.HashSet() : data.getVarNames(project == 0 ? -2 : project, false);
		// Filter text is trimmed and lower-cased, and is empty when the context isn't Main or has
		// no filter field.
		String filter = context instanceof Main && ((Main) context).filterText != null
				? ((Main) context).filterText.getText().toString().trim().toLowerCase() : "";
		// stored array elements (names ending in digits) are not among the stored names: they come as extras
		java.util.Set extra = new java.util.HashSet();
		// Outside project 0, referenced names always join the candidates. In project 0, they join
		// only with tsRef on.
		if (project != 0 || prefs.getBoolean("tsRef", true))
			extra.addAll(refs);
		if (indexed)
			extra.addAll(TaskerVariables.getVarNameSet(context, false, true));
		List l = new ArrayList();
		for (Object name : TaskerVariables.getSortedVarNames(context, new ArrayList(extra))) {
			String value = TaskerVariables.getValueOrEmpty(context, (String) name);
			// Because && binds tighter than ||, each line is its own drop rule. Names ending in
			// digits after a non-digit, such as "arr12" but not "12", are dropped when tsIndexed
			// is off. Empty values are dropped when tsEmpty is off. Outside project 0,
			// unreferenced names are dropped. Text that matches neither the name nor the value,
			// ignoring case, is dropped.
			if (!indexed && ((String) name).matches(".*[^0-9][0-9]+") || !empty && value.length() == 0
					|| project != 0 && !refs.contains(name)
					|| filter.length() > 0 && !((String) name).toLowerCase().contains(filter) && !value.toLowerCase().contains(filter))
				continue;
			l.add(new Variable((String) name, value));
		}
		setItems(l);
	}

	/** Reads the values again. */
	public final void refresh() {
		if (!active)
			return;
		List l = new ArrayList();
		for (Object v : items)
			l.add(new Variable(((Variable) v).getName(), TaskerVariables.getValueOrEmpty(context, ((Variable) v).getName())));
		setItems(l);
	}

	/**
	 * Name and value are separated by two spaces.
	 */
	protected String labelOf(Object item) { return ((Variable) item).getName() + "  " + ((Variable) item).getValue(); }
}
