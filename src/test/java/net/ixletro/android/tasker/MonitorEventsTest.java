/*
 * Drives event contexts end to end: each test fills a fresh ContextStore through profile(), starts
 * the monitor with MonitorRun, then causes the event through broadcasts, sensor readings, file
 * writes or an SMS result. It then reads through ran() which profiles had their enter task queued.
 * setUp nulls static caches of ActionSpecs and EventSpecs by reflection, so every test begins as
 * if those were never loaded. start() must follow all profile() calls, because the store is saved
 * to file at start. ran() drains the ExecuteService queue, so each assertion sees only runs made
 * since the one before.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Event contexts fire their profiles through the running monitor as the user set them. */
@RunWith(RobolectricTestRunner.class)
public class MonitorEventsTest {

  private Application app;
  /**
   * One monitor per test instance; its service is created by the first intent handed on to it.
   */
  private final MonitorRun monitor=new MonitorRun();
  private ContextStore store;
  /**
   * Counter for profile ids, so the first profile gets 1, the next 2, and no two profiles in a
   * test share an id.
   */
  private int ids;

  @Before
  public void setUp() throws Exception {
    app=RuntimeEnvironment.getApplication();
    // Profiles and tasks go into this store before start() writes it where the monitor loads it.
    store=new ContextStore();
    // as in a process where only the monitor has run
    setStatic(ActionSpecs.class,"unavailableCodes");
    setStatic(EventSpecs.class,"disabledEvents");
    setStatic(EventSpecs.class,"eventNames");
  }

  /**
   * Sets a static field declared on c itself, private ones included, to null; a missing field name
   * throws and fails setUp.
   */
  private static void setStatic(Class c,String field) throws Exception {
    java.lang.reflect.Field f=c.getDeclaredField(field);
    f.setAccessible(true);
    f.set(null,null);
  }

  /** Starts the monitor on the store, then drops the runs it queued on starting. */
  private void start() throws Exception {
    monitor.start(store);
    // Without this drain, anything queued while starting would show up in the first ran() and
    // break its expected names.
    ExecuteService.takeQueuedRuns();
  }

  /** A profile with the event, whose enter task (named as the profile) sets %DONE. */
  private EventInstance profile(String name,int code) {
    ContextData p=new ContextData(++ids);
    p.setName(name);
    EventInstance e=new EventInstance(code);
    p.setContext(7,e);
    // Task slot 0 holds the enter task; naming the task after the profile lets ran() report
    // profiles by task name.
    p.setTaskId(0,store.addTask(TaskRun.task(name,TaskRun.act(547,"%DONE","1"))));
    store.addProfile(p);
    return e;
  }

  /** The profiles whose enter task was handed on to run since the last call, in order. */
  private static String ran() {
    StringBuilder names=new StringBuilder();
    for(Object o : ExecuteService.takeQueuedRuns()) {
      ExecuteService.Run r=(ExecuteService.Run)o;
      // Runs without a task are skipped, and names are joined with commas, so two runs give "A,B"
      // and none gives "".
      if(r.task!=null) names.append(names.length()>0 ? "," : "").append(r.task.getName());
    }
    return names.toString();
  }

  /**
   * The display name of argument arg of event code, read from the app's resources.
   */
  private String label(int code,int arg) { return EventSpecs.getArgName(app.getResources(),code,arg); }

  private String option(int code,int arg,int value) {
    // Looks up the string-array resource that holds the argument's options and picks entry value;
    // an index past the array's end throws.
    return ResourceStrings.getStringArray(app.getResources(),EventSpecs.getArgOptionsResource(code,arg))[value];
  }

