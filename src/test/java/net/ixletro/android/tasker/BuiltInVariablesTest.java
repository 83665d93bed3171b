/*
 * Builds profiles and tasks, feeds the monitor a simulated sensor reading per sensor, a call-log
 * row, a GPS fix and a mail broadcast, then checks the built-in variables a task expands into
 * %Out. Each test creates its data and drives the main looper so system-style callbacks arrive. It
 * then runs the queued task and reads the result through TaskerVariables. Order matters: sources
 * are registered before monitor.start and events are sent only after it, because the shadows
 * deliver only to listeners registered at that moment. JUnit makes a fresh instance per test, so
 * each test has its own monitor, destroyed afterwards whether or not it was started.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Built-in variables read by a task's Variable Set, their sources given as the system gives them. */
@RunWith(RobolectricTestRunner.class)
public class BuiltInVariablesTest {

  private final Application app=RuntimeEnvironment.getApplication();
  private final MonitorRun monitor=new MonitorRun();

  @After
  public void tearDown() {
    monitor.destroy();
  }

  /** The phone's call log: a table the app queries with its own columns and conditions. */
  public static class CallLogStandIn extends ContentProvider {
    private SQLiteDatabase db;
    @Override public boolean onCreate() {
      // SQLiteDatabase.create(null) opens an in-memory database, so the table lives only as long
      // as this provider instance; the columns are untyped and take whatever ContentValues holds.
      db=SQLiteDatabase.create(null);
      db.execSQL("create table calls (number, date, duration, type, new)");
      return true;
    }
    /**
     * Passes the caller's projection, selection, arguments and order straight to the table, with
     * no grouping, so the app's own conditions pick the rows.
     */
    @Override public Cursor query(Uri u,String[] cols,String where,String[] args,String order) { return db.query("calls",cols,where,args,null,null,order); }
    @Override public Uri insert(Uri u,ContentValues v) {
      db.insert("calls",null,v);
      // Content observers registered on that URI learn of the new row only through this
      // notification; the insert alone tells no one.
      getContext().getContentResolver().notifyChange(u,null);
      return u;
    }
    @Override public String getType(Uri u) { return null; }
    @Override public int delete(Uri u,String w,String[] a) { return 0; }
    @Override public int update(Uri u,ContentValues v,String w,String[] a) { return 0; }
  }

  /** Idles the main looper for the given seconds and hands what was sent to the monitor on to it, as the system would. */
  private void deliver(int seconds) {
    // idleFor advances the shadow clock by the given seconds and runs main-looper tasks that fall
    // due; with zero it runs only what is already due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    monitor.deliver();
  }

  /**
   * Builds action 547 from a variable name and a value; the tests use it to store text, with
   * built-in variables expanded, into %Out or %Heard.
   */
  private static Action set(String name,String value) {
    return TaskRun.act(547,name,value);
  }

