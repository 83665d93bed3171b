/*
 * Robolectric tests that drive the task editor MacroEdit and the action editor ActionEdit the way
 * a user reaches them from Main. Each test starts Main on a data file saved by startMain and opens
 * MacroEdit through Main's listeners or startMacroEdit; MacroEdit in turn opens ActionEdit.
 * started() builds each editor from the intent its parent recorded. back() presses Back and, only
 * if the editor finished, hands its result to the parent, so the parent has updated before the
 * next step. Outcomes are read from main.data, the store Main holds.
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
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The task editor (MacroEdit) and the action editor (ActionEdit), opened from Main as a user opens them. */
@RunWith(RobolectricTestRunner.class)
public class TaskEditorsTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Runs before each test: the Passive slot and the stored log are static, so without this
		// an earlier test's leftovers would carry into this one.
		ContextStore.releaseSlot(DataSlot.Passive, false);
		Logger.clearStoredLog();
	}

	/**
	 * Builds an action of code 547 with the variable name as argument 0 and the value as argument
	 * 1; names() reads argument 0 back.
	 */
	private static Action set(String name, String value) {
		return TaskRun.act(547, name, value);
	}

	/** Saves the data file: project A with profile Home (no tasks) and task Vars (%A=1, %B=2, %C=3), and starts Main on it. */
	private Main startMain() throws Exception {
		// The store holds one profile, id 1, filed in project 0, and one task, so the Tasks list
		// starts with one entry and has two after a test creates a task.
		ContextStore s = new ContextStore();
		BundleVarStore t = ContextStore.createTask();
		t.setName("Vars");
		t.addAction(set("%A", "1"));
		t.addAction(set("%B", "2"));
		t.addAction(set("%C", "3"));
		int id = s.addTask(t);
		ContextData home = new ContextData(1);
		home.setName("Home");
		s.addProfile(home);
		s.addProject(new Project("A"));
		s.fileProfile(1, 0);
		s.addTaskToProject(id, 0);
		// Main is started on this saved file, so the store must be written before the activity is
		// built.
		s.saveToFile(app, ContextStore.AUTO_BACKUP);
		AppUtil.getStatePrefs(app).edit().putBoolean("dscl", true).commit();
		Main main = Robolectric.buildActivity(Main.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		// Idles the main looper so the work Main posted while starting has run before the test
		// touches its views or data.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The editor `from` started last (checking its request code), started. */
	private static <T extends Activity> T started(Activity from, Class<T> type, int request, ShadowActivity.IntentForResult[] out) {
		// Takes the latest start-for-result from `from` and fails the test on a different class or
		// request code, e.g. 12 when Main opens MacroEdit for a task in the Tasks tab and 1 when
		// MacroEdit opens ActionEdit.
		ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), r.intent.getComponent().getClassName());
		assertEquals(request, r.requestCode);
		// Kept for back(), which needs the same request intent to deliver the editor's result to
		// its parent.
		out[0] = r;
		return Robolectric.buildActivity(type, r.intent).setup().get();
	}

	/** Leaves the editor with Back and hands its result to `from`; false when it stayed open. */
	private static boolean back(Activity from, Activity editor, ShadowActivity.IntentForResult r) {
		editor.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// An editor that refuses its input stays open and the parent gets no result; the
		// validation test relies on this false return.
		if (!editor.isFinishing())
			return false;
		shadowOf(from).receiveResult(r.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	/** Add Action in the task editor, then the action's category and the action in ActionEdit's choosers, then texts into its rows. */
	private static ActionEdit addAction(MacroEdit m, ShadowActivity.IntentForResult[] r, int code, String... texts) {
		m.findViewById(R.id.button_add_action).performClick();
		ActionEdit ae = started(m, ActionEdit.class, 1, r);
		int ci = ActionSpecs.getCategoryIndex(ActionSpecs.getActionCategory(code));
		// The two chooser dialogs list only the shown categories and codes, so the item positions
		// come from indexOf into ActionEdit's shownCategories and shownCodes.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ae.shownCategories.indexOf(ci));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ae.shownCodes.indexOf(code));
		assertEquals(code, ae.action.getCode());
		for (int i = 0; i < texts.length; i++)
			ae.editors[i].setText(texts[i]);
		return ae;
	}

	private static View actionRow(MacroEdit m, int i) {
		return ((ViewGroup) m.findViewById(R.id.action_list)).getChildAt(i);
	}

	/**
	 * Depth-first search for the text of the first TextView in a list row; returns null when the
	 * view tree holds none.
	 */
	private static String firstText(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = firstText(((ViewGroup) v).getChildAt(i));
			if (t != null)
				return t;
		}
		return null;
	}

	/**
	 * Joins argument 0 of each action, e.g. "%A%B%C" for the Vars task, so one string shows the
	 * order of the actions.
	 */
	private static String names(BundleVarStore t) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < t.getActionCount(); i++)
			sb.append(t.getAction(i).getArg(0).getText());
		return sb.toString();
	}

	/** Job: a task made in the Tasks tab with several actions is stored and listed. */
	@Test
	public void createTaskWithActionsShowsInTaskList() throws Exception {
		Main main = startMain();
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1], ar = new ShadowActivity.IntentForResult[1];
		// Calls the Tasks add button's listener with the name directly instead of going through
		// the name dialog; MacroEdit opens with that name filled in.
		new EntityPickListener(main, EntityType.Task, main.findViewById(R.id.button_add), -1, null).onNameChosen("Counter");
		MacroEdit m = started(main, MacroEdit.class, 12, r);
		assertEquals("Counter", ((EditText) m.findViewById(R.id.task_name)).getText().toString());
		// An action is accepted only if back() sees ActionEdit finish; MacroEdit then lists it.
		assertTrue(back(m, addAction(m, ar, 547, "%Count", "5"), ar[0]));
		assertTrue(back(m, addAction(m, ar, 30, "2"), ar[0]));
		assertTrue(back(m, addAction(m, ar, 888, "%Count", "2"), ar[0]));
		// a new action's switches start as its spec sets them: Show Scene goes on at once
		assertTrue(addAction(m, ar, 47).action.getBoolArg(6).getValue());
		assertEquals(3, ((ViewGroup) m.findViewById(R.id.action_list)).getChildCount());
		assertTrue(back(main, m, r[0]));

		BundleVarStore t = main.data.getTaskByName("Counter");
		assertNotNull(t);
		assertEquals(547, t.getAction(0).getCode());
		assertEquals("5", t.getAction(0).getArg(1).getText());
		// The text "2" typed for code 30 comes back from getValue as the integer 2.
		assertEquals(2, t.getAction(1).getArg(0).getValue());
		assertEquals(888, t.getAction(2).getCode());
		// Two tasks are listed: Vars from startMain and the new Counter.
		assertEquals(2, main.taskAdapter.getCount());
		String listed = "";
		for (int i = 0; i < main.taskAdapter.getCount(); i++)
			listed += firstText(main.taskAdapter.getView(i, null, null)) + ";";
		assertTrue(listed, listed.contains("Counter;"));
		assertTrue(main.data.getProject(0, "t").containsTask(t.getId()));
	}

	/** Job: a new task made from a profile's task slot becomes its enter task, another its exit task. */
	@Test
	public void newTasksBecomeProfileEnterAndExitTasks() throws Exception {
		Main main = startMain();
		ContextData home = main.data.getProfile(1);
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1], ar = new ShadowActivity.IntentForResult[1];
		for (int slot = 0; slot < 2; slot++) {
			// Slot 0 and then slot 1: each pass opens MacroEdit with request code 1 for a new task
			// in that slot of the Home profile.
			new TaskSelectListener(main, home, TaskSelectMode.ProfileAddOfType, main.findViewById(R.id.button_add), slot).onItemSelected(934524);
			MacroEdit m = started(main, MacroEdit.class, 1, r);
			assertTrue(back(m, addAction(m, ar, 547, "%Where", slot == 0 ? "in" : "out"), ar[0]));
			assertTrue(back(main, m, r[0]));
		}
		// Reads the profile again from main.data so the asserts see it as it stands after both
		// editors returned.
		home = main.data.getProfile(1);
		assertEquals("in", main.data.getTask(home.getTaskId(0)).getAction(0).getArg(1).getText());
		assertEquals("out", main.data.getTask(home.getTaskId(1)).getAction(0).getArg(1).getText());
	}

	/** Job: an action's parameters and its If conditions (joined by Or) are edited and kept. */
	@Test
	public void editActionParametersAndIfCondition() throws Exception {
		Main main = startMain();
		int id = main.data.getTaskByName("Vars").getId();
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1], ar = new ShadowActivity.IntentForResult[1];
		main.startMacroEdit(id, -1, null, -1);
		MacroEdit m = started(main, MacroEdit.class, 12, r);
		// Row 1 is the second action, %B=2, so editors[1] shows its value "2".
		actionRow(m, 1).findViewById(R.id.action_label).performClick();
		ActionEdit ae = started(m, ActionEdit.class, 1, ar);
		assertEquals("2", ae.editors[1].getText().toString());
		ae.editors[1].setText("22");
		for (int i = 0; i < 2; i++)
			ae.findViewById(R.id.button_add_condition).performClick();
		ViewGroup ifs = (ViewGroup) ae.findViewById(R.id.if_layout);
		((EditText) ifs.getChildAt(0).findViewById(R.id.cond_left)).setText("%A");
		((Spinner) ifs.getChildAt(0).findViewById(R.id.cond_op)).setSelection(Operator.Equals.ordinal());
		((EditText) ifs.getChildAt(0).findViewById(R.id.cond_right)).setText("1");
		((Spinner) ifs.getChildAt(1).findViewById(R.id.cond_bool)).setSelection(LogicOperator.Or.ordinal());
		((EditText) ifs.getChildAt(1).findViewById(R.id.cond_left)).setText("%C");
		((Spinner) ifs.getChildAt(1).findViewById(R.id.cond_op)).setSelection(Operator.Set.ordinal());
		assertTrue(back(m, ae, ar[0]));
		// MacroEdit's row label now includes the condition, as the %A from its left side shows.
		assertTrue(((TextView) actionRow(m, 1).findViewById(R.id.action_label)).getText().toString().contains("%A"));
		assertTrue(back(main, m, r[0]));

		Action a = main.data.getTask(id).getAction(1);
		assertEquals("22", a.getArg(1).getText());
		ConditionList c = a.getConditions();
		assertEquals(2, c.size());
		// The join between conditions 0 and 1 is stored at index 0.
		assertEquals(LogicOperator.Or, c.getOperator(0));
		assertEquals(Operator.Equals, ((Condition) c.get(0)).getOperator());
		assertEquals("1", ((Condition) c.get(0)).getRightValue());
		assertEquals(Operator.Set, ((Condition) c.get(1)).getOperator());
	}

	/** Job: actions are moved, switched off and deleted in the list, and the task keeps that. */
	@Test
	public void reorderDisableAndDeleteActions() throws Exception {
		Main main = startMain();
		int id = main.data.getTaskByName("Vars").getId();
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
		main.startMacroEdit(id, -1, null, -1);
		MacroEdit m = started(main, MacroEdit.class, 12, r);
		// Trace from %A%B%C: up on row 2 gives %A%C%B, and down on row 0 gives %C%A%B. Deleting
		// row 1 removes %A to leave %C%B, and the checkbox then switches off row 1, which is now
		// %B.
		actionRow(m, 2).findViewById(R.id.action_up).performClick();
		assertEquals("%A%C%B", names(m.task));
		actionRow(m, 0).findViewById(R.id.action_down).performClick();
		assertEquals("%C%A%B", names(m.task));
		actionRow(m, 1).findViewById(R.id.action_delete).performClick();
		((android.widget.CheckBox) actionRow(m, 1).findViewById(R.id.action_on)).setChecked(false);
		assertTrue(back(main, m, r[0]));
		BundleVarStore t = main.data.getTask(id);
		assertEquals("%C%B", names(t));
		assertTrue(t.getAction(0).isOn());
		assertFalse(t.getAction(1).isOn());
	}

	/** Job: Run in the task editor runs the task as it stands through ExecuteService. */
	@Test
	public void runTaskFromEditor() throws Exception {
		Main main = startMain();
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1], ar = new ShadowActivity.IntentForResult[1];
		new EntityPickListener(main, EntityType.Task, main.findViewById(R.id.button_add), -1, null).onNameChosen("Try");
		MacroEdit m = started(main, MacroEdit.class, 12, r);
		assertTrue(back(m, addAction(m, ar, 547, "%Ran", "yes"), ar[0]));
		// Run starts ExecuteService with the task as the editor holds it, although this task was
		// never returned to Main.
		m.findViewById(R.id.button_run).performClick();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ExecuteService.class.getName(), service.getComponent().getClassName());
		// A started service does not run by itself under Robolectric; runService creates one and
		// works through the queue.
		TaskRun.runService();
		assertEquals("yes", TaskerVariables.getStoredOrEmpty(app, "%Ran"));
		assertFalse(m.isFinishing());
	}

	/** Job: an action with a required parameter left empty, or a number out of its range, is refused with the code's message. */
	@Test
	public void emptyRequiredParameterAndBadNumberAreRefused() throws Exception {
		Main main = startMain();
		ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1], ar = new ShadowActivity.IntentForResult[1];
		new EntityPickListener(main, EntityType.Task, main.findViewById(R.id.button_add), -1, null).onNameChosen("Bad");
		MacroEdit m = started(main, MacroEdit.class, 12, r);
		// Code 548 with an empty first argument; back() returning false shows that ActionEdit
		// refused to close.
		ActionEdit flash = addAction(m, ar, 548, "");
		assertFalse(back(m, flash, ar[0]));
		String label = flash.labels[0].getText().toString();
		// The expected message is string 966 formatted with the label of the empty row.
		assertEquals(ResourceStrings.get(app, 966, label), ShadowToast.getTextOfLatestToast());
		flash.editors[0].setText("hello");
		assertTrue(back(m, flash, ar[0]));

		// With 99 in the second argument the toast starts with that row's label. After that, a
		// variable name in its place is accepted and stored as a variable rather than a number.
		ActionEdit inc = addAction(m, ar, 888, "%N", "99");
		assertFalse(back(m, inc, ar[0]));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(inc.labels[1].getText().toString()));
		inc.editors[1].setText("%Step");
		assertTrue(back(m, inc, ar[0]));
		// The index is 1 because the first accepted action, code 548, sits at index 0.
		assertEquals("%Step", m.task.getAction(1).getArg(1).getVariable());
	}
}
