/*
 * Robolectric tests of how plug-ins from other packages are found and used. Each test installs
 * fake edit activities and fire or query receivers in the shadow package manager, asks
 * PluginRegistry to reload, and checks the names, codes and intents it derives and the bundles it
 * cleans. Other tests check how the ActionEdit, StateEdit, EventEdit and Main screens offer, keep
 * and reopen plug-in entries. Every component a test adds is recorded, so tearDown can remove it
 * and rebuild the registry's static tables. The tests always request a reload after adding
 * components and before using the registry or an editor.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PluginRegistryTest {

  /**
   * Intent actions and extras of the plug-in protocol: edit and fire for actions, edit and query
   * for conditions. The bundle extra carries a plug-in's setting, and the breadcrumb carries the
   * caller's title.
   */
  private static final String EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
  private static final String FIRE_SETTING = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
  private static final String EDIT_CONDITION = "com.twofortyfouram.locale.intent.action.EDIT_CONDITION";
  private static final String QUERY_CONDITION = "com.twofortyfouram.locale.intent.action.QUERY_CONDITION";
  private static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
  private static final String EXTRA_BREADCRUMB = "com.twofortyfouram.locale.intent.extra.BREADCRUMB";

  private Context context;
  private ShadowPackageManager packages;
  /**
   * Components added by the current test, removed again in tearDown.
   */
  private final List<ComponentName> activities = new ArrayList<ComponentName>();
  private final List<ComponentName> receivers = new ArrayList<ComponentName>();

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    packages = shadowOf(context.getPackageManager());
  }

  /** PluginRegistry's tables are static: rebuild them without this test's plug-ins. */
  @After
  public void tearDown() {
    // Components are removed before the reload, so the rebuilt tables hold only components from
    // outside this test.
    for (ComponentName cn : activities)
      packages.removeActivity(cn);
    for (ComponentName cn : receivers)
      packages.removeReceiver(cn);
    PluginRegistry.requestReload();
    PluginRegistry.initPlugins(context);
  }

  /** Adds a labelled activity with an intent filter for the action to the package manager. */
  private ActivityInfo addActivity(String pkg, String cls, String label, String action) {
    // Records the component for tearDown, marks it exported and labels it; the label becomes the
    // name the registry reports. Returns the info so a test can change it, as
    // unusablePluginsAreRejected does with exported.
    ComponentName cn = new ComponentName(pkg, cls);
    activities.add(cn);
    ActivityInfo info = packages.addActivityIfNotPresent(cn);
    info.nonLocalizedLabel = label;
    info.exported = true;
    packages.addIntentFilterForActivity(cn, new IntentFilter(action));
    return info;
  }

  /**
   * Works like addActivity, for a receiver and without a label.
   */
  private void addReceiver(String pkg, String cls, String action) {
    ComponentName cn = new ComponentName(pkg, cls);
    receivers.add(cn);
    ActivityInfo info = packages.addReceiverIfNotPresent(cn);
    info.exported = true;
    packages.addIntentFilterForReceiver(cn, new IntentFilter(action));
  }

  /**
   * Job 4: installed action and condition plug-ins are found, named, and get edit and fire or query
   * intents; the bundle a plug-in returns is cleaned.
   */
  @Test
  public void installedPluginIsFoundNamedAndGetsEditAndFireIntents() throws Exception {
    addActivity("com.example.weather", "com.example.weather.Edit", "Weather", EDIT_SETTING);
    addReceiver("com.example.weather", "com.example.weather.Fire", FIRE_SETTING);
    addActivity("com.example.battery", "com.example.battery.Edit", "Battery & Heat", EDIT_CONDITION);
    addReceiver("com.example.battery", "com.example.battery.Query", QUERY_CONDITION);

    // The reload is requested before initPlugins, so initPlugins scans the components just added;
    // here it returns true.
    PluginRegistry.requestReload();
    assertTrue(PluginRegistry.initPlugins(context));

    // found and named, one per kind; the code is the label's hash plus the kind's base
    assertArrayEquals(new String[] {"Weather"}, PluginRegistry.getPluginNames(EventKind.Action));
    assertArrayEquals(new String[] {"Battery & Heat"}, PluginRegistry.getPluginNames(EventKind.Condition));
    assertEquals(0, PluginRegistry.getPluginCount(EventKind.Event));
    // Codes are derived, not stored: the Weather action's code is nameHash of its label plus 1000,
    // the base for actions. Both the edit class name and the label map back to that code.
    int code = PluginRegistry.getCodeByIndex(EventKind.Action, 0);
    assertEquals(AppUtil.nameHash("Weather") + 1000, code);
    assertEquals(code, PluginRegistry.editClassNameToCode(EventKind.Action, "com.example.weather.Edit"));
    assertEquals("Weather", PluginRegistry.getPluginNameByCode(EventKind.Action, code));
    // nameToCode turns the condition's label into its code, and hasCode confirms that an installed
    // plug-in owns it.
    int condCode = PluginRegistry.nameToCode(EventKind.Condition, "Battery & Heat");
    assertTrue(PluginRegistry.hasCode(EventKind.Condition, condCode));
    assertEquals(Arrays.asList("com.example.battery.Edit"),
        PluginRegistry.getActivityNamesForPackage(EventKind.Condition, "com.example.battery"));

    // edit intent: the stored bundle goes back to the plug-in (nested again), relevant-variable
    // key removed from the stored bundle itself, only local variable names kept
    Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    // The stored setting carries a flag and a relevant-variables key of the app's own.
    // createEditIntent removes that key from stored itself, sends the setting inside the bundle
    // extra without the flag at top level, and filters vars in place.
    Bundle stored = new Bundle();
    stored.putString("city", "Oslo");
    stored.putBoolean("net.ixletro.android.tasker.subbundled", true);
    stored.putString("net.ixletro.android.tasker.RELEVANT_VARIABLES", "%old");
    ReconProvider rp = new ReconProvider(stored);
    // %TEMP, in capitals, is dropped while %temp and %wind stay, and the filtered list is
    // serialized into the relevant-variables extra.
    ArrayList vars = new ArrayList(Arrays.asList("%temp", "%TEMP", "%wind"));
    Intent edit = PluginRegistry.createEditIntent(act, EventKind.Action, rp, code, vars);
    assertNotNull(edit);
    assertEquals(EDIT_SETTING, edit.getAction());
    assertEquals(new ComponentName("com.example.weather", "com.example.weather.Edit"), edit.getComponent());
    assertEquals(act.getString(R.string.app_name), edit.getStringExtra(EXTRA_BREADCRUMB));
    assertEquals("Oslo", edit.getBundleExtra(EXTRA_BUNDLE).getString("city"));
    assertFalse(edit.hasExtra("net.ixletro.android.tasker.subbundled"));
    assertFalse(stored.containsKey("net.ixletro.android.tasker.RELEVANT_VARIABLES"));
    assertEquals(Arrays.asList("%temp", "%wind"), vars);
    assertEquals(AppUtil.serializeList(vars), edit.getStringExtra(VarNameUtil.EXTRA_RELEVANT_VARS));

    // fire intent for the action, query intent for the condition
    Intent fire = PluginRegistry.getPluginIntent(context, EventKind.Action, code, null);
    assertNotNull(fire);
    assertEquals(FIRE_SETTING, fire.getAction());
    assertEquals(new ComponentName("com.example.weather", "com.example.weather.Fire"), fire.getComponent());
    assertTrue((fire.getFlags() & Intent.FLAG_FROM_BACKGROUND) != 0);
    Intent query = PluginRegistry.getPluginIntent(context, EventKind.Condition, condCode, null);
    assertEquals(QUERY_CONDITION, query.getAction());
    assertEquals("com.example.battery.Query", query.getComponent().getClassName());
    assertTrue(PluginRegistry.canEditPlugin(context, EventKind.Action, code));
    assertTrue(PluginRegistry.canEditPluginWithManager(context.getPackageManager(), EventKind.Condition, condCode));

    // the plug-in's result: the nested bundle is merged into the top level and flagged, a null
    // value becomes "<null>"
    Bundle nested = new Bundle();
    nested.putString("city", "Bergen");
    Intent result = new Intent();
    result.putExtra(EXTRA_BUNDLE, nested);
    result.putExtra("note", (String) null);
    Bundle cleaned = PluginRegistry.extractResultBundle(result);
    assertFalse(cleaned.containsKey(EXTRA_BUNDLE));
    assertEquals("Bergen", cleaned.getString("city"));
    assertEquals("<null>", cleaned.getString("note"));
    assertTrue(cleaned.getBoolean("net.ixletro.android.tasker.subbundled"));
    assertTrue(PluginRegistry.isWithinSizeLimit(cleaned));
    // A null result intent yields an empty bundle rather than null.
    assertTrue(PluginRegistry.extractResultBundle(null).isEmpty());

    // the capabilities dump names the condition in well-formed XML
    AppUtil.transferDir().mkdirs();
    String dump = ContextStore.dumpCapabilities("capabilities.xml");
    javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.File(dump));
  }

  /** An unexported edit activity is skipped; a package with two fire receivers gets no fire intent. */
  @Test
  public void unusablePluginsAreRejected() {
    // Exported is set to false on the returned info after the activity is added; the assertions
    // show that Hidden is then left out of the list.
    ActivityInfo hidden = addActivity("com.example.hidden", "com.example.hidden.Edit", "Hidden", EDIT_SETTING);
    hidden.exported = false;
    addActivity("com.example.twice", "com.example.twice.Edit", "Twice", EDIT_SETTING);
    // Twice has two fire receivers in one package: it is still listed and still gets an edit
    // intent, but getPluginIntent returns null for it.
    addReceiver("com.example.twice", "com.example.twice.FireA", FIRE_SETTING);
    addReceiver("com.example.twice", "com.example.twice.FireB", FIRE_SETTING);

    PluginRegistry.requestReload();
    PluginRegistry.initPlugins(context);

    assertArrayEquals(new String[] {"Twice"}, PluginRegistry.getPluginNames(EventKind.Action));
    int code = PluginRegistry.nameToCode(EventKind.Action, "Twice");
    assertNull(PluginRegistry.getPluginIntent(context, EventKind.Action, code, null));
    assertNotNull(PluginRegistry.createEditIntent(
        Robolectric.buildActivity(Activity.class).setup().get(), EventKind.Action, new ReconProvider(), code, null));

    // nameToCode still yields a code for a label that is not listed, but hasCode rejects that code
    // and the name lookup falls back to *Missing Plugin*.
    int missing = PluginRegistry.nameToCode(EventKind.Action, "Hidden");
    assertFalse(PluginRegistry.hasCode(EventKind.Action, missing));
    assertEquals("*Missing Plugin*", PluginRegistry.getPluginNameByCode(EventKind.Action, missing));
  }

  /** The entry labelled text in the list dialog shown now (an action chooser or a type list), clicked. */
  private static void choose(String text) {
    // Idles first, so a dialog posted by the previous step is showing. An AlertDialog gives its
    // list directly; any other dialog is taken to hold a ListView as the first child of its
    // content view. Items are compared with equals, so the entry must be a string equal to text.
    // The idle after the click lets the next dialog or result appear before the caller goes on.
    shadowOf(Looper.getMainLooper()).idle();
    Dialog d = ShadowDialog.getLatestDialog();
    ListView list = d instanceof AlertDialog ? ((AlertDialog) d).getListView()
        : (ListView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      if (text.equals(list.getAdapter().getItem(i))) {
        list.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
    throw new AssertionError("no entry " + text);
  }

  /** The plug-in's edit activity the editor opened, answering with setting city=value; the editor then left with Back. */
  private static Intent configureAndSave(Activity editor, String editClass, String value) {
    // The next activity the editor started for a result must be the plug-in's edit class. The
    // answer is RESULT_OK with city=value in the bundle extra. Back is sent as a key down and a
    // key up, and after idling the editor must be finishing with RESULT_OK; its result intent is
    // returned.
    ShadowActivity.IntentForResult edit = shadowOf(editor).getNextStartedActivityForResult();
    assertEquals(editClass, edit.intent.getComponent().getClassName());
    Bundle setting = new Bundle();
    setting.putString("city", value);
    shadowOf(editor).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra(EXTRA_BUNDLE, setting));
    editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(editor.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    return shadowOf(editor).getResultIntent();
  }

  /** Job: ActionEdit offers an installed action plug-in, keeps its setting, saves, and the task fires its receiver with it. */
  @Test
  public void pluginActionMadeInActionEditFiresItsReceiver() throws Exception {
    addActivity("com.example.weather", "com.example.weather.Edit", "Weather", EDIT_SETTING);
    addReceiver("com.example.weather", "com.example.weather.Fire", FIRE_SETTING);
    PluginRegistry.requestReload(); // as at process start
    final List<Intent> fired = new ArrayList<Intent>();
    // Collects every fire broadcast sent during the test, so the count below shows how many
    // plug-in actions fired.
    context.registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) { fired.add(i); }
    }, new IntentFilter(FIRE_SETTING), Context.RECEIVER_EXPORTED);

    ActionEdit ae = Robolectric.buildActivity(ActionEdit.class, new Intent(context, ActionEdit.class)).setup().get();
    // Picks the entry titled for code 100 first, then the plug-in by its label.
    choose(ActionSpecs.getTitleForCode(context.getResources(), 100));
    choose("Weather");
    // The setting's value is %town, a variable name that the task fills in when it fires.
    Intent result = configureAndSave(ae, "com.example.weather.Edit", "%town");
    // The saved action keeps the plug-in's code, with its package in argument 1 and its label in
    // argument 2.
    Action saved = new Action(new ElementState(result.getBundleExtra("act")));
    assertEquals(PluginRegistry.nameToCode(EventKind.Action, "Weather"), saved.getCode());
    assertEquals("com.example.weather", saved.getArg(1).getText());
    assertEquals("Weather", saved.getArg(2).getText());

    // the plug-in chosen is fired; a copy naming another package finds no plug-in of its own
    Action other = new Action(new ElementState(result.getBundleExtra("act")));
    other.setArg(1, "com.example.gone");
    BundleVarStore task = new BundleVarStore();
    task.setName("Plug");
    task.addAction(saved);
    task.addAction(other);
    // %town=Oslo, passed in as task parameters, becomes the city value in the fired bundle.
    Bundle params = new Bundle();
    params.putString("%town", "Oslo");
    ExecuteService.runTask(context, task, 0, -1, -1, null, params);
    TaskRun.runService();
    assertEquals(1, fired.size());
    assertEquals("Oslo", fired.get(0).getBundleExtra(EXTRA_BUNDLE).getString("city"));
  }

  /** Job: StateEdit and EventEdit offer installed condition and event plug-ins and keep the setting each returns. */
  @Test
  public void pluginConditionAndEventPickedInTheirEditors() {
    addActivity("com.example.hall", "com.example.hall.Edit", "Hall Sensor", EDIT_CONDITION);
    PluginRegistry.requestReload(); // as at process start

    // StateEdit offers the plug-in under the entry labelled for code 50. The first pick button
    // opens the plug-in's edit activity, and the returned setting is kept in argument 0, with the
    // package in argument 1.
    StateEdit se = Robolectric.buildActivity(StateEdit.class, new Intent(context, StateEdit.class)).setup().get();
    choose(StateTable.getLabel(context.getResources(), 50));
    choose("Hall Sensor");
    se.pickButtons[0].performClick();
    ActivationState state = new ActivationState(new ElementState(
        configureAndSave(se, "com.example.hall.Edit", "hall").getBundleExtra("scntxt")));
    assertEquals(PluginRegistry.nameToCode(EventKind.Condition, "Hall Sensor"), state.getCode());
    assertEquals("hall", state.getArg(0).getBundle().getString("city"));
    assertEquals("com.example.hall", state.getArg(1).getText());

    // An event plug-in's edit activity uses the app's own edit-event action. A reload is requested
    // again so that the new package is scanned before EventEdit opens.
    addActivity("com.example.bell", "com.example.bell.Edit", "Door Bell", "net.ixletro.android.tasker.ACTION_EDIT_EVENT");
    PluginRegistry.requestReload(); // as when a package arrives
    EventEdit ee = Robolectric.buildActivity(EventEdit.class, new Intent(context, EventEdit.class)).setup().get();
    // For events, the setting again sits in argument 0, but the label is in argument 2.
    choose(EventSpecs.getCategoryName(context.getResources(), 75));
    choose("Door Bell");
    ee.pickButtons[0].performClick();
    EventInstance event = new EventInstance(new ElementState(
        configureAndSave(ee, "com.example.bell.Edit", "door").getBundleExtra("scntxt")));
    assertEquals(PluginRegistry.nameToCode(EventKind.Event, "Door Bell"), event.getCode());
    assertEquals("door", event.getArg(0).getBundle().getString("city"));
    assertEquals("Door Bell", event.getArg(2).getText());
  }

  /** Job: Main lists a profile's plug-in condition by the plug-in's name, and a click on it opens StateEdit with it. */
  @Test
  public void mainNamesAndOpensPluginCondition() throws Exception {
    addActivity("com.example.hall", "com.example.hall.Edit", "Hall Sensor", EDIT_CONDITION);
    PluginRegistry.requestReload(); // as at process start
    // The store holds one profile whose context 4 is the plug-in condition with an empty setting
    // bundle. The profile is filed in project A and saved as the auto backup, then releaseSlot is
    // called before Main starts.
    ContextStore store = new ContextStore();
    ContextData profile = new ContextData(1);
    profile.setName("Hall");
    ActionArg[] args = {new ActionArg(5), new ActionArg(1), new ActionArg(1)};
    args[0].setBundle(new Bundle());
    profile.setContext(4, new ActivationState(PluginRegistry.nameToCode(EventKind.Condition, "Hall Sensor"), args));
    store.addProfile(profile);
    store.addProject(new Project("A"));
    store.fileProfile(1, 0);
    store.saveToFile(context, ContextStore.AUTO_BACKUP);
    ContextStore.releaseSlot(DataSlot.Passive, false);
    AppUtil.getStatePrefs(context).edit().putBoolean("dscl", true).commit();
    Main main = Robolectric.buildActivity(Main.class,
        context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
    // Idles for 800 ms so Main's posted work can run, then drains any activities it started for a
    // result, so the next one read is the editor opened by the click.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
    while (shadowOf(main).getNextStartedActivityForResult() != null)
      ;

    ArrayList<View> lines = new ArrayList<View>();
    main.getProfileView(1).findViewsWithText(lines, "Hall", View.FIND_VIEWS_WITH_TEXT);
    lines.get(0).performClick(); // the name: the profile opens
    shadowOf(Looper.getMainLooper()).idle();
    lines.clear();
    // The condition's line shows the plug-in's label rather than a code. Clicking it must start
    // StateEdit with a state whose description matches the stored one.
    main.getProfileView(1).findViewsWithText(lines, "Hall Sensor", View.FIND_VIEWS_WITH_TEXT);
    lines.get(0).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(StateEdit.class.getName(), edit.getComponent().getClassName());
    assertEquals(profile.getContext(4).describe(context.getResources()),
        new ActivationState(new ElementState(edit.getBundleExtra("scntxt"))).describe(context.getResources()));
  }

  /**
   * Returned variables: strings kept, arrays and lists numbered from 1 (a null element removes its
   * variable), other values and invalid names dropped.
   */
  @Test
  public void returnedVariablesAreExpandedAndFiltered() {
    // The stale %days2 must be removed, because the returned array holds null at that place.
    Bundle taskVars = new Bundle();
    taskVars.putString("%days2", "stale");
    PluginRegistry.putReturnedVars(returnedVars(), taskVars);

    // Traced through: %days {mon, null, wed} gives %days1=mon, removes %days2 and gives
    // %days3=wed; the %hours list gives %hours1=7 and %hours2=9. The int, the integer list and the
    // key without % are all dropped.
    assertEquals("Oslo", taskVars.getString("%city"));
    assertEquals("mon", taskVars.getString("%days1"));
    assertFalse(taskVars.containsKey("%days2"));
    assertEquals("wed", taskVars.getString("%days3"));
    assertEquals("9", taskVars.getString("%hours2"));
    assertFalse(taskVars.containsKey("%sizes1"));
    assertFalse(taskVars.containsKey("%count"));
    assertFalse(taskVars.containsKey("city"));

    // sanitizeBundle returns the keys putReturnedVars would set, leaving out the null element; a
    // bundle with no valid variable gives null.
    Bundle sane = PluginRegistry.sanitizeBundle(returnedVars());
    assertEquals(new HashSet(Arrays.asList("%city", "%days1", "%days3", "%hours1", "%hours2")), sane.keySet());
    Bundle onlyBad = new Bundle();
    Bundle bad = new Bundle();
    bad.putInt("%count", 3);
    onlyBad.putBundle(BundleUtil.EXTRA_VARIABLES, bad);
    assertNull(PluginRegistry.sanitizeBundle(onlyBad));
  }

  /**
   * Built fresh on each call, so the two checks above work on separate bundles; the variables sit
   * under BundleUtil.EXTRA_VARIABLES.
   */
  private static Bundle returnedVars() {
    Bundle vars = new Bundle();
    vars.putString("%city", "Oslo");
    vars.putString("city", "no prefix");
    vars.putStringArray("%days", new String[] {"mon", null, "wed"});
    vars.putStringArrayList("%hours", new ArrayList(Arrays.asList("7", "9")));
    vars.putInt("%count", 3);
    vars.putIntegerArrayList("%sizes", new ArrayList(Arrays.asList(4, 5)));
    Bundle returned = new Bundle();
    returned.putBundle(BundleUtil.EXTRA_VARIABLES, vars);
    return returned;
  }
}
