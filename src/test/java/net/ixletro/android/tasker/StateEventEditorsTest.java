/*
 * Drives Main's add button under Robolectric to open the StateEdit and EventEdit editors, fill
 * them in and hand their results back to Main. It then checks the profile Main makes, its row in
 * the list, and how the monitor answers broadcasts and telephony reports. setUp() builds Main from
 * its launch intent and drains the activity requests it made while starting, so each test's first
 * pending request is the editor's. chooseEditor() stores that request in the shared field request,
 * which confirm() replays with the editor's result, so confirm must follow its matching
 * chooseEditor.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/** The state and event context editors, opened from Main's add button, and the monitor on what they make. */
@RunWith(RobolectricTestRunner.class)
public class StateEventEditorsTest {
	private Application app;
	private Main main;
	/**
	 * The editor start Main last asked for; confirm() passes its intent back so Robolectric
	 * matches the result to this request.
	 */
	private IntentForResult request;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ContextStore.releaseSlot(DataSlot.Passive, false);
		Logger.clearStoredLog();
		// Written before Main is built, so the activity starts with this state preference already
		// set.
		AppUtil.getStatePrefs(app).edit().putBoolean("dscl", true).commit();
		main = Robolectric.buildActivity(Main.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		// Lets the start-up work Main posts to the main looper run before any test step.
		idle(800);
		// Empty loop: discards every request Main made while starting, so the next one read is the
		// editor's.
		while (shadowOf(main).getNextStartedActivityForResult() != null)
			;
	}

	private static void idle(long ms) {
		// idleFor advances the simulated clock and runs all tasks due by then; idle(0) runs only
		// what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Presses Main's add button, chooses context type from its menu and opens the editor Main asked for. */
	private <T extends Activity> T openEditor(Class<T> editor, int type, int requestCode) {
		// The click shows the add popup, which clickPopup then picks up as the latest popup menu.
		main.findViewById(R.id.button_add).performClick();
		return chooseEditor(editor, type, requestCode);
	}

	/** Chooses context type from the add menu shown and opens the editor Main asked for. */
	private <T extends Activity> T chooseEditor(Class<T> editor, int type, int requestCode) {
		clickPopup(type);
		request = shadowOf(main).getNextStartedActivityForResult();
		// Both checks fail at once if the chosen type led Main to some other activity or request
		// code.
		assertEquals(editor.getName(), request.intent.getComponent().getClassName());
		assertEquals(requestCode, request.requestCode);
		// The editor is built from the very intent Main sent, so any extras Main put there reach
		// it.
		T e = Robolectric.buildActivity(editor, request.intent).setup().get();
		idle(0);
		return e;
	}

	private static void clickPopup(int id) {
		PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the menu's listener directly with the item found by id, as a tap on that entry
		// would.
		shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(id));
		idle(0);
	}

	/** Chooses the entry labelled text in the type chooser's list shown now. */
	private static void choose(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		// The chooser's list is taken as the first child of the dialog's content view.
		ListView list = (ListView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text.equals(list.getAdapter().getItem(i))) {
				// The position is passed as both position and id; no row view is needed for the
				// click.
				list.performItemClick(null, i, i);
				idle(0);
				return;
			}
		throw new AssertionError("no entry " + text);
	}

	/** The editor's result handed back to Main; its new profile. */
	private ContextData confirm(Activity editor) {
		// The editor must already have finished itself, otherwise it has set no result to hand
		// back.
		assertTrue(editor.isFinishing());
		shadowOf(main).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		// Gives Main time to handle the result and refresh its profile list.
		idle(300);
		return main.editProfile;
	}

