/*
 * Robolectric tests that drive Main through its real views, dialogs, popup menus and action mode,
 * then check the ContextStore in main.data and the adapters' rows. Each test saves a store as the
 * data file through launch, which Main loads on start, so what a test sees is whatever start or
 * the test built just before launching. The private helpers read row text depth-first from freshly
 * built row views and open the action mode the way each page needs. The MainUi helpers imported
 * statically take the dialog and menu steps. setUp runs first so nothing loaded by an earlier test
 * is reused.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.ixletro.android.tasker.MainUi.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Main's list, project, variable and exit jobs, done as a user does them on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainListsTest {
	/**
	 * The running application, taken anew in setUp; it is the context for the data file, the prefs
	 * and the variables.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Frees the slot holding the last loaded store and empties the stored log, so Main loads
		// the file this test saves rather than a store left by an earlier test.
		ContextStore.releaseSlot(DataSlot.Passive, false);
		Logger.clearStoredLog();
	}

	/** Saves project A (profiles Home -> Beep and Work -> Beep/Other, task Beep, scene Panel) and B (task Other), starts Main. */
	private Main start() throws Exception {
		// The ids and indexes built here are the ones the tests read back: profile ids 1 (Home)
		// and 2 (Work), project indexes 0 (A) and 1 (B).
		ContextStore s = new ContextStore();
		BundleVarStore beep = ContextStore.createTask();
		beep.setName("Beep");
		Action flash = new Action(548);
		// The "%Ref" argument is why the Variables tab lists %Ref as a name referenced in project
		// A that has no value, as variableJobs expects.
		flash.setArg(0, "%Ref");
		beep.addAction(flash);
		int beepId = s.addTask(beep);
		BundleVarStore other = ContextStore.createTask();
		other.setName("Other");
		int otherId = s.addTask(other);
		ContextData home = new ContextData(1);
		home.setName("Home");
		// Home runs Beep from slot 0. Work runs Beep from slot 0 and Other from slot 1, and
		// listJobs later unlinks that slot as Work's exit task.
		home.setTaskId(0, beepId);
		s.addProfile(home);
		ContextData work = new ContextData(2);
		work.setName("Work");
		work.setTaskId(0, beepId);
		work.setTaskId(1, otherId);
		s.addProfile(work);
		s.addScene(new Scene("Panel"));
		s.addProject(new Project("A"));
		s.addProject(new Project("B"));
		// Both profiles are filed into project 0 and so show under A. The ids returned by addTask
		// are what addTaskToProject files: Beep and scene Panel go into A, Other into B.
		s.fileProfile(1, 0);
		s.fileProfile(2, 0);
		s.addTaskToProject(beepId, 0);
		s.addSceneToProject("Panel", 0);
		s.addTaskToProject(otherId, 1);
		return launch(s);
	}

	private Main launch(ContextStore s) throws Exception {
		// Written as the data file Main reads at start; the "dscl" state pref is committed before
		// Main is built.
		s.saveToFile(app, ContextStore.AUTO_BACKUP);
		AppUtil.getStatePrefs(app).edit().putBoolean("dscl", true).commit();
		// setup takes Main through create, start and resume with the app's own launch intent, and
		// idle runs before Main is handed back.
		ActivityController<Main> c = Robolectric.buildActivity(Main.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		idle();
		return c.get();
	}


	/**
	 * Builds each row with no recycled view and no parent and keeps its first text, e.g. "[Home,
	 * Work]" for start's profile list. The order is the adapter's, so it reflects the list's
	 * current sort.
	 */
	private static List<String> names(ListAdapter a) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++)
			l.add(first(a.getView(i, null, null)));
		return l;
	}

	/**
	 * Depth-first search for the first TextView: v itself, otherwise each child in order. v must
	 * be a TextView or a ViewGroup, because anything else is cast to ViewGroup.
	 */
	private static TextView firstView(View v) {
		if (v instanceof TextView)
			return (TextView) v;
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = firstView(((ViewGroup) v).getChildAt(i));
			if (t != null)
				return t;
		}
		// A group with no text below it gives null, so the caller's loop moves on to the next
		// child.
		return null;
	}

	/**
	 * Needs a TextView somewhere in v, since the result is read without a null check.
	 */
	private static String first(View v) { return firstView(v).getText().toString(); }

	/** Long-presses row position of the page's list (a profile's name) and picks an item of the action mode. */
	private static void selectAndChoose(Main main, int position, int item) {
		ListView lv = main.currentList();
		// Profile rows start the action mode through a long press on the name's view, while other
		// pages start it by checking the row. Either path must leave Main in action mode before
		// the item runs.
		if (main.currentType() == EntityType.Profile)
			firstView(lv.getAdapter().getView(position, null, lv)).performLongClick();
		else
			lv.setItemChecked(position, true);
		idle();
		assertTrue(main.inActionMode());
		// Runs the item as if it were tapped in the action mode's menu; the ids are
		// EntityChoiceModeListener's.
		main.actionMode.getMenu().performIdentifierAction(item, 0);
		idle();
	}

	/** Job: rename, clone, delete (confirmed), enable/disable a profile, rename a task, unlink a profile's task, sort. */
	@Test
	public void listJobs() throws Exception {
		Main main = start();
		assertEquals(EntityType.Profile, main.currentType());
		assertEquals("[Home, Work]", names(main.profileAdapter).toString());

		// a name typed and cancelled is not taken
		selectAndChoose(main, 0, EntityChoiceModeListener.ITEM_RENAME);
		((EditText) firstEdit(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())).setText("Gone");
		// Cancel after typing: profile 1 keeps "Home".
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Home", main.data.getProfile(1).getName());
		selectAndChoose(main, 0, EntityChoiceModeListener.ITEM_RENAME);
		// Confirming "Office" renames profile 1, which is the row at position 0.
		enter("Office");
		assertEquals("Office", main.data.getProfile(1).getName());

		selectAndChoose(main, 0, EntityChoiceModeListener.ITEM_CLONE);
		// the copy's state is matched with the monitor's in Main's next refresh (1.5 s later)
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals(3, main.profileAdapter.getCount());
		// The copy lands at the end, so "Office" is found at 0 and 2 with Work between them: 2 - 0
		// = 2.
		assertEquals(2, names(main.profileAdapter).lastIndexOf("Office") - names(main.profileAdapter).indexOf("Office"));

		// delete asks first: cancel keeps it, OK deletes it (a list refresh while the row is selected keeps it selected)
		selectAndChoose(main, 2, EntityChoiceModeListener.ITEM_DELETE);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, main.profileAdapter.getCount());
		// The action mode is still open after the cancel, so Delete is chosen again from its menu
		// without a new long press.
		main.refreshLists(false, false, EntityType.Profile);
		main.actionMode.getMenu().performIdentifierAction(EntityChoiceModeListener.ITEM_DELETE, 0);
		idle();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[Office, Work]", names(main.profileAdapter).toString());

		// the row's switch disables and enables the profile
		ListView lv = main.currentList();
		// The row's first child holds the name and, at index 1, the switch for row 1, which is
		// profile 2 (Work).
		android.widget.Switch on = (android.widget.Switch) ((ViewGroup) ((ViewGroup) main.profileAdapter.getView(1, null, lv)).getChildAt(0)).getChildAt(1);
		on.performClick();
		assertFalse(main.data.getProfile(2).isEnabled());
		((android.widget.Switch) ((ViewGroup) ((ViewGroup) main.profileAdapter.getView(1, null, lv)).getChildAt(0)).getChildAt(1)).performClick();
		assertTrue(main.data.getProfile(2).isEnabled());

		// long-press Work's exit task line: its menu unlinks it (an unnamed task would ask first; Other is named)
		main.data.getProfile(2).expand();
		ViewGroup row = (ViewGroup) main.profileAdapter.getView(1, null, lv);
		row.getChildAt(row.getChildCount() - 1).performLongClick();
		idle();
		// Unlink clears slot 1 only; Beep in slot 0 stays.
		choose(ProfileTaskMenuItem.Unlink.ordinal());
		assertFalse(main.data.getProfile(2).hasTask(1));
		assertTrue(main.data.getProfile(2).hasTask(0));

		// sort: choosing the shown tab again opens its menu; Alpha puts Office first, User keeps the project's order
		main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
		choose(TabMenuItem.SetSort.ordinal());
		choose(ProfileSort.Alpha.ordinal());
		// The sort is kept on project 0, not on the adapter.
		assertEquals(ProfileSort.Alpha, main.data.getProject(0, "t").getProfileSort());
		assertEquals("[Office, Work]", names(main.profileAdapter).toString());
		main.data.getProfile(2).setName("Away");
		// After Work becomes Away, a refresh sorts again with Alpha still set, so Away now comes
		// before Office.
		main.refreshLists(true, false, EntityType.Profile);
		assertEquals("[Away, Office]", names(main.profileAdapter).toString());

		// tasks: rename; a name another task has is refused with its message
		main.getActionBar().setSelectedNavigationItem(EntityType.Task.ordinal());
		idle();
		selectAndChoose(main, 0, EntityChoiceModeListener.ITEM_RENAME);
		enter("Other");
		// Other is in project B yet still blocks the name, so names are checked across projects.
		// The toast names the clash, and Beep, reached through Home's slot 0, keeps its name.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Other"));
		assertEquals("Beep", main.data.getTask(main.data.getProfile(1).getTaskId(0)).getName());
		selectAndChoose(main, 0, EntityChoiceModeListener.ITEM_RENAME);
		enter("Ring");
		// The second rename, to an unused name, goes through.
		assertEquals("[Ring]", names(main.taskAdapter).toString());
	}

	/** Job: add, rename, switch and delete projects from the project tab's menu; empty and taken names are refused. */
	@Test
	public void projectJobs() throws Exception {
		Main main = start();
		// Tab 0 is current, so clicking it opens the project menu.
		main.projectTabs.getTabView(0).performClick();
		idle();
		choose(ProjectMenuItem.Add.ordinal());
		// An empty name brings message 990's toast and makes no project.
		enter("");
		assertEquals(ResourceStrings.get(app, 990), ShadowToast.getTextOfLatestToast());
		main.projectTabs.getTabView(0).performClick();
		choose(ProjectMenuItem.Add.ordinal());
		// B already exists, so the count stays 2.
		enter("B");
		assertEquals(2, main.data.projectCount());
		main.projectTabs.getTabView(0).performClick();
		choose(ProjectMenuItem.Add.ordinal());
		enter("C");
		assertEquals(3, main.data.projectCount());
		// The new project C becomes the current tab at index 2.
		assertEquals(2, main.projectTabs.currentIndex());

		// Tab 2 is current after the add, so one click opens its menu.
		main.projectTabs.getTabView(2).performClick();
		choose(ProjectMenuItem.Rename.ordinal());
		enter("D");
		assertEquals("D", main.data.getProjectName(2));

		// switch to B: its task shows; delete B keeping its items: its task goes to the first project
		main.projectTabs.getTabView(1).performClick();
		idle();
		assertEquals(1, main.projectTabs.currentIndex());
		assertEquals("[Other]", names(main.taskAdapter).toString());
		main.projectTabs.getTabView(1).performClick();
		choose(ProjectMenuItem.Delete.ordinal());
		choose(DeleteProjectOption.KeepContents.ordinal());
		idle();
		// With B gone, D moves from index 2 to 1.
		assertEquals("[A, D]", "[" + main.data.getProjectName(0) + ", " + main.data.getProjectName(1) + "]");
		// KeepContents moved B's task into project 0.
		assertEquals(0, main.data.getTaskProject(main.data.getTaskByName("Other").getId()));

		// move Other into D, delete D with its items: the task goes too
		main.data.removeTaskFromProject(0, main.data.getTaskByName("Other").getId());
		main.data.addTaskToProject(main.data.getTaskByName("Other").getId(), 1);
		// Two clicks again: one selects D, the next opens its menu.
		main.projectTabs.getTabView(1).performClick();
		idle();
		main.projectTabs.getTabView(1).performClick();
		choose(ProjectMenuItem.Delete.ordinal());
		choose(DeleteProjectOption.DeleteContents.ordinal());
		idle();
		assertEquals(1, main.data.projectCount());
		assertNull(main.data.getTaskByName("Other"));
		// Both profiles were filed in A, so deleting D keeps them.
		assertEquals(2, main.data.countProfiles());
	}

	/** Job: the Variables tab lists globals through its filters; a row edits its value; the tab menu clears them all. */
	@Test
	public void variableJobs() throws Exception {
		// Two globals are stored before start so Main lists them beside %Ref, which comes from
		// Beep's action argument and holds no value.
		TaskerVariables.storeVar(app, "%Alpha", "one", "test");
		TaskerVariables.storeVar(app, "%Arr1", "x", "test");
		Main main = start();
		main.getActionBar().setSelectedNavigationItem(EntityType.Variable.ordinal());
		idle();
		// All three appear in name order: the two stored globals and the referenced-only %Ref.
		assertEquals("[%Alpha, %Arr1, %Ref]", varNames(main).toString());
		// the tool bar and its toggle come with the Vars page and go with it
		for (EntityType page : new EntityType[] { EntityType.Task, EntityType.Variable }) {
			main.getActionBar().setSelectedNavigationItem(page.ordinal());
			// Each page change idles a full second before the tool bar and its toggle are checked.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			int shown = page == EntityType.Variable ? View.VISIBLE : View.GONE;
			assertEquals(shown, main.findViewById(R.id.tools).getVisibility());
			assertEquals(shown, main.findViewById(R.id.button_tools_toggle).getVisibility());
		}

		main.findViewById(R.id.tool_button_one).performClick(); // indexed off
		main.findViewById(R.id.tool_button_two).performClick(); // empty off
		// With indexed names and empty names both off, %Arr1 and the valueless %Ref drop out,
		// leaving %Alpha.
		assertEquals("[%Alpha]", varNames(main).toString());
		main.findViewById(R.id.tool_button_two).performClick();
		main.findViewById(R.id.tool_button_three).performClick(); // referenced-only names off
		// Empty names are back and referenced-only names are off, so %Ref is still hidden. Indexed
		// names stay off throughout.
		assertEquals("[%Alpha]", varNames(main).toString());
		main.findViewById(R.id.tool_button_three).performClick();
		((EditText) main.findViewById(R.id.tool_filter_text)).setText("re");
		idle();
		// "re" keeps %Ref and drops %Alpha, so the match ignores case.
		assertEquals("[%Ref]", varNames(main).toString());
		((EditText) main.findViewById(R.id.tool_filter_text)).setText("");
		idle();
		// outside project 0 only the project's referenced variables (B's task refers to none), and no Referenced button
		main.projectTabs.getTabView(1).performClick();
		idle();
		assertEquals(0, main.variableAdapter.getCount());
		assertFalse(main.findViewById(R.id.tool_button_three).isEnabled());
		main.projectTabs.getTabView(0).performClick();
		idle();

		ListView lv = main.currentList();
		// With indexed names still hidden, row 0 is %Alpha. Its click opens the value dialog, and
		// "two" replaces "one".
		lv.performItemClick(null, 0, 0);
		enter("two");
		assertEquals("two", TaskerVariables.getValueOrEmpty(app, "%Alpha"));

		// Selecting the shown Variables tab again opens its popup menu.
		main.getActionBar().selectTab(main.getActionBar().getTabAt(EntityType.Variable.ordinal()));
		assertEquals("Clear All", org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(TabMenuItem.ClearAll.ordinal()).getTitle().toString());
		choose(TabMenuItem.ClearAll.ordinal());
		// Clear All asks first. After OK, %Alpha reads empty and only %Ref stays listed, because
		// Beep still refers to it.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", TaskerVariables.getValueOrEmpty(app, "%Alpha"));
		assertEquals("[%Ref]", varNames(main).toString());
	}

	/** Job: each sort of the task and scene lists orders them as its name says; an empty name is refused on rename and on the Tasks tab's add. */
	@Test
	public void sortsAndEmptyNames() throws Exception {
		ContextStore s = new ContextStore();
		s.addProject(new Project("A"));
		String[] made = { "Mid", "Zed", "Alpha" }; // made (and last edited) in this order
		for (int i = 0; i < 3; i++) {
			BundleVarStore t = ContextStore.createTask();
			t.setName(made[i]);
			// Created and edited times are 1000, 2000 and 3000 ms for Mid, Zed and Alpha. Time
			// order therefore differs from both name order and user order.
			t.setTimes(1000 * (i + 1), 1000 * (i + 1));
			s.addTask(t);
			// The scenes get the same times through the serialized bundle's "ct" and "et" longs,
			// and each scene is then rebuilt from that state.
			ElementState st = new Scene(made[i]).serialize(0);
			st.toBundle().putLong("ct", 1000 * (i + 1));
			st.toBundle().putLong("et", 1000 * (i + 1));
			s.addScene(new Scene(st));
		}
		// Filing order sets the project's user order: Zed, Mid, Alpha.
		for (String n : new String[] { "Zed", "Mid", "Alpha" }) { // the user's order
			s.addTaskToProject(s.getTaskByName(n).getId(), 0);
			s.addSceneToProject(n, 0);
		}
		Main main = launch(s);
		// Expected rows for sort indexes 0 to 3 after Mid becomes Mix. Index 0 is user order;
		// index 1 is by name; index 2 is by creation (Mix 1000, Zed 2000, Alpha 3000); index 3 is
		// last edited first (Mix now, then Alpha 3000, Zed 2000).
		String[] orders = { "[Zed, Mix, Alpha]", "[Alpha, Mix, Zed]", "[Mix, Zed, Alpha]", "[Mix, Alpha, Zed]" };
		for (EntityType type : new EntityType[] { EntityType.Task, EntityType.Scene }) {
			main.getActionBar().setSelectedNavigationItem(type.ordinal());
			idle();
			ShadowToast.reset();
			// Row 1 in the starting user order is Mid. An empty rename is refused with message 990
			// before the real rename.
			selectAndChoose(main, 1, EntityChoiceModeListener.ITEM_RENAME);
			enter("");
			assertEquals(ResourceStrings.get(app, 990), ShadowToast.getTextOfLatestToast());
			selectAndChoose(main, 1, EntityChoiceModeListener.ITEM_RENAME);
			enter("Mix"); // Mid is now the last edited
			for (int sort = 0; sort < orders.length; sort++) {
				// Selecting the shown page's tab opens its menu, and the sort is then picked by
				// its index.
				main.getActionBar().selectTab(main.getActionBar().getTabAt(type.ordinal()));
				choose(TabMenuItem.SetSort.ordinal());
				choose(sort);
				assertEquals(type + " sort " + sort, orders[sort], names(main.currentList().getAdapter()).toString());
			}
		}
		// On the Tasks page, Add with an empty name is refused too, and no editor is started.
		main.getActionBar().setSelectedNavigationItem(EntityType.Task.ordinal());
		idle();
		ShadowToast.reset();
		main.findViewById(R.id.button_add).performClick();
		idle();
		enter("");
		assertEquals(ResourceStrings.get(app, 990), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** A profile whose task is gone can't be switched on: its message shows and it stays off. */
	@Test
	public void profileWithMissingTaskStaysOff() throws Exception {
		ContextStore s = new ContextStore();
		ContextData lost = new ContextData(1);
		lost.setName("Lost");
		// Task id 7 is never added, so the profile points at a task that doesn't exist.
		lost.setTaskId(0, 7);
		lost.setEnabled(false);
		s.addProfile(lost);
		s.addProject(new Project("A"));
		s.fileProfile(1, 0);
		Main main = launch(s);
		// The switch is child 1 of the row's first child, as in listJobs.
		ViewGroup row = (ViewGroup) main.profileAdapter.getView(0, null, main.currentList());
		((ViewGroup) row.getChildAt(0)).getChildAt(1).performClick();
		idle();
		// Pressing the switch brings message 1634's toast, and the profile stays off.
		assertEquals(ResourceStrings.get(app, 1634), ShadowToast.getTextOfLatestToast());
		assertFalse(main.data.getProfile(1).isEnabled());
	}

	/** Job: a long press on the action bar's home icon shows the project tab bar; another hides it. */
	@Test
	public void homeShowsProjectBar() throws Exception {
		Main main = start();
		View home = main.findViewById(android.R.id.home);
		assertFalse(main.isToolsVisible());
		home.performLongClick();
		// Idles a second after each long press before isToolsVisible is read.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue(main.isToolsVisible());
		home.performLongClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertFalse(main.isToolsVisible());
	}

	/**
	 * Job: a task in no project that an element of the scene runs is filed into the scene's project
	 * when its edit ends, and so is a scene in no project that a task shows when the task's edit
	 * ends; deleting a scene that a task shows warns with the number of links.
	 */
	@Test
	public void sceneLinks() throws Exception {
		Main main = start();
		// Show holds two actions of code 47, naming Panel and Pop. Panel is filed in A, while Pop
		// is added below with no project.
		BundleVarStore show = ContextStore.createTask();
		show.setName("Show");
		Action a = new Action(47);
		a.setArg(0, "Panel");
		show.addAction(a);
		a = new Action(47);
		a.setArg(0, "Pop");
		show.addAction(a);
		main.data.addTaskToProject(main.data.addTask(show), 0);
		main.data.addScene(new Scene("Pop"));
		BundleVarStore tap = ContextStore.createTask();
		tap.setName("Tap");
		// Tap is added to no project; the button's click event names it later.
		int tapId = main.data.addTask(tap);
		// The refresh brings the new task and scene into the adapters before the pages are read.
		main.refreshLists(true, false, EntityType.Task, EntityType.Scene);

		main.getActionBar().setSelectedNavigationItem(EntityType.Scene.ordinal());
		idle();
		// Row 0 of the Scene page is Panel, A's only filed scene. The click starts SceneEdit for a
		// result.
		main.currentList().performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
		SceneEdit se = Robolectric.buildActivity(SceneEdit.class, r.intent).setup().get();
		se.findViewById(R.id.button_add_element).performClick();
		// The add dialog's item is found by BUTTON's index in SceneEdit.ADDABLE rather than by a
		// fixed position.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(java.util.Arrays.asList(SceneEdit.ADDABLE).indexOf(ElementType.BUTTON));
		idle();
		((Element) se.scene.getElements().get(0)).setEventTask(ElementEvent.Click, "Tap");
		se.onBackPressed();
		// Main sees the edit end only once the result is handed back. Tap is then filed into
		// project 0, Panel's project.
		shadowOf(main).receiveResult(r.intent, shadowOf(se).getResultCode(), shadowOf(se).getResultIntent());
		idle();
		assertEquals(0, main.data.getTaskProject(tapId));

		main.getActionBar().setSelectedNavigationItem(EntityType.Task.ordinal());
		idle();
		// Show's row is looked up by name because the task list holds both Beep and Show.
		main.currentList().performItemClick(null, names(main.taskAdapter).indexOf("Show"), 0);
		r = shadowOf(main).getNextStartedActivityForResult();
		MacroEdit me = Robolectric.buildActivity(MacroEdit.class, r.intent).setup().get();
		// Backing out of MacroEdit with no change still ends the edit, and that files Pop into
		// project 0.
		me.onBackPressed();
		shadowOf(main).receiveResult(r.intent, shadowOf(me).getResultCode(), shadowOf(me).getResultIntent());
		idle();
		assertTrue(main.data.getProject(0, "t").containsScene("Pop"));
		main.getActionBar().setSelectedNavigationItem(EntityType.Scene.ordinal());
		idle();

		selectAndChoose(main, 0, EntityChoiceModeListener.ITEM_DELETE);
		// The warning is message 792 filled with "Panel" and 1, Show being the one task that shows
		// Panel.
		assertEquals(ResourceStrings.get(app, 792, "Panel", 1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertNull(main.data.getScene("Panel"));
	}

	/**
	 * Names of the Variable items, in adapter order.
	 */
	private static List<String> varNames(Main main) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < main.variableAdapter.getCount(); i++)
			l.add(((Variable) main.variableAdapter.getItem(i)).getName());
		return l;
	}

	/** Job: Exit from the menu with changed data asks; Cancel stays, "save first" saves and leaves; Back saves too. */
	@Test
	public void exitSavesChangedData() throws Exception {
		Main main = start();
		main.data.getProfile(1).setName("Changed");
		// Marks the store changed so that leaving asks about saving.
		main.data.setChanged();
		// Options item 32 starts the exit, which asks because data changed. Cancel leaves Main
		// running.
		shadowOf(main).clickMenuItem(32);
		idle();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		shadowOf(main).clickMenuItem(32);
		idle();
		// The neutral button saves and finishes, and the file read back holds the new name.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(main.isFinishing());
		assertEquals("Changed", ContextStore.loadFromFile(app).getProfile(1).getName());

		// Freeing the slot before start again makes the second Main load the file that start
		// saves.
		ContextStore.releaseSlot(DataSlot.Passive, false);
		main = start();
		main.data.getProfile(2).setName("ByBack");
		main.data.setChanged();
		// Back with changed data saves and finishes with no button pressed.
		main.onBackPressed();
		idle();
		assertTrue(main.isFinishing());
		assertEquals("ByBack", ContextStore.loadFromFile(app).getProfile(2).getName());
	}
}
