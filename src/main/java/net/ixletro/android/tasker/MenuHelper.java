/*
 * Helpers that add items to an Android options Menu, resolving labels through ResourceStrings and,
 * for icon items, theme attributes through AttrUtil.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Adds an options menu item labelled by a string number or R id.
 */
public final class MenuHelper {

	private MenuHelper() {}

	public static MenuItem addItem(Context c, int id, int order, int labelId, Menu menu) {
		// Menu.NONE as the group id leaves every item outside any group.
		return menu.add(Menu.NONE, id, order, ResourceStrings.get(c, labelId));
	}

	public static MenuItem addItem(Context c, int id, int labelId, Menu menu) {
		// Passing Menu.NONE as the order gives the item the default order value.
		return addItem(c, id, Menu.NONE, labelId, menu);
	}

	/** The help item: the theme's help icon, shown in the action bar when there is room. */
	public static MenuItem addHelpItem(Context c, int id, Menu menu) {
		return addIconItem(c, id, menu, R.string.help, R.attr.iconHelp);
	}

	/** An item with the icon theme attribute attrIcon gives, shown in the action bar when there is room. */
	public static MenuItem addIconItem(Context c, int id, Menu menu, int labelId, int attrIcon) {
		MenuItem item = addItem(c, id, labelId, menu);
		int icon = AttrUtil.getResourceId(c, attrIcon);
		// When the attribute resolves to 0 no icon is set, but the item is still added and still
		// marked to show in the action bar if room.
		if (icon != 0)
			item.setIcon(icon);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return item;
	}
}
