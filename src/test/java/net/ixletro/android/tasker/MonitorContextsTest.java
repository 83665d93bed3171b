/*
 * Drives a MonitorRun over a ContextStore of profiles and checks two outputs: the profile names in
 * the monitor's notification and the task runs queued on ExecuteService. Each test builds a store,
 * adds profiles with one context each, starts the monitor, then feeds it broadcasts, location
 * fixes or accessibility events. runsOf is called once right after start to throw away the runs
 * from startup, so later calls count only the runs the following events caused. Plug-in tests add
 * fake packages to the shadow package manager and remove them again in finally, so later tests see
 * no plug-ins.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.MonitorRun.state;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MonitorContextsTest {

  private Application app;
  /**
   * JUnit makes a new test instance per test method, so every test gets its own monitor.
   */
  private final MonitorRun monitor=new MonitorRun();

  @Before
  public void setUp() {
    app=RuntimeEnvironment.getApplication();
  }

  /**
   * Set only by connectAccess; tearDown destroys it so the service does not outlive its test.
   */
  private ServiceController<MyAccessibilityService> access;

  @After
  public void tearDown() {
    if(access!=null) access.destroy();
  }

  /** The accessibility service as Android starts it once the user turns it on: created, then connected. */
  private void connectAccess() {
    access=Robolectric.buildService(MyAccessibilityService.class).create();
    // create() only runs onCreate; the connect callback is called by hand.
    access.get().onServiceConnected();
  }

  private static AccessibilityEvent accessEvent(int type,String pkg,String cls,String... texts) {
    AccessibilityEvent e=AccessibilityEvent.obtain(type);
    e.setPackageName(pkg);
    e.setClassName(cls);
    // These texts are what the click, window and notification rules match against.
    for(String t : texts) e.getText().add(t);
    return e;
  }

  /** Hands the event to the connected accessibility service, then lets the monitor handle what it sent. */
  private void deliver(AccessibilityEvent e) {
    access.get().onAccessibilityEvent(e);
    monitor.deliver();
  }

  /**
   * The notification text expected when no profile is active.
   */
  private String none() { return app.getString(R.string.no_active_profiles); }

  /** The profile names the monitor's notification shows as active. */
  private String active() {
    NotificationManager nm=(NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Reads the notification posted with id Integer.MAX_VALUE; its content text joins the active
    // names with '|', e.g. "OnAC|Low".
    return String.valueOf(shadowOf(shadowOf(nm).getNotification(Integer.MAX_VALUE)).getContentText());
  }

  /**
   * The context slot is 4 for the state profiles, 7 for the event profiles and 3 for the location
   * profile in these tests; the profile is returned so a caller can chain setTaskId.
   */
  private static ContextData profile(ContextStore store,int id,String name,int slot,PluginEvent context) {
    ContextData p=new ContextData(id);
    p.setName(name);
    p.setContext(slot,context);
    store.addProfile(p);
    return p;
  }

  /** A task of one Variable Set action, added to the store; gives its id. */
  private static int task(ContextStore store,String name) {
    return store.addTask(TaskRun.task(name,TaskRun.act(547,"%DONE","1")));
  }

  /** Takes the runs queued on ExecuteService; gives those of the named task. */
  private static java.util.List runsOf(String name) {
    java.util.List runs=new java.util.ArrayList();
    // The tests rely on each call giving only the runs queued since the previous call: a count of
    // 0 after an earlier count of 1 shows the earlier run is gone.
    for(Object o : ExecuteService.takeQueuedRuns()) {
      ExecuteService.Run r=(ExecuteService.Run)o;
      // Runs without a task are skipped rather than failing on getName.
      if(r.task!=null && name.equals(r.task.getName())) runs.add(r);
    }
    return runs;
  }

  /** An SMS_RECEIVED broadcast as the radio sends it: one GSM deliver PDU from +31641600986 saying "Meet at 6". */
  private static Intent smsReceived(String pduHex) {
    byte[] pdu=new byte[pduHex.length()/2];
    // Each pair of hex digits becomes one byte, so the string must have an even length; a pair of
    // 128 or above wraps negative in the cast, e.g. "F6" is 246 and becomes -10.
    for(int i=0;i<pdu.length;i++) pdu[i]=(byte)Integer.parseInt(pduHex.substring(2*i,2*i+2),16);
    // The pdus extra is an Object array holding one byte array per PDU, with the format extra
    // beside it.
    return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus",new Object[]{pdu}).putExtra("format","3gpp");
  }

  /** Job 4: profiles on power source, battery level, headset and Wi-Fi connected become active and inactive as the device reports them. */
  @Test
  public void stateProfilesFollowDeviceBroadcasts() throws Exception {
    ContextStore store=new ContextStore();
    profile(store,1,"OnAC",4,state(10,1));
    profile(store,2,"Low",4,state(140,0,20));
    profile(store,3,"Music",4,state(30,0));
    profile(store,4,"Home",4,state(160,"home","",""));
    // Made sticky before start, so the monitor's first read sees unplugged at 60 of 100, which
    // fits neither OnAC nor Low.
    monitor.broadcastSticky(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged",0).putExtra("level",60).putExtra("scale",100));
    monitor.start(store);
    assertEquals(none(),active());

    // Level 15 of 100 lies inside Low's range, which stateMatchingRulesByCode shows includes 20
    // and excludes 21; plugged 1 meets OnAC once POWER_CONNECTED makes the monitor read the sticky
    // battery state again.
    monitor.broadcastSticky(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged",1).putExtra("level",15).putExtra("scale",100));
    monitor.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
    assertEquals("OnAC|Low",active());

    monitor.broadcastSticky(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state",1).putExtra("microphone",1));
    assertEquals("OnAC|Low|Music",active());

    // SSID "Home" fits Home's pattern "home" regardless of case; the connection info alone does
    // nothing until the CONNECTIVITY_CHANGE broadcast below.
    android.net.wifi.WifiInfo info=org.robolectric.shadows.ShadowWifiInfo.newInstance();
    shadowOf(info).setSSID("Home");
    shadowOf(info).setBSSID("00:11:22:33:44:55");
    shadowOf((android.net.wifi.WifiManager)app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    shadowOf((android.net.ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
        org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,1,0,true,android.net.NetworkInfo.State.CONNECTED));
    monitor.broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
    assertEquals("OnAC|Low|Music|Home",active());

    // Each of the four states is undone by the same kind of signal that set it, so all profiles
    // end inactive.
    monitor.broadcastSticky(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged",0).putExtra("level",40).putExtra("scale",100));
    monitor.broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
    monitor.broadcastSticky(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state",0));
    shadowOf((android.net.ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    monitor.broadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
    assertEquals(none(),active());
  }

  /** Job 5: an SMS-received profile fires its task once per matching SMS, with the message in its variables. */
  @Test
  public void smsEventProfileFiresOncePerMatchingMessage() throws Exception {
    ContextStore store=new ContextStore();
    EventInstance sms=new EventInstance(7);
    // Argument 1 takes a sender pattern with a trailing wildcard and argument 2 a body pattern
    // with a leading one.
    sms.setIntArg(0,2);
    sms.setStringArg(1,"+3164*");
    sms.setStringArg(2,"*at 6");
    profile(store,5,"Sms",7,sms).setTaskId(0,task(store,"OnSms"));
    monitor.start(store);
    // Throws away any runs from start so the count below comes only from the three broadcasts.
    runsOf("OnSms");

    String pdu="00040B911346610089F600009930925161958009CD72990E0AD34136";
    monitor.broadcast(smsReceived(pdu));
    // The altered copy is expected not to match, so three broadcasts give two runs.
    monitor.broadcast(smsReceived(pdu.replace("1346610089F6","1446610089F6")));
    monitor.broadcast(smsReceived(pdu));

    java.util.List runs=runsOf("OnSms");
    assertEquals(2,runs.size());
    // The last run carries the sender in %par2 and the body in %par3; the same values also land in
    // the global variables read by index below.
    android.os.Bundle vars=((ExecuteService.Run)runs.get(runs.size()-1)).vars;
    assertEquals("+31641600986",vars.getString("%par2"));
    assertEquals("Meet at 6",vars.getString("%par3"));
    assertEquals("+31641600986",TaskerVariables.getValueByIndex(app,77));
    assertEquals("Meet at 6",TaskerVariables.getValueByIndex(app,79));
  }

  /** Job 6: a location context becomes active when the network provider reports a fix inside its radius. */
  @Test
  public void locationProfileActiveOnFixInsideRadius() throws Exception {
    ElementState loc=new ElementState("Loc",1);
    loc.putString("lat","52.37");
    loc.putString("lon","4.89");
    loc.putInt("rad",200);
    // Radius 200 is compared with the fix distance; only the network provider is enabled below,
    // matching the net flag.
    loc.putBoolean("net",true);
    ContextStore store=new ContextStore();
    profile(store,6,"Home",3,new ContextProfile(loc));
    LocationManager lm=(LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER,true);
    monitor.start(store);

    // 0.03 degrees of latitude is about 3.3 km away, far outside 200, so the profile stays
    // inactive.
    shadowOf(lm).simulateLocation(fix(52.40,4.89));
    monitor.deliver();
    assertEquals(none(),active());
    // Offsets of 0.0005 degrees are about 56 m north and 34 m east at this latitude, about 65 m in
    // all, well inside 200.
    shadowOf(lm).simulateLocation(fix(52.3705,4.8905));
    monitor.deliver();
    assertEquals("Home",active());
  }

  private static Location fix(double lat,double lon) {
    Location l=new Location(LocationManager.NETWORK_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setAccuracy(30);
    // The fix is stamped with the current time, so it is not older than the test itself.
    l.setTime(System.currentTimeMillis());
    return l;
  }

  /** A plug-in's query receiver: answers with the code set here, returning %room. */
  public static class Plugin extends BroadcastReceiver {
    /**
     * Set by the test before it triggers a query; 16 activates the condition and fires the event,
     * 17 deactivates and does not fire, as the plug-in tests assert.
     */
    static int answer;
    /**
     * The last setting bundle a query carried, so a test can check what the monitor sent.
     */
    static Bundle got;
    @Override public void onReceive(Context c,Intent i) {
      got=i.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
      Bundle vars=new Bundle();
      vars.putString("%room","hall");
      // getResultExtras(true) creates the result extras if none exist, so the variables bundle
      // always has a place to go.
      getResultExtras(true).putBundle(BundleUtil.EXTRA_VARIABLES,vars);
      setResultCode(answer);
    }
  }

  /** Installs a plug-in: its edit activity (for the edit action) and its query receiver. */
  private static void install(org.robolectric.shadows.ShadowPackageManager pm,String pkg,String label,String editAction) {
    // The exported edit activity's label is the name nameToCode looks the plug-in up by, so
    // install must run before a code is taken.
    android.content.pm.ActivityInfo info=pm.addActivityIfNotPresent(new ComponentName(pkg,pkg+".Edit"));
    info.exported=true;
    info.nonLocalizedLabel=label;
    // The edit action sets the kind: the condition plug-in gets EDIT_CONDITION, the event plug-in
    // ACTION_EDIT_EVENT.
    pm.addIntentFilterForActivity(new ComponentName(pkg,pkg+".Edit"),new IntentFilter(editAction));
    pm.addReceiverIfNotPresent(new ComponentName(pkg,Plugin.class.getName())).exported=true;
    pm.addIntentFilterForReceiver(new ComponentName(pkg,Plugin.class.getName()),new IntentFilter("com.twofortyfouram.locale.intent.action.QUERY_CONDITION"));
  }

  private void requestQuery(String pkg) {
    // The activity extra names the plug-in's edit activity, by which the monitor finds which
    // plug-in asks to be queried.
    monitor.broadcast(new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY").putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY",pkg+".Edit"));
  }

  /**
   * Job 7: a plug-in condition is queried at start and when it asks for it, and its answer activates and deactivates
   * the profile (with the variables it returned); a plug-in event fires its profile when it answers that it happened.
   */
  @Test
  public void pluginConditionAndEventAnswersActivateProfiles() throws Exception {
    org.robolectric.shadows.ShadowPackageManager pm=shadowOf(app.getPackageManager());
    install(pm,"com.example.cond","Hall Sensor","com.twofortyfouram.locale.intent.action.EDIT_CONDITION");
    install(pm,"com.example.evt","Door Bell","net.ixletro.android.tasker.ACTION_EDIT_EVENT");
    try {
      PluginRegistry.requestReload(); // as at process start: the monitor loads it
      // Registered at run time so QUERY_CONDITION broadcasts reach Plugin inside Robolectric.
      app.registerReceiver(new Plugin(),new IntentFilter("com.twofortyfouram.locale.intent.action.QUERY_CONDITION"));
      Bundle setting=new Bundle();
      setting.putString("room","hall");
      // stored as the plug-in's edit result is
      setting=PluginRegistry.extractResultBundle(new Intent().putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE",setting));
      ContextStore store=new ContextStore();
      // nameToCode looks up by kind and label, so the code exists only because the package was
      // installed above.
      profile(store,7,"Cond",4,state(PluginRegistry.nameToCode(EventKind.Condition,"Hall Sensor"),setting)).setTaskId(0,task(store,"OnCond"));
      EventInstance ring=new EventInstance(PluginRegistry.nameToCode(EventKind.Event,"Door Bell"));
      ring.setBundleArg(0,setting);
      profile(store,8,"Bell",7,ring).setTaskId(0,task(store,"OnBell"));
      // Set before start, so the query sent at start is answered as satisfied.
      Plugin.answer=16;
      monitor.start(store);
      // The query carried the stored setting back to the plug-in.
      assertEquals("hall",Plugin.got.getString("room"));
      assertEquals("Cond",active());
      java.util.List runs=runsOf("OnCond");
      assertEquals(1,runs.size());
      // The enter task ran once, with the plug-in's returned variable in its run.
      assertEquals("hall",((ExecuteService.Run)runs.get(0)).vars.getString("%room"));

      requestQuery("com.example.evt");
      assertEquals(1,runsOf("OnBell").size());
      // The event fired once on 16; with 17 neither the event nor the condition holds.
      Plugin.answer=17;
      requestQuery("com.example.evt");
      requestQuery("com.example.cond");
      assertEquals(0,runsOf("OnBell").size());
      assertEquals(none(),active());
    } finally {
      // In finally, so a failed assertion still leaves no fake plug-ins for later tests.
      uninstall(pm,"com.example.cond","com.example.evt");
    }
  }

  private void uninstall(org.robolectric.shadows.ShadowPackageManager pm,String... pkgs) {
    for(String pkg : pkgs) {
      pm.removeActivity(new ComponentName(pkg,pkg+".Edit"));
      pm.removeReceiver(new ComponentName(pkg,Plugin.class.getName()));
    }
    // Reloads from the package manager after removal, so the registry no longer knows these
    // plug-ins.
    PluginRegistry.requestReload();
    PluginRegistry.initPlugins(app);
  }

  /** Job: a condition plug-in installed while the monitor runs is known once its package arrives, and its answer activates the profile. */
  @Test
  public void pluginInstalledWhileMonitorRunsIsQueried() throws Exception {
    org.robolectric.shadows.ShadowPackageManager pm=shadowOf(app.getPackageManager());
    try {
      PluginRegistry.requestReload();
      app.registerReceiver(new Plugin(),new IntentFilter("com.twofortyfouram.locale.intent.action.QUERY_CONDITION"));
      ContextStore store=new ContextStore();
      // The code is taken before the plug-in is installed; the test expects the profile built with
      // it to activate once the package arrives.
      profile(store,7,"Cond",4,state(PluginRegistry.nameToCode(EventKind.Condition,"Hall Sensor"),new Bundle()));
      Plugin.answer=16;
      monitor.start(store);
      // No plug-in is known yet, so nothing answers the query and no profile is active despite
      // answer 16.
      assertEquals(none(),active());
      install(pm,"com.example.cond","Hall Sensor","com.twofortyfouram.locale.intent.action.EDIT_CONDITION");
      // PACKAGE_ADDED with the package URI and a uid is what makes the running monitor learn of
      // the new plug-in before the query.
      monitor.broadcast(new Intent("android.intent.action.PACKAGE_ADDED",android.net.Uri.parse("package:com.example.cond")).putExtra(Intent.EXTRA_UID,10123));
      requestQuery("com.example.cond");
      assertEquals("Cond",active());
    } finally {
      uninstall(pm,"com.example.cond");
    }
  }

  /**
   * Builds a String array from varargs so the matches calls stay short.
   */
  private static String[] v(String... values) { return values; }

  /** The state rules: a choice among flags (0 any), on/off, From-To levels, wifi patterns, flags without arguments; only changes are reported. */
  @Test
  public void stateMatchingRulesByCode() {
    ActivationState usb=state(10,2), anyPower=state(10,0);
    // matches reports whether the active state changed, not whether it fits: choice 2 stays
    // inactive here and gives false.
    assertEquals(false,usb.matches(app,v("true"),v("false"),v("false")));
    assertEquals(true,anyPower.matches(app,v("true"),v("false"),v("false")));
    // Gives false because anyPower stays active: a true third array still fits choice 0, so
    // nothing changes.
    assertEquals(false,anyPower.matches(app,v("false"),v("false"),v("true")));
    assertEquals(true,anyPower.isActive());
    usb.matches(app,v("false"),v("true"),null);
    assertEquals(true,usb.isActive());

    ActivationState screenOff=state(123,0);
    screenOff.matches(app,v("false"),null,null);
    assertEquals(true,screenOff.isActive());
    // A null first array makes the state inactive.
    screenOff.matches(app,null,null,null);
    assertEquals(false,screenOff.isActive());

    ActivationState low=state(140,0,20);
    // The bound is inclusive: 20 is active, 21 is not.
    low.matches(app,v("20"),null,null);
    assertEquals(true,low.isActive());
    low.matches(app,v("21"),null,null);
    assertEquals(false,low.isActive());

    ActivationState home=state(160,"home/office","","192.168.*");
    home.matches(app,v("\"Office\"","00:11:22:33:44:55","192.168.1.7"),null,null);
    assertEquals(true,home.isActive());
    home.matches(app,v("\"Office\"","00:11:22:33:44:55","10.0.0.7"),null,null);
    assertEquals(false,home.isActive());
    // A one-element array lacking BSSID and IP still matches, so missing fields are not checked
    // against their patterns.
    home.matches(app,v("\"Home\""),null,null);
    assertEquals(true,home.isActive());
    home.matches(app,null,null,null);
    assertEquals(false,home.isActive());

    // A state without arguments follows its first value directly.
    ActivationState airplane=state(100);
    airplane.matches(app,v("true"),null,null);
    assertEquals(true,airplane.isActive());
    airplane.matches(app,v("false"),null,null);
    assertEquals(false,airplane.isActive());
  }

  /**
   * An option argument at a first choice "Any" fits every value, one at a first choice that is no "Any" only its own;
   * Cells Near holds on any of its lines; a context describes its options by their texts and its switches that are on
   * by their labels.
   */
  @Test
  public void optionAnyCellLinesAndDescriptions() {
    ActivationState anyUsb=state(150,0), audioUsb=state(150,1);
    // Option 0 accepts value 3; option 1 rejects it.
    assertEquals(true,anyUsb.matches(app,v("3"),null,null));
    assertEquals(false,audioUsb.matches(app,v("3"),null,null));
    EventInstance anyWindow=new EventInstance(463), locked=new EventInstance(426), happened=new EventInstance(463), unlocked=new EventInstance(426);
    anyWindow.setIntArg(1,0);
    happened.setIntArg(1,2);
    locked.setIntArg(0,0);
    unlocked.setIntArg(0,1);
    assertEquals(true,anyWindow.matches(happened,app,null));
    assertEquals(false,locked.matches(unlocked,app,null));

    // The cell list is newline-separated and matches when the reported cell equals any one line.
    ActivationState near=state(7,"GSM:1.2\nGSM:3.4","");
    near.matches(app,v("GSM:3.4"),null,null);
    assertEquals(true,near.isActive());
    near.matches(app,v("GSM:5.6"),null,null);
    assertEquals(false,near.isActive());

    android.content.res.Resources res=app.getResources();
    // Both name tables are loaded first because describe takes its names from them.
    StateTable.initNames(app);
    EventSpecs.loadEventNames(app);
    // The expected text is the state name, the text option, "Any" for the empty one, then the
    // label of the one switch that is on.
    assertEquals(StateTable.getNameFor(4)+", Car, Any, "+ResourceStrings.get(app,1913),state(4,"Car","",0,true,false,false,false).describe(res));
    assertEquals(EventSpecs.getEventLabel(426)+", Unlocked",unlocked.describe(res));
  }

  /**
   * A new-notification profile for one app fires when that app posts a notification with a title, which %NTITLE
   * then holds; another app's notification, an untitled one and a toast don't fire. A click on the posted
   * notification in the status bar fires a notification-click profile for that app.
   */
  @Test
  public void notificationProfilesFireForTheirAppsNotifications() throws Exception {
    ContextStore store=new ContextStore();
    EventInstance posted=new EventInstance(461);
    // The app argument is a package plus label; the posting app must be that package.
    posted.setAppArg(0,"com.example.mail","","Mail");
    profile(store,9,"Mail",7,posted).setTaskId(0,task(store,"OnMail"));
    EventInstance clicked=new EventInstance(2000);
    clicked.setAppArg(0,"com.example.mail","","Mail");
    profile(store,10,"MailClick",7,clicked).setTaskId(0,task(store,"OnMailClick"));
    connectAccess();
    monitor.start(store);
    // Throws away any startup runs so the counts below come only from the delivered events.
    runsOf("OnMail");

    android.app.Notification n=new android.app.Notification.Builder(app,"mail").setContentTitle("3 new messages").build();
    AccessibilityEvent e=accessEvent(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED,"com.example.mail","android.app.Notification","Mail: 3 new messages");
    // The Notification is attached as parcelable data; its title is what ends up in the variable
    // read below.
    e.setParcelableData(n);
    deliver(e);
    assertEquals(1,runsOf("OnMail").size());
    assertEquals("3 new messages",TaskerVariables.getValueByIndex(app,61));

    // Another package, no text at all and a toast class give no run.
    deliver(accessEvent(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED,"com.example.chat","android.app.Notification","Hi"));
    deliver(accessEvent(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED,"com.example.mail","android.app.Notification"));
    deliver(accessEvent(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED,"com.example.mail","android.widget.Toast$TN","Sent"));
    assertEquals(0,runsOf("OnMail").size());

    deliver(accessEvent(AccessibilityEvent.TYPE_VIEW_CLICKED,"com.android.systemui","android.widget.FrameLayout","Hi"));
    // Only this click's text starts with the app label and holds the title posted earlier, so
    // exactly one click run results.
    deliver(accessEvent(AccessibilityEvent.TYPE_VIEW_CLICKED,"com.android.systemui","android.widget.FrameLayout","Mail, 3 new messages"));
    assertEquals(1,runsOf("OnMailClick").size());
  }

  /**
   * A button-click profile on a text, for clicks of any element, fires on a click of a view with that text, not on a
   * long click or another text.
   */
  @Test
  public void buttonClickProfileFiresOnClickOfItsText() throws Exception {
    ContextStore store=new ContextStore();
    EventInstance click=new EventInstance(462);
    // The trailing wildcard lets "Send now" match.
    click.setStringArg(0,"Send*");
    click.setIntArg(2,1);
    profile(store,11,"Send",7,click).setTaskId(0,task(store,"OnSend"));
    connectAccess();
    monitor.start(store);
    runsOf("OnSend");

    deliver(accessEvent(AccessibilityEvent.TYPE_VIEW_CLICKED,"com.example.mail","android.widget.Button","Send now"));
    assertEquals(1,runsOf("OnSend").size());
    // A long click and a click on other text give no run.
    deliver(accessEvent(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED,"com.example.mail","android.widget.Button","Send now"));
    deliver(accessEvent(AccessibilityEvent.TYPE_VIEW_CLICKED,"com.example.mail","android.widget.Button","Cancel"));
    assertEquals(0,runsOf("OnSend").size());
  }

  /** A new-window profile for full-screen windows with a title fires when such a window opens; every new window sets %WIN. */
  @Test
  public void newWindowProfileFiresAndSetsWin() throws Exception {
    ContextStore store=new ContextStore();
    EventInstance window=new EventInstance(463);
    window.setStringArg(0,"Downloads");
    // Argument 1 set to 2 asks for full-screen windows, so the event below must be marked full
    // screen.
    window.setIntArg(1,2);
    profile(store,12,"Downloads",7,window).setTaskId(0,task(store,"OnDownloads"));
    connectAccess();
    monitor.start(store);
    runsOf("OnDownloads");

    AccessibilityEvent e=accessEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,"com.android.documentsui","android.app.Activity","Downloads");
    e.setFullScreen(true);
    deliver(e);
    assertEquals(1,runsOf("OnDownloads").size());
    // The opened window's title is stored as a variable, read here by index.
    assertEquals("Downloads",TaskerVariables.getValueByIndex(app,100));

    // A dialog window that is not marked full screen sets no run for this profile.
    deliver(accessEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,"com.android.documentsui","android.app.AlertDialog","Downloads"));
    assertEquals(0,runsOf("OnDownloads").size());
  }
}