  /** Job: with a mail arriving, a mail profile's task reads the sensors, the outgoing call, the GPS fix and the mail into %Out. */
  @Test
  public void monitorSourcesFillTheirVariables() throws Exception {
    ContextStore store=new ContextStore();
    BundleVarStore read=ContextStore.createTask();
    read.setName("Read");
    read.addAction(set("%Out","%LIGHT %PRESSURE %TEMP %HUMIDITY %MFIELD %CODATE %COTIME %LOCTMS %EDATE %ETIME"));
    // The Mail profile gets event 425 in context slot 7 and runs the Read task by the id that
    // addTask returns.
    ContextData mail=new ContextData(1);
    mail.setName("Mail");
    mail.setContext(7,new EventInstance(425));
    mail.setTaskId(0,store.addTask(read));
    store.addProfile(mail);
    ElementState loc=new ElementState("Loc",1);
    loc.putString("lat","52.37");
    loc.putString("lon","4.89");
    loc.putInt("rad",200);
    loc.putBoolean("gps",true);
    ContextData here=new ContextData(2);
    here.setName("Here");
    here.setContext(3,new ContextProfile(loc));
    store.addProfile(here);

    SensorManager sm=(SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
    int[] types={Sensor.TYPE_LIGHT,Sensor.TYPE_PRESSURE,Sensor.TYPE_AMBIENT_TEMPERATURE,Sensor.TYPE_RELATIVE_HUMIDITY,Sensor.TYPE_MAGNETIC_FIELD};
    float[][] samples={{123.4f},{1013.25f},{21.5f},{40f},{3f,4f,12f}};
    Sensor[] sensors=new Sensor[types.length];
    // Each sensor is added before monitor.start so the monitor can find it when registering;
    // sensors[i] keeps the instance for sending its event later.
    for(int i=0;i<types.length;i++) shadowOf(sm).addSensor(sensors[i]=ShadowSensor.newInstance(types[i]));
    LocationManager lm=(LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER,true);
    // Registers CallLogStandIn under the authority "call_log", which CallLog.Calls.CONTENT_URI
    // uses, so the resolver insert below reaches its table.
    Robolectric.setupContentProvider(CallLogStandIn.class,"call_log");
    monitor.start(store);

    // The magnetic sample 3, 4, 12 is checked as its magnitude: sqrt(9+16+144) = sqrt(169) = 13.0.
    for(int i=0;i<types.length;i++)
      shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors[i]).setValues(samples[i]).setTimestamp(1).build(),sensors[i]);
    Calendar called=Calendar.getInstance();
    called.set(2026,Calendar.DECEMBER,14,9,41);
    ContentValues call=new ContentValues();
    call.put("number","+31201234567");
    // The date is stored in milliseconds; type 2 is CallLog.Calls.OUTGOING_TYPE, the outgoing call
    // the job names.
    call.put("date",called.getTimeInMillis());
    call.put("duration",65);
    call.put("type",2);
    call.put("new",1);
    app.getContentResolver().insert(CallLog.Calls.CONTENT_URI,call);
    // One second of idling lets the call-log change and the sensor events be handed on before the
    // fix arrives.
    deliver(1);
    Location fix=new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(52.37);
    fix.setLongitude(4.89);
    fix.setAccuracy(10);
    // t is in milliseconds; integer division t/1000 is the lower bound that %LOCTMS is checked
    // against.
    long t=System.currentTimeMillis();
    fix.setTime(t);
    shadowOf(lm).simulateLocation(fix);
    deliver(0);
    // Read only after the fix has been delivered, so it is an upper bound on the seconds %LOCTMS
    // can hold.
    long fixed=System.currentTimeMillis()/1000;
    ExecuteService.takeQueuedRuns();
    // The broadcast carries a message URI and a sender extra; deliver(0) hands it on, and
    // runService runs the task the mail profile queued.
    app.sendBroadcast(new Intent("com.fsck.k9.intent.action.EMAIL_RECEIVED",Uri.parse("email://messages/1")).putExtra("com.fsck.k9.intent.extra.FROM","ann@example.com"));
    deliver(0);
    TaskRun.runService();

