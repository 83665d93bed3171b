/*
 * Drives Main and the Licence screen under Robolectric to check the trial countdown, key entry and
 * the check of a key against a licence server. Each test starts Main from the launcher intent with
 * launchMain, which also runs the main looper past Main's delayed start-up checks. licenceRequest
 * then takes Main's request for Licence off the shadow's queue. openedLicence builds that Licence
 * activity and keeps the request in a field, so a test can hand Licence's result back to Main.
 * Install and validation dates are written to the state preferences before Main starts, because
 * Main reads them during start-up.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import net.example.appserver.LicenceServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The licence screen and the trial check, started from Main. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86 400 000.
	 */
	private static final long DAY = 86400000L;
	private Application app;
	/**
	 * Set by openedLicence so a test can later pass Licence's result back to Main with the same
	 * intent.
	 */
	private IntentForResult request;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// static between tests: the loaded data, and errors logged by earlier tests (Main shows them at start)
		ContextStore.releaseSlot(DataSlot.Passive, false);
		// Emptied so log entries from earlier tests are not shown when Main starts.
		Logger.clearStoredLog();
	}

	/** Main started by the launcher, past its start-up checks (750 ms after onCreate). */
	private Main launchMain() {
		Main main = Robolectric.buildActivity(Main.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		// Idling for 800 ms covers the 750 ms delay with 50 ms to spare, so the start-up checks
		// have run before a test looks at Main.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		return main;
	}

	/** Main's request for the Licence screen, null when it started none. */
	private static IntentForResult licenceRequest(Main main) {
		IntentForResult started;
		// Drains every activity Main started and skips those that are not Licence, so this
		// consumes the queue; a second call returns null unless Main has started Licence again.
		while ((started = shadowOf(main).getNextStartedActivityForResult()) != null)
			if (Licence.class.getName().equals(started.intent.getComponent().getClassName()))
				return started;
		return null;
	}

	/** The Licence screen Main asked for with requestCode. */
	private Licence openedLicence(Main main, int requestCode) {
		// Asserting the request code tells the menu path (7) apart from the one Main takes on its
		// own (8, in expiredTrialExitsMain).
		request = licenceRequest(main);
		assertEquals(requestCode, request.requestCode);
		return Robolectric.buildActivity(Licence.class, request.intent).setup().get();
	}

	/** Menu item 13 (Licence) of Main's options menu. */
	private Licence openLicenceFromMenu(Main main) {
		shadowOf(main).clickMenuItem(13);
		return openedLicence(main, 7);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void typeKeyAndValidate(Licence licence, String key) {
		licence.keyInput.setText(key);
		licence.validateButton.performClick();
		// Idling runs whatever the validate click posted to the main looper, such as the refusal
		// toast.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Job: on a fresh install the trial starts (install date recorded), Main runs on and opens no licence screen. */
	@Test
	public void freshInstallRunsTrial() {
		// Taken before launch, so an install date at or after it proves Main recorded the date
		// during this start.
		long before = System.currentTimeMillis();
		Main main = launchMain();
		assertTrue(AppUtil.getStatePrefs(app).getLong(PrefKeys.INSTALL_DATE, -1) >= before);
		assertFalse(AppUtil.isLicensed());
		assertNull(licenceRequest(main));
		assertFalse(main.isFinishing());
	}

	/** Job: the Licence screen, opened from Main's menu, shows the trial days left; leaving it keeps Main. */
	@Test
	public void licenceScreenShowsDaysLeft() {
		// Two days and one minute back: the extra minute keeps the elapsed time clear of the
		// two-day boundary, and the screen is expected to read "5 " followed by string 906.
		AppUtil.getStatePrefs(app).edit().putLong(PrefKeys.INSTALL_DATE, System.currentTimeMillis() - 2 * DAY - 60000).commit();
		Main main = launchMain();
		Licence licence = openLicenceFromMenu(main);
		assertEquals("5 " + ResourceStrings.get(app, 906), text(licence, R.id.text_remaining));
		assertEquals(ResourceStrings.get(app, 1135), text(licence, R.id.text_status));

		licence.findViewById(R.id.button_exit).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(licence).getResultCode());
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertFalse(main.isFinishing());
	}

	/** Job: a key in a wrong format is refused with the code's message, and not stored. */
	@Test
	public void wrongFormatKeyRefused() {
		Licence licence = openLicenceFromMenu(launchMain());
		// Ten characters, where the accepted key in wellFormedKeyRefusedByServer has twelve once
		// its spaces are removed; the key is refused before anything is stored under "lcl".
		typeKeyAndValidate(licence, "AB1CD2EF3G");
		assertEquals(ResourceStrings.get(app, 1256), ShadowToast.getTextOfLatestToast());
		assertFalse(AppUtil.getPrefs(app).contains("lcl"));
	}

	/**
	 * Job: a well-formed key is sent to the (stand-in) licence server, refused, and the app stays unlicensed; the
	 * key is kept: after leaving and restarting, Main's start-up check sends it again and the screen shows it.
	 */
	@Test
	public void wellFormedKeyRefusedByServer() throws Exception {
		// External storage is mounted for this test only, because the key's encrypted copy, used
		// at the end of the test, is written there.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		LicenceServerStandIn server = new LicenceServerStandIn();
		try {
			// Points the licence check at the local LicenceServerStandIn instead of the default
			// server, so every request can be counted and read.
			AppUtil.getPrefs(app).edit().putString(LicenceCheckTask.PREF_SERVER, server.baseUrl()).commit();
			Licence licence = openLicenceFromMenu(launchMain());
			typeKeyAndValidate(licence, "ab1 cd2 ef3 gh4");
			// The typed key is stored in normalised form: "ab1 cd2 ef3 gh4" loses its spaces and
			// is upper-cased to "AB1CD2EF3GH4" before any reply arrives.
			assertEquals("AB1CD2EF3GH4", AppUtil.getPrefs(app).getString("lcl", null));

			String refused = app.getString(R.string.licence_refused);
			// Polls for up to 500 × 10 ms, about five seconds. The server reply comes in off the
			// main thread, so each round sleeps and then idles the main looper so the posted
			// refusal toast can run.
			for (int i = 0; i < 500 && !refused.equals(ShadowToast.getTextOfLatestToast()); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(refused, ShadowToast.getTextOfLatestToast());
			// Exactly one request shows the key was sent once; the query names the app first and
			// carries the normalised key between & separators.
			assertEquals(1, server.requests().size());
			assertTrue(server.requests().get(0).startsWith("/cgi-bin/nph-validate.cgi?app=tasker&"));
			assertTrue(server.requests().get(0).contains("&key=AB1CD2EF3GH4&"));

			assertFalse(AppUtil.getStatePrefs(app).contains(PrefKeys.VALIDATED_DATE));
			// Reloads the licence state from storage, so isLicensed reflects that no validation
			// date was recorded after the refusal.
			AppUtil.refreshLicence();
			assertFalse(AppUtil.isLicensed());
			assertEquals(ResourceStrings.get(app, 1779), text(licence, R.id.text_status));

			licence.findViewById(R.id.button_exit).performClick();
			// Clears the loaded data so the next launch reloads everything, as a new process
			// would.
			ContextStore.releaseSlot(DataSlot.Passive, false);
			Main main = launchMain();
			// No looper idling here: the loop only waits, for at most about five seconds, until
			// the start-up check's request reaches the server.
			for (int i = 0; i < 500 && server.requests().size() < 2; i++)
				Thread.sleep(10);
			assertEquals(2, server.requests().size());
			assertTrue(server.requests().get(1).contains("&key=AB1CD2EF3GH4&"));
			assertEquals("AB1CD2EF3GH4", openLicenceFromMenu(main).keyInput.getText().toString());
			assertFalse(AppUtil.getStatePrefs(app).contains(PrefKeys.VALIDATED_DATE));

			// the key's encrypted copy brings it back when the setting is lost
			AppUtil.getPrefs(app).edit().remove("lcl").commit();
			ContextStore.releaseSlot(DataSlot.Passive, false);
			launchMain();
			for (int i = 0; i < 500 && server.requests().size() < 3; i++)
				Thread.sleep(10);
			assertEquals(3, server.requests().size());
			// After the "lcl" setting was removed, the restart still sent a third request and
			// wrote the same normalised key back to the setting.
			assertEquals("AB1CD2EF3GH4", AppUtil.getPrefs(app).getString("lcl", null));
		} finally {
			server.stop();
		}
	}

	/** Job: once the trial has run out Main opens the Licence screen (request 8), and leaving it exits Main. */
	@Test
	public void expiredTrialExitsMain() {
		// Eight days back, past the trial. Main opens Licence by itself with request code 8, with
		// no menu click.
		AppUtil.getStatePrefs(app).edit().putLong(PrefKeys.INSTALL_DATE, System.currentTimeMillis() - 8 * DAY).commit();
		Main main = launchMain();
		Licence licence = openedLicence(main, 8);
		assertEquals(ResourceStrings.get(app, 314), text(licence, R.id.text_status));

		licence.findViewById(R.id.button_exit).performClick();
		assertTrue(licence.isFinishing());
		// In this state the exit button returns result code 2 rather than RESULT_OK. Passing 2
		// back to Main makes Main finish as well.
		assertEquals(2, shadowOf(licence).getResultCode());
		shadowOf(main).receiveResult(request.intent, 2, null);
		assertTrue(main.isFinishing());
	}
}
