/*
 * Robolectric tests of Main's start-up, its page and project tabs, the options menu's monitor
 * item, a damaged data file, the Add button on each page and the menus on a profile's lines.
 * launch builds Main from the launch intent and lets its timed start-up work run. saveStore writes
 * the data file Main loads, so it must come before launch. open records the editor request Main
 * made in request, and finish hands that editor's result back through it, so each finish must
 * follow the open for the same editor.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private Application app;
	/**
	 * The last editor request taken by open, and the one finish answers.
	 */
	private IntentForResult request;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// the loaded data is kept in a static slot between screens (and so between tests)
		ContextStore.releaseSlot(DataSlot.Passive, false);
		// errors logged by earlier tests in this JVM would be shown at start
		Logger.clearStoredLog();
	}

	private ActivityController<Main> launch() {
		ActivityController<Main> c = Robolectric.buildActivity(Main.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		// the start-up work (licence state, 750 ms) and the first list refresh (1.5 s) run too
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		return c;
	}

	/** The first text of the row (a profile row's name). */
	private static String text(ListAdapter a, int i) { return first(a.getView(i, null, null)); }

	/**
	 * Depth-first over the row: the first TextView's text, or null when a branch has none, so the
	 * search moves on to the next child.
	 */
	private static String first(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			String t = first(((android.view.ViewGroup) v).getChildAt(i));
			if (t != null)
				return t;
		}
		return null;
	}

	/** Saves a store as the app's data file: project A (profile Home with task Beep, scene Panel), project B (task Other). */
	private void saveStore() throws Exception {
		// Project A gets profile 1 (Home, running Beep), task Beep and scene Panel; project B gets
		// only Other. A therefore shows one row on each page.
		ContextStore s = new ContextStore();
		BundleVarStore beep = ContextStore.createTask();
		beep.setName("Beep");
		int beepId = s.addTask(beep);
		BundleVarStore other = ContextStore.createTask();
		other.setName("Other");
		int otherId = s.addTask(other);
		ContextData home = new ContextData(1);
		home.setName("Home");
		home.setTaskId(0, beepId);
		s.addProfile(home);
		s.addScene(new Scene("Panel"));
		Project a = new Project("A"), b = new Project("B");
		s.addProject(a);
		s.addProject(b);
		s.fileProfile(1, 0);
		s.addTaskToProject(beepId, 0);
		s.addSceneToProject("Panel", 0);
		s.addTaskToProject(otherId, 1);
		s.saveToFile(app, ContextStore.AUTO_BACKUP);
		// The "dscl" state pref is committed along with the file.
		AppUtil.getStatePrefs(app).edit().putBoolean("dscl", true).commit();
	}

	/** Job: Main starts on empty data (one empty default project) and on stored data (its entries in their tabs). */
	@Test
	public void startsOnEmptyAndStoredData() throws Exception {
		// With no saved file, Main starts with a single empty project.
		ActivityController<Main> c = launch();
		Main main = c.get();
		assertEquals(1, main.data.projectCount());
		assertEquals(1, main.projectTabs.count());
		assertEquals(0, main.profileAdapter.getCount() + main.taskAdapter.getCount() + main.sceneAdapter.getCount());
		assertTrue(main.getActionBar().getTabCount() >= 3);
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_add).getVisibility());
		// The first Main is ended before the slot is freed and the second one is started.
		c.pause().stop().destroy();

		ContextStore.releaseSlot(DataSlot.Passive, false);
		saveStore();
		// The second launch loads the store saveStore wrote.
		main = launch().get();
		assertEquals(2, main.projectTabs.count());
		assertEquals(1, main.profileAdapter.getCount());
		assertEquals("Home", text(main.profileAdapter, 0));
		assertEquals(1, main.taskAdapter.getCount());
		assertEquals("Beep", text(main.taskAdapter, 0));
		assertEquals(1, main.sceneAdapter.getCount());
		assertEquals("Panel", text(main.sceneAdapter, 0));
	}

	/** Job: choosing an entity tab shows that list; choosing a project tab shows that project's lists. */
	@Test
	public void switchingTabsShowsMatchingLists() throws Exception {
		saveStore();
		Main main = launch().get();
		main.getActionBar().setSelectedNavigationItem(EntityType.Task.ordinal());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(EntityType.Task, main.currentType());
		// The pager's page index equals the EntityType's ordinal.
		assertEquals(EntityType.Task.ordinal(), ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		assertNotNull(main.currentList());
		assertEquals("Beep", text(main.currentList().getAdapter(), 0));

		// Project B holds only Other, so its profile and scene lists are empty.
		main.projectTabs.getTabView(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, main.projectTabs.currentIndex());
		assertEquals(1, main.taskAdapter.getCount());
		assertEquals("Other", text(main.taskAdapter, 0));
		assertEquals(0, main.profileAdapter.getCount());
		assertEquals(0, main.sceneAdapter.getCount());
	}

	/** Job: the monitor item of the options menu stops MonitorService, and (now reading "on") starts it again. */
	@Test
	public void monitorToggleStopsAndStartsMonitor() {
		Main main = launch().get();
		assertTrue(MonitorService.isEnabled(main));
		// Options item 42 stops the service, and the stop shows as the app's next stopped service.
		shadowOf(main).clickMenuItem(42);
		assertFalse(MonitorService.isEnabled(main));
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(MonitorService.class.getName(), stopped.getComponent().getClassName());

		// The options menu is rebuilt before item 43 is clicked, so it reflects the stopped
		// monitor.
		main.invalidateOptionsMenu();
		shadowOf(main).clickMenuItem(43);
		assertTrue(MonitorService.isEnabled(main));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
	}

	/** A damaged data file is reported and Main starts on an empty default project; leaving saves that data. */
	@Test
	public void damagedDataFileStartsEmptyAndExitSaves() throws Exception {
		java.io.FileWriter w = new java.io.FileWriter(app.getFileStreamPath(ContextStore.AUTO_BACKUP));
		// Cut-off text that is not a complete document, so loading fails.
		w.write("<Data><broken");
		w.close();
		AppUtil.getStatePrefs(app).edit().putBoolean("dscl", true).commit();
		ActivityController<Main> c = launch();
		Main main = c.get();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.data_load_failed)));
		assertEquals(1, main.data.projectCount());

		// Marking the fallback data changed makes Back save it over the damaged file.
		main.data.setChanged();
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		// The file now loads with the single default project.
		assertEquals(1, ContextStore.loadFromFile(app).projectCount());
	}

	/** Chooses the tab and presses Main's add button: the hint of the name dialog it opens. */
	private static String pressAdd(Main main, EntityType type) {
		main.getActionBar().setSelectedNavigationItem(type.ordinal());
		MainUi.idle();
		main.findViewById(R.id.button_add).performClick();
		MainUi.idle();
		// The hint of the first EditText in the latest dialog.
		return ((EditText) MainUi.firstEdit(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())).getHint().toString();
	}

	/** Opens the editor Main asked for. */
	private <T extends Activity> T open(Main main, Class<T> editor) {
		// Keeps the request for finish, and checks that Main started the expected editor.
		request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(editor.getName(), request.intent.getComponent().getClassName());
		return Robolectric.buildActivity(editor, request.intent).setup().get();
	}

	/** Leaves the editor with its button (Back when 0) and hands its result to Main. */
	private void finish(Main main, Activity e, int button) {
		// 0 stands for Back; any other value is the id of the view to click.
		if (button == 0)
			e.onBackPressed();
		else
			e.findViewById(button).performClick();
		MainUi.idle();
		// The editor's result code and intent go back to Main with the intent of the recorded
		// request.
		shadowOf(main).receiveResult(request.intent, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		MainUi.idle();
	}

	/** Job: Add on each tab asks for a name with its hint, and the entity named is made (a profile asks first with "apn" on). */
	@Test
	public void addButtonNamesNewEntityOnEachTab() throws Exception {
		saveStore();
		// With "apn" on, a new profile asks for its name first; item 1 of the menu that follows
		// leads to TimeSelect.
		AppUtil.getPrefs(app).edit().putBoolean("apn", true).commit();
		Main main = launch().get();
		assertEquals("Profile Name (optional)", pressAdd(main, EntityType.Profile));
		MainUi.enter("Evening");
		MainUi.choose(1);
		TimeSelect t = open(main, TimeSelect.class);
		((android.widget.TimePicker) t.findViewById(R.id.time_from)).setCurrentHour(22);
		((android.widget.CheckBox) t.findViewById(R.id.time_from_on)).setChecked(true);
		// Accepting the time, with from-hour 22 and its checkbox set, makes Evening as row 1 after
		// Home.
		finish(main, t, R.id.button_accept);
		assertEquals("Evening", ((ContextData) main.profileAdapter.getItem(1)).getName());

		assertEquals("Task Name", pressAdd(main, EntityType.Task));
		MainUi.enter("Counter");
		// Backing out of MacroEdit still leaves the named task in the store, and the same holds
		// for SceneEdit below.
		finish(main, open(main, MacroEdit.class), 0);
		assertNotNull(main.data.getTaskByName("Counter"));

		assertEquals("Scene Name", pressAdd(main, EntityType.Scene));
		MainUi.enter("Board");
		finish(main, open(main, SceneEdit.class), 0);
		assertNotNull(main.data.getScene("Board"));

		assertEquals("Variable Name", pressAdd(main, EntityType.Variable));
		MainUi.enter("%Count");
		// A variable takes two dialogs: the name, then its value.
		MainUi.enter("5");
		assertEquals("5", TaskerVariables.getValueOrEmpty(app, "%Count"));
	}

	/** The title of item id in the menu a long press on the view opens. */
	private static String item(View v, int id) {
		// The long press opens the view's popup, and the item is found by id in the latest popup
		// menu.
		v.performLongClick();
		MainUi.idle();
		return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id).getTitle().toString();
	}

	/**
	 * Job: the menus of a profile's context and task lines name their items; a line's Delete takes its condition;
	 * deleting a task a profile uses is refused, saying so.
	 */
	@Test
	public void profileLineMenusAndTaskInUseSayWhatTheyDo() throws Exception {
		saveStore();
		Main main = launch().get();
		ContextData home = main.data.getProfile(1);
		DayCondition day = new DayCondition();
		// The day condition goes into Home's slot 2.
		day.setDays(new java.util.HashSet(), new java.util.HashSet(java.util.Arrays.asList(2)), new java.util.HashSet());
		home.setContext(2, day);
		// After expand, the row's child 1 is the day's line and child 2 the task's line.
		home.expand();
		ViewGroup row = (ViewGroup) main.profileAdapter.getView(0, null, main.currentList());
		assertEquals("Delete", item(row.getChildAt(1), ConditionMenuItem.Delete.ordinal()));
		assertEquals("Name", item(row.getChildAt(1), ConditionMenuItem.Name.ordinal()));
		day.setName("Mondays");
		// An unnamed condition's item reads Name; once the condition has a name, the item reads
		// Rename.
		assertEquals("Rename", item(row.getChildAt(1), ConditionMenuItem.Name.ordinal()));
		assertEquals("Unlink", item(row.getChildAt(2), ProfileTaskMenuItem.Unlink.ordinal()));

		// Delete on the day's line, confirmed, takes the day and leaves the time before it
		home.setContext(1, new ContextValue());
		row = (ViewGroup) main.profileAdapter.getView(0, null, main.currentList());
		item(row.getChildAt(2), ConditionMenuItem.Delete.ordinal());
		// Delete, once confirmed, removes slot 2 only.
		MainUi.choose(ConditionMenuItem.Delete.ordinal());
		MainUi.press(android.content.DialogInterface.BUTTON_POSITIVE);
		assertFalse(home.hasContext(2));
		assertTrue(home.hasContext(1));

		main.getActionBar().setSelectedNavigationItem(EntityType.Task.ordinal());
		MainUi.idle();
		// Checking row 0 (Beep) starts the action mode. Home uses Beep, so Delete is refused with
		// the count in the toast.
		main.currentList().setItemChecked(0, true);
		MainUi.idle();
		main.actionMode.getMenu().performIdentifierAction(EntityChoiceModeListener.ITEM_DELETE, 0);
		MainUi.idle();
		assertEquals("Profiles using this task: 1; it can't be deleted", ShadowToast.getTextOfLatestToast());
		assertNotNull(main.data.getTaskByName("Beep"));
	}
}