    String out=TaskerVariables.getValueOrEmpty(app,"%Out");
    // Tokens 0 to 4 are the five sensors, with 40f printed as 40.0; tokens 5 and 6 are the call's
    // date and time, the time written as hh.mm with a dot.
    assertTrue(out,out.startsWith("123.4 1013.25 21.5 40.0 13.0 12/14/26 09.41 "));
    // %LOCTMS: the fix's time, corrected by the GPS clock's offset as it was delivered
    long tms=Long.parseLong(out.split(" ")[7]);
    // After five sensor values and the call's two, split index 7 is %LOCTMS; anything from the
    // fix's second up to the moment after delivery passes.
    assertTrue(out,tms>=t/1000 && tms<=fixed);
    // The last two tokens, %EDATE and %ETIME, need only have the shape of a date and a dotted
    // time, since the test does not fix the mail's arrival time.
    assertTrue(out,out.matches(".* \\d+/\\d+/\\d+ \\d\\d\\.\\d\\d"));
  }

  /** Job: while Say speaks (going on at once), the next action reads the text in %SPEECH; once speaking is done it is empty. */
  @Test
  public void speechHoldsTheTextWhileSayIsSpeaking() throws Exception {
    // Action 559 gets its text in argument 0 and its eighth argument, the last of the switches,
    // set true.
    Action say=new Action(559);
    say.setArg(0,"Good morning everyone");
    say.setArg(7,true);
    BundleVarStore task=new BundleVarStore();
    task.setName("Speak");
    task.addAction(say);
    task.addAction(set("%Heard","%SPEECH"));
    // Queues the task; the controller then creates ExecuteService and starts it, which begins
    // running the queue.
    ExecuteService.runTask(app,task,0,-1,-1,null,null);
    ServiceController<ExecuteService> c=Robolectric.buildService(ExecuteService.class).create().startCommand(0,1);
    boolean started=false;
    // Polls every 2 ms for up to 10 seconds while the service runs: until a TextToSpeech exists
    // the main looper is idled so the service can make one, then its init listener gets SUCCESS
    // exactly once, guarded by started.
    for(long end=System.currentTimeMillis()+10000;ExecuteService.isRunning() && System.currentTimeMillis()<end;Thread.sleep(2)) {
      TextToSpeech tts=ShadowTextToSpeech.getLastTextToSpeechInstance();
      if(tts==null) shadowOf(Looper.getMainLooper()).idle();
      else if(!started) {
        started=true;
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
      }
    }
    // The loop never completes the utterance, so the set action ran while the speech was still
    // under way.
    assertEquals("Good morning everyone",TaskerVariables.getValueOrEmpty(app,"%Heard"));
    // Idling afterwards runs what the main looper still holds; after that %SPEECH is expected to
    // be empty.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("",TaskerVariables.getValueOrEmpty(app,"%SPEECH"));
    c.destroy();
  }

  /** Job: a GPS fix that Get Location receives gives %LOCTMS, a time in seconds between the fix's and now; before a fix it is empty. */
  @Test
  public void getLocationFixGivesItsTime() throws Exception {
    TaskerVariables.setTimeOffset(Long.MAX_VALUE); // as in a fresh process, where no fix has set it
    LocationManager lm=(LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER,true);
    // Runs a task that expands [%LOCTMS] while the offset is Long.MAX_VALUE.
    TaskRun.run(TaskRun.task("Before",set("%Out","[%LOCTMS]")));
    assertEquals("[%LOCTMS]",TaskerVariables.getValueOrEmpty(app,"%Out")); // an empty variable stays as its name

    // Action 902 runs first and the set action after it, so %LOC, %LOCACC and %LOCTMS are read
    // once the location action has finished.
    ExecuteService.runTask(app,TaskRun.task("Where",TaskRun.act(902,0,20,false,false),set("%Out","%LOC %LOCACC %LOCTMS")),0,-1,-1,null,null);
    ServiceController<ExecuteService> c=Robolectric.buildService(ExecuteService.class).create().startCommand(0,1);
    // Idles the main looper every 2 ms for up to 10 seconds until a GPS update listener is
    // registered; a fix simulated before that would reach no listener.
    for(long end=System.currentTimeMillis()+10000;shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty() && System.currentTimeMillis()<end;Thread.sleep(2))
      shadowOf(Looper.getMainLooper()).idle();
    Location fix=new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(40.6892);
    fix.setLongitude(-74.0445);
    fix.setAccuracy(6);
    // The fix is stamped two seconds in the past, so a value from before the fix's second fails
    // the lower bound below.
    long t=System.currentTimeMillis()-2000;
    fix.setTime(t);
    shadowOf(lm).simulateLocation(fix);
    TaskRun.finish(c);
    String[] out=TaskerVariables.getValueOrEmpty(app,"%Out").split(" ");
    // Latitude and longitude are joined by a comma, and accuracy 6 prints as a whole 6, not 6.0.
    assertEquals("40.6892,-74.0445 6",out[0]+" "+out[1]);
    long tms=Long.parseLong(out[2]);
    assertTrue(out[2],tms>=t/1000 && tms<=System.currentTimeMillis()/1000);
  }
}
