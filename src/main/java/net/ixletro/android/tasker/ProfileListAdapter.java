/*
 * Turns one project's profiles into list rows built in code, in the chosen ProfileSort. load()
 * fetches the profiles from the ContextStore, sorts them and hands them to SelectableAdapter
 * through setItems. getView then builds a fresh row on every call and passes each tap to one of
 * four listeners set by setListeners. A tap that arrives while its listener is null is dropped.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The profile list of the current project, in the project's profile sort; clicks and touches go to
 * the listeners (the main screen).
 */
public class ProfileListAdapter extends SelectableAdapter {

	private final ContextStore data;
	/**
	 * Project whose profiles are shown. setProject changes it without reloading, so the new
	 * project shows only after the next load or setSort.
	 */
	private int project;
	private ProfileSort sort = ProfileSort.User;
	OnProfileTaskClickListener taskListener;
	OnProfileClickListener clickListener;
	OnProfileTouchListener touchListener;
	OnConditionClickListener conditionListener;

	public ProfileListAdapter(android.content.Context main, ContextStore data, int project) {
		super(main);
		this.data = data;
		this.project = project;
		// unnamed profiles are listed by the description of a context, unnamed tasks by their
		// actions' names, which need the names
		EventSpecs.loadEventNames(main);
		StateTable.initNames(main);
		ActionSpecs.initNames(main);
	}

	public final void setListeners(OnProfileTaskClickListener t, OnProfileClickListener c, OnProfileTouchListener to, OnConditionClickListener co) {
		taskListener = t;
		clickListener = c;
		touchListener = to;
		conditionListener = co;
	}

	public final void setProject(int project) { this.project = project; }

	/**
	 * Reloads the current project from the store in the new order.
	 */
	public final void setSort(ProfileSort sort) { load(project, sort, true); }

	/** Loads the project's profiles in the sort; with refresh the rows are redrawn. */
	public final void load(int project, ProfileSort sort, boolean refresh) {
		this.project = project;
		this.sort = sort;
		// When the store has no projects an empty list is used, so getProjectProfiles is never
		// called then.
		List l = data.projectCount() == 0 ? new java.util.ArrayList() : data.getProjectProfiles(project);
		// User has no branch: the list keeps the order the store returned.
		if (sort == ProfileSort.Alpha)
			Collections.sort(l, new Comparator() {
				// Case-insensitive compare of the shown labels, so "alarm" sorts before "Bed".
				public int compare(Object a, Object b) { return label(a).compareToIgnoreCase(label(b)); }
			});
		else if (sort == ProfileSort.Created)
			Collections.sort(l, new Comparator() {
				public int compare(Object a, Object b) { return ((ContextData) a).getId() - ((ContextData) b).getId(); }
			});
		else if (sort == ProfileSort.Edited)
			Collections.sort(l, new Comparator() {
				// b and a are swapped so the most recently edited profile comes first;
				// Long.compare avoids the overflow a subtraction of times could cause.
				public int compare(Object a, Object b) { return Long.compare(((ContextData) b).getEditTime(), ((ContextData) a).getEditTime()); }
			});
		setItems(l);
	}

	private String label(Object p) { return ((ContextData) p).getLabel(context.getResources()); }

	protected String labelOf(Object item) { return label(item); }

