/*
 * Checks the monitor service on its own through Robolectric: each test saves a ContextStore to the
 * autobackup file, sends the start request and hands the queued starts to a ServiceController in
 * deliverStarts. Time contexts are driven by moving the default zone so that the wall clock reads
 * a chosen minute and by firing the monitor's alarms; app contexts by setting what the shadow
 * ActivityManager reports and letting the looper's timers run. handed() gathers the runs queued
 * for ExecuteService across calls, so the tests index them by their order. tearDown destroys the
 * service and puts the default zone back.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Each test starts with the monitor enabled and an empty run queue.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {

  private Application app;
  private ServiceController<MonitorService> monitor;
  private int startId;
  /**
   * The default zone from before the test, put back in tearDown because wallClockAt replaces it.
   */
  private final TimeZone zone=TimeZone.getDefault();
  /**
   * Keeps every run drained so far, so indices into it stay fixed across calls.
   */
  private final List handed=new ArrayList();

  @Before
  public void setUp() {
    app=RuntimeEnvironment.getApplication();
    MonitorService.setMonitorEnabled(app,true);
    ExecuteService.takeQueuedRuns();
  }

  @After
  public void tearDown() {
    if(monitor!=null) monitor.destroy();
    TimeZone.setDefault(zone);
  }

  /** A profile with the given contexts by slot (slot, context, slot, context...), added to the store. */
  private static ContextData profile(ContextStore store,int id,String name,Object... slotsAndContexts) {
    // Arguments come in slot and context pairs; an odd count or a value of the wrong type throws.
    ContextData p=new ContextData(id);
    p.setName(name);
    for(int i=0;i<slotsAndContexts.length;i+=2)
      p.setContext((Integer)slotsAndContexts[i],(PluginEvent)slotsAndContexts[i+1]);
    store.addProfile(p);
    return p;
  }

  /**
   * Days are Calendar.DAY_OF_WEEK values, 1 to 7; the tests use an empty set for profiles meant to
   * be always active and 8, which no day matches, for never.
   */
  private static DayCondition weekdays(Integer... days) {
    DayCondition d=new DayCondition();
    d.setDays(null,new HashSet(Arrays.asList(days)),null);
    return d;
  }

  /** A time span from one minute of the day to another, as the time context saves it. */
  private static ContextValue span(int fromMinute,int toMinute) {
    // From 600 to 660 is 10:00 to 11:00.
    ElementState s=new ElementState("Time",1);
    s.putInt("from",fromMinute);
    s.putInt("to",toMinute);
    return new ContextValue(s);
  }

  /**
   * Hands every start the app sent to the monitor, as Android does: the first creates it. False when
   * none was sent.
   */
  private boolean deliverStarts() {
    boolean any=false;
    // At most 50 starts are handed on, so a monitor that keeps starting itself cannot loop
    // forever; starts meant for other services are skipped.
    for(int n=0;n<50;n++) {
      Intent start=shadowOf(app).getNextStartedService();
      if(start==null) break;
      if(!MonitorService.class.getName().equals(start.getComponent().getClassName())) continue;
      any=true;
      if(monitor==null) monitor=Robolectric.buildService(MonitorService.class,start).create();
      monitor.withIntent(start).startCommand(0,++startId);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return any;
  }

  /** The text of the monitor's notification. */
  private String notificationText() {
    NotificationManager nm=(NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
    return String.valueOf(shadowOf(shadowOf(nm).getNotification(Integer.MAX_VALUE)).getContentText());
  }

  /**
   * The code reads the wall clock through Calendar in the default zone: this picks a zone in which
   * the clock reads the given minute of the day now.
   */
  private static void wallClockAt(int minute) {
    // Example: at UTC 23:50 (minute 1430) with 598 (9:58) wanted, (598-1430)%1440 is -832, +1440
    // and %1440 gives 608, under 720, so the zone is +10:08 and the clock reads 9:58.
    long utcMinute=Calendar.getInstance().getTimeInMillis()/60000%1440;
    long offset=((minute-utcMinute)%1440+1440)%1440;
    // Offsets past twelve hours are taken the other way round, so the offset stays within half a
    // day of UTC.
    if(offset>720) offset-=1440;
    TimeZone.setDefault(new SimpleTimeZone((int)offset*60000,"wall"));
  }

  /** Today at the given minute of the day on the wall clock. */
  private static long todayAt(int minute) {
    // Uses the current default zone, so it matches the wall clock only after wallClockAt has set
    // it.
    Calendar c=Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY,minute/60);
    c.set(Calendar.MINUTE,minute%60);
    c.set(Calendar.SECOND,0);
    c.set(Calendar.MILLISECOND,0);
    return c.getTimeInMillis();
  }

  /** The alarm the monitor set with the given action. */
  private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
    AlarmManager am=(AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
    for(ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
      if(a.operation!=null && action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
    return null;
  }

  /** Fires an alarm's broadcast and hands the starts it makes to the monitor. */
  private void fire(ShadowAlarmManager.ScheduledAlarm a) throws Exception {
    // Sending the PendingIntent broadcasts its intent; idling delivers it, and the starts that
    // follow reach the monitor.
    a.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    deliverStarts();
  }

  /** Puts the app's activity in front, as the activity manager reports it. */
  private void inFront(String pkg,String cls) {
    ActivityManager am=(ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.RunningAppProcessInfo process=new ActivityManager.RunningAppProcessInfo(pkg,1000,new String[] {pkg});
    process.importance=ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    // Both the process list and the top task are set, so either way of asking the activity manager
    // sees the same front app.
    shadowOf(am).setProcesses(Collections.singletonList(process));
    ActivityManager.RunningTaskInfo task=new ActivityManager.RunningTaskInfo();
    task.topActivity=new ComponentName(pkg,cls);
    shadowOf(am).setTasks(Collections.singletonList(task));
  }

  /** Lets the monitor's timers run for the given seconds and hands on the starts they make. */
  private void runFor(int seconds) {
    // Advances the main looper's clock by the given seconds, running every timer due in that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    deliverStarts();
  }

  /** A task of one Variable Set action, added to the store; returns its id. */
  private static int task(ContextStore store,String name) {
    BundleVarStore t=ContextStore.createTask();
    t.setName(name);
    Action set=new Action(547);
    // The action sets the variable named after the task to "done".
    set.setArg(0,"%"+name);
    set.setArg(1,"done");
    t.addAction(set);
    return store.addTask(t);
  }

  /** The app context of one app (any of its activities when cls is null). */
  private static ContextVars app(String pkg,String cls) {
    ElementState s=new ElementState("App",1);
    // Package and class go into slot 0 of the saved form; with no class, any activity of the
    // package matches.
    s.putString(ElementState.indexedKey("pkg",0),pkg);
    if(cls!=null) s.putString(ElementState.indexedKey("cls",0),cls);
    return new ContextVars(s);
  }

  /** The runs handed to ExecuteService so far in this test. */
  private List handed() {
    handed.addAll(ExecuteService.takeQueuedRuns());
    return handed;
  }

  /**
   * Job 1: enabled, the monitor starts from autobackup.xml and names the active profiles; switched
   * off, it stops, running the exit tasks of the active profiles, and doesn't start again.
   */
  @Test
  public void startsFromSavedStoreAndNamesActiveProfiles() throws Exception {
    ContextStore store=new ContextStore();
    // Always has no days and the exit task Bye; Never has day 8 and so stays inactive.
    profile(store,1,"Always",2,weekdays()).setTaskId(1,task(store,"Bye"));
    profile(store,2,"Never",2,weekdays(8));
    profile(store,3,"Also",2,weekdays());
    store.saveToFile(app,ContextStore.AUTO_BACKUP);

    MonitorService.sendStartRequest(app);
    assertTrue(deliverStarts());
    assertNotNull(shadowOf(monitor.get()).getLastForegroundNotification());
    assertEquals("Always|Also",notificationText());

    MonitorService.setMonitorEnabled(app,false);
    // With the monitor disabled, this sends it a start that makes it stop itself.
    MonitorService.startMonitorIfNeeded(app,false);
    assertTrue(deliverStarts());
    assertTrue(shadowOf(monitor.get()).isStoppedBySelf());
    monitor.destroy();
    monitor=null;
    // Only Always has an exit task, so one run is queued, for Bye.
    assertEquals(1,handed().size());
    assertEquals("Bye",((ExecuteService.Run)handed().get(0)).task.getName());
    MonitorService.sendStartRequest(app);
    // A disabled monitor gets no start intent at all.
    assertFalse(deliverStarts());
  }

  /** Job 2: a time span on a weekday becomes active at its start and inactive at its end, through the time alarms. */
  @Test
  public void timeSpanOnItsDayIsActiveBetweenItsAlarms() throws Exception {
    // The wall clock reads 9:58, two minutes before the span opens.
    wallClockAt(9*60+58);
    int today=Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    ContextStore store=new ContextStore();
    profile(store,4,"Morning",1,span(600,660),2,weekdays(today));
    store.saveToFile(app,ContextStore.AUTO_BACKUP);

    MonitorService.sendStartRequest(app);
    deliverStarts();
    String none=app.getString(R.string.no_active_profiles);
    assertEquals(none,notificationText());

    ShadowAlarmManager.ScheduledAlarm start=alarm("net.ixletro.android.tasker.ALARUM");
    assertEquals(todayAt(600),start.triggerAtTime);
    // The clock is moved to the alarm's time before it fires, so the monitor sees 10:00.
    wallClockAt(600);
    fire(start);
    assertEquals("Morning",notificationText());

    // After the start alarm, the monitor sets another with the same action, this time for the
    // span's end.
    ShadowAlarmManager.ScheduledAlarm end=alarm("net.ixletro.android.tasker.ALARUM");
    assertEquals(todayAt(660),end.triggerAtTime);
    wallClockAt(660);
    fire(end);
    assertEquals(none,notificationText());
  }

  /** Job 3: a profile for an app is active while any activity of that app is in the foreground. */
  @Test
  public void appProfileIsActiveWhileItsAppIsInFront() throws Exception {
    ContextStore store=new ContextStore();
    profile(store,5,"Maps",0,app("com.example.maps",null));
    store.saveToFile(app,ContextStore.AUTO_BACKUP);
    inFront("com.example.home","com.example.home.Launcher");

    MonitorService.sendStartRequest(app);
    deliverStarts();
    String none=app.getString(R.string.no_active_profiles);
    // Two seconds let the monitor's periodic check of the front app run.
    runFor(2);
    assertEquals(none,notificationText());

    inFront("com.example.maps","com.example.maps.SearchActivity");
    runFor(2);
    assertEquals("Maps",notificationText());

    inFront("com.example.home","com.example.home.Launcher");
    runFor(2);
    assertEquals(none,notificationText());
  }

  /**
   * Job 8: activation hands the enter task, deactivation the exit task to ExecuteService with the
   * profile's id and priority; within its cooldown the profile doesn't activate again, after it it does.
   * The app's classes are instrumented here so that their System.currentTimeMillis() follows the
   * looper clock.
   */
  @Test
  @Config(instrumentedPackages="net.ixletro.android.tasker")
  public void enterAndExitTasksRunAndCooldownHoldsBack() throws Exception {
    ContextStore store=new ContextStore();
    ContextData p=new ContextData(6);
    p.setName("Maps");
    p.setContext(0,app("com.example.maps","com.example.maps.MapActivity"));
    p.setTaskId(0,task(store,"Enter"));
    p.setTaskId(1,task(store,"Leave"));
    p.setPriority(7);
    p.setCooldown(60);
    // flags is written into the saved form and the profile rebuilt from it, so the stored profile
    // carries FLAG_PASS_ID and its runs carry the profile id 6.
    ElementState saved=p.serialize(0);
    saved.putInt("flags",ContextData.FLAG_PASS_ID);
    store.addProfile(new ContextData(saved));
    store.saveToFile(app,ContextStore.AUTO_BACKUP);

    inFront("com.example.home","com.example.home.Launcher");
    MonitorService.sendStartRequest(app);
    deliverStarts();
    inFront("com.example.maps","com.example.maps.MapActivity");
    runFor(2);
    assertEquals(1,handed().size());
    ExecuteService.Run enter=(ExecuteService.Run)handed().get(0);
    assertEquals("Enter",enter.task.getName());
    assertEquals(6,enter.profileId);
    assertEquals(7,enter.task.getPriority());
    // Mode 0 is the enter run.
    assertEquals(0,enter.mode);

    inFront("com.example.home","com.example.home.Launcher");
    runFor(2);
    assertEquals(2,handed().size());
    ExecuteService.Run exit=(ExecuteService.Run)handed().get(1);
    assertEquals("Leave",exit.task.getName());
    assertEquals(6,exit.profileId);
    assertEquals(18,exit.task.getPriority());

    // back within the cooldown: nothing
    inFront("com.example.maps","com.example.maps.MapActivity");
    // Ten seconds back in front is still inside the 60-second cooldown: no run, and no active
    // profile.
    runFor(10);
    assertEquals(2,handed().size());
    assertEquals(app.getString(R.string.no_active_profiles),notificationText());

    // the cooldown alarm ends it
    runFor(55);
    fire(alarm("net.ixletro.android.tasker.COOLORUM"));
    runFor(2);
    assertEquals("Maps",notificationText());
    assertEquals(3,handed().size());
    assertEquals("Enter",((ExecuteService.Run)handed().get(2)).task.getName());
  }

  /** Job 9: another app's task-run broadcast runs the named task, with its variables, only while external access is allowed. */
  @Test
  public void externalTaskCallRunsOnlyWithExternalAccess() throws Exception {
    ContextStore store=new ContextStore();
    task(store,"Greet");
    store.saveToFile(app,ContextStore.AUTO_BACKUP);
    MonitorService.sendStartRequest(app);
    deliverStarts();

    Intent call=new Intent("net.ixletro.android.tasker.ACTION_TASK");
    call.putExtra("task_name","Greet");
    // Variable names and values go in two parallel lists: %who is set to "world".
    call.putStringArrayListExtra("varNames",new ArrayList(Collections.singletonList("%who")));
    call.putStringArrayListExtra("varValues",new ArrayList(Collections.singletonList("world")));
    app.sendBroadcast(call);
    shadowOf(Looper.getMainLooper()).idle();
    deliverStarts();
    // Without extAccess the call queues nothing.
    assertEquals(0,handed().size());

    AppUtil.getPrefs(app).edit().putBoolean("extAccess",true).commit();
    app.sendBroadcast(call);
    shadowOf(Looper.getMainLooper()).idle();
    deliverStarts();
    assertEquals(1,handed().size());
    ExecuteService.Run run=(ExecuteService.Run)handed().get(0);
    assertEquals("Greet",run.task.getName());
    // The externally called run has mode 2.
    assertEquals(2,run.mode);
    assertEquals("world",run.vars.getString("%who"));
  }

  /** Without a readable store (none saved, or a damaged one) the monitor stops itself at once. */
  @Test
  public void withoutReadableStoreTheMonitorStopsItself() throws Exception {
    // No store file: the monitor has nothing to load.
    app.deleteFile(ContextStore.AUTO_BACKUP);
    MonitorService.sendStartRequest(app);
    assertTrue(deliverStarts());
    assertTrue(shadowOf(monitor.get()).isStoppedBySelf());
    monitor.destroy();
    monitor=null;

    FileOutputStream out=app.openFileOutput(ContextStore.AUTO_BACKUP,0);
    // A truncated XML document that cannot be read as a store.
    out.write("<Store v=\"1\"><Profile".getBytes("UTF-8"));
    out.close();
    MonitorService.sendStartRequest(app);
    assertTrue(deliverStarts());
    assertTrue(shadowOf(monitor.get()).isStoppedBySelf());
  }

  /**
   * A call naming no stored task runs the actions it carries, at its priority; a call with a
   * plug-in action, or an argument of the wrong kind, runs nothing; an app argument may name only the package.
   */
  @Test
  public void externalCallRunsItsOwnActionsButNoPluginsOrBadArguments() throws Exception {
    AppUtil.getPrefs(app).edit().putBoolean("extAccess",true).commit();
    new ContextStore().saveToFile(app,ContextStore.AUTO_BACKUP);
    MonitorService.sendStartRequest(app);
    deliverStarts();

    Bundle set=new Bundle();
    // "action" holds the action code, and arguments are keyed "arg:" followed by a position
    // counted from 1.
    set.putInt("action",547);
    set.putString("arg:1","%note");
    set.putString("arg:2","hi");
    set.putBoolean("arg:3",false);
    set.putBoolean("arg:4",false);
    Intent call=new Intent("net.ixletro.android.tasker.ACTION_TASK");
    call.putExtra("task_name","Adhoc");
    call.putExtra("task_priority",9);
    call.putExtra("action1",set);
    app.sendBroadcast(call);
    shadowOf(Looper.getMainLooper()).idle();
    deliverStarts();
    assertEquals(1,handed().size());
    BundleVarStore task=((ExecuteService.Run)handed().get(0)).task;
    assertEquals("Adhoc",task.getName());
    assertEquals(9,task.getPriority());
    assertEquals(1,task.getActionCount());
    // The "arg:1" text ends up as argument 0 of the action, one position lower than its key.
    assertEquals("%note",task.getAction(0).getStringArg(0).getValue());

    Bundle numberForText=new Bundle(set);
    // An int where the action takes text makes the call invalid.
    numberForText.putInt("arg:2",5);
    app.sendBroadcast(new Intent(call).putExtra("action1",numberForText));
    Bundle plugin=new Bundle();
    plugin.putInt("action",1000);
    app.sendBroadcast(new Intent(call).putExtra("action1",plugin));
    shadowOf(Looper.getMainLooper()).idle();
    deliverStarts();
    // Neither the wrong-kind argument nor the plug-in action queued a run, so the count is still
    // 1.
    assertEquals(1,handed().size());

    Bundle launch=new Bundle();
    launch.putInt("action",20);
    // An app argument written as "app:" followed by a package alone, with no class.
    launch.putString("arg:1","app:org.example.notes");
    launch.putString("arg:2","");
    launch.putBoolean("arg:3",false);
    app.sendBroadcast(new Intent(call).putExtra("action1",launch));
    shadowOf(Looper.getMainLooper()).idle();
    deliverStarts();
    // The second run's action holds an app argument whose package is the one named.
    assertEquals("org.example.notes",((ExecuteService.Run)handed().get(1)).task.getAction(0).getArg(0).getPackage());
  }
}
