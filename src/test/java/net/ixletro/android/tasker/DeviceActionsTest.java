/*
 * Drives device-facing actions through the same queue the app itself uses. Each test builds
 * actions with TaskRun.act, and runTask wraps them in a task named T, queues it with
 * ExecuteService.runTask and has TaskRun.runService work through the queue. The tests then check
 * the Robolectric shadows of the audio, notification, vibrator, camera, settings, widget and
 * package services. The run log file that runTask reads back is the shared record of failures: a
 * failing step appears as task name, a dot, its one-based position, its action code and "Err".
 * Variables passed in the Bundle are locals of that one run only.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.TaskRun.act;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** Alert, app, audio, settings and display actions in tasks run by ExecuteService. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest {

  /**
   * This one Robolectric application is both the context handed to the service and the owner of
   * the system services that the assertions read.
   */
  private final Application app=RuntimeEnvironment.getApplication();

  /** Runs the actions as one task (each continuing on error) with the local variables; gives the run log. */
  private String runTask(Bundle vars,Action... actions) throws Exception {
    BundleVarStore task=new BundleVarStore();
    task.setName("T");
    for(Action a:actions) {
      // Every action continues on error, so one failing step cannot hide what later steps do; the
      // failure is still written to the log.
      a.setContinueOnError(true);
      task.addAction(a);
    }
    // Queuing only records the task; nothing runs until runService works through the queue on the
    // next line.
    ExecuteService.runTask(app,task,0,-1,-1,null,vars);
    TaskRun.runService();
    File log=new File(app.getFilesDir(),RunLog.FILE_NAME);
    // When no log file has been written, an empty string is returned, so assertions on the log see
    // no lines rather than an exception.
    return log.exists() ? new String(Files.readAllBytes(log.toPath()),StandardCharsets.UTF_8) : "";
  }

  @Test
  public void volumesAreSetAndClampedAndSilentModeSetsTheRinger() throws Exception {
    AudioManager am=(AudioManager)app.getSystemService("audio");
    Bundle vars=new Bundle();
    vars.putString("%level","4");
    // The level comes from the local %level, so a music volume of 4 shows the argument was
    // expanded; 255 is above any stream maximum, which is why the alarm volume is expected to
    // equal getStreamMaxVolume and not 255.
    String log=runTask(vars,act(307,"%level",false,false),act(303,255,false,false),act(310,1));
    assertFalse(log,log.contains("Err"));
    assertEquals(4,am.getStreamVolume(AudioManager.STREAM_MUSIC));
    assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM),am.getStreamVolume(AudioManager.STREAM_ALARM));
    // The third action's argument 1 is expected to leave the ringer in vibrate mode, not fully
    // silent.
    assertEquals(AudioManager.RINGER_MODE_VIBRATE,am.getRingerMode());
  }

  @Test
  public void notifyPostsTitleAndTextAndCancelRemovesIt() throws Exception {
    NotificationManager nm=(NotificationManager)app.getSystemService("notification");
    Bundle vars=new Bundle();
    vars.putString("%who","Ann");
    // The two notifications have different titles and stay separate, so the count is 2; the second
    // one is the notification left after the cancel below.
    runTask(vars,act(523,"Hello","from %who","",2,true,3),act(523,"Other","x","",0,false,3));
    assertEquals(2,shadowOf(nm).size());
    // The notification id is AppUtil.nameHash of the title, the same title the cancel action is
    // given.
    Notification n=shadowOf(nm).getNotification(AppUtil.nameHash("Hello"));
    assertEquals("Hello",n.extras.getString(Notification.EXTRA_TITLE));
    // %who is a local of this run and is expanded in the text before the notification is posted.
    assertEquals("from Ann",n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertTrue((n.flags&Notification.FLAG_ONGOING_EVENT)!=0);
    // a bad vibrate pattern fails the action
    String log=runTask(null,act(779,"Hello",true),act(62,"100,0"));
    // Only "Other" remains, so the cancel matched on the title "Hello" alone.
    assertEquals(1,shadowOf(nm).size());
    assertEquals("Other",shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    // "T.2" is the task name and the one-based position of the failing action; 62 is its code.
    assertTrue(log,log.contains("Action T.2 62 Err"));
  }

  @Test
  public void vibrationTorchAndTonesReachTheDevice() throws Exception {
    CameraManager cm=(CameraManager)app.getSystemService("camera");
    CameraCharacteristics flash=ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE,true);
    // Camera "0" has no flash, so the torch has to pass it over and light camera "1", whose
    // characteristics report FLASH_INFO_AVAILABLE.
    shadowOf(cm).addCamera("0",ShadowCameraCharacteristics.newCameraCharacteristics());
    shadowOf(cm).addCamera("1",flash);
    final List<Integer> written=new ArrayList<>();
    // The listener records the byte count of every AudioTrack write, so the list gets one entry
    // per write.
    ShadowAudioTrack.OnAudioDataWrittenListener listener=new ShadowAudioTrack.OnAudioDataWrittenListener() {
      public void onAudioDataWritten(android.media.AudioTrack t,byte[] data,android.media.AudioFormat f) { written.add(data.length); }
    };
    ShadowAudioTrack.addAudioDataListener(listener);
    // morse "e t": dot + 3-dot letter gap, 4-dot word gap, dash + letter gap; 100% speed is a 60 ms dot
    String log=runTask(null,act(61,300),act(511,true),act(171,1000,20,50,3),act(172,"e t",800,100,50,3));
    // The listener list is static, so the listener is removed before the assertions; otherwise it
    // would keep collecting writes from later tests.
    ShadowAudioTrack.removeAudioDataListener(listener);
    assertFalse(log,log.contains("Err"));
    assertEquals(300,shadowOf((Vibrator)app.getSystemService("vibrator")).getMilliseconds());
    // The audio writes expected below are 882 bytes (441 two-byte samples, or 20 ms at 22050 Hz)
    // and then the morse write: 4+4+6 = 14 dots of 60 ms, each 60×22050/1000 = 1323 samples, so
    // 14×1323×2 = 37044 bytes.
    assertTrue(shadowOf(cm).getTorchMode("1"));
    // 16-bit mono at 22050 Hz
    assertEquals("[882, "+2*(4+4+6)*(60*22050/1000)+"]",written.toString());
  }

  @Test
  public void settingsAreWrittenWithTheBrightnessSafeguard() throws Exception {
    runTask(null,act(810,2,false,false,true),act(812,30,2,0),act(177,true));
    // The brightness argument was 2, yet 10 is stored here; the second run below, with the two
    // further flags set, stores 2 unchanged.
    assertEquals(10,AppUtil.getSettingInt(app.getContentResolver(),810));
    // 150000 matches (2×60+30)×1000, that is, the arguments 30 and 2 read as seconds and minutes
    // and stored in milliseconds.
    assertEquals(150000,AppUtil.getSettingInt(app.getContentResolver(),812));
    assertEquals(1,AppUtil.getSettingInt(app.getContentResolver(),177));
    runTask(null,act(810,2,true,true,true));
    assertEquals(2,AppUtil.getSettingInt(app.getContentResolver(),810));
  }

  /**
   * Set Preference: an interval (from a variable, read by the monitor as a long), an on/off choice,
   * a choice no monitor reads, a Boolean Preference and a reset; the choice list offers just those
   * whose value the arguments can give.
   */
  @Test
  public void setPreferenceWritesEachKindOfChoice() throws Exception {
    android.content.SharedPreferences p=AppUtil.getPrefs(app);
    // "lfdd" is set beforehand so the reset at the end has something to remove; its absence later
    // shows that the reset ran.
    p.edit().putLong("lfdd",42).commit();
    Action gpsTimeout=act(133,9);
    // Binding int argument 1 to %secs makes the value come from the variable at run time, so the
    // stored 45 can only have come from %secs.
    gpsTimeout.getIntArg(1).setVariable("%secs");
    Bundle vars=new Bundle();
    vars.putString("%secs","45");
    String log=runTask(vars,gpsTimeout,act(133,5,0,true),act(133,12,7),act(133,14,18,true),act(133,15,11));
    assertFalse(log,log.contains("Err"));
    // The interval is read back with getLong, so it must have been stored as a long.
    assertEquals(45,p.getLong("gupt",0));
    assertTrue(p.getBoolean("workForLoc",false));
    assertEquals(7,p.getLong("proximitySensorSampleRate",0));
    assertTrue(p.getBoolean("wakeForLoc",false));
    assertFalse(p.contains("lfdd"));
    String[] choices=ActionSpecs.getOptionStrings(app.getResources(),133,0,null);
    assertEquals(16,choices.length);
    assertEquals("Boolean Preference",choices[14]);
    assertEquals("Reset Preference",choices[15]);
  }

  /**
   * The task widget: the launcher starts the configuration screen that the provider info names, the
   * task is picked there and the widget shows it; Set Widget Label and Icon change what it shows
   * (the label's global variables replaced as it is drawn); a tap runs the task.
   */
  @Test
  public void taskWidgetShowsItsTaskAndWhatTheWidgetActionsSetAndATapRunsIt() throws Exception {
    BundleVarStore greet=ContextStore.createTask();
    greet.setName("Greet");
    greet.addAction(act(547,"%Greeted","yes",false,false));
    ContextStore.get(app).addTask(greet);
    AppWidgetManager manager=AppWidgetManager.getInstance(app);
    // createWidget binds a widget with the provider's task_widget layout and returns its id, which
    // the configure intent and the later view lookups share.
    int id=shadowOf(manager).createWidget(TaskerAppWidgetProvider.class,R.layout.task_widget);
    ActivityInfo receiver=app.getPackageManager().getReceiverInfo(new ComponentName(app,TaskerAppWidgetProvider.class),PackageManager.GET_META_DATA);
    // The provider info XML is found through the receiver's meta-data, the same way a launcher
    // finds it.
    XmlResourceParser info=app.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
    while(info.next()!=XmlResourceParser.START_TAG);
    // The loop above stops on the root start tag, whose android:configure attribute names the
    // configuration activity.
    Intent configure=new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(app,info.getAttributeValue("http://schemas.android.com/apk/res/android","configure"))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,id);
    // Resolving through the package manager checks that the configure activity is declared in the
    // manifest, not just named in the XML.
    assertEquals(TaskerAppWidgetConfigure.class.getName(),app.getPackageManager().resolveActivity(configure,0).activityInfo.name);
    TaskerAppWidgetConfigure screen=Robolectric.buildActivity(TaskerAppWidgetConfigure.class,configure).setup().get();
    ListView list=screen.findViewById(android.R.id.list);
    // The list entries are compared as plain strings; clicking the entry "Greet" picks that task.
    for(int i=0;i<list.getCount();i++)
      if("Greet".equals(list.getItemAtPosition(i))) shadowOf(list).performItemClick(i);
    // The screen answers RESULT_OK with the same widget id, which the platform expects from a
    // configure activity.
    assertEquals(Activity.RESULT_OK,shadowOf(screen).getResultCode());
    assertEquals(id,shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,-1));
    assertEquals("Greet",((TextView)shadowOf(manager).getViewFor(id).findViewById(R.id.widget_label)).getText().toString());

    Bundle vars=new Bundle();
    vars.putString("%where","here");
    // The first action sets the global %Who; %where is a local of this run. Both appear in the
    // expected label "Hi Ann here".
    String log=runTask(vars,act(547,"%Who","Ann",false,false),act(155,"Greet","Hi %Who %where"),act(152,"Greet","icon_alert"));
    assertFalse(log,log.contains("Err"));
    View widget=shadowOf(manager).getViewFor(id);
    assertEquals("Hi Ann here",((TextView)widget.findViewById(R.id.widget_label)).getText().toString());
    assertEquals(R.drawable.icon_alert,shadowOf(((ImageView)widget.findViewById(R.id.widget_icon)).getDrawable()).getCreatedFromResId());
    // collectVars is expected to list the global %Who that was just set.
    assertTrue(TaskerAppWidgetConfigure.collectVars(app,true).contains("%Who"));

    widget.findViewById(R.id.widget_root).performClick();
    runTask(null); // works through the queue, where the tap put the widget's task
    // %Greeted becomes "yes" only if the tapped widget's task, Greet, actually ran.
    assertEquals("yes",TaskerVariables.getValueOrEmpty(app,"%Greeted"));
  }

  @Test
  public void appsAlarmsAndSettingsScreensAreStartedByIntentAndAMissingAppFails() throws Exception {
    PackageInfo pkg=new PackageInfo();
    pkg.packageName="org.example.notes";
    pkg.applicationInfo=new ApplicationInfo();
    pkg.applicationInfo.packageName=pkg.packageName;
    // The package is installed and given a launcher activity so the launch action has a main
    // activity to resolve.
    shadowOf(app.getPackageManager()).installPackage(pkg);
    ComponentName main=new ComponentName(pkg.packageName,"org.example.notes.Main");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
    IntentFilter launcher=new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(main,launcher);
    // The second app, "org.example.gone", is never installed, so that action is expected to fail
    // as step 2 while the others still run.
    Action launch=act(20,"","content://notes/1",false),missing=act(20);
    launch.setAppArg(0,pkg.packageName,null,"Notes");
    missing.setAppArg(0,"org.example.gone",null,"Gone");
    String log=runTask(null,launch,missing,act(566,7,30,"Up",false),new Action(206));

    // the started activities, newest first
    Intent wifi=shadowOf(app).getNextStartedActivity(),alarm=shadowOf(app).getNextStartedActivity(),
        started=shadowOf(app).getNextStartedActivity();
    // getNextStartedActivity returns the most recent start first, so the intents come out in
    // reverse action order; the failing launch started nothing.
    assertEquals(main,started.getComponent());
    // The data argument reaches the launched activity as the intent's data URI.
    assertEquals("content://notes/1",started.getDataString());
    assertTrue(log,log.contains("Action T.2 20 Err"));
    assertEquals(AlarmClock.ACTION_SET_ALARM,alarm.getAction());
    assertEquals(7,alarm.getIntExtra(AlarmClock.EXTRA_HOUR,-1));
    assertEquals("Up",alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));
    assertEquals(Settings.ACTION_WIFI_SETTINGS,wifi.getAction());
  }
}
