package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The state and event context editors, opened from Main's add button (issue 8). */
@RunWith(RobolectricTestRunner.class)
public class StateEventEditorsTest {
	private Application app;
	private Main main;
	private IntentForResult request;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ContextStore.releaseSlot(DataSlot.Passive, false);
		Logger.clearStoredLog();
		AppUtil.getStatePrefs(app).edit().putBoolean("dscl", true).commit();
		main = Robolectric.buildActivity(Main.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		idle(800);
		while (shadowOf(main).getNextStartedActivityForResult() != null)
			;
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Presses Main's add button, chooses context type from its menu and opens the editor Main asked for. */
	private <T extends Activity> T openEditor(Class<T> editor, int type, int requestCode) {
		main.findViewById(R.id.button_add).performClick();
		clickPopup(type);
		request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(editor.getName(), request.intent.getComponent().getClassName());
		assertEquals(requestCode, request.requestCode);
		T e = Robolectric.buildActivity(editor, request.intent).setup().get();
		idle(0);
		return e;
	}

	private static void clickPopup(int id) {
		PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(id));
		idle(0);
	}

	/** Chooses the entry labelled text in the type chooser's list shown now. */
	private static void choose(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = (ListView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
				idle(0);
				return;
			}
		throw new AssertionError("no entry " + text);
	}

	/** The editor's result handed back to Main; its new profile. */
	private ContextData confirm(Activity editor) {
		assertTrue(editor.isFinishing());
		shadowOf(main).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle(300);
		return main.editProfile;
	}

	/** The profile is the one in the profile list, and Main asks for its task. */
	private void assertListedAskingTask(ContextData p) {
		assertEquals(0, p.taskCount());
		assertNotNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(934524)); // new task
		assertEquals(1, main.profileAdapter.getCount());
		assertEquals(p.getId(), main.profileAdapter.getItemId(0));
	}

	/** Job: a State context (battery level 20 to 80) chosen and filled in StateEdit makes a profile with it. */
	@Test
	public void stateEditCreatesProfile() {
		StateEdit e = openEditor(StateEdit.class, 4, 6);
		choose(StateTable.getLabel(app.getResources(), 60));
		choose(StateTable.getNameFor(140));
		e.editors[0].setText("20");
		e.editors[1].setText("80");
		shadowOf(e).clickMenuItem(android.R.id.home);
		ContextData p = confirm(e);
		ActivationState s = (ActivationState) p.getContext(4);
		assertEquals(140, s.getCode());
		assertEquals(20, s.getArg(0).getValue());
		assertEquals(80, s.getArg(1).getValue());
		assertListedAskingTask(p);
	}

	/** Job: an Event context (variable set, %MYVAR) chosen and filled in EventEdit makes a profile with it. */
	@Test
	public void eventEditCreatesProfile() {
		EventEdit e = openEditor(EventEdit.class, 7, 4);
		choose(EventSpecs.getCategoryName(app.getResources(), 100));
		choose(EventSpecs.getEventLabel(3050));
		e.editors[0].setText("%MYVAR");
		e.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ContextData p = confirm(e);
		EventInstance ev = (EventInstance) p.getContext(7);
		assertEquals(3050, ev.getCode());
		assertEquals("%MYVAR", ev.getStringArg(0).getValue());
		assertListedAskingTask(p);
	}

	/** Job: the editors refuse an empty required argument (and StateEdit a number out of range) with their message, and stay open. */
	@Test
	public void editorsRefuseMissingOrBadArgument() {
		EventEdit e = openEditor(EventEdit.class, 7, 4);
		choose(EventSpecs.getCategoryName(app.getResources(), 100));
		choose(EventSpecs.getEventLabel(3050));
		e.editors[0].setText(""); // the name field starts as "%": the user clears it
		e.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(0);
		assertFalse(e.isFinishing());
		assertEquals(ResourceStrings.get(app, 966, ResourceStrings.get(app, 1767)), ShadowToast.getTextOfLatestToast());

		StateEdit s = openEditor(StateEdit.class, 4, 6);
		choose(StateTable.getLabel(app.getResources(), 60));
		choose(StateTable.getNameFor(140));
		s.editors[0].setText("20");
		s.onBackPressed();
		idle(0);
		assertFalse(s.isFinishing());
		assertEquals(app.getString(R.string.value_needed, ResourceStrings.get(app, 606)), ShadowToast.getTextOfLatestToast());
		s.editors[1].setText("150");
		s.onBackPressed();
		idle(0);
		assertFalse(s.isFinishing());
		assertEquals(app.getString(R.string.number_needed, ResourceStrings.get(app, 606), 0, 100), ShadowToast.getTextOfLatestToast());
		assertEquals(0, main.profileAdapter.getCount());
	}
}
