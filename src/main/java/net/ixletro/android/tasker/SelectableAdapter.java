/*
 * Holds the items and, separately, the selected positions in that list; subclasses only supply
 * labelOf. getView marks selected rows as activated. Every change to the items or the selection
 * calls notifyDataSetChanged so the list redraws. Positions refer to the current items, so
 * setItems clears the selection.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the main screen's four list adapters: a list of items shown as one text line each,
 * with a selection of positions for the multi-select mode.
 */
public abstract class SelectableAdapter extends BaseAdapter {

	protected final Context context;
	protected final List items = new ArrayList();
	private final List<Integer> selected = new ArrayList<Integer>();

	protected SelectableAdapter(Context context) { this.context = context; }

	/** The text of the item's row. */
	protected abstract String labelOf(Object item);

	protected final void setItems(List l) {
		items.clear();
		items.addAll(l);
		selected.clear();
		notifyDataSetChanged();
	}

	public int getCount() { return items.size(); }

	public Object getItem(int position) { return items.get(position); }

	public long getItemId(int position) { return position; }

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is a TextView. Otherwise a simple one-line row is
		// inflated.
		TextView tv = convertView instanceof TextView ? (TextView) convertView
				: (TextView) View.inflate(context, android.R.layout.simple_list_item_1, null);
		tv.setText(labelOf(items.get(position)));
		tv.setActivated(selected.contains(position));
		return tv;
	}

	public final void setSelected(int position, boolean on) {
		// The cast makes this remove the value, not the element at that index. Removing first
		// keeps each position at most once, and turning a position on appends it, so the selection
		// order is the order of picking.
		selected.remove((Integer) position);
		if (on)
			selected.add(position);
		notifyDataSetChanged();
	}

	public final boolean isSelected(int position) { return selected.contains(position); }

	public final boolean hasSelection() { return !selected.isEmpty(); }

	public final List<Integer> getSelectedPositions() { return new ArrayList<Integer>(selected); }

	public final List getSelectedItems() {
		List l = new ArrayList();
		// Items come back in selection order, not list order.
		for (int p : selected)
			l.add(items.get(p));
		return l;
	}

	public final void clearSelection() {
		selected.clear();
		notifyDataSetChanged();
	}

	public void destroy() { items.clear(); selected.clear(); }
}
