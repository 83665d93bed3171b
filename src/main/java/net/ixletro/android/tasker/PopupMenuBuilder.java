/*
 * Collects menu entries through chained calls, then show() turns them into a platform PopupMenu
 * anchored at the view. Each entry is an Object array of id, label and icon value. The hint
 * becomes a disabled first row, and the selection marks one entry as checked. The menu is built
 * from the list when show() runs, so every add and set call must come before it.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and shows a popup menu under a view: items by id with a label (string number, R id or
 * text) and an icon (theme attribute or TaskerIcon), an optional hint line, and one listener told
 * the id of the chosen item.
 */
public class PopupMenuBuilder {

	/** Told the id of the chosen item. */
	public interface Listener {
		void onItemSelected(int id);
	}

	private final Context context;
	private final View anchor;
	/**
	 * Display order: addItemAt with MenuPosition.Top inserts at index 0 and every other add
	 * appends, so a later Top item lands above an earlier one.
	 */
	private final List<Object[]> items = new ArrayList<Object[]>();
	private Listener listener;
	private String hint;
	/**
	 * Id of the checked item, -1 when no item is checked.
	 */
	private int selected = -1;

	public PopupMenuBuilder(Context context, View anchor) {
		this.context = context;
		this.anchor = anchor;
	}

	public final PopupMenuBuilder addItem(int id, int labelId, int iconAttr) {
		return addItemWithLabel(id, ResourceStrings.get(context, labelId), iconAttr);
	}

	public final PopupMenuBuilder addItemWithLabel(int id, String label, int iconAttr) {
		items.add(new Object[] { id, label, iconAttr });
		return this;
	}

	public final PopupMenuBuilder addItemWithIcon(int id, String label, TaskerIcon icon) {
		// A null icon stores 0 as the icon value.
		items.add(new Object[] { id, label, icon == null ? 0 : icon.getResourceId(context) });
		return this;
	}

	public final PopupMenuBuilder addItemAt(int id, int labelId, int iconAttr, MenuPosition where) {
		Object[] item = { id, ResourceStrings.get(context, labelId), iconAttr };
		if (where == MenuPosition.Top)
			items.add(0, item);
		else
			items.add(item);
		return this;
	}

	public final PopupMenuBuilder setHint(int labelId) { return setHintText(ResourceStrings.get(context, labelId)); }

	public final PopupMenuBuilder setHintText(String text) {
		hint = text;
		return this;
	}

	public final PopupMenuBuilder setVerticalOffset(int offset) { return this; }

	/** Marks the item with the id as the current choice. */
	public final PopupMenuBuilder setSelection(int id, boolean checked, boolean scroll) {
		// Unchecking clears the selection whatever id is passed, so setSelection(5, false, …)
		// after setSelection(3, true, …) leaves no item checked.
		selected = checked ? id : -1;
		return this;
	}

	public final PopupMenuBuilder setEllipsize(TextUtils.TruncateAt where) { return this; }

	public final PopupMenuBuilder setListener(Listener l) {
		listener = l;
		return this;
	}

	public final int getItemCount() { return items.size(); }

	public final void show() {
		PopupMenu pm = new PopupMenu(context, anchor);
		Menu menu = pm.getMenu();
		if (hint != null)
			menu.add(Menu.NONE, Integer.MIN_VALUE, Menu.NONE, hint).setEnabled(false);
		for (Object[] item : items) {
			MenuItem mi = menu.add(Menu.NONE, (Integer) item[0], Menu.NONE, (String) item[1]);
			if ((Integer) item[0] == selected)
				mi.setCheckable(true).setChecked(true);
		}
		pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem mi) {
				if (listener != null)
					listener.onItemSelected(mi.getItemId());
				// Returning true marks every click as handled, even when no listener is set.
				return true;
			}
		});
		pm.show();
	}
}