	/** The profile is the one in the profile list, and Main asks for its task. */
	private void assertListedAskingTask(ContextData p) {
		assertEquals(0, p.taskCount());
		assertNotNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(934524)); // new task
		// Exactly one profile is listed and it is the one just made.
		assertEquals(1, main.profileAdapter.getCount());
		assertEquals(p.getId(), main.profileAdapter.getItemId(0));
	}

	/** Job: a State context (battery level 20 to 80) chosen and filled in StateEdit makes a profile with it. */
	@Test
	public void stateEditCreatesProfile() {
		StateEdit e = openEditor(StateEdit.class, 4, 6);
		choose(StateTable.getLabel(app.getResources(), 60));
		choose(StateTable.getNameFor(140));
		// The two number fields, read back below as arguments 0 and 1.
		e.editors[0].setText("20");
		e.editors[1].setText("80");
		// Tapping home confirms the editor and finishes it with its result.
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
		// The Back key confirms EventEdit, as home does for StateEdit.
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

		// Opened again from Main's add button while the refused EventEdit stays unfinished.
		StateEdit s = openEditor(StateEdit.class, 4, 6);
		choose(StateTable.getLabel(app.getResources(), 60));
		choose(StateTable.getNameFor(140));
		s.editors[0].setText("20");
		// Only the first field is filled, so the second is missing and the value-needed message
		// shows.
		s.onBackPressed();
		idle(0);
		assertFalse(s.isFinishing());
		assertEquals(app.getString(R.string.value_needed, ResourceStrings.get(app, 606)), ShadowToast.getTextOfLatestToast());
		// 150 lies outside the 0 to 100 range the message names, so the number-needed message
		// shows.
		s.editors[1].setText("150");
		s.onBackPressed();
		idle(0);
		assertFalse(s.isFinishing());
		assertEquals(app.getString(R.string.number_needed, ResourceStrings.get(app, 606), 0, 100), ShadowToast.getTextOfLatestToast());
		// No refused editor handed a result to Main, so the profile list stays empty.
		assertEquals(0, main.profileAdapter.getCount());
	}

	private final MonitorRun monitor = new MonitorRun();

	/** Leaves Main with Back: it saves its data and starts the (enabled) monitor on them. */
	private void exitToMonitor() {
		// Enabled before Back so that leaving Main starts the monitor.
		MonitorService.setMonitorEnabled(app, true);
		main.onBackPressed();
		monitor.deliver();
	}

	/** The profile names the monitor's notification shows as active. */
	private String active() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification posted under id Integer.MAX_VALUE, where the monitor shows active
		// profile names.
		return String.valueOf(shadowOf(shadowOf(nm).getNotification(Integer.MAX_VALUE)).getContentText());
	}

	/** The profile's row in the list, opened by a tap on its name when closed. */
	private ViewGroup row(ContextData p) {
		ViewGroup row = (ViewGroup) main.profileAdapter.getView(main.profileAdapter.positionOf(p.getId()), null, main.currentList());
		// An open row holds the header plus one line per context; a closed row holds only the
		// header.
		if (row.getChildCount() > 1)
			return row;
		((ViewGroup) row.getChildAt(0)).getChildAt(0).performClick();
		idle(0);
		// The row is built again because the view fetched above was made before the row opened.
		return (ViewGroup) main.profileAdapter.getView(main.profileAdapter.positionOf(p.getId()), null, main.currentList());
	}

	/** The texts of the profile's context lines in its row of the list. */
	private List<String> contextLines(ContextData p) {
		ViewGroup row = row(p);
		List<String> l = new ArrayList<String>();
		// Context lines are children 1 to getSubContextCount() of the row; child 0 is the header.
		for (int i = 1; i <= p.getSubContextCount(); i++)
			l.add(((TextView) row.getChildAt(i)).getText().toString());
		return l;
	}

	/**
	 * Job: the Add of a state's line menu offers the free state slot; its state joins the first, both show their
	 * options' texts, and the profile is active only while both hold.
	 */
	@Test
	public void secondStateJoinsFirstAndBothMustHold() {
		StateEdit e = openEditor(StateEdit.class, 4, 6);
		choose(StateTable.getLabel(app.getResources(), 60));
		choose(StateTable.getNameFor(10));
		e.spinners[0].setSelection(1); // AC
		shadowOf(e).clickMenuItem(android.R.id.home);
		ContextData p = confirm(e);
		// A long press on the first context line opens that line's menu.
		row(p).getChildAt(1).performLongClick();
		idle(0);
		clickPopup(ConditionMenuItem.Add.ordinal());
		// Item 4 is no longer offered because the first state already fills context 4.
		assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(4));
		// The free slot 5 is chosen; it is edited in StateEdit under the same request code 6.
		e = chooseEditor(StateEdit.class, 5, 6);
		choose(StateTable.getLabel(app.getResources(), 20));
		choose(StateTable.getNameFor(30)); // left at Any
		e.onBackPressed();
		confirm(e);
		assertEquals(10, ((ActivationState) p.getContext(4)).getCode());
		assertEquals(30, ((ActivationState) p.getContext(5)).getCode());
		// Each line is the state's name followed by the text of its chosen option.
		assertEquals(Arrays.asList(StateTable.getNameFor(10) + ", AC", StateTable.getNameFor(30) + ", Any"), contextLines(p));

		// Named so that active() shows "Both" while the profile holds.
		p.setName("Both");
		// Plugged value 1 is AC power, so the first state already holds before the monitor starts.
		monitor.broadcastSticky(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 1).putExtra("level", 60).putExtra("scale", 100));
		exitToMonitor();
		String none = app.getString(R.string.no_active_profiles);
		// Only the power state holds, so nothing is active yet.
		assertEquals(none, active());
		// With the headset plugged in as well, both states hold and the profile becomes active.
		monitor.broadcastSticky(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
		assertEquals("Both", active());
		// Unplugging breaks the second state, and the profile is no longer active.
		monitor.broadcastSticky(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		assertEquals(none, active());
	}

	/** Job: an SMS event left at its first type "Any" and linked to a task from Main's menu fires on an SMS, with its variables. */
	@Test
	public void smsEventLeftAtAnyFires() {
		BundleVarStore t = ContextStore.createTask();
		t.setName("OnSms");
		Action set = new Action(547);
		set.setArg(0, "%DONE");
		set.setArg(1, "1");
		t.addAction(set);
		// The task is added straight to Main's data; its returned id is also its entry id in the
		// task chooser.
		int task = main.data.addTask(t);
		EventEdit e = openEditor(EventEdit.class, 7, 4);
		choose(EventSpecs.getCategoryName(app.getResources(), EventSpecs.getCategoryCode(7)));
		choose(EventSpecs.getEventLabel(7));
		e.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ContextData p = confirm(e);
		// Picks the task in the chooser Main shows after the profile is made, linking it as the
		// profile's first task.
		clickPopup(task);
		assertEquals(task, p.getTaskId(0));
		assertEquals(Arrays.asList(EventSpecs.getEventLabel(7) + ", Any"), contextLines(p));

		exitToMonitor();
		// Empties the queue first, so the count below covers only what the SMS starts.
		ExecuteService.takeQueuedRuns();
		// one GSM deliver PDU from +31641600986 saying "Meet at 6"
		String hex = "00040B911346610089F600009930925161958009CD72990E0AD34136";
		// Each pair of hex digits becomes one byte, so the PDU is half as long as the string.
		byte[] pdu = new byte[hex.length() / 2];
		for (int i = 0; i < pdu.length; i++)
			pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		// The broadcast carries the PDU array under "pdus" and the format under "format", as a
		// received SMS broadcast does.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp"));
		monitor.deliver();
		List<Object> runs = ExecuteService.takeQueuedRuns();
		assertEquals(1, runs.size());
		assertEquals("OnSms", ((ExecuteService.Run) runs.get(0)).task.getName());
		// The message body reaches the task as %par3.
		assertEquals("Meet at 6", ((ExecuteService.Run) runs.get(0)).vars.getString("%par3"));
		// The global variable read at index 77 holds the sender the PDU carries.
		assertEquals("+31641600986", TaskerVariables.getValueByIndex(app, 77));
	}

	/**
	 * Job: Cells Near collects each cell the telephony service reports (a cell location, then the registered cell of a
	 * cell info list) once into its list; the monitor makes the profile active only while the phone is on a listed cell.
	 */
	@Test
	public void cellsNearCollectsReportedCellsAndMonitorMatchesThem() {
		StateEdit e = openEditor(StateEdit.class, 4, 6);
		choose(StateTable.getLabel(app.getResources(), 40));
		choose(StateTable.getNameFor(7));
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) e.getSystemService(Context.TELEPHONY_SERVICE));
		GsmCellLocation here = new GsmCellLocation();
		here.setLacAndCid(12, 345);
		// The location, a cell info list (registered 678, neighbour 999) and the same location
		// again are reported in turn.
		phone.setCellLocation(here);
		phone.setAllCellInfo(cells(678, 999));
		phone.setCellLocation(here);
		idle(0);
		// Cell 345 is listed once although reported twice, 678 is added as the registered cell,
		// and neighbour 999 never is; each entry reads "GSM:cid.lac".
		assertEquals("GSM:345.12\nGSM:678.12", e.editors[0].getText().toString());
		e.onBackPressed();
		ContextData p = confirm(e);
		assertEquals("GSM:345.12\nGSM:678.12", ((ActivationState) p.getContext(4)).getArg(0).getText());

		p.setName("Near");
		exitToMonitor(); // the phone is still on a listed cell
		assertEquals("Near", active());
		// Later reports are set on the monitor service's own telephony manager, the one the
		// monitor reads.
		phone = shadowOf((TelephonyManager) monitor.service().getSystemService(Context.TELEPHONY_SERVICE));
		// Cell 999 is registered and 678 is only a neighbour, so no listed cell holds and nothing
		// is active.
		phone.setAllCellInfo(cells(999, 678));
		monitor.deliver();
		assertEquals(app.getString(R.string.no_active_profiles), active());
		// Registering on 678 again makes the profile active.
		phone.setAllCellInfo(cells(678, 1));
		monitor.deliver();
		assertEquals("Near", active());
	}

	/** A cell info report: the registered GSM cell cid and a neighbour cell. */
	private static List<CellInfo> cells(int cid, int neighbour) {
		List<CellInfo> l = new ArrayList<CellInfo>();
		// Both cells use lac 12, matching the ".12" suffix of the listed entries.
		l.add(CellInfoGsmBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(cid).setLac(12).build()).build());
		l.add(CellInfoGsmBuilder.newBuilder().setRegistered(false).setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(neighbour).setLac(12).build()).build());
		return l;
	}
}
