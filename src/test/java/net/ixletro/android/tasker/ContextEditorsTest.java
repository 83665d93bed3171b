/*
 * Drives Main as a user would: the add button opens a popup of context types, and the chosen item
 * starts an editor for result. The test builds that editor from Main's own intent, sets its
 * widgets, presses accept or cancel and hands the result back through receiveResult. The profile
 * is then read from main.profileAdapter, where each test expects exactly one. setUp installs one
 * test app with a launcher entry and two activities, so the app list has a known row. It also
 * empties Main's queue of started activities, so every request read later belongs to the step just
 * taken.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The app, time and location context editors as Main opens them, and the profiles they make. */
@RunWith(RobolectricTestRunner.class)
public class ContextEditorsTest {
	/**
	 * Package of the installed test app; its activities are named under it, which is where
	 * "RouteActivity" in "Maps (RouteActivity)" comes from.
	 */
	private static final String MAPS = "com.example.maps";
	private Application app;
	private Main main;

	@Before
	public void setUp() {
		// These resets, clearing the stored log, releasing the Passive slot and setting the "dscl"
		// state flag, all happen before Main is built.
		Logger.clearStoredLog();
		app = RuntimeEnvironment.getApplication();
		ContextStore.releaseSlot(DataSlot.Passive, false);
		AppUtil.getStatePrefs(app).edit().putBoolean("dscl", true).commit();
		// an installed app with a launcher entry and two activities
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = MAPS;
		ai.nonLocalizedLabel = "Maps";
		PackageInfo pi = new PackageInfo();
		pi.packageName = MAPS;
		pi.applicationInfo = ai;
		// Two activities are listed so the app row's long-press has them to offer; the first also
		// serves as the launcher activity.
		pi.activities = new ActivityInfo[] { activity(ai, MAPS + ".MapActivity"), activity(ai, MAPS + ".RouteActivity") };
		shadowOf(app.getPackageManager()).installPackage(pi);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = pi.activities[0];
		// Registers the first activity for MAIN with LAUNCHER, so a query for launcher activities
		// finds the app.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
		// Main is launched with the app's own launch intent and brought through the full create,
		// start and resume cycle by setup.
		main = Robolectric.buildActivity(Main.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		idle();
		// Drains every request Main started at launch, so later getNextStartedActivityForResult
		// calls see only the editor request of the step under test.
		while (shadowOf(main).getNextStartedActivityForResult() != null)
			;
	}

	private static ActivityInfo activity(ApplicationInfo ai, String name) {
		ActivityInfo a = new ActivityInfo();
		a.packageName = ai.packageName;
		a.name = name;
		a.applicationInfo = ai;
		return a;
	}

	/**
	 * Runs the main looper while advancing its clock 300 ms, so tasks posted with short delays
	 * also run.
	 */
	private static void idle() { ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); }

