/*
 * Robolectric tests of Main's project tab menu (lock, icon, shift) and of moving list rows by
 * dragging. A drag is begun with raw touch events sent to the list, so Main's touch listener
 * records the row in dragPosition and dragX. Drag events built by the test are then passed
 * straight to a view's drag listener, and its return value tells whether a drop was taken. A
 * project's menu opens only from a click on the tab that is already current, hence the paired tab
 * clicks. Each test starts from the same data, saved by start.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.ixletro.android.tasker.MainUi.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Main's project jobs (lock, icon, reorder) and dragging list rows, done as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class MainProjectsTest {
	/**
	 * The running application, taken anew in setUp; it is the context for the data file and prefs.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ContextStore.releaseSlot(DataSlot.Passive, false);
		Logger.clearStoredLog();
		// Also clears any project unlock kept from an earlier test, so a locked project asks for
		// its code.
		LockManager.clearUnlock();
	}

	/** Saves projects A (tasks T1, T2, T3), B and C, starts Main. */
	private Main start() throws Exception {
		// Projects A, B and C sit at indexes 0 to 2. Tasks T1 to T3 and profiles P1 (id 1) and P2
		// (id 2) are all filed into A, so B and C start empty.
		ContextStore s = new ContextStore();
		for (String n : new String[] { "A", "B", "C" })
			s.addProject(new Project(n));
		for (String n : new String[] { "T1", "T2", "T3" }) {
			BundleVarStore t = ContextStore.createTask();
			t.setName(n);
			s.addTaskToProject(s.addTask(t), 0);
		}
		for (int id = 1; id <= 2; id++) {
			ContextData p = new ContextData(id);
			p.setName("P" + id);
			s.addProfile(p);
			s.fileProfile(id, 0);
		}
		s.saveToFile(app, ContextStore.AUTO_BACKUP);
		AppUtil.getStatePrefs(app).edit().putBoolean("dscl", true).commit();
		Main main = Robolectric.buildActivity(Main.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		idle();
		return main;
	}


	/** Clicks a project tab (the current one opens its menu). */
	private static void tab(Main main, int index) {
		// A click on another tab switches to it; a click on the current tab opens its menu.
		main.projectTabs.getTabView(index).performClick();
		idle();
	}

	/**
	 * Project names in index order with no separator, e.g. "ABC".
	 */
	private static String projects(Main main) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < main.data.projectCount(); i++)
			b.append(main.data.getProjectName(i));
		return b.toString();
	}

	/**
	 * Task names in adapter order joined by spaces, e.g. "T1 T2 T3"; trim drops the final space.
	 */
	private static String tasks(Main main) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < main.taskAdapter.getCount(); i++)
			b.append(((BundleVarStore) main.taskAdapter.getItem(i)).getName()).append(' ');
		return b.toString().trim();
	}

	private static void touch(View v, int action, int x, int y) {
		// Down time and event time are the same instant. The event comes from MotionEvent's pool
		// and is recycled after dispatch.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A drag event as the platform hands it to a view's drag listener (x, y relative to the view). */
	private static boolean drag(View v, int action, float x, float y) {
		// The hidden static obtain is called by reflection. Its parameter list must match the
		// platform's signature exactly, or the call fails. The local state is Boolean.TRUE, with
		// no clip data.
		DragEvent e = ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain",
				ClassParameter.from(int.class, action), ClassParameter.from(float.class, x), ClassParameter.from(float.class, y),
				ClassParameter.from(float.class, 0f), ClassParameter.from(float.class, 0f), ClassParameter.from(int.class, 0),
				ClassParameter.from(Object.class, Boolean.TRUE), ClassParameter.from(android.content.ClipDescription.class, null),
				ClassParameter.from(android.content.ClipData.class, null), ClassParameter.from(android.view.SurfaceControl.class, null),
				ClassParameter.from(com.android.internal.view.IDragAndDropPermissions.class, null),
				ClassParameter.from(boolean.class, false));
		// Reads the listener Main set, through View's private listener holder, and calls it
		// directly; an accepted drop returns true.
		Object info = ReflectionHelpers.getField(v, "mListenerInfo");
		return ((View.OnDragListener) ReflectionHelpers.getField(info, "mOnDragListener")).onDrag(v, e);
	}

	/** Touches row's drag handle (right end) and moves the finger: Main's touch listener starts the row's drag. */
	private static void startDrag(Main main, ListView lv, int row) {
		View r = lv.getChildAt(row);
		// The handle spot is 5 px inside the list's right edge at the row's mid height, so a row
		// spanning 0 to 100 gives y 50.
		int x = lv.getWidth() - 5, y = (r.getTop() + r.getBottom()) / 2;
		touch(lv, MotionEvent.ACTION_DOWN, x, y);
		// Main must take the 40 px move as a drag of that row before the drag's start is reported.
		touch(lv, MotionEvent.ACTION_MOVE, x, y + 40);
		assertEquals(row, main.dragPosition);
		// The listener must see the start before any drop.
		drag(lv, DragEvent.ACTION_DRAG_STARTED, x, y);
	}

	/**
	 * Job: drag profile P1 by its row's switch (its handle) below P2; a task by its handle below the others, then onto
	 * project B's tab (a drop beside the tabs is refused).
	 */
	@Test
	public void dragRows() throws Exception {
		Main main = start();
		ListView pl = main.currentList();
		// the switch takes the touch; the list sees the finger once it takes the move over (scrolling)
		View sw = ((ViewGroup) ((ViewGroup) pl.getChildAt(0)).getChildAt(0)).getChildAt(1);
		// The centre of the switch, from its own left, top, width and height.
		int x = sw.getLeft() + sw.getWidth() / 2, y = sw.getTop() + sw.getHeight() / 2;
		// a tap on it (which switches P1 off) leaves no drag start behind
		touch(pl, MotionEvent.ACTION_DOWN, x, y);
		// Down and up at the same spot make a tap, which leaves dragX at -1.
		touch(pl, MotionEvent.ACTION_UP, x, y);
		idle();
		assertEquals(-1, main.dragX);
		touch(pl, MotionEvent.ACTION_DOWN, x, y);
		// Three moves at 20, 40 and 60 px below the touch.
		for (int i = 1; i <= 3; i++)
			touch(pl, MotionEvent.ACTION_MOVE, x, y + 20 * i);
		assertEquals(0, main.dragPosition);
		drag(pl, DragEvent.ACTION_DRAG_STARTED, x, y);
		// A drop 2 px below row 1's top puts P1 after P2.
		assertTrue(drag(pl, DragEvent.ACTION_DROP, 5, pl.getChildAt(1).getTop() + 2));
		drag(pl, DragEvent.ACTION_DRAG_ENDED, 0, 0);
		idle();
		assertEquals("P2", ((ContextData) main.profileAdapter.getItem(0)).getName());
		// The new order is also stored in project A's list of profile ids.
		assertEquals(2, main.data.getProject(0, "t").getProfileIds().get(0).intValue());

		main.getActionBar().setSelectedNavigationItem(EntityType.Task.ordinal());
		idle();
		ListView lv = main.currentList();
		startDrag(main, lv, 0);
		// A drop just below row 2's top moves T1 from first to last: "T2 T3 T1".
		assertTrue(drag(lv, DragEvent.ACTION_DROP, 5, lv.getChildAt(2).getTop() + 2));
		drag(lv, DragEvent.ACTION_DRAG_ENDED, 0, 0);
		idle();
		assertEquals("T2 T3 T1", tasks(main));
		// -2 is the value dragPosition holds once a drag has ended.
		assertEquals(-2, main.dragPosition);

		startDrag(main, lv, 0);
		View tabs = main.projectTabs.getContainer();
		// The tab bar must be shown to take drops.
		assertEquals(View.VISIBLE, tabs.getVisibility());
		View b = main.projectTabs.getTabView(1);
		// 10 px past the last tab hits no tab, so the drop is refused and the order is unchanged.
		assertFalse(drag(tabs, DragEvent.ACTION_DROP, main.projectTabs.getTabView(2).getRight() + 10, b.getTop() + 1));
		assertEquals("T2 T3 T1", tasks(main));
		// A drop on B's centre moves the dragged row, T2, into project 1, so A's list shows "T3
		// T1".
		assertTrue(drag(tabs, DragEvent.ACTION_DROP, (b.getLeft() + b.getRight()) / 2, (b.getTop() + b.getBottom()) / 2));
		drag(lv, DragEvent.ACTION_DRAG_ENDED, 0, 0);
		idle();
		assertEquals("T3 T1", tasks(main));
		assertEquals(1, main.data.getTaskProject(main.data.getTaskByName("T2").getId()));
	}

	/** Job: lock B from its menu (a code is set first); going to B then asks for the code (a wrong one is refused); unlock B. */
	@Test
	public void lockProject() throws Exception {
		Main main = start();
		// The first click selects B, and the second opens its menu.
		tab(main, 1);
		tab(main, 1);
		choose(ProjectMenuItem.Lock.ordinal());
		// The code typed here becomes B's lock code.
		enter("1234");
		assertTrue(main.data.getProject(1, "t").isLocked());
		// Child 2 of B's tab view is the lock mark.
		assertEquals(View.VISIBLE, ((ViewGroup) main.projectTabs.getTabView(1)).getChildAt(2).getVisibility());

		tab(main, 0);
		assertEquals(0, main.projectTabs.currentIndex());
		// Going to the locked B asks for its code. A wrong one brings the wrong-code toast and
		// keeps A current.
		tab(main, 1);
		enter("9");
		assertEquals(app.getString(R.string.wrong_lock_code), ShadowToast.getTextOfLatestToast());
		assertEquals(0, main.projectTabs.currentIndex());
		tab(main, 1);
		// The right code switches to B.
		enter("1234");
		assertEquals(1, main.projectTabs.currentIndex());
		tab(main, 1);
		// B was unlocked in this session, so Unlock runs from its menu with no code asked.
		choose(ProjectMenuItem.Unlock.ordinal());
		assertFalse(main.data.getProject(1, "t").isLocked());
		assertEquals(View.GONE, ((ViewGroup) main.projectTabs.getTabView(1)).getChildAt(2).getVisibility());
	}

	/** Job: set B's icon from its menu with ImageSelect; backing out of the picker keeps the tab as it was. */
	@Test
	public void setProjectIcon() throws Exception {
		Main main = start();
		tab(main, 1);
		tab(main, 1);
		choose(ProjectMenuItem.SetIcon.ordinal());
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Main starts the icon picker for a result with request code 13.
		assertEquals(13, started.requestCode);
		Activity picker = Robolectric.buildActivity(ImageSelect.class, started.intent).setup().get();
		// Backing out returns a result that Main takes through receiveResult, and no icon is set.
		picker.onBackPressed();
		shadowOf(main).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
		assertNull(main.data.getProject(1, "t").getIcon());

		// A second picker is built from the same request intent.
		picker = Robolectric.buildActivity(ImageSelect.class, started.intent).setup().get();
		GridView grid = (GridView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		int pos = ImageSelect.appIcons().indexOf(R.drawable.icon_phone);
		// Picking an icon finishes the picker at once with its result.
		grid.performItemClick(null, pos, grid.getItemIdAtPosition(pos));
		assertTrue(picker.isFinishing());
		shadowOf(main).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
		assertEquals(R.drawable.icon_phone, main.data.getProject(1, "t").getIcon().getResourceId(app));
		// With an icon set, the tab shows the icon in place of the label.
		assertEquals(View.GONE, main.projectTabs.getLabel(1).getVisibility());
		assertEquals(View.VISIBLE, main.projectTabs.getIconView(1).getVisibility());
	}

	/** Job: shift B right and back left from its menu; slot 0 takes no project (no Shift Left on B, none on A). */
	@Test
	public void reorderProjects() throws Exception {
		Main main = start();
		tab(main, 1);
		tab(main, 1);
		// B is at index 1 and slot 0 takes no project, so B's menu has no Shift Left.
		assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(ProjectMenuItem.ShiftLeft.ordinal()));
		choose(ProjectMenuItem.ShiftRight.ordinal());
		assertEquals("ACB", projects(main));
		// The current tab follows B to index 2.
		assertEquals(2, main.projectTabs.currentIndex());
		assertEquals("B", main.projectTabs.getLabel(2).getText().toString());
		tab(main, 2);
		choose(ProjectMenuItem.ShiftLeft.ordinal());
		assertEquals("ABC", projects(main));
		assertEquals(1, main.projectTabs.currentIndex());
		tab(main, 0);
		tab(main, 0);
		// A in slot 0 has no Shift Right either.
		assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(ProjectMenuItem.ShiftRight.ordinal()));
	}
}