  /**
   * Battery full and overheating (health 3) fire the events named so; an empty Card Mounted profile fires on any mount,
   * even the first one in a process where only the monitor has run, and its labels say volume and mount count.
   */
  @Test
  public void batteryAndCardEventsFire() throws Exception {
    profile("Full",205);
    profile("Hot",206);
    profile("Card",134);
    start();
    // The names are loaded explicitly here because setUp cleared the cached event names.
    EventSpecs.loadEventNames(app);
    assertEquals("Battery Full",EventSpecs.getEventLabel(205));
    assertEquals("Battery Overheating",EventSpecs.getEventLabel(206));
    assertEquals("Volume",label(134,0));
    assertEquals("Mount Count",label(134,1));

    // In BatteryManager terms status 5 is full and health 2 is good, at level 100 of 100, so only
    // the Full profile fires.
    monitor.broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status",5).putExtra("health",2).putExtra("level",100).putExtra("scale",100));
    assertEquals("Full",ran());
    // Status 3 (discharging) at 90 of 100 with health 3 (overheat) fires only Hot, not Full.
    monitor.broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status",3).putExtra("health",3).putExtra("level",90).putExtra("scale",100));
    assertEquals("Hot",ran());

    // The path comes from the data URI; mounting the same path twice fires both times, so the
    // empty profile limits neither volume nor count.
    monitor.broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file:///mnt/usb1")));
    assertEquals("Card",ran());
    monitor.broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file:///mnt/usb1")));
    assertEquals("Card",ran());
  }

  /**
   * Third-party apps' events: a Reddit message profile with no Number fires on any count, Screebl turned on fires
   * its On profile only, and a K-9 mail fires the profile that names its account where the label says Account.
   */
  @Test
  public void thirdPartyAppEventsFire() throws Exception {
    // Each package is installed in the shadow package manager, with an ApplicationInfo of the same
    // name, so lookups by package name find these apps.
    org.robolectric.shadows.ShadowPackageManager pm=shadowOf(app.getPackageManager());
    for(String pkg : new String[]{"com.gray101.redditnotify","com.keyes.screebl","com.fsck.k9"}) {
      android.content.pm.PackageInfo info=new android.content.pm.PackageInfo();
      info.packageName=pkg;
      info.applicationInfo=new android.content.pm.ApplicationInfo();
      info.applicationInfo.packageName=pkg;
      pm.installPackage(info);
    }
    // Argument 0 set to 0 is the "no Number" case, so the count of 2 below still fires.
    profile("Reddit",447).setIntArg(0,0);
    // Option 0 of argument 0 is "On", as checked below, so only the true state should fire.
    profile("ScreeblOn",424).setIntArg(0,0);
    EventInstance mail=profile("WorkMail",425);
    // Argument 2 is the Account argument, as the label check below confirms; only a mail for
    // "Work" should match.
    mail.setStringArg(2,"Work");
    start();
    assertEquals("On",option(424,0,0));
    assertEquals("Account",label(425,2));

    monitor.broadcast(new Intent("com.gray101.redditnotify.NEW_MESSAGE").putExtra("count",2));
    assertEquals("Reddit",ran());

    monitor.broadcast(new Intent(WidgetPackages.action).putExtra(WidgetPackages.EXTRA_STATE,true));
    assertEquals("ScreeblOn",ran());
    monitor.broadcast(new Intent(WidgetPackages.action).putExtra(WidgetPackages.EXTRA_STATE,false));
    // The false state is not On, so nothing is queued and ran() gives the empty string.
    assertEquals("",ran());

    // Each broadcast copies this base intent, so the extras of one mail never carry into the next.
    Intent k9=new Intent("com.fsck.k9.intent.action.EMAIL_RECEIVED",Uri.parse("email://messages/0/INBOX/7"));
    monitor.broadcast(new Intent(k9).putExtra("com.fsck.k9.intent.extra.FROM","ann@example.org").putExtra("com.fsck.k9.intent.extra.ACCOUNT","Work"));
    assertEquals("WorkMail",ran());
    monitor.broadcast(new Intent(k9).putExtra("com.fsck.k9.intent.extra.FROM","ann@example.org").putExtra("com.fsck.k9.intent.extra.ACCOUNT","Home"));
    // Account "Home" differs from the profile's "Work", so WorkMail stays quiet.
    assertEquals("",ran());
  }

