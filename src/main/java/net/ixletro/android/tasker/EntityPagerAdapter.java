/*
 * Each page is stored as a fragment class with its arguments, and its fragment is created on
 * demand with a copy of those arguments plus its index under "page". The fragment then reports its
 * ListView back through setList. The tab and pager listeners forward to each other, each first
 * checking whether the other side already shows the position, so a change does not bounce back and
 * forth. Reselecting a tab, or turning to a page, is passed on to Main when the activity is one.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pages of the main screen (one EntityListFragment per EntityType, in EntityType order) and
 * the ActionBar tabs that go with them: selecting a tab turns the pager, turning the pager selects
 * the tab, so the navigation index is always the page index and the EntityType ordinal.
 */
public class EntityPagerAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

	private final FragmentActivity activity;
	private final ActionBar bar;
	private final ViewPager pager;
	/**
	 * Each entry is { fragment class, argument Bundle }, at its page index.
	 */
	private final List<Object[]> pages = new ArrayList<Object[]>();
	/**
	 * Maps a page index to that page's list; the fragments fill it, and clear and destroy empty
	 * it.
	 */
	private final Map<Integer, ListView> lists = new HashMap<Integer, ListView>();

	public EntityPagerAdapter(FragmentActivity activity, Object owner, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		this.activity = activity;
		this.bar = activity.getActionBar();
		this.pager = pager;
		pager.setAdapter(this);
		pager.setOnPageChangeListener(this);
	}

	public final void addTab(ActionBar.Tab tab, Class fragmentClass, Bundle args) {
		// The tag holds the page index the tab was added at.
		tab.setTag(pages.size());
		tab.setTabListener(this);
		pages.add(new Object[] { fragmentClass, args });
		// The page count is updated before the tab is added, because adding the first tab selects
		// it and onTabSelected then turns the pager to that page.
		notifyDataSetChanged();
		bar.addTab(tab);
	}

	/** Takes away the pages and tabs, for a rebuild. */
	public final void clear() {
		pages.clear();
		lists.clear();
		bar.removeAllTabs();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() { return pages.size(); }

	@Override
	public Fragment getItem(int position) {
		// The stored arguments are copied, so the "page" key is put on the copy only.
		Bundle args = new Bundle((Bundle) pages.get(position)[1]);
		args.putInt("page", position);
		return Fragment.instantiate(activity, ((Class) pages.get(position)[0]).getName(), args);
	}

	/** Called by a page's fragment when its list exists. */
	final void setList(int position, ListView lv) { lists.put(position, lv); }

	/** The page's list, null before the page was made. */
	public final ListView getList(int position) { return lists.get(position); }

	public final void destroy() {
		lists.clear();
		pager.setOnPageChangeListener(null);
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		int position = tab.getPosition();
		if (pager.getCurrentItem() != position)
			pager.setCurrentItem(position);
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	/** Choosing the shown tab again opens its menu on Main (sort, import; variables: clear). */
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (activity instanceof Main)
			((Main) activity).showEntityTabMenu(tab.getPosition(), tab);
	}

	public void onPageScrolled(int position, float offset, int offsetPixels) {}

	public void onPageSelected(int position) {
		if (bar.getSelectedNavigationIndex() != position)
			bar.setSelectedNavigationItem(position);
		if (activity instanceof Main)
			((Main) activity).onPageChanged(position);
	}

	public void onPageScrollStateChanged(int state) {}
}
