/*
 * Robolectric tests that build profiles holding one state each, start the monitor on them, change
 * what the simulated device reports, and compare the sorted names of the active profiles with the
 * expected ones. Helpers register each profile's id and name in a shared map, and active() reads
 * that map back through the monitor's service. Fake content providers serve rows from a static
 * table, and other helpers feed cell, sensor and task events. Every change is followed by
 * monitor.deliver() before active() is read. Store, fake devices and providers are all set up
 * before monitor.start, because several tests check states right after it.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.MonitorRun.state;
import static net.ixletro.android.tasker.TaskRun.act;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** State contexts stored in profiles, matched by the running monitor against what the device reports. */
@RunWith(RobolectricTestRunner.class)
public class MonitorStatesTest {

  private final Application app=RuntimeEnvironment.getApplication();
  /**
   * JUnit builds a new test instance for each test method, so each test gets its own monitor and
   * no monitor state carries over between tests.
   */
  private final MonitorRun monitor=new MonitorRun();

  /**
   * Records the name under its id for active(), then adds a profile whose context 4 is the given
   * state; a repeated id overwrites the earlier name.
   */
  private void profile(ContextStore store,int id,String name,ActivationState state) {
    names.put(id,name);
    ContextData p=new ContextData(id);
    p.setName(name);
    p.setContext(4,state);
    store.addProfile(p);
  }

  /**
   * Maps ids to names for every profile added; active() walks only these ids. Although it is
   * declared after profile(), it is initialized when the instance is built, before any test runs.
   */
  private final Map<Integer,String> names=new HashMap<Integer,String>();

  /** The names of the profiles the monitor has active, sorted, "|"-joined ("" for none). */
  private String active() {
    // The TreeSet sorts the names alphabetically, which fixes the order of the expected strings:
    // with In, AnyCall, Cells and Sms active the result is AnyCall|Cells|In|Sms.
    TreeSet<String> on=new TreeSet<String>();
    for(int id : names.keySet()) if(monitor.service().monitorRegistry.getProfile(id).isActive()) on.add(names.get(id));
    return String.join("|",on);
  }

