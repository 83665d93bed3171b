/*
 * Builds and manages the tab views inside a given LinearLayout. Each tab is a horizontal layout
 * holding the icon, label and lock image at child positions 0, 1 and 2, which the getters rely on.
 * Every tab's tag is its index, renumbered whenever a tab is removed, and one shared listener
 * receives the tapped tab view. current and highlighted are child indexes, and showCurrent
 * recolours the tabs whenever the set of tabs or the current tab changes.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The row of project tabs at the bottom of the main screen: each tab shows the project's icon or
 * name and a lock mark; one tab is current. A click on a tab goes to the listener with the tab's
 * index as the view's tag (an Integer).
 */
public class ProjectTabBar {

	private final LinearLayout host;
	private final int tabWidth;
	private View.OnClickListener listener;
	/**
	 * Index of the current tab; removeAll resets it to 0.
	 */
	private int current = 0;
	private int highlighted = -1;

	public ProjectTabBar(Context c, LinearLayout host, boolean horizontal, int tabWidth, int height) {
		this.host = host;
		this.tabWidth = tabWidth;
		host.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
	}

	public final void setListener(View.OnClickListener l) { listener = l; }

	public final void setLayoutFlags(int flags) { host.setGravity(flags); }

	public final View getContainer() { return host; }

	public final int count() { return host.getChildCount(); }

	public final void removeAll() {
		host.removeAllViews();
		current = 0;
	}

	public final void addTab(Context c) {
		LinearLayout tab = new LinearLayout(c);
		tab.setOrientation(LinearLayout.HORIZONTAL);
		tab.setGravity(Gravity.CENTER);
		tab.setMinimumWidth(tabWidth);
		ImageView icon = new ImageView(c);
		TextView label = new TextView(c);
		label.setPadding(8, 8, 8, 8);
		ImageView lock = new ImageView(c);
		tab.addView(icon);
		tab.addView(label);
		tab.addView(lock);
		// The tag is the index this tab will have, since it is appended, so the fourth tab gets 3.
		tab.setTag(host.getChildCount());
		// Forwards to whatever listener the bar holds when the click happens, so a listener set
		// after the tab was added still gets clicks.
		tab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null)
					listener.onClick(v);
			}
		});
		host.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		showCurrent();
	}

	public final void removeTab(int index) {
		host.removeViewAt(index);
		// Tags after the removed tab shift down, so removing tab 1 of 4 retags the last two as 1
		// and 2.
		for (int i = 0; i < host.getChildCount(); i++)
			host.getChildAt(i).setTag(i);
		// If the current tab was past the end, it moves to the new last tab; removing every tab
		// leaves 0.
		if (current >= host.getChildCount())
			current = Math.max(0, host.getChildCount() - 1);
		showCurrent();
	}

	/** The current tab, 0 while there are none. */
	public final int currentIndex() { return current; }

	public final void select(int index) {
		// An out-of-range index keeps the current tab but still redraws.
		if (index >= 0 && index < count())
			current = index;
		showCurrent();
	}

	private void showCurrent() {
		for (int i = 0; i < host.getChildCount(); i++)
			host.getChildAt(i).setSelected(i == current);
		for (int i = 0; i < host.getChildCount(); i++)
			getLabel(i).setTextColor(i == current ? Color.WHITE : Color.GRAY);
	}

	public final ViewGroup getTabView(int index) { return (ViewGroup) host.getChildAt(index); }

	public final ImageView getIconView(int index) { return (ImageView) getTabView(index).getChildAt(0); }

	public final TextView getLabel(int index) { return (TextView) getTabView(index).getChildAt(1); }

	public final void setLabel(int index, String text) { getLabel(index).setText(text); }

	public final void setIcon(Context c, int index, TaskerIcon icon) {
		ImageView v = getIconView(index);
		v.setVisibility(View.VISIBLE);
		// A file icon is loaded from its path as a Uri, any other icon from its resource id.
		if (icon.isFile())
			v.setImageURI(android.net.Uri.fromFile(new java.io.File(icon.getPath(c))));
		else
			v.setImageResource(icon.getResourceId(c));
	}

	/** Shows the lock icon, a theme attribute (0: none). */
	public final void setLockIcon(Context c, int index, int iconAttr) {
		// The attribute is resolved through the theme, and a result of 0 hides the image so it
		// takes no space.
		int drawableId = iconAttr == 0 ? 0 : AttrUtil.getResourceId(c, iconAttr);
		ImageView v = (ImageView) getTabView(index).getChildAt(2);
		v.setImageResource(drawableId);
		v.setVisibility(drawableId == 0 ? View.GONE : View.VISIBLE);
	}

	/** The tab at the point of the bar, -1 when none. */
	public final int tabAt(int x, int y) {
		// The bounds are relative to the host, so x and y must be too; the right and bottom edges
		// are excluded.
		for (int i = 0; i < count(); i++) {
			View t = host.getChildAt(i);
			if (x >= t.getLeft() && x < t.getRight() && y >= t.getTop() && y < t.getBottom())
				return i;
		}
		return -1;
	}

	public final void highlight(int index) {
		clearHighlight();
		highlighted = index;
		getTabView(index).setPressed(true);
	}

	public final void clearHighlight() {
		// The range check skips a highlighted index that no longer has a tab.
		if (highlighted >= 0 && highlighted < count())
			getTabView(highlighted).setPressed(false);
		highlighted = -1;
	}

	public final void destroy() {
		host.removeAllViews();
		listener = null;
	}
}
