/*
 * Drives the task editor and action editor as a user would, then runs the built task and checks
 * its effects. addAction clicks Add Action, opens the ActionEdit that MacroEdit started for a
 * result, picks the category and action in the two dialogs, and types into the rows. back presses
 * Back and hands the result to MacroEdit by hand.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Tasks built in the task editor (MacroEdit) and its action editor (ActionEdit), then run. */
@RunWith(RobolectricTestRunner.class)
public class BlockEditingTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A one-slot array holding the last ActionEdit request; started fills it and back pairs the
	 * result with it.
	 */
	private final ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
	private MacroEdit m;

	/** A new task "Built" open in the task editor, as Main's Tasks tab opens it. */
	@Before
	public void setUp() {
		// Clears the static data slot so tasks from another test are not loaded.
		ContextStore.releaseSlot(DataSlot.Passive, false);
		m = Robolectric.buildActivity(MacroEdit.class, new Intent(app, MacroEdit.class).putExtra("name", "Built")).setup().get();
	}

	/** The ActionEdit the task editor started last, started. */
	private ActionEdit started() {
		r[0] = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(ActionEdit.class.getName(), r[0].intent.getComponent().getClassName());
		return Robolectric.buildActivity(ActionEdit.class, r[0].intent).setup().get();
	}

	/** Add Action, the action's category and the action in ActionEdit's choosers, then texts into its rows. */
	private ActionEdit addAction(int code, String... texts) {
		m.findViewById(R.id.button_add_action).performClick();
		ActionEdit ae = started();
		int ci = ActionSpecs.getCategoryIndex(ActionSpecs.getActionCategory(code));
		// The dialog item index is found through the lists ActionEdit shows, so the test does not
		// depend on the order of categories or actions.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ae.shownCategories.indexOf(ci));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(ae.shownCodes.indexOf(code));
		for (int i = 0; i < texts.length; i++)
			ae.editors[i].setText(texts[i]);
		return ae;
	}

	/** Leaves ActionEdit with Back and hands its result to the task editor. */
	private void back(Activity editor) {
		editor.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(editor.isFinishing());
		// The result is delivered with the original request intent, as the system would deliver it
		// to MacroEdit.
		shadowOf(m).receiveResult(r[0].intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Adds the action and moves it up the list by the steps. */
	private void addAbove(int steps, int code, String... texts) {
		back(addAction(code, texts));
		// Starts at the new last row and clicks up once per step, following the action upward.
		// Example: with 4 actions and steps 1, only row 3 is clicked.
		for (int i = m.task.getActionCount() - 1; i > m.task.getActionCount() - 1 - steps; i--)
			((ViewGroup) m.findViewById(R.id.action_list)).getChildAt(i).findViewById(R.id.action_up).performClick();
	}

	private String codes() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < m.task.getActionCount(); i++)
			sb.append(m.task.getAction(i).getCode()).append(' ');
		return sb.toString().trim();
	}

	/** Run in the task editor; the service runs the task through. */
	private void runFromEditor() throws Exception {
		m.findViewById(R.id.button_run).performClick();
		// Clicking Run queues the task; runService runs it to the end.
		TaskRun.runService();
	}

	/**
	 * Job: For %i in 1:3, Variable Add %Count, End For, then If %Count > 2, Flash, Else, Flash, End If, made in the task
	 * editor (a For and an If come with their End For and End If), loop three times and take one branch.
	 */
	@Test
	public void forAndIfBlocksMadeInEditorRun() throws Exception {
		back(addAction(39, "%i", "1:3"));
		// Adding For (39) also added its End For (40).
		assertEquals("39 40", codes());
		// Variable Add (888) is moved above End For, into the loop.
		addAbove(1, 888, "%Count", "1");
		// If (37) gets one condition, %Count > 2.
		ActionEdit ifEdit = addAction(37);
		ifEdit.findViewById(R.id.button_add_condition).performClick();
		View cond = ((ViewGroup) ifEdit.findViewById(R.id.if_layout)).getChildAt(0);
		((EditText) cond.findViewById(R.id.cond_left)).setText("%Count");
		((Spinner) cond.findViewById(R.id.cond_op)).setSelection(Operator.MoreThan.ordinal());
		((EditText) cond.findViewById(R.id.cond_right)).setText("2");
		back(ifEdit);
		// Each action is added last and moved above End If (38): Flash, Else (43), Flash.
		addAbove(1, 548, "big");
		addAbove(1, 43);
		addAbove(1, 548, "small");
		// The order traced: For, Add, End For, If, Flash big, Else, Flash small, End If.
		assertEquals("39 888 40 37 548 43 548 38", codes());
		runFromEditor();
		// Three passes, each adding 1, give 3.
		assertEquals("3", TaskerVariables.getStoredOrEmpty(app, "%Count"));
		// Since 3 > 2, only the first branch flashes, so there is exactly one toast and it says
		// "big".
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("big", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Job: Set Preference set to Boolean Preference offers the preferences in its value row; the one chosen is
	 * stored, shown again when the action is reopened, and set when the task runs.
	 */
	@Test
	public void setBooleanPreferenceMadeReopenedAndRun() throws Exception {
		// The preference names in the order the value spinner lists them, so an index in this list
		// is also a spinner position.
		String[] names = Settings.getPrefNames(app.getResources());
		int wake = java.util.Arrays.asList(names).indexOf("wakeForLoc");
		ActionEdit ae = addAction(133);
		assertEquals(View.VISIBLE, ae.editors[1].getVisibility());
		// Selecting item 14 swaps the free-text value row for the spinner of names, as the next
		// checks show.
		ae.spinners[0].setSelection(14);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, ae.editors[1].getVisibility());
		assertEquals(names.length, ae.spinners[1].getCount());
		ae.spinners[1].setSelection(wake);
		// Item 1 of the third spinner; the final check shows it sets the preference to true.
		ae.spinners[2].setSelection(1);
		back(ae);
		// The stored argument is the index into the names list.
		assertEquals(wake, m.task.getAction(0).getArg(1).getValue());

		((ViewGroup) m.findViewById(R.id.action_list)).getChildAt(0).findViewById(R.id.action_label).performClick();
		// Reopened by tapping the row's label; the three settings must come back as they were
		// chosen.
		ae = started();
		assertEquals(14, ae.spinners[0].getSelectedItemPosition());
		assertEquals(View.VISIBLE, ae.spinners[1].getVisibility());
		assertEquals(wake, ae.spinners[1].getSelectedItemPosition());
		back(ae);

		runFromEditor();
		assertTrue(AppUtil.getPrefs(app).getBoolean("wakeForLoc", false));
	}
}