	/**
	 * A row: the name with the on/off switch; an open profile also lists its contexts and its enter
	 * and exit tasks. Taps go to the listeners: the name (click type 2, open/close; long press 3,
	 * select), the switch (0), a context line (its slot), a task line (0 enter, 1 exit).
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final ContextData p = (ContextData) items.get(position);
		// When the parent is not a ListView, click listeners get null for the list and touches are
		// not reported at all.
		final ListView lv = parent instanceof ListView ? (ListView) parent : null;
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setActivated(isSelected(position));
		LinearLayout head = new LinearLayout(context);
		TextView name = (TextView) View.inflate(context, android.R.layout.simple_list_item_1, null);
		name.setText(label(p));
		// an active profile's name is in the active colour; an event profile is never held active
		if (p.needsRecheck() && p.isActive())
			name.setTextColor(context.getResources().getColor(R.color.profile_active));
		head.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Switch on = new Switch(context);
		on.setChecked(p.isEnabled());
		head.addView(on);
		row.addView(head);
		name.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { if (clickListener != null) clickListener.onProfileClick(lv, 2, position); }
		});
		name.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (clickListener != null) clickListener.onProfileClick(lv, 3, position);
				return true;
			}
		});
		// touches going down on the name or on the switch (the row's right end, its drag handle)
		// are told to the touch listener: the list itself doesn't see touches its rows take
		View.OnTouchListener touch = new View.OnTouchListener() {
			public boolean onTouch(View v, android.view.MotionEvent e) {
				if (touchListener != null && lv != null)
					touchListener.onProfileTouch(lv, position, e.getActionMasked(), e.getX() + v.getLeft(), e.getY() + v.getTop(), v != name);
				// a tap that ends on the row forgets the drag start point, as the list's own touch listener does
				if (e.getActionMasked() == android.view.MotionEvent.ACTION_UP && context instanceof Main)
					((Main) context).dragX = ((Main) context).dragY = -1;
				// Returning false lets the name and switch still handle the touch, so clicks, long
				// presses and toggles keep working.
				return false;
			}
		};
		name.setOnTouchListener(touch);
		on.setOnTouchListener(touch);
		on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton b, boolean checked) {
				// Only a state that differs from the profile's reaches the listener. setChecked
				// ran before this listener was attached, so the initial state is never reported.
				if (clickListener != null && checked != p.isEnabled()) clickListener.onProfileClick(lv, 0, position);
			}
		});
		if (!p.isCollapsed()) {
			for (int i = 0; i < p.getSubContextCount(); i++) {
				// The condition listener is told this slot, not the loop index i.
				final int slot = p.getSubContextType(i);
				PluginEvent c = p.getSubContextAt(i);
				// a named context (a location picked again by name, say) shows its name
				TextView line = detailLine(c.hasName() ? c.getName() : c.describe(context.getResources()));
				line.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { if (conditionListener != null) conditionListener.onConditionClick(v, position, slot, false); }
				});
				// a long press opens the line's menu
				line.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) { if (conditionListener != null) conditionListener.onConditionClick(v, position, slot, true); return true; }
				});
				row.addView(line);
			}
			for (int which = 0; which < 2; which++) {
				// An empty slot adds no line, so a profile with only an exit task shows one task
				// line.
				if (!p.hasTask(which))
					continue;
				BundleVarStore t = data.getTask(p.getTaskId(which));
				final int slot = which;
				// A right arrow marks enter and a left arrow exit; a task id the store can't find
				// shows "?".
				TextView line = detailLine((which == 0 ? "\u2192 " : "\u2190 ") + (t == null ? "?" : t.getDescription(context.getResources())));
				line.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { if (taskListener != null) taskListener.onProfileTaskClick(v, position, slot, false); }
				});
				line.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) { if (taskListener != null) taskListener.onProfileTaskClick(v, position, slot, true); return true; }
				});
				row.addView(line);
			}
		}
		return row;
	}

	private TextView detailLine(String text) {
		TextView tv = new TextView(context);
		tv.setText(text);
		// Padding is in pixels and indents detail lines under the name.
		tv.setPadding(48, 4, 8, 4);
		return tv;
	}

	public long getItemId(int position) { return ((ContextData) items.get(position)).getId(); }

	/** The row of the profile, -1 when not listed. */
	public final int positionOf(int pid) {
		// Linear search over the loaded rows only, so a profile of another project gives -1.
		for (int i = 0; i < items.size(); i++)
			if (((ContextData) items.get(i)).getId() == pid)
				return i;
		return -1;
	}
}
