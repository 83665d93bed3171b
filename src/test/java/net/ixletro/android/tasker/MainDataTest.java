/*
 * Exercises Main's data menus and the screens Main starts (FileSelect, Search, Settings, RunLog,
 * KidConfig, CreateKeyStore, HTMLView) under Robolectric, against a fixed data set that setUp
 * builds and saves as the app's data file. A test starts Main from the launcher intent, then
 * triggers a menu item, tab menu or action-mode menu. It builds the activity Main asked for from
 * the started intent and drives it, then hands that activity's result code and intent back with
 * receiveResult. Queued work is flushed with the statically imported idle. Outcomes are read from
 * files in the transfer, export and backup directories, the clipboard, toasts and Main's adapters.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.ixletro.android.tasker.MainUi.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.io.File;
import java.nio.file.Files;

import net.example.android.appfactory.AppFactoryStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Main's data jobs (backup, restore, share, export, import), search, settings, run log and help. */
@RunWith(RobolectricTestRunner.class)
public class MainDataTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The loaded data and the stored log are static, so they are reset before each test builds
		// its own data.
		ContextStore.releaseSlot(DataSlot.Passive, false);
		Logger.clearStoredLog();
		// Mounted because backups, transfers and exports below are written to storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// project A: profile Home (on Mondays: task Beep, flashing "Hi there"; exit: an unnamed task flashing "Bye"),
		// scene Panel; project B: task Tune; as the app's data file
		ContextStore s = new ContextStore();
		BundleVarStore beep = ContextStore.createTask();
		beep.setName("Beep");
		beep.addAction(flash("Hi there"));
		int beepId = s.addTask(beep);
		BundleVarStore bye = ContextStore.createTask();
		bye.addAction(flash("Bye"));
		// Profile id 1; the tests fetch this profile later with getProfile(1).
		ContextData home = new ContextData(1);
		home.setName("Home");
		DayCondition monday = new DayCondition();
		// Only the middle of the three sets is filled, with the single value 2.
		monday.setDays(new java.util.HashSet(), new java.util.HashSet(java.util.Arrays.asList(2)), new java.util.HashSet());
		home.setContext(2, monday);
		// Slot 0 holds Beep and slot 1 holds the unnamed task; descriptions show slot 0 after →
		// and slot 1 after ←.
		home.setTaskId(0, beepId);
		home.setTaskId(1, s.addTask(bye));
		s.addProfile(home);
		s.addScene(new Scene("Panel"));
		s.addProject(new Project("A"));
		// Profile 1 goes into project index 0 (A), as do Beep and Panel; Tune goes to index 1 (B).
		// Bye is added to no project.
		s.fileProfile(1, 0);
		s.addTaskToProject(beepId, 0);
		s.addSceneToProject("Panel", 0);
		BundleVarStore tune = ContextStore.createTask();
		tune.setName("Tune");
		s.addProject(new Project("B"));
		s.addTaskToProject(s.addTask(tune), 1);
		// Saved under AUTO_BACKUP, so that each start() loads exactly this data.
		s.saveToFile(app, ContextStore.AUTO_BACKUP);
		AppUtil.getStatePrefs(app).edit().putBoolean("dscl", true).commit();
	}

	private static Action flash(String text) {
		// Code 548 with the text as argument 0. Descriptions render it as "Flash (text, false)",
		// and Bye's unnamed task is labelled "Flash" after it.
		Action a = new Action(548);
		a.setArg(0, text);
		return a;
	}

	/** As in a fresh process: no screen has loaded the action names yet. */
	private static void forgetActionNames() throws Exception {
		// ActionSpecs keeps the names in a static field that an earlier test may already have
		// filled; setting it to null makes a screen load the names on demand.
		java.lang.reflect.Field names = ActionSpecs.class.getDeclaredField("actionNames");
		names.setAccessible(true);
		names.set(null, null);
	}

	private Main start() {
		Main main = Robolectric.buildActivity(Main.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		// Two seconds covers Main's delayed start-up work and the data load.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		return main;
	}


	/** Toasts are posted to the main looper. */
	private boolean toasted(int number) {
		// Compares against the resource string for number, after idle has run the posted toasts.
		idle();
		return ShadowToast.showedToast(ResourceStrings.get(app, number));
	}

	/**
	 * Job: back up all data to storage; leaving with changed data makes a dated backup (2 kept); once the licence is
	 * validated, that backup is restored over changed data.
	 */
	@Test
	public void backupAndRestore() throws Exception {
		// Two backups kept; settingsRunLogAndHelp edits the same "lph" setting.
		AppUtil.getPrefs(app).edit().putInt("lph", 2).commit();
		Main main = start();
		// Menu item 7, confirmed, writes userbackup.xml into the transfer directory and shows
		// toast 921.
		shadowOf(main).clickMenuItem(7);
		press(DialogInterface.BUTTON_POSITIVE);
		File backup = new File(AppUtil.transferDir(), "userbackup.xml");
		assertTrue(backup.isFile());
		assertTrue(toasted(921));

		// With the data marked changed, leaving Main writes exactly one file into backupDir.
		main.data.setChanged();
		main.onBackPressed();
		idle();
		assertEquals(1, ContextStore.backupDir().list().length);

		// Forces the second start to reload from the data file.
		ContextStore.releaseSlot(DataSlot.Passive, false);
		main = start();
		main.data.deleteProfile(1);
		// mistake: restore is refused while no licence validation is recorded
		shadowOf(main).clickMenuItem(8);
		assertTrue(toasted(1532));
		// Any recorded validation date, even 1 ms, lets restore proceed.
		AppUtil.getStatePrefs(app).edit().putLong(PrefKeys.VALIDATED_DATE, 1L).commit();
		shadowOf(main).clickMenuItem(8);
		press(DialogInterface.BUTTON_POSITIVE);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// The list offers the one dated backup written above. Picking it brings back the deleted
		// profile Home, so the profile list again has one row.
		assertEquals(1, list.getListView().getCount());
		shadowOf(list).clickOnItem(0);
		idle();
		assertEquals("Home", main.data.getProfile(1).getName());
		assertEquals(1, main.profileAdapter.getCount());
	}

	/** Job: share all data as XML (refused with a message while no app takes it) and describe it to a file. */
	@Test
	public void shareAndDescribeData() throws Exception {
		Main main = start();
		// With no app resolving the share intent, Main only toasts a message containing string
		// 1604 and starts nothing.
		shadowOf(main).clickMenuItem(46);
		idle();
		assertTrue(ShadowToast.getTextOfLatestToast().contains(ResourceStrings.get(app, 1604)));
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		// Registers one activity for ACTION_SEND of text/plain; the package and class names only
		// have to be non-empty labels.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new android.content.pm.ActivityInfo();
		ri.activityInfo.packageName = "mail";
		ri.activityInfo.name = "mail.Send";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, ri);
		shadowOf(main).clickMenuItem(46);
		// Main wraps the send intent in a chooser. Its text parses back with fromXml into data
		// that still has profile 1.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertTrue(ContextStore.fromXml(new java.io.StringReader(shared.getStringExtra(Intent.EXTRA_TEXT))).getProfile(1) != null);

		// Created so the description file can be written into it.
		AppUtil.transferDir().mkdirs();
		shadowOf(main).clickMenuItem(47);
		press(DialogInterface.BUTTON_POSITIVE);
		String descr = new String(Files.readAllBytes(new File(AppUtil.transferDir(), "datadescr.txt").toPath()), "UTF-8");
		// Layout: profile name, its context's description, "→ Beep" for the entry task, "← Flash"
		// for the unnamed exit task. Each task then gets a section with its actions numbered from
		// 1 under a two-space indent.
		assertTrue(descr.contains("Home\n" + main.data.getProfile(1).getSubContextAt(0).describe(app.getResources()) + "\n\u2192 Beep\n\u2190 Flash\n"));
		assertTrue(descr.contains("Beep\n  1. Flash (Hi there, false)\n"));

		// the app factory menu's dumps: what this device offers, and the action/event/state definitions
		shadowOf(main).clickMenuItem(37);
		// Menu items 37 and 38 write capabilities.xml and datadef.xml; only the presence of their
		// element tags is checked.
		assertTrue(new String(Files.readAllBytes(new File(AppUtil.transferDir(), "capabilities.xml").toPath()), "UTF-8").contains("<action code="));
		shadowOf(main).clickMenuItem(38);
		String def = new String(Files.readAllBytes(new File(AppUtil.transferDir(), "datadef.xml").toPath()), "UTF-8");
		assertTrue(def.contains("<event ") && def.contains("<state "));
	}

	/**
	 * Job: export a profile as XML to the clipboard, an e-mail and a file (an unnamed one too), then import the file back
	 * (a wrong file is refused); export a project to a file and import it as a new project.
	 */
	@Test
	public void exportAndImportProfile() throws Exception {
		Main main = start();
		// The export helper checks row 0, the profile Home; the XML placed on the clipboard
		// contains its name.
		export(main, ExportType.XmlToClip);
		android.content.ClipboardManager clip = (android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains("Home"));
		export(main, ExportType.XmlToEmail);
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals("text/xml", mail.getType());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Beep"));
		// A file export is named after the profile plus ".prf.xml" in exportDir.
		export(main, ExportType.XmlToSD);
		File exported = new File(ContextData.exportDir(), "Home.prf.xml");
		assertTrue(exported.isFile());
		// an unnamed profile is saved under its label
		ContextData home = main.data.getProfile(1);
		// With no name, the file takes getLabel's text. It is deleted at once so the picker below
		// lists only Home and A.
		home.setName(null);
		export(main, ExportType.XmlToSD);
		assertTrue(new File(ContextData.exportDir(), home.getLabel(app.getResources()) + ".prf.xml").delete());
		home.setName("Home");

		// the tab menu's Import opens the file picker; the picked file comes back as "path"
		main.showEntityTabMenu(EntityType.Profile.ordinal(), main.getActionBar().getTabAt(0));
		PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's items use TabMenuItem ordinals as ids.
		shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(TabMenuItem.Import.ordinal()));
		Intent open = shadowOf(main).getNextStartedActivity();
		// mistake: a file that holds no profile
		Files.write(new File(ContextData.exportDir(), "A.prf.xml").toPath(), "<Data></Data>".getBytes());
		new File(ContextData.exportDir(), "notes.txt").createNewFile();
		FileSelect picker = Robolectric.buildActivity(FileSelect.class, open).setup().get();
		ListView files = (ListView) picker.findViewById(android.R.id.list);
		// The picker lists ".." first, then only the .prf.xml files in name order; notes.txt is
		// left out. Row 1 is A.prf.xml, whose empty Data element holds no profile, so the import
		// fails and the count stays 1.
		assertEquals("[.., A.prf.xml, Home.prf.xml]", labels(files));
		shadowOf(files).performItemClick(1);
		shadowOf(main).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.import_failed)));
		assertEquals(1, main.profileAdapter.getCount());
		// A new picker from the same intent. Row 2 is Home.prf.xml, and importing it adds a second
		// profile beside the existing Home.
		picker = Robolectric.buildActivity(FileSelect.class, open).setup().get();
		shadowOf((ListView) picker.findViewById(android.R.id.list)).performItemClick(2);
		shadowOf(main).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
		assertEquals(2, main.profileAdapter.getCount());

		// a project: its tab's menu exports it to a file and imports it back as a new project
		main.projectTabs.getTabView(1).performClick();
		idle();
		main.projectTabs.getTabView(1).performClick();
		choose(ProjectMenuItem.Export.ordinal());
		choose(ExportType.XmlToSD.ordinal());
		main.projectTabs.getTabView(1).performClick();
		choose(ProjectMenuItem.Import.ordinal());
		open = shadowOf(main).getNextStartedActivity();
		picker = Robolectric.buildActivity(FileSelect.class, open).setup().get();
		// The export wrote B.prj.xml, the only file this project import offers.
		assertEquals("[.., B.prj.xml]", labels((ListView) picker.findViewById(android.R.id.list)));
		shadowOf((ListView) picker.findViewById(android.R.id.list)).performItemClick(1);
		shadowOf(main).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
		// The imported project becomes a third tab at index 2 and is selected; its one task, Tune,
		// fills the task list.
		assertEquals(3, main.projectTabs.count());
		assertEquals(2, main.projectTabs.currentIndex());
		assertEquals("B", main.data.getProject(2, "test").getName());
		assertEquals(1, main.taskAdapter.getCount());
	}

	/** Job: search finds profiles, tasks, scenes and variables by part of a name (or nothing); a picked scene is opened from Main. */
	@Test
	public void searchAndGoToResult() throws Exception {
		// Stored before start so the search has a variable to match.
		TaskerVariables.storeVar(app, "%PANELSIZE", "3", "test");
		Main main = start();
		main.findViewById(R.id.button_bottom_left).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		Search search = Robolectric.buildActivity(Search.class, open).setup().get();
		EditText query = (EditText) search.findViewById(R.id.search_text);
		ListView list = (ListView) search.findViewById(android.R.id.list);
		query.setText("zzz");
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, search.findViewById(android.R.id.empty).getVisibility());
		// Matching ignores case: "o" hits only Home, while "PAN" hits both Panel and %PANELSIZE.
		// Rows read "Type: name", and a variable also shows " = value".
		query.setText("o");
		assertEquals("[Profile: Home]", labels(list));
		query.setText("PAN");
		assertEquals("[Scene: Panel, Variable: %PANELSIZE = 3]", labels(list));
		// The result carries no intent, yet Main switches to the scene page and opens SceneEdit
		// for Panel, so the pick reaches Main outside the result.
		shadowOf(list).performItemClick(0);
		assertTrue(search.isFinishing());
		shadowOf(main).receiveResult(open, android.app.Activity.RESULT_OK, null);
		idle();
		assertEquals(EntityType.Scene, main.currentType());
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(SceneEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals("Panel", edit.getStringExtra("name"));

		// an action's text: its task opens at that action
		forgetActionNames();
		search = Robolectric.buildActivity(Search.class, open).setup().get();
		list = (ListView) search.findViewById(android.R.id.list);
		((EditText) search.findViewById(R.id.search_text)).setText("there");
		// An action row shows its task name and its 1-based position, but MacroEdit gets
		// actioncode 0, the zero-based index of that action.
		assertEquals("[Action: Beep 1: Flash (Hi there, false)]", labels(list));
		shadowOf(list).performItemClick(0);
		shadowOf(main).receiveResult(open, android.app.Activity.RESULT_OK, null);
		idle();
		edit = shadowOf(main).getNextStartedActivity();
		assertEquals(MacroEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals(main.data.getProfile(1).getTaskId(0), edit.getIntExtra("tid", -1));
		assertEquals(0, edit.getIntExtra("actioncode", -1));
	}

	/** Job: copy a profile's description to the clipboard: its contexts, its tasks and their actions. */
	@Test
	public void describeProfileToClipboard() throws Exception {
		forgetActionNames();
		Main main = start();
		export(main, ExportType.DescrToClip);
		android.content.ClipboardManager clip = (android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		// Under each task line the actions are numbered and indented by four spaces, and the text
		// has no trailing newline.
		assertEquals("Home\n" + main.data.getProfile(1).getSubContextAt(0).describe(app.getResources())
				+ "\n\u2192 Beep\n    1. Flash (Hi there, false)\n\u2190 Flash\n    1. Flash (Bye, false)",
				clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	/**
	 * Uses each item's toString in list order, joined like "[a, b]".
	 */
	private static String labels(ListView list) {
		java.util.List<Object> l = new java.util.ArrayList<Object>();
		for (int i = 0; i < list.getCount(); i++)
			l.add(list.getItemAtPosition(i));
		return l.toString();
	}

	/** Job: settings (a bad number refused; beginner mode and fewer backups acted on by Main), the run log (go to a task), a help page. */
	@Test
	public void settingsRunLogAndHelp() throws Exception {
		// Three empty backups modified 1, 2 and 3 minutes after the epoch, so their age order is
		// fixed.
		ContextStore.backupDir().mkdirs();
		for (int i = 1; i <= 3; i++) {
			File b = new File(ContextStore.backupDir(), i + ".xml");
			b.createNewFile();
			b.setLastModified(i * 60000L);
		}
		Main main = start();
		shadowOf(main).clickMenuItem(4);
		Intent open = shadowOf(main).getNextStartedActivity();
		Settings settings = Robolectric.buildActivity(Settings.class, open).setup().get();
		ViewGroup root = (ViewGroup) settings.findViewById(android.R.id.content);
		root.findViewWithTag(Settings.BEGINNER_MODE).performClick();
		EditText kept = (EditText) root.findViewWithTag("lph");
		// "two" is not a number: back is refused, Settings stays open and shows the
		// pref_backups_bad toast. "2" is then accepted.
		kept.setText("two");
		settings.onBackPressed();
		assertFalse(settings.isFinishing());
		assertTrue(toasted(R.string.pref_backups_bad));
		kept.setText("2");
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		shadowOf(main).receiveResult(open, shadowOf(settings).getResultCode(), null);
		idle();
		// After Main receives the Settings result it keeps the two newest backups and deletes
		// 1.xml. A TreeSet is used because File.list gives no fixed order.
		assertEquals("[2.xml, 3.xml]", new java.util.TreeSet<String>(java.util.Arrays.asList(ContextStore.backupDir().list())).toString());
		// With beginner mode toggled, the pager shows three pages.
		assertEquals(3, main.getPagerAdapter().getCount());

		// Three entries are logged. The list shows the newest first, so row 0 is the profile
		// entry.
		RunLog.log(app, null, RunResult.Start);
		RunLog.logTask(app, null, "Running", "Beep");
		RunLog.logProfile(app, null, RunLogEvent.Active, main.data.getProfile(1));
		shadowOf(main).clickMenuItem(26);
		open = shadowOf(main).getNextStartedActivity();
		RunLog log = Robolectric.buildActivity(RunLog.class, open).setup().get();
		ListView list = (ListView) log.findViewById(android.R.id.list);
		assertEquals(3, list.getCount());
		assertTrue(((String) list.getItemAtPosition(0)).endsWith("Profile Active Home"));
		// Row 2, the start entry, leaves the log open. Row 1, the task Beep, closes it, and its
		// result intent makes Main open MacroEdit on Beep.
		shadowOf(list).performItemClick(2);
		assertFalse(log.isFinishing());
		shadowOf(list).performItemClick(1);
		assertTrue(log.isFinishing());
		shadowOf(main).receiveResult(open, shadowOf(log).getResultCode(), shadowOf(log).getResultIntent());
		idle();
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(MacroEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals(main.data.getProfile(1).getTaskId(0), edit.getIntExtra("tid", -1));

		// The bottom-right button's choice 3 opens HTMLView; its EXTRA_PAGE is an asset path.
		main.findViewById(R.id.button_bottom_right).performClick();
		choose(3);
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(HTMLView.class.getName(), help.getComponent().getClassName());
		java.io.InputStream in = app.getAssets().open(help.getStringExtra(HTMLView.EXTRA_PAGE));
		assertTrue(new String(in.readAllBytes(), "UTF-8").contains("The main screen"));
	}

	/**
	 * Job: export a task as an app: disclaimer, KidConfig (an empty app name refused), the automatic key store made,
	 * the App Factory stand-in builds it; then the user's own key store (a short password refused) replaces the automatic one.
	 */
	@Test
	public void exportTaskAsApp() throws Exception {
		// Registers the App Factory package, so Main finds it installed.
		installFactory();
		Main main = start();
		// Switches to the task page, so the export helper's row 0 is a task.
		main.getActionBar().setSelectedNavigationItem(EntityType.Task.ordinal());
		idle();
		BundleVarStore beep = main.data.getTask(main.data.getProfile(1).getTaskId(0));
		// mistake: a task without an icon can't become an app
		export(main, ExportType.AsApp);
		assertTrue(toasted(1537));
		// With an icon set, export goes on to disclaimer_kid.html, since "dsclk" is unset in this
		// test.
		beep.setIconName("ic_beep");
		export(main, ExportType.AsApp);
		Intent disclaimer = shadowOf(main).getNextStartedActivity();
		assertEquals("disclaimer_kid.html", disclaimer.getStringExtra(HTMLView.EXTRA_PAGE));
		shadowOf(main).receiveResult(disclaimer, android.app.Activity.RESULT_OK, null);
		idle();

		Intent open = shadowOf(main).getNextStartedActivity();
		KidConfig config = Robolectric.buildActivity(KidConfig.class, open).setup().get();
		// With the name empty, button1 leaves KidConfig open and shows the kid_bad toast.
		config.findViewById(android.R.id.button1).performClick();
		assertFalse(config.isFinishing());
		assertTrue(toasted(R.string.kid_bad));
		((EditText) config.getWindow().getDecorView().findViewWithTag("name")).setText("Beeper");
		config.findViewById(android.R.id.button1).performClick();
		assertTrue(config.isFinishing());
		shadowOf(main).receiveResult(open, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
		idle();
		// The KidConfig result is stored on the task, carrying the app name and this task's id.
		assertEquals("Beeper", beep.getKidConfig().getAppName());
		assertEquals(beep.getId(), beep.getKidConfig().getTaskId());

		open = shadowOf(main).getNextStartedActivity();
		CreateKeyStore create = Robolectric.buildActivity(CreateKeyStore.class, open).setup().get();
		// Main next opens CreateKeyStore, which finishes at once with no form filled; this makes
		// the automatic key store.
		assertTrue(create.isFinishing());
		shadowOf(main).receiveResult(open, shadowOf(create).getResultCode(), null);
		idle();
		Intent build = shadowOf(main).getNextStartedActivity();
		// answer gives -1, the value of Activity.RESULT_OK. The build's "data" extra carries the
		// app name.
		assertEquals(-1, AppFactoryStandIn.answer(build));
		assertTrue(build.getStringExtra("data").contains("Beeper"));
		shadowOf(main).receiveResult(build, AppFactoryStandIn.answer(build), null);

		// "abc" is refused as too short. "secret1" is accepted and replaces the automatic key
		// store.
		assertFalse(createUserKeyStore(main, "abc").isFinishing());
		assertTrue(toasted(R.string.keystore_bad));
		createUserKeyStore(main, "secret1");
		assertFalse(KeyStores.hasAutoKeyStore(app));
		java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
		// The user store is a PKCS12 file in the transfer directory, opened with its password;
		// alias "Cert" names owner Ann.
		ks.load(new java.io.FileInputStream(new File(AppUtil.transferDir(), KeyStores.USER_NAME)), "secret1".toCharArray());
		assertTrue(((java.security.cert.X509Certificate) ks.getCertificate("Cert")).getSubjectX500Principal().getName().contains("CN=Ann"));
	}

	/**
	 * Job: export a project as an app signed with the user's own key store: its password is asked (a wrong one is
	 * refused and asked again) and the App Factory stand-in builds it; the menu's Launch App Factory does the same with all data.
	 */
	@Test
	public void exportProjectAsAppWithOwnKeyStore() throws Exception {
		installFactory();
		// With "dsclk" set, choosing export goes straight to KidConfig with no disclaimer page.
		AppUtil.getStatePrefs(app).edit().putBoolean("dsclk", true).commit();
		Main main = start();
		createUserKeyStore(main, "secret1");
		// Project index 1, B, gets an icon before it is exported.
		main.data.getProject(1, "test").setIcon(new TaskerIcon("ic_b", false));
		main.projectTabs.getTabView(1).performClick();
		idle();
		main.projectTabs.getTabView(1).performClick();
		choose(ProjectMenuItem.Export.ordinal());
		choose(ExportType.AsApp.ordinal());
		Intent open = shadowOf(main).getNextStartedActivity();
		KidConfig config = Robolectric.buildActivity(KidConfig.class, open).setup().get();
		((EditText) config.getWindow().getDecorView().findViewWithTag("name")).setText("Tune App");
		config.findViewById(android.R.id.button1).performClick();
		shadowOf(main).receiveResult(open, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
		idle();
		// After KidConfig, Main confirms and then asks for the key store password. A wrong one
		// gives a toast, starts no build and asks again.
		press(DialogInterface.BUTTON_POSITIVE);
		enter("secret2");
		assertTrue(toasted(R.string.keystore_wrong_password));
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		enter("secret1");
		Intent build = shadowOf(main).getNextStartedActivity();
		// The right password is passed to the build as "storepass".
		assertEquals("secret1", build.getStringExtra("storepass"));
		assertTrue(build.getStringExtra("data").contains("Tune App"));
		assertEquals(-1, AppFactoryStandIn.answer(build));
		shadowOf(main).receiveResult(build, AppFactoryStandIn.answer(build), null);
		// After the -1 answer, toast 339 is not shown.
		assertFalse(toasted(339));

		// Menu item 36 goes through the same confirm and password steps, and its build carries all
		// data, Home included.
		shadowOf(main).clickMenuItem(36);
		press(DialogInterface.BUTTON_POSITIVE);
		enter("secret1");
		build = shadowOf(main).getNextStartedActivity();
		assertTrue(build.getStringExtra("data").contains("Home"));
		assertEquals(-1, AppFactoryStandIn.answer(build));
	}

	private void installFactory() {
		android.content.pm.PackageInfo factory = new android.content.pm.PackageInfo();
		factory.packageName = AppFactoryStandIn.PACKAGE_NAME;
		// The version code is taken from AppFactoryStandIn.VERSION_CODE.
		factory.setLongVersionCode(AppFactoryStandIn.VERSION_CODE);
		shadowOf(app.getPackageManager()).installPackage(factory);
	}

	/** Makes the user's key store from Main's menu (item 40): owner Ann, the password typed twice. */
	private CreateKeyStore createUserKeyStore(Main main, String password) {
		shadowOf(main).clickMenuItem(40);
		Intent open = shadowOf(main).getNextStartedActivity();
		CreateKeyStore create = Robolectric.buildActivity(CreateKeyStore.class, open).setup().get();
		// The form's fields are found by tag in the decor view; the password is typed twice, into
		// "password" and "repeat".
		View form = create.getWindow().getDecorView();
		((EditText) form.findViewWithTag("owner")).setText("Ann");
		((EditText) form.findViewWithTag("password")).setText(password);
		((EditText) form.findViewWithTag("repeat")).setText(password);
		create.findViewById(android.R.id.button1).performClick();
		shadowOf(main).receiveResult(open, shadowOf(create).getResultCode(), null);
		idle();
		return create;
	}

	/** Selects the first row of the page's list and picks the export type from the action mode's export menu. */
	private static void export(Main main, ExportType type) {
		// Checking row 0 starts the action mode that holds ITEM_EXPORT. The popup it shows uses
		// ExportType ordinals as item ids.
		main.currentList().setItemChecked(0, true);
		idle();
		main.actionMode.getMenu().performIdentifierAction(EntityChoiceModeListener.ITEM_EXPORT, 0);
		PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(type.ordinal()));
		idle();
	}
}