  /** A content provider answering every query with the rows set for its authority, in the columns asked for. */
  public static class Rows extends ContentProvider {
    /**
     * The map is static, so it is shared by providers set up in any test of the run; it is keyed
     * by authority, so rows() replaces only the list for that authority.
     */
    static final Map<String,List<Object[]>> rows=new HashMap<String,List<Object[]>>();
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri,String[] projection,String sel,String[] args,String order) {
      // The columns come from the caller's projection, so each row given to rows() must have
      // exactly as many values as the monitor asks for, in the same order, or MatrixCursor.addRow
      // throws IllegalArgumentException. An authority with no rows set gives an empty cursor.
      MatrixCursor c=new MatrixCursor(projection);
      List<Object[]> r=rows.get(uri.getAuthority());
      if(r!=null) for(Object[] row : r) c.addRow(row);
      return c;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri,ContentValues v) { return null; }
    @Override public int delete(Uri uri,String s,String[] a) { return 0; }
    @Override public int update(Uri uri,ContentValues v,String s,String[] a) { return 0; }
  }

  /**
   * Stores the rows (none gives an empty list) and registers a Rows provider under the authority,
   * so content-resolver queries on that authority reach it.
   */
  private static void rows(String authority,Object[]... rows) {
    Rows.rows.put(authority,new ArrayList<Object[]>(Arrays.asList(rows)));
    Robolectric.setupContentProvider(Rows.class,authority);
  }

  /** The phone reports that it is registered on the GSM cell. */
  private void cell(int cid,int lac) {
    // Makes the service's telephony manager report exactly one registered GSM cell with the given
    // cid and lac, then delivers.
    shadowOf((TelephonyManager)monitor.service().getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Arrays.asList((android.telephony.CellInfo)
        org.robolectric.shadows.CellInfoGsmBuilder.newBuilder().setRegistered(true)
        .setCellIdentity(org.robolectric.shadows.CellIdentityGsmBuilder.newBuilder().setCid(cid).setLac(lac).build()).build()));
    monitor.deliver();
  }

  /**
   * Call (by type and number), Cells Near (with cells to ignore), Missed Call, Mobile Data (by network type) and
   * Unread Text (type, sender and text in the order of the arguments).
   */
  @Test
  public void telephonyStates() throws Exception {
    ContextStore store=new ContextStore();
    // The three call profiles differ only in their second argument. The asserts show that a
    // ringing incoming call from +447700900123 turns on In and AnyCall but not Out, with In's
    // +4477* matching that number.
    profile(store,1,"In",state(40,0,"+4477*"));
    profile(store,2,"Out",state(40,1,""));
    profile(store,3,"AnyCall",state(40,2,""));
    // While the phone is on cid 2002 and lac 7 this profile stays off, and it turns on once the
    // lac becomes 8; the cell in its third argument is the one the assertions show it ignoring.
    profile(store,4,"Cells",state(7,"GSM:*","GSM:2002.7"));
    profile(store,5,"Missed",state(107,""));
    profile(store,6,"Lte",state(110,false,false,true,false));
    profile(store,7,"Only2G",state(110,true,false,false,false));
    // Sms matches the single sms row: sender +447700900123 against +4477*, and text "hello there"
    // against hello*. SenderHello puts hello* where the sender goes, so that row never matches it.
    profile(store,8,"Sms",state(147,2,"+4477*","hello*"));
    profile(store,9,"SenderHello",state(147,0,"hello*",""));
    // The call log starts empty, which keeps Missed off until a row is added below.
    rows("call_log");
    rows("sms",new Object[]{1000L,"+447700900123","hello there"});
    TelephonyManager tm=(TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
    android.net.ConnectivityManager cm=(android.net.ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network at start, Lte and Only2G stay off.
    shadowOf(cm).setActiveNetworkInfo(null);
    monitor.start(store);
    cell(2002,7);
    // Only Sms holds at start: the call state is idle, the call log is empty, and the registered
    // cell is the one Cells ignores.
    assertEquals("Sms",active());

    cell(2002,8);
    assertEquals("Cells|Sms",active());

    // A sticky ringing broadcast carrying the incoming number; the idle broadcast after it drops
    // both call profiles again.
    monitor.broadcastSticky(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state",TelephonyManager.EXTRA_STATE_RINGING)
        .putExtra("incoming_number","+447700900123"));
    assertEquals("AnyCall|Cells|In|Sms",active());
    monitor.broadcastSticky(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state",TelephonyManager.EXTRA_STATE_IDLE));
    assertEquals("Cells|Sms",active());

    // Adds a call-log row holding a number and the current time, then notifies a change on the
    // call log URI. Idling the main looper for one second lets anything posted for that
    // notification run before delivery turns Missed on.
    rows("call_log",new Object[]{"+447700900999",System.currentTimeMillis()});
    app.getContentResolver().notifyChange(android.provider.CallLog.CONTENT_URI,null);
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    monitor.deliver();
    assertEquals("Cells|Missed|Sms",active());

    shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
    // In the NetworkInfo, type 0 and subtype 13 are ConnectivityManager.TYPE_MOBILE and
    // TelephonyManager.NETWORK_TYPE_LTE, matching the type set just above. After the connectivity
    // broadcast Lte turns on and Only2G stays off.
    shadowOf(cm).setActiveNetworkInfo(
        org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,0,13,true,android.net.NetworkInfo.State.CONNECTED));
    monitor.broadcastSticky(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
    assertEquals("Cells|Lte|Missed|Sms",active());
  }

  /**
   * Docked (Car and Desk in the order the monitor passes them), Media Button (press counts in the order of the
   * button choices), USB Plugged (Any needs a device), Magnetic Field (the total of the three axes) and Display
   * Orientation (the configuration's orientation).
   */
  @Test
  public void deviceStates() throws Exception {
    ContextStore store=new ContextStore();
    profile(store,1,"Desk",state(80,2));
    profile(store,2,"Car",state(80,1));
    profile(store,3,"AnyDock",state(80,0));
    profile(store,4,"Play",state(105,0,false,false,false));
    profile(store,5,"Next",state(105,2,false,false,false));
    profile(store,6,"Usb",state(150,0));
    profile(store,10,"UsbAudio",state(150,1));
    profile(store,7,"Field",state(106,0,40,60));
    profile(store,8,"Portrait",state(122,0));
    profile(store,9,"Landscape",state(122,1));
    android.hardware.SensorManager sm=(android.hardware.SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
    // The magnetic field sensor is added before start, because field() looks it up by type and
    // sends only to the listeners registered on the sensor manager.
    shadowOf(sm).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_MAGNETIC_FIELD));
    monitor.start(store);
    // Robolectric's default configuration is portrait, so Portrait already holds at start.
    assertEquals("Portrait",active());

    // A desk dock turns on Desk and AnyDock but not Car.
    monitor.broadcastSticky(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE,Intent.EXTRA_DOCK_STATE_DESK));
    assertEquals("AnyDock|Desk|Portrait",active());

    // A play key-down turns on Play; Next stays off.
    monitor.broadcastSticky(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
        new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,android.view.KeyEvent.KEYCODE_MEDIA_PLAY)));
    assertEquals("AnyDock|Desk|Play|Portrait",active());

    // The device's name and class are written straight into its fields by reflection. Because the
    // class is audio, UsbAudio holds as well as Usb once the manager lists the device as connected
    // and the UMS broadcast is sent.
    android.hardware.usb.UsbDevice audio=org.robolectric.shadow.api.Shadow.newInstanceOf(android.hardware.usb.UsbDevice.class);
    org.robolectric.util.ReflectionHelpers.setField(audio,"mName","/dev/bus/usb/001/002");
    org.robolectric.util.ReflectionHelpers.setField(audio,"mClass",android.hardware.usb.UsbConstants.USB_CLASS_AUDIO);
    org.robolectric.shadows.ShadowUsbManager usb=shadowOf((android.hardware.usb.UsbManager)monitor.service().getSystemService(Context.USB_SERVICE));
    usb.addOrUpdateUsbDevice(audio,true);
    monitor.broadcastSticky(new Intent(Intent.ACTION_UMS_CONNECTED));
    assertEquals("AnyDock|Desk|Play|Portrait|Usb|UsbAudio",active());

    // Field is judged from the three axes together: the first reading leaves it off, the second
    // turns it on, and the other profiles stay as they were.
    field(sm,50,-100,0);
    assertEquals("AnyDock|Desk|Play|Portrait|Usb|UsbAudio",active());
    field(sm,30,30,30);
    assertEquals("AnyDock|Desk|Field|Play|Portrait|Usb|UsbAudio",active());

    // Adding the land qualifier changes the application's configuration, which is then handed to
    // the service's onConfigurationChanged; after delivery Landscape replaces Portrait.
    RuntimeEnvironment.setQualifiers("+land");
    monitor.service().onConfigurationChanged(app.getResources().getConfiguration());
    monitor.deliver();
    assertEquals("AnyDock|Desk|Field|Landscape|Play|Usb|UsbAudio",active());
  }

  /**
   * Sends one magnetic-field event with the three axis values, stamped with the current nanosecond
   * time, to the sensor manager's listeners, then delivers.
   */
  private void field(android.hardware.SensorManager sm,float x,float y,float z) {
    android.hardware.Sensor s=sm.getDefaultSensor(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
    shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(s)
        .setTimestamp(System.nanoTime()).setValues(new float[]{x,y,z}).build());
    monitor.deliver();
  }

  /** Orientation follows the face the accelerometer finds; a reading tilted between faces keeps the last one. */
  @Test
  public void orientationState() throws Exception {
    ContextStore store=new ContextStore();
    profile(store,1,"FaceUp",state(120,0));
    profile(store,2,"RightSide",state(120,5));
    android.hardware.SensorManager sm=(android.hardware.SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
    // Only the accelerometer is added. Each reading below is sent to its listeners and delivered
    // before the active names are appended to seen, separated by ";".
    shadowOf(sm).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
    monitor.start(store);
    String seen="";
    // Full gravity on +z gives FaceUp. The second reading, split between -x and -y with nothing on
    // z, lies between faces and keeps FaceUp. Full gravity on -x gives RightSide.
    float[][] readings={{0,0,9.8F},{-6,-6,0},{-9.8F,0,0}};
    for(int i=0;i<readings.length;i++) {
      // Timestamps of 1, 2 and 3 seconds keep the readings in increasing time order.
      shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER))
          .setTimestamp((i+1)*1000000000L).setValues(readings[i]).build());
      monitor.deliver();
      seen+=active()+";";
    }
    assertEquals("FaceUp;FaceUp;RightSide;",seen);
  }

  /** Without a Bluetooth adapter BT Status finds BT off and BT Near nothing, and the states checked after them are still set. */
  @Test
  public void bluetoothStatusWithoutAdapter() throws Exception {
    ContextStore store=new ContextStore();
    profile(store,1,"BtOff",state(2,0));
    profile(store,2,"WatchNear",state(4,"Watch","",0,false,false,false,false));
    profile(store,3,"Portrait",state(122,0));
    // This is set before start, so the monitor starts without an adapter.
    org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    monitor.start(store);
    assertEquals("BtOff|Portrait",active());
  }

  /** BT Connected tests the connected devices' addresses too; BT Near tests the found device's class. */
  @Test
  public void bluetoothStates() throws Exception {
    ContextStore store=new ContextStore();
    profile(store,1,"Conn",state(3,"","AA:BB:CC:DD:EE:FF"));
    profile(store,2,"PcNear",state(4,"Speaker","",1,false,false,false,false));
    profile(store,3,"AnyNear",state(4,"Speaker","",0,false,false,false,false));
    // The default adapter is enabled before start; with no device found or connected yet, nothing
    // is active.
    shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    monitor.start(store);
    assertEquals("",active());

    android.bluetooth.BluetoothDevice speaker=org.robolectric.shadows.ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    shadowOf(speaker).setName("Speaker");
    // A loudspeaker device class: AnyNear accepts it, while PcNear, which differs from AnyNear in
    // one argument only, does not.
    shadowOf(speaker).setBluetoothClass(org.robolectric.util.ReflectionHelpers.callConstructor(android.bluetooth.BluetoothClass.class,
        org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class,android.bluetooth.BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER)));
    monitor.broadcastSticky(new Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND).putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE,speaker));
    assertEquals("AnyNear",active());

    android.bluetooth.BluetoothDevice kit=org.robolectric.shadows.ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
    shadowOf(kit).setName("Car Kit");
    shadowOf(kit).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDED);
    // A bonded device whose address is the one in Conn's second argument connects; Conn turns on
    // and AnyNear stays on.
    monitor.broadcastSticky(new Intent(android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE,kit));
    assertEquals("AnyNear|Conn",active());
  }

  /**
   * Builds a named task from the actions, adds it to the store and returns what addTask returns.
   */
  private static int task(ContextStore store,String name,Action... actions) {
    BundleVarStore t=ContextStore.createTask();
    t.setName(name);
    for(Action a : actions) t.addAction(a);
    return store.addTask(t);
  }

  /** Runs the task on the started ExecuteService, handing what it sends to the monitor; whether the active profiles were once those seen. */
  private boolean run(ContextStore store,String name,String seen) throws Exception {
    // Queues the task, then creates and starts the ExecuteService so that it runs the task.
    ExecuteService.runTask(app,store.getTaskByName(name),0,-1,-1,null,null);
    ServiceController<ExecuteService> c=Robolectric.buildService(ExecuteService.class).create().startCommand(0,1);
    boolean saw=false;
    // Polls every 5 ms, for at most 10 seconds, while the service reports it is running; each pass
    // delivers and notes whether the active names ever equalled seen. A null seen never matches,
    // so the result is then false. The delivery after the loop picks up the state at the task's
    // end, before the service is destroyed.
    for(long end=System.currentTimeMillis()+10000;ExecuteService.isRunning() && System.currentTimeMillis()<end;Thread.sleep(5)) {
      monitor.deliver();
      saw|=active().equals(seen);
    }
    monitor.deliver();
    c.destroy();
    return saw;
  }

  /**
   * Profile Active and Task Running hold on names only once they are known (also with two tasks running);
   * Variable Value compares the variable with the operator of the If conditions, which its row names.
   */
  @Test
  public void profileTaskAndVariableStates() throws Exception {
    ContextStore store=new ContextStore();
    // NoProfile names a profile that is not in the store, and Never names a task that is not in
    // the store, so both stay off throughout the test.
    profile(store,1,"NoProfile",state(142,"NoSuchProfile"));
    profile(store,2,"Watch",state(142,"VvOn"));
    profile(store,3,"Never",state(143,"NeverRuns"));
    profile(store,4,"LongRuns",state(143,"Long"));
    // Kept so its describe() text can be checked, which shows the third argument 0 described as
    // Matches.
    ActivationState vv=state(165,"%VVV",0,"on");
    profile(store,5,"VvOn",vv);
    task(store,"Long",act(130,"Inner"));
    task(store,"Inner",act(30,1500));
    // SetVV sets %VVV to "on". Once it has run, VvOn holds, and so does Watch, which follows VvOn.
    task(store,"SetVV",act(547,"%VVV","on"));
    monitor.start(store);
    assertEquals("",active());
    assertEquals(StateTable.getNameFor(165)+", %VVV, Matches, on",vv.describe(app.getResources()));

    // Here seen is null, so the return is false and ignored; only the state after the run is
    // checked.
    run(store,"SetVV",null);
    assertEquals("VvOn|Watch",active());

    // Long waits in Inner, the task it performs: two tasks run
    assertEquals(true,run(store,"Long","LongRuns|VvOn|Watch"));
    // After both tasks finish, LongRuns drops and the profiles tied to the variable remain.
    assertEquals("VvOn|Watch",active());
  }

  /** Calendar Entry tests All Day (Any, Yes, No) and the event's calendar. */
  @Test
  public void calendarStates() throws Exception {
    ContextStore store=new ContextStore();
    profile(store,1,"AllDay",state(5,"","","",1,""));
    profile(store,2,"Holidays",state(5,"","","",0,"Holidays"));
    profile(store,3,"NotAllDay",state(5,"","","",2,""));
    profile(store,4,"Work",state(5,"Meet*","","",0,"Work"));
    long now=System.currentTimeMillis();
    // A single event that runs from an hour before now to an hour after, so it is current. Only
    // NotAllDay and Work hold: the event is not all day, its title Meeting matches Meet*, and its
    // calendar is Work, not Holidays.
    rows("com.android.calendar",new Object[]{"Meeting","","",0,0,now-3600000L,now+3600000L,"Work"});
    // The calendar authority is also listed in the package manager, under a calendar provider
    // package with Rows as its class.
    android.content.pm.ProviderInfo info=new android.content.pm.ProviderInfo();
    info.authority="com.android.calendar";
    info.packageName="com.android.providers.calendar";
    info.name=Rows.class.getName();
    shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
    monitor.start(store);
    assertEquals("NotAllDay|Work",active());
  }

  /** WiFi Near tests its third argument against the networks' capabilities; one naming no network holds while wifi is on until results come. */
  @Test
  public void wifiNearStates() throws Exception {
    ContextStore store=new ContextStore();
    // Home and Cafe differ only in the network name; both need a capability string containing
    // WPA2.
    profile(store,1,"Home",state(170,"HomeNet","","*WPA2*",0,0,false));
    profile(store,2,"Cafe",state(170,"CafeNet","","*WPA2*",0,0,false));
    profile(store,3,"Channel11",state(170,"","","",0,11,false));
    ((android.net.wifi.WifiManager)app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
    monitor.start(store);
    // With wifi on and no scan results yet, only the profile that names no network holds.
    assertEquals("Channel11",active());
    // Two results: HomeNet advertises WPA2-PSK and CafeNet only ESS. After the scan broadcast Home
    // holds, Cafe fails on capabilities, and Channel11 drops now that results have arrived.
    shadowOf((android.net.wifi.WifiManager)monitor.service().getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
        org.robolectric.shadows.ShadowScanResult.newInstance("HomeNet","00:11:22:33:44:01","[WPA2-PSK-CCMP][ESS]",-50,2412),
        org.robolectric.shadows.ShadowScanResult.newInstance("CafeNet","00:11:22:33:44:02","[ESS]",-60,2437)));
    monitor.broadcastSticky(new Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    assertEquals("Home",active());
  }
}