	/** Picks the item from the popup menu shown last. */
	private static void choose(int id) {
		// Robolectric tracks only the latest shown popup, so choose acts on whatever menu the
		// previous step opened.
		PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
		// A missing id fails with the item named, instead of handing null to the listener.
		assertNotNull("item " + id, pm.getMenu().findItem(id));
		shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(id));
	}

	/** The user presses Main's add button and picks the context type: Main's request to the editor. */
	private IntentForResult add(int type) {
		// The type is also the popup item id: 0 app, 1 time, 2 day, 3 location, and the same
		// numbers index the profile's contexts read later.
		main.findViewById(R.id.button_add).performClick();
		choose(type);
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/**
	 * Building the editor from Main's intent carries its extras, such as "dvn" or "olcntxt", into
	 * the editor.
	 */
	private static <T extends Activity> T open(Class<T> editor, IntentForResult request) {
		return Robolectric.buildActivity(editor, request.intent).setup().get();
	}

	/** Presses the editor's button and hands its result back to Main. */
	private void finish(Activity editor, int button, IntentForResult request) {
		editor.findViewById(button).performClick();
		// An editor that refuses its input stays open, so this fails before any result is handed
		// back.
		assertTrue(editor.isFinishing());
		// receiveResult delivers the editor's code and data to Main as an activity result for that
		// request; idling then runs what Main posts in response, such as the task menu.
		shadowOf(main).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();
	}

	private ContextData profile() {
		// Expects exactly one profile and returns it, so a missing or second profile fails here.
		assertEquals(1, main.profileAdapter.getCount());
		return (ContextData) main.profileAdapter.getItem(0);
	}

	/** Main offers the tasks for the profile (the "new task" item heads the menu). */
	private static void assertAsksForTask() {
		// Finding item 934524 in the latest popup shows Main went on to ask for a task once the
		// profile was made.
		assertNotNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(934524));
	}

	private int row(ListView list, String text) {
		// Matches by prefix because a row may add its activity, as "Maps (RouteActivity)" does;
		// the first match wins.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).toString().startsWith(text))
				return i;
		throw new AssertionError(text + " not listed");
	}

	private ContextVars addAppProfile() {
		IntentForResult r = add(0);
		// 21 is Main's request code for the app editor; the other tests show 23 for time, 22 for
		// day and 5 for location.
		assertEquals(21, r.requestCode);
		AppSelect a = open(AppSelect.class, r);
		ListView list = (ListView) a.findViewById(R.id.app_list);
		// performItemClick with a null view ticks the row by its position.
		list.performItemClick(null, row(list, "Maps"), 0);
		finish(a, R.id.button_accept, r);
		// Context slot 0 holds the app context.
		return (ContextVars) profile().getContext(0);
	}

	private void setTime(TimeSelect t, int picker, int hour, int minute) {
		TimePicker p = (TimePicker) t.findViewById(picker);
		p.setCurrentHour(hour);
		p.setCurrentMinute(minute);
		// the picker opens on the current time, so a user keeping the hour shown ticks the box
		((CheckBox) t.findViewById(picker == R.id.time_from ? R.id.time_from_on : R.id.time_to_on)).setChecked(true);
	}

	@Test
	public void appEditorMakesProfile() {
		ContextVars c = addAppProfile();
		assertEquals(1, c.size());
		assertEquals(MAPS, c.getPackage(0));
		// Only the package was picked, so no activity is set.
		assertNull(c.getActivity(0));
		assertEquals("Maps", profile().getLabel(app.getResources())); // the app's label, not its package
		assertAsksForTask();
	}

	@Test
	public void timeEditorMakesProfile() {
		IntentForResult r = add(1);
		assertEquals(23, r.requestCode);
		assertNotNull(r.intent.getStringArrayListExtra("dvn"));
		TimeSelect t = open(TimeSelect.class, r);
		// Only the from time is set; the to end comes from %WAKE, a variable written with its
		// leading %.
		setTime(t, R.id.time_from, 22, 15);
		((EditText) t.findViewById(R.id.time_to_var)).setText("%WAKE");
		finish(t, R.id.button_accept, r);
		ContextValue c = (ContextValue) profile().getContext(1);
		// 22*60+15 = 1335 minutes after midnight.
		assertEquals(22 * 60 + 15, c.getFromMinutes(app));
		assertEquals("%WAKE", c.getToVar());
		// The label puts the fixed time and the variable either side of " - ".
		assertEquals("22:15 - %WAKE", profile().getLabel(app.getResources()));
		assertAsksForTask();
	}

	@Test
	public void dayEditorMakesProfile() {
		IntentForResult r = add(2);
		assertEquals(22, r.requestCode);
		DaySelect d = open(DaySelect.class, r);
		((android.widget.GridView) d.findViewById(R.id.weekdays)).performItemClick(null, 1, 2);
		finish(d, R.id.button_accept, r);
		assertEquals(java.util.Collections.singleton(2), ((DayCondition) profile().getContext(2)).getWeekdays());
		assertAsksForTask();
	}

	/** The point comes from the provider's fix; the new location asks for a name, and goes to the next location editor as another location. */
	@Test
	public void locationEditorMakesProfile() {
		// The permission and a last known GPS fix are set before the editor opens, so its fix
		// button has a fix to read.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.125);
		fix.setAccuracy(40);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		IntentForResult r = add(3);
		assertEquals(5, r.requestCode);
		LocSelect l = open(LocSelect.class, r);
		// With no other location known, the others list is hidden.
		assertEquals(View.GONE, l.findViewById(R.id.loc_others).getVisibility());
		l.findViewById(R.id.loc_fix).performClick();
		((CheckBox) l.findViewById(R.id.loc_outside)).setChecked(true);
		finish(l, R.id.button_accept, r);
		ContextProfile c = (ContextProfile) profile().getContext(3);
		assertEquals(51.5, c.getLatitude(), 0);
		assertEquals(-0.125, c.getLongitude(), 0);
		// The radius is the fix's accuracy, 40.
		assertEquals(40, c.getRadius());
		assertTrue(c.checksOutside() && c.usesGps() && c.usesNetwork());
		// Answers the name prompt Main shows for a new location.
		MainUi.enter("Office");
		assertEquals("Office", c.getName());
		// the profile's open row shows the location by its name
		ViewGroup row = (ViewGroup) main.profileAdapter.getView(0, null, main.currentList());
		((ViewGroup) row.getChildAt(0)).getChildAt(0).performClick();
		// The click on the row's inner child opens it; after idling, the view is fetched again,
		// since the earlier one was built before the click took effect.
		idle();
		row = (ViewGroup) main.profileAdapter.getView(0, null, main.currentList());
		assertEquals("Office", ((TextView) row.getChildAt(1)).getText().toString());

		main.findViewById(R.id.button_add).performClick();
		choose(3);
		choose(9535435); // a new location, beside the named one
		r = shadowOf(main).getNextStartedActivityForResult();
		// Main passes the one existing location in "olcntxt".
		assertEquals(1, r.intent.getStringArrayListExtra("olcntxt").size());
		l = open(LocSelect.class, r);
		// With another location known, the editor now shows the others list.
		assertEquals(View.VISIBLE, l.findViewById(R.id.loc_others).getVisibility());
	}

	/** A click on the profile's app context reopens the editor with its apps ticked; narrowing to an activity changes that context. */
	@Test
	public void editingContextChangesProfile() {
		addAppProfile();
		// A null anchor with false opens the editor for profile 0's context 0 directly rather than
		// a menu.
		main.onConditionClick(null, 0, 0, false);
		IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(21, r.requestCode);
		AppSelect a = open(AppSelect.class, r);
		ListView list = (ListView) a.findViewById(R.id.app_list);
		int maps = row(list, "Maps");
		// The app already in the context is ticked when the editor reopens.
		assertTrue(list.isItemChecked(maps));
		list.getOnItemLongClickListener().onItemLongClick(list, null, maps, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The long-press offers three items; item 2 picks RouteActivity, the second installed
		// activity.
		assertEquals(3, shadowOf(d).getItems().length);
		shadowOf(d).clickOnItem(2);
		assertEquals("Maps (RouteActivity)", list.getItemAtPosition(maps).toString());
		finish(a, R.id.button_accept, r);
		ContextVars c = (ContextVars) profile().getContext(0);
		assertEquals(MAPS + ".RouteActivity", c.getActivity(0));
		// describe shows the app's label with the activity's short name in brackets.
		assertEquals("Maps (RouteActivity)", c.describe(app.getResources()));
	}

	/** The context menu's Add offers the types the profile lacks; the time editor's result joins the app context. */
	@Test
	public void addingSecondContext() {
		addAppProfile();
		// An anchor resolved from the profile's view, with true, opens the context menu instead of
		// an editor.
		main.onConditionClick(main.resolveAnchor(main.getProfileView(profile().getId()), true), 0, 0, true);
		choose(ConditionMenuItem.Add.ordinal());
		// Item 0, the app type, is missing because the profile already has it.
		assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(0));
		choose(1);
		IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(23, r.requestCode);
		TimeSelect t = open(TimeSelect.class, r);
		// Only the to time is set, 7:00, so the from end stays off.
		setTime(t, R.id.time_to, 7, 0);
		finish(t, R.id.button_accept, r);
		ContextData p = profile();
		assertTrue(p.hasContext(0));
		assertEquals(MAPS, ((ContextVars) p.getContext(0)).getPackage(0));
		ContextValue time = (ContextValue) p.getContext(1);
		assertFalse(time.isFromSet());
		// 7*60 = 420 minutes.
		assertEquals(7 * 60, time.getToMinutes(app));
	}

	/** Cancel in an editor changes nothing: an opened context stays, and a new one makes no profile. */
	@Test
	public void cancelLeavesProfile() {
		IntentForResult r = add(1);
		TimeSelect t = open(TimeSelect.class, r);
		setTime(t, R.id.time_from, 9, 30);
		finish(t, R.id.button_accept, r);

		// Reopens slot 1, the time context, for editing.
		main.onConditionClick(null, 0, 1, false);
		r = shadowOf(main).getNextStartedActivityForResult();
		t = open(TimeSelect.class, r);
		// The editor reloads the saved 9:30: its from box ticked and the hour at 9.
		assertTrue(((CheckBox) t.findViewById(R.id.time_from_on)).isChecked());
		assertEquals(9, (int) ((TimePicker) t.findViewById(R.id.time_from)).getCurrentHour());
		setTime(t, R.id.time_from, 11, 0);
		finish(t, R.id.button_cancel, r);
		// Cancel still finishes the editor, but with RESULT_CANCELED, and the profile keeps
		// 9*60+30 = 570.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(t).getResultCode());
		assertEquals(9 * 60 + 30, ((ContextValue) profile().getContext(1)).getFromMinutes(app));

		r = add(0);
		finish(open(AppSelect.class, r), R.id.button_cancel, r);
		// Cancelling a new app context adds no profile and leaves slot 0 empty in the existing
		// one.
		assertEquals(1, main.profileAdapter.getCount());
		assertFalse(profile().hasContext(0));
	}

	/** Each editor refuses to confirm what its checks catch, with its message, and stays open. */
	@Test
	public void editorsRefuseMistakes() {
		// Accepting with nothing ticked in the app list.
		AppSelect a = open(AppSelect.class, add(0));
		assertRefused(a, R.string.appselect_none);

		TimeSelect t = open(TimeSelect.class, add(1));
		// Accepting with neither time set.
		assertRefused(t, R.string.timeselect_none);
		((EditText) t.findViewById(R.id.time_from_var)).setText("WAKE");
		// A variable without its leading % is refused, with the message formatted around the text
		// entered.
		assertRefused(t, R.string.timeselect_bad_var, "WAKE");

		// Opened without a permission grant or fix, so the fields are filled by hand.
		LocSelect l = open(LocSelect.class, add(3));
		((EditText) l.findViewById(R.id.loc_lon)).setText("10");
		((EditText) l.findViewById(R.id.loc_radius)).setText("50");
		// An empty latitude with longitude 10 gives no valid point.
		assertRefused(l, R.string.locselect_bad_point);
		((EditText) l.findViewById(R.id.loc_lat)).setText("95");
		// 95 is beyond the ±90 latitude range.
		assertRefused(l, R.string.locselect_bad_point);
		((EditText) l.findViewById(R.id.loc_lat)).setText("45");
		((EditText) l.findViewById(R.id.loc_radius)).setText("0");
		// A radius of 0 is refused with its own message, once the point is valid.
		assertRefused(l, R.string.locselect_bad_radius);
		((EditText) l.findViewById(R.id.loc_radius)).setText("50");
		((CheckBox) l.findViewById(R.id.loc_gps)).setChecked(false);
		((CheckBox) l.findViewById(R.id.loc_net)).setChecked(false);
		// A valid point and radius still fail when neither GPS nor network is ticked.
		assertRefused(l, R.string.locselect_no_provider);
		// No editor returned a result, so Main still has no profile.
		assertEquals(0, main.profileAdapter.getCount());
	}

	private void assertRefused(Activity editor, int message, Object... args) {
		editor.findViewById(R.id.button_accept).performClick();
		// Idling lets the toast appear before its text is read; app.getString formats the message
		// with args so the text matches exactly.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(editor.isFinishing());
		assertEquals(app.getString(message, args), ShadowToast.getTextOfLatestToast());
	}
}
