/*
 * Checks that Main's profile rows show in the active colour exactly the profiles the running
 * MonitorService reports as active. Each test saves profiles, starts the monitor through
 * MonitorRun, then opens Main and reads each row's name colour. setUp clears the static data slot
 * and tearDown destroys Main and the monitor, since both keep static state across tests.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.MonitorRun.state;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Main's profile rows show which profiles the running monitor holds active. */
@RunWith(RobolectricTestRunner.class)
public class ActiveProfilesTest {

  private Application app;
  private final MonitorRun monitor=new MonitorRun();
  private ActivityController<Main> main;

  @Before
  public void setUp() {
    app=RuntimeEnvironment.getApplication();
    // the loaded data is kept in a static slot between screens (and so between tests)
    ContextStore.releaseSlot(DataSlot.Passive,false);
    // The stored log is cleared so entries left by an earlier test cannot show up here.
    Logger.clearStoredLog();
  }

  @After
  public void tearDown() {
    if(main!=null) main.pause().stop().destroy();
    // the monitor's running instance is static: it goes with onDestroy
    monitor.destroy();
  }

  /** A day context of one month (0 January). */
  private static DayCondition month(int m) {
    DayCondition d=new DayCondition();
    d.setDays(Collections.singleton(m),null,null);
    return d;
  }

  /** Saves the profiles (one slot and context each, in one project) where the monitor and Main load them; starts the monitor. */
  private void start(Object... idNameSlotContext) throws Exception {
    ContextStore store=new ContextStore();
    store.addProject(new Project("Base"));
    // Arguments come in fours: id, name, context slot and context. For example,
    // (1,"OnAC",4,state(10,1)) is profile 1 with a state context in slot 4.
    for(int i=0;i<idNameSlotContext.length;i+=4) {
      ContextData p=new ContextData((Integer)idNameSlotContext[i]);
      p.setName((String)idNameSlotContext[i+1]);
      p.setContext((Integer)idNameSlotContext[i+2],(PluginEvent)idNameSlotContext[i+3]);
      store.addProfile(p);
      // Every profile is filed into project 0, "Base".
      store.fileProfile(p.getId(),0);
    }
    AppUtil.getStatePrefs(app).edit().putBoolean("dscl",true).commit();
    monitor.start(store);
  }

  /** Runs what Main posts on resume, its list refresh (1.5 s) included. */
  private void settle() {
    monitor.deliver();
    // Two seconds covers Main's 1.5 s list refresh.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
  }

  /** Opens Main as the launcher does. */
  private void open() {
    // Opened with the launcher intent so Main takes its normal start path.
    main=Robolectric.buildActivity(Main.class,app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    settle();
  }

  /** Whether the profile's row shows its name in the active colour. */
  private boolean marked(int id) {
    ProfileListAdapter a=main.get().profileAdapter;
    // Builds a fresh row for the profile's position; the name view is the first child of the row's
    // first child.
    ViewGroup row=(ViewGroup)a.getView(a.positionOf(id),null,null);
    TextView name=(TextView)((ViewGroup)row.getChildAt(0)).getChildAt(0);
    return name.getCurrentTextColor()==app.getResources().getColor(R.color.profile_active);
  }

  /** Job: Main opened while the monitor runs marks the profile active today, not the one of another month nor an event profile. */
  @Test
  public void mainMarksTheActiveProfile() throws Exception {
    // Months are 0-based; (now+1)%12 wraps December (11) to January (0).
    int now=CalendarCheck.now().get(java.util.Calendar.MONTH);
    // Profile 1 matches this month, profile 2 matches next month, and profile 3 is an event
    // profile (slot 7), so only profile 1 can be active.
    start(1,"ThisMonth",2,month(now),2,"NextMonth",2,month((now+1)%12),3,"Sms",7,new EventInstance(7));
    // The monitor's own active list is checked before Main opens, so a failure can be told apart
    // from a display fault.
    assertArrayEquals(new int[]{1},MonitorService.getActiveProfileIds());
    open();
    assertTrue(marked(1));
    assertFalse(marked(2));
    assertFalse(marked(3));
  }

  /** Job: a plug-in condition profile that the monitor activated on the plug-in's answer is listed as active. */
  @Test
  public void pluginConditionProfileIsMarked() throws Exception {
    // Registers a fake plug-in: an edit activity and a query receiver with the Locale condition
    // intent filters.
    org.robolectric.shadows.ShadowPackageManager pm=shadowOf(app.getPackageManager());
    ComponentName edit=new ComponentName("com.example.cond","com.example.cond.Edit"), query=new ComponentName("com.example.cond",MonitorContextsTest.Plugin.class.getName());
    android.content.pm.ActivityInfo info=pm.addActivityIfNotPresent(edit);
    info.exported=true;
    info.nonLocalizedLabel="Hall Sensor";
    pm.addIntentFilterForActivity(edit,new IntentFilter("com.twofortyfouram.locale.intent.action.EDIT_CONDITION"));
    pm.addReceiverIfNotPresent(query).exported=true;
    pm.addIntentFilterForReceiver(query,new IntentFilter("com.twofortyfouram.locale.intent.action.QUERY_CONDITION"));
    try {
      PluginRegistry.requestReload(); // as at process start: the monitor loads it
      // Also registered at runtime, so the query broadcast reaches an instance of it.
      app.registerReceiver(new MonitorContextsTest.Plugin(),new IntentFilter("com.twofortyfouram.locale.intent.action.QUERY_CONDITION"));
      // With answer 16 the profile comes out active, as the next assertion shows.
      MonitorContextsTest.Plugin.answer=16;
      // The condition's code is found from the plug-in's label.
      start(7,"Hall",4,state(PluginRegistry.nameToCode(EventKind.Condition,"Hall Sensor"),new Bundle()));
      assertArrayEquals(new int[]{7},MonitorService.getActiveProfileIds());
      open();
      assertTrue(marked(7));
    } finally {
      // Removes the fake plug-in and reloads the registry so later tests do not see it.
      pm.removeActivity(edit);
      pm.removeReceiver(query);
      PluginRegistry.requestReload();
      PluginRegistry.initPlugins(app);
    }
  }

  /** Job: after the monitor deactivates the profile while Main is away, Main resumed no longer marks it. */
  @Test
  public void markGoesWhenMonitorDeactivates() throws Exception {
    // A sticky battery broadcast, so anything reading the current battery state sees the device
    // plugged in at 60 of 100.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged",1).putExtra("level",60).putExtra("scale",100));
    start(1,"OnAC",4,state(10,1));
    // The power-connected broadcast makes the monitor recheck the profile's state.
    monitor.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
    open();
    assertTrue(marked(1));

    // Main is paused so the deactivation happens while it is away.
    main.pause();
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged",0).putExtra("level",60).putExtra("scale",100));
    monitor.broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
    // Resuming and settling lets Main refresh its list from the monitor.
    main.resume();
    settle();
    assertFalse(marked(1));
  }
}