  /**
   * Timestamps are given in milliseconds and scaled to nanoseconds, the unit of SensorEvent
   * timestamps; deliver() then hands on any start the reading caused.
   */
  private void accelerate(Sensor sensor,long ms,float x,float y,float z) {
    SensorManager sm=(SensorManager)app.getSystemService(android.content.Context.SENSOR_SERVICE);
    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
        .setValues(new float[]{x,y,z}).setTimestamp(ms*1000000L).build());
    monitor.deliver();
  }

  /**
   * With a stored gesture the monitor starts; a shake on the profile's axis, strong and long enough, fires the
   * Shake profile and one on another axis doesn't; a move through the recorded points fires the Gesture profile.
   */
  @Test
  public void shakeAndGestureFire() throws Exception {
    // A shadow accelerometer is registered before start, so the monitor finds one when it asks
    // SensorManager.
    Sensor acc=ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf((SensorManager)app.getSystemService(android.content.Context.SENSOR_SERVICE)).addSensor(acc);
    EventInstance shake=profile("Shake",3001);
    shake.setIntArg(0,0);
    shake.setIntArg(1,2);
    shake.setIntArg(2,2);
    EventInstance gesture=profile("Tilt",3000);
    gesture.setStringArg(0,"Tilt Right");
    // Two recorded points, one x,y,z row per line: gravity on the y axis, then on the x axis.
    gesture.setStringArg(1,"0.00, 9.81, 0.00,\n9.81, 0.00, 0.00");
    start();

    long t=1000;
    // Thirty readings 20 ms apart (600 ms in all) swing x between +16 and -16 while gravity stays
    // on y.
    for(int i=0;i<30;i++,t+=20) accelerate(acc,t,i%2==0 ? 16 : -16,9.81F,0);
    assertEquals("Shake",ran());
    // A two-second gap separates the shake from the next test movement.
    t+=2000;
    // The same kind of swing, this time on y between 26 and -6, must not fire the Shake profile.
    for(int i=0;i<30;i++,t+=20) accelerate(acc,t,0,i%2==0 ? 26 : -6,0);
    assertEquals("",ran());

    // Readings 300 ms apart go from near (0,9.8,0) through (5,7,0) to near (9.8,0,0), following
    // the recorded points.
    accelerate(acc,t+=2000,0.5F,9.7F,0.3F);
    accelerate(acc,t+=300,5,7,0);
    accelerate(acc,t+=300,9.5F,0.4F,0.2F);
    assertEquals("Tilt",ran());
    // The same end points 2000 ms apart with nothing between them fire nothing.
    accelerate(acc,t+=2000,0,9.8F,0);
    accelerate(acc,t+=2000,9.8F,0,0);
    assertEquals("",ran());
  }

  /** A Search Long Press profile switches on the screen that takes the press; a refresh with the profile gone switches it off. */
  @Test
  public void searchLongPressScreenFollowsItsProfile() throws Exception {
    profile("Search",216);
    start();
    android.content.ComponentName screen=new android.content.ComponentName(app,LongPressSearch.class);
    // Once a monitor has started with the Search profile, the LongPressSearch component is
    // enabled.
    assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED,app.getPackageManager().getComponentEnabledSetting(screen));
    // An empty store overwrites the saved one, so the refresh loads a store without the Search
    // profile.
    new ContextStore().saveToFile(app,ContextStore.AUTO_BACKUP);
    MonitorService.requestMonitorRefresh(app);
    // requestMonitorRefresh only sends an intent; deliver() hands it to the running monitor.
    monitor.deliver();
    assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,app.getPackageManager().getComponentEnabledSetting(screen));
  }

  /** File Modified on a file's path fires when it changes; File Created on a folder fires when a file appears in it. */
  @Test
  public void fileEventsFireForPathsAndFolders() throws Exception {
    File dir=new File(app.getFilesDir(),"docs");
    dir.mkdirs();
    File notes=new File(dir,"notes.txt");
    // The file is written before start so that it exists when the monitor begins to watch it.
    Files.write(notes.toPath(),"a".getBytes());
    profile("Modified",230).setStringArg(0,notes.getPath());
    profile("Created",220).setStringArg(0,dir.getPath());
    start();

    // Appending changes the watched file's content.
    Files.write(notes.toPath(),"b".getBytes(),java.nio.file.StandardOpenOption.APPEND);
    assertEquals("Modified",await());
    // A new file appearing in the watched folder is what the Created profile waits for.
    Files.write(new File(dir,"new.txt").toPath(),"c".getBytes());
    assertEquals("Created",await());
  }

  /** Waits up to ten seconds for the file observer's reports to reach the monitor, then half a second more; gives the profiles that fired. */
  private String await() throws Exception {
    java.util.Set<String> names=new java.util.TreeSet<String>();
    // Polls every 20 ms for up to 10 s; each newly seen name pulls the end in to at most 500 ms
    // from now, so a first report at 1.2 s ends the loop near 1.7 s.
    for(long end=System.currentTimeMillis()+10000;System.currentTimeMillis()<end;Thread.sleep(20)) {
      monitor.deliver();
      // Splitting "" gives one empty string, hence the isEmpty check; the TreeSet sorts names and
      // drops repeats.
      for(String n : ran().split(",")) if(!n.isEmpty() && names.add(n)) end=Math.min(end,System.currentTimeMillis()+500);
    }
    return String.join(",",names);
  }

  /**
   * An Intent Received profile on action, mime type and category Default, in either category slot, fires on an
   * intent with those, even when only the monitor has run in the process; another action doesn't.
   */
  @Test
  public void intentReceivedMatchesTypeAndCategories() throws Exception {
    EventInstance first=profile("Cat1",599), second=profile("Cat2",599);
    for(EventInstance e : new EventInstance[]{first,second}) {
      e.setStringArg(0,"org.acme.PING");
      e.setStringArg(4,"text/plain");
    }
    // Option 1 is "Default" (checked below); the first profile sets it in category slot 1, the
    // second in slot 2.
    first.setIntArg(1,1);
    second.setIntArg(2,1);
    start();
    assertEquals("Default",option(599,1,1));

    monitor.broadcast(new Intent("org.acme.PING").setType("text/plain").addCategory(Intent.CATEGORY_DEFAULT));
    // Both profiles fire, reported in the order they were added.
    assertEquals("Cat1,Cat2",ran());
    monitor.broadcast(new Intent("org.acme.PONG").setType("text/plain").addCategory(Intent.CATEGORY_DEFAULT));
    assertEquals("",ran());
  }

  /** A Send SMS action that the radio reports sent raises Text Sent with its recipient; one reported failed, Text Send Failed. */
  @Test
  public void sendSmsRaisesTextSentOrFailed() throws Exception {
    // the phone's SIM, which the default SmsManager asks the absent radio service for
    java.lang.reflect.Field sim=android.telephony.SmsManager.class.getDeclaredField("mSubId");
    sim.setAccessible(true);
    sim.setInt(android.telephony.SmsManager.getDefault(),1);
    // The recipient filter "+3161*" matches the number the action sends to below.
    profile("Sent",2005).setStringArg(0,"+3161*");
    profile("Failed",2010);
    start();
    String names="";
    // Two rounds: the first sent intent reports success, the second a generic failure.
    for(int result : new int[]{android.app.Activity.RESULT_OK,android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE}) {
      Action send=new Action(41);
      send.setArg(0,"+31612345678");
      send.setArg(1,"On my way");
      BundleVarStore t=new BundleVarStore();
      t.setName("Text");
      t.addAction(send);
      // runTask only queues the task; TaskRun.runService then carries it out, which sends the SMS
      // through the shadow SmsManager.
      ExecuteService.runTask(app,t,0,-1,-1,null,null);
      TaskRun.runService();
      // The last sent PendingIntent of the last multipart message is fired with the round's result
      // code, as the radio would report it.
      List sent=shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents();
      ((android.app.PendingIntent)sent.get(sent.size()-1)).send(app,result,null);
      monitor.deliver();
      // Each round's names end with ";", so the two rounds give "Sent;Failed;".
      names+=ran()+";";
    }
    assertEquals("Sent;Failed;",names);
  }
}
