package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MonitorService extends MyService {

    private static Map codeMap = new HashMap();

    private static String lastMessage = "";

    private static long lastCheckTime3 = -1L;
    static boolean dockConnected = false;

    private static String currentCellId = "";

    private static volatile Map cachedMonitorStates = new HashMap();

    private static volatile String activeClassName = "";
    private static volatile String activePackageName = "";

    private static Boolean enabledLock = false;
    private static Boolean btForcedOn = false;
    static Map bluetoothDevices = new HashMap();
    private static String lastBtScanError = null;
    private static String lastBtAddress = null;

    private static boolean wifiScanPending = false;

    private static final int[] eventCodes = { -1, 110, 30, 30, 150, 100, 80, 80, 50, 10, 10, 140, 160, 105, 105, 105,
        105, 105, 105, 120, 40, 107, 145, 125, 103, 104, 122, 123, 142, 143, 40, 106, 2, 10, 175, 180, 80, 12, 185,
        161 };

    static final long[] lastCheckTimes = new long[MonitorService.pluginTypeLabels.length];
    static Map activePluginTimes = new HashMap();

    private static LinkedList pendingEvents = new LinkedList();

    private static boolean autoStartEnabled = true;

    static boolean accelEnabled = true;
    private int alarmCount;

    long lastCheckTime2;

    private long lastEventTime = -2L;

    private boolean appWatchActive = false;

    private Set btDevices = null;

    private Set activeKeys = null;

    int accelCounter = 0;
    long callTime = 0L;

    private boolean dimOnPending = false;
    private boolean btPaused = false;

    private BroadcastReceiver dockReceiver = null;

    private WifiManager.WifiLock wifiLock = null;

    int wifiScanState = 0;

    private Map gattConnections = null;

    private BroadcastReceiver btReceiver = null;
    private Handler btHandler = null;

    int btScanState = 0;

    SharedPreferences prefs;

    long lastAlarmTime;

    long btScanStartTime;
    long btScanEndTime;

private int[] eventPriorities = new int[] {
        5,
        1,
        2,
        3,
        20
    };

    final boolean[] monitorEnabled = new boolean[22];
    final boolean[] monitorActive = new boolean[22];

    private boolean[] btEnabledFlags = new boolean[MonitorService.stateLabels.length];

    private CalendarCheck[] calendarChecks = new CalendarCheck[CalendarCheck.getSourceCount()];

    private ActivityManager activityManager = null;
    private AlarmManager alarmManager = null;
    ContentResolver contentResolver = null;
    WifiManager wifiManager = null;
    ContextStore monitorRegistry = null;

    private Map profileIdsByEventCode;
    private LinkedList activeProfiles;
    private HashMap activationsByCode;
    
    private PendingIntent cooldownAlarm = null;

    
final void startWifiScan()
{
    // The loop body runs once; each failed step breaks out to the shared cleanup below instead of
    // returning.
    do
    {
        final int wifiState = wifiManager.getWifiState();
        // Scanning is allowed with wifi fully enabled, or with wifi off when the platform supports
        // scan-always mode and it is available.
        final boolean okay = (wifiState == WifiManager.WIFI_STATE_ENABLED ||
                  (WifiStateUtil.isAlwaysScanSupported() && WifiStateUtil.isScanAlwaysAvailable(wifiManager)));
        if (!okay) { Logger.debug("M", "start wifi scan II: wifi not enabled and Always Scan not available"); break; }

        // A supplicant that does not answer is only logged; the scan is still attempted.
        if (!wifiManager.pingSupplicant())
            Logger.debug("M", "startWifiScan II: supplicant not responding, continuing anyway");

        if (!wifiManager.startScan()) { Logger.debug("M", "wifi reports failed to start scan"); break; }

        // Setting 2 only after startScan succeeded lets the check after the loop treat any other
        // value as failure.
        wifiScanState = 2;
        lastCheckTime2 = System.currentTimeMillis();
        lastAlarmTime = -1;

        Logger.debug("M", "started scan at " + lastCheckTime2);
        startTimer(7);
    }
    while (false);

    // Reached after every break as well as after success, so stopWifiScan(true) runs for every
    // failed path, including wifi being unavailable.
    if (wifiScanState != 2)
    {
        // something failed
        stopWifiScan(true);
    }
}

private void cancelCooldownAlarm()
{
    // Nulling the field makes repeated calls do nothing until a new alarm is set.
    if (cooldownAlarm != null)
    {
        Logger.debug("M", "cancel cooldown alarm");
        alarmManager.cancel(cooldownAlarm);
        cooldownAlarm = null;
    }
}

final void startBtScan2()
{
    final BluetoothAdapter adapter = BluetoothHelper.getAdapter(this);

    // Only a fully on adapter counts; turning-on and turning-off states take the not-enabled
    // branch.
    if (adapter.getState() == BluetoothAdapter.STATE_ON)
    {
        // Flag 4 selects standard discovery; otherwise paired-device probes and the LE scan in
        // pingPairedDevices are tried.
        if (btEnabledFlags[4])
        {
            Logger.debug("M", "start standard BT scan");

            if (!adapter.startDiscovery())
                Logger.warn("M", "btScan: adapter reports failed to start scan");
            else
                btScanState = 2;
        }
        else if (pingPairedDevices())
            btScanState = 2;
    }
    else
        Logger.debug("M", "start BT scan II: BT not enabled");

    // State 2 means discovery or at least one probe started; the end time stays -1 until the scan
    // finishes.
    if (btScanState == 2)
    {
        // something started
        btScanStartTime = System.currentTimeMillis();
        btScanEndTime = -1;
        startTimer(13);

        Logger.debug("M", "started scan at " + btScanStartTime);
    }
    else
    {
        // nothing started
        stopBtScan(true);
    }
}

/**
 * Returns true when at least one GATT connect, SDP fetch or LE scan started. Only bonded devices
 * matching an activation state under code 4 are probed, and each device at most once.
 */
final boolean pingPairedDevices()
{
    boolean scanningSomeDevice = false;

    Logger.debug("M", "try pings on paired devices");

    int nPairedDeviceProbes = 0;

    // Without activation states for code 4 no bonded device is probed, but the LE scan below can
    // still start.
    if (activationsByCode.containsKey(4))
    {
        for (BluetoothDevice btDevice : BluetoothHelper.getAdapter(this).getBondedDevices())
        {
            Logger.debug("M", "test device: " + btDevice.getName() + " / " + btDevice.getAddress());
            final LinkedList<ActivationState> testStates = (LinkedList<ActivationState>)activationsByCode.get(4);
            for (ActivationState testState : testStates)
            {
                if (!testState.matchesDevice(this, btDevice))
                    continue;

                Logger.debug("M", "device matches");
                // we have a match
                if (BluetoothHelper.hasBluetoothLe(getPackageManager()) &&
                    DeviceRecord.isLowEnergyType(btDevice.getType()) &&
                    GattConnector.isSupported() &&
                    btEnabledFlags[3])
                {
                    Object gatt = null;

                    // Connections are kept per device address and reused through reconnect rather
                    // than opened again.
                    if (gattConnections != null && gattConnections.containsKey(btDevice.getAddress()))
                    {
                        Logger.debug("M", "use existing gatt");

                        gatt = gattConnections.get(btDevice.getAddress());

                        // A failed reconnect is only logged; gatt stays non-null, so it still
                        // counts as a probe below.
                        if (!GattUtil.reconnect(gatt))
                            Logger.debug("M", "connect failed");
                    }
                    else
                    {
                        final Object gattCallback = BluetoothHelper.createGattCallback(new GattCallbackHandler(this));

                        if (gattCallback == null)
                            Logger.error("M", "no gatt callback");
                        else
                        {
                            gatt = GattConnector.connectGatt(btDevice, this, false, gattCallback);
                            Logger.debug("M", "got new gatt: " + (gatt != null));
                            if (gatt != null)
                            {
                                // stash it so gatt can be reused
                                if (gattConnections == null)
                                    gattConnections = new HashMap();
                                // The map is created on first use and only ever holds non-null
                                // gatt objects.
                                gattConnections.put(btDevice.getAddress(), gatt);
                            }
                        }
                    }

                    if (gatt != null)
                    {
                        Logger.debug("M", "started gatt connect for " + btDevice.getAddress());
                        ++nPairedDeviceProbes;
                    }
                    else
                        Logger.warn("M", "btScan: failed to get gatt for " + btDevice.getName());
                    // Leaving here means an LE device probed through GATT never also gets an SDP
                    // fetch.
                    break;
                }

                if (btEnabledFlags[2])
                {
                    if (btDevice.fetchUuidsWithSdp())
                    {
                        Logger.debug("M", "started fetch for " + btDevice.getName());
                        ++nPairedDeviceProbes;
                    }
                    else
                        Logger.warn("M", "btScan: failed to start fetch for " + btDevice.getName());
                }
                // One probe per device, even when several activation states match it.
                break;
            }
        }
    }

    if (nPairedDeviceProbes > 0)
        // managed to start some paired device scan
        scanningSomeDevice = true;
    else
        Logger.warn("M", "btScan: no matching paired devices ");


    // The LE scan is tried whatever the paired-device probes did.
    if (btEnabledFlags[5])
    {
        if (BluetoothHelper.startLeScan(this, btHandler))
        {
            Logger.debug("M", "started LE scan");
            scanningSomeDevice = true;
        }
        else
            Logger.debug("M", "failed to start BT LE scan");
    }

    return scanningSomeDevice;
}

private List cellCodeList, cellIdList;
private List activeMonitorList;

//------------------------------------------------------------------------------------

// start wanted monitors that aren't running and stop running ones no longer wanted;
// while the user is absent, only some monitors are started
private void checkMonitorStates()
{
    for (int i = 0; i < 22; i++)
    {
        if (monitorEnabled[i])
        {
            if (!monitorActive[i])
            {
                // accelEnabled is logged as user presence. When present, every wanted monitor
                // starts; when absent, each index passes its own gate below.
                if (accelEnabled)
                    startMonitor(i);
                else if (i != 15 && i != 0)
                {
                    // Slots 12, 13, 16, 19 and 21 start while absent only if their own "WhenOff"
                    // preference allows it at the given level.
                    if (i == 12)
                    {
                        if (isSensorAllowedWhenOff("proxWhenOff", 1, getOffSensorFlag()))
                            startMonitor(12);
                    }
                    else if (i == 13)
                    {
                        if (isSensorAllowedWhenOff("lightWhenOff", 1, getOffSensorFlag()))
                            startMonitor(13);
                    }
                    else if (i == 16)
                    {
                        if (isSensorAllowedWhenOff("pressureWhenOff", 1, getOffSensorFlag()))
                            startMonitor(16);
                    }
                    else if (i == 19)
                    {
                        if (isSensorAllowedWhenOff("tempWhenOff", 2, getOffSensorFlag()))
                            startMonitor(19);
                    }
                    else if (i == 21)
                    {
                        if (isSensorAllowedWhenOff("humidityWhenOff", 2, getOffSensorFlag()))
                            startMonitor(21);
                    }
                    else if (AppUtil.indexOf(i, eventPriorities) == -1)
                        startMonitor(i);
                }
                else if (isSensorAllowedWhenOff("accelWhenOff", 1, getOffSensorFlag()))
                    startMonitor(i);
            }
        }
        else if (monitorActive[i])
            stopMonitor(i);
    }
}

private static void clearQueuedEvents()
{
    // The queue is static, so every access locks on the list itself.
    synchronized(pendingEvents)
    {
        pendingEvents.clear();
    }
}

// add all currently active profiles into queue
private void refreshQueuedEvents()
{
    synchronized(pendingEvents)
    {
        // Old entries are dropped; the queue then holds active profile ids in activeProfiles
        // order.
        pendingEvents.clear();

        for (int i = 0; i < activeProfiles.size(); i++)
        {
            final int id = ((ContextData)activeProfiles.get(i)).getId();
            pendingEvents.add(id);
        }
    }
}

private String getLastEventId()
{
    // Negative values are sentinels printed as numbers, so the initial -2 gives "-2"; only
    // non-negative values are formatted as times.
    return lastEventTime < 0L ? String.valueOf(lastEventTime) : CalendarCheck.formatTime(lastEventTime);
}

private void initCalendarSources()
{
    // When profile type 5 is not tracked, existing slots are left untouched.
    if (isProfileTracked(5))
    {
        for (int i = 0; i < CalendarCheck.getSourceCount(); i++)
        {
            if (CalendarCheck.isSourceAvailable(getPackageManager(), i))
            {
                calendarChecks[i] = new CalendarCheck(contentResolver, i);
                Logger.debug("M", "have calendar source: " + CalendarCheck.getSourceName(i));
            }
            else
                calendarChecks[i] = null;
        }
    }
}

private void clearCalendarSources()
{
    for (int i = 0; i < calendarChecks.length; i++)
        calendarChecks[i] = null;
}

private long getWifiScanInterval()
{
    // The preference is in seconds: the default 120 gives 120000 ms.
    return prefs.getLong("wfpiod", 120L) * 1000L;
}

private static int getBatteryPlugged(final Bundle batInfo)
{
    // -1 when the extra is missing; 0 means running on battery.
    int plugged = batInfo.getInt("plugged", -1);

    Logger.debug("M", "bbtp: plugged:  " + plugged);

    // charge_type is only logged, on SDK below 19 and while plugged; it never changes the result.
    if (batInfo.containsKey("charge_type") && AppUtil.getSdkVersion() < 19)
    {
        Logger.debug("M", "bbtp: have charge_type key, pre KK SDK");
        if (plugged > 0)
            Logger.debug("M", "bbtp: charge_type: " + batInfo.getInt("charge_type", -1));
    }
    return plugged;
}

//---------------------------------------------------------------------------

private String getTopActivityClass(String packageName)
{
    // Only the top three tasks are inspected; "" when none of them has the package on top.
    List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(3);

    if (taskInfo != null)
    {
        for (ActivityManager.RunningTaskInfo taskI: taskInfo)
        {
            final ComponentName topActivity = taskI.topActivity;
            if (topActivity == null)
                Logger.warn("M", "no top activity");
            else if (topActivity.getPackageName().equals(packageName))
                return topActivity.getClassName();
        }
    }

    return "";
}

private void queryPluginsWithEventCode(final int eventCode, final Bundle dynamicValues)
{
    if (eventCode == -1)
        Logger.warn("M", "queryPluginsWithEventCode: ignoring null code");
    else if (!Event.isPluginCode(eventCode))
        Logger.warn("M", "queryPluginsWithEventCode: ignoring none-plugin code: " + eventCode);
    else if (!profileIdsByEventCode.containsKey(eventCode))
        Logger.debug("M", "queryPluginsWithCode: no states with code " + eventCode +
                    ", hope plugin shuts down soon...");
    else
    {
        Logger.debug("M", "queryPluginsWithEventCode: " + eventCode + " / " +
                    PluginRegistry.getLabel(PluginDetails.Event, eventCode));

        final List<Integer> pids = (List<Integer>)profileIdsByEventCode.get(eventCode);

        for (Integer pidValue : pids)
        {
            final int pid = pidValue;
            final ContextData cd = monitorRegistry.getProfile(pid);

            // Disabled profiles are skipped.
            if (cd.isEnabled())
            {
                final EventInstance EVENT = (EventInstance)cd.getContextAt(7);

                // Each listed profile is checked again so only those whose event still has this
                // code get a broadcast.
                if (EVENT.getCode() == eventCode)
                {
                    Logger.debug("M", "queryPluginsWith: pid " + pid);

                    final ReconProvider recon = EVENT.getPluginArg(0);

                    final Intent intent = PluginRegistry.createIntent(this, PluginDetails.Event, EVENT.getCode(), recon.getData());

                    if (intent != null)
                    {
                        final String pluginName = Event.getPluginName(EVENT.getCode());
                        attachPluginExtras(intent, recon, pluginName);

                        // Failures are caught per profile so one plugin cannot stop the broadcasts
                        // to the rest.
                        try
                        {
                            final PluginResultReceiver prReceiver =
                                new PluginResultReceiver(this, pluginName, EVENT, pid);

                            // Ordered so that PluginResultReceiver gets the result for this
                            // profile id.
                            sendOrderedBroadcast(intent, null, prReceiver, null, 0, null, null);
                            Logger.debug("M", "send event broadcast");
                        }
                        catch (Exception e)
                        {
                            Logger.debug("M", pluginName + ": queryPluginEvent", e);
                        }
                    }
                }
            }
        }
    }
}

    private void setReceiverEnabled(final int eventCode, final boolean enabled)
    {
        // Codes 411 and 307 never toggle a receiver.
        if (eventCode == 411 || eventCode == 307)
            return;
    final String className = Event.getReceiverClassName(eventCode);
    if (className != null)
    {
        // With static receivers only the phone-state and notification receivers are switched,
        // through their own flags; other class names are ignored.
        if (AppUtil.useStaticReceivers())
        {
            if (className.equals(ReceiverStaticPhoneState.class.getName()))
                ReceiverStaticPhoneState.setEnabled(enabled);
            else if (className.equals(ReceiverStaticNotification.class.getName()))
                ReceiverStaticNotification.setEnabled(enabled);
        }
        else
            ActivityResolver.setComponentEnabled(this, className, enabled);
    }
}

//---------------------------------------------------------------------------

public static void requestMonitorRefresh(final Context context)
{
    Intent svcIntent = new Intent(context, MonitorService.class);
    svcIntent.putExtra("eventType", 9995);

    startMonitorService(context, svcIntent);
}

// forward a system broadcast to the service as an event
public static void sendSystemEvent(final Context context,
                                   final Intent eventIntent,
                                   final int conID)
{
    Intent svcIntent = new Intent(context, MonitorService.class);

    svcIntent.putExtra("eventType", 9996);

    String systemAction = eventIntent.getAction();
    Bundle extras = eventIntent.getExtras();

    // Extras, data and conID are only added when present; the reader defaults a missing conID to
    // -1.
    if (extras != null)
        svcIntent.putExtra("eventExt", extras);

    svcIntent.putExtra("eventAct", systemAction);

    String dtString = eventIntent.getDataString();

    if (dtString != null)
        svcIntent.putExtra("eventDt", dtString);

    if (conID != -1)
        svcIntent.putExtra("eventConID", conID);

    // For received SMS the whole intent is also sent as a URI string so it can be rebuilt later.
    if ("android.provider.Telephony.SMS_RECEIVED".equals(systemAction))
        svcIntent.putExtra("eventOrigIntent", eventIntent.toUri(Intent.URI_INTENT_SCHEME).toString());

    startMonitorService(context, svcIntent);
}


public static void sendPrefsUpdate(final Context context, final String prefsFilename)
{
    Intent svcIntent = new Intent("net.ixletro.android.tasker.PREFUM");
    svcIntent.putExtra("title", prefsFilename);
    // The explicit component makes the action-based intent reach this service.
    svcIntent.setComponent(new ComponentName(context, MonitorService.class.getName()));

    startMonitorService(context, svcIntent);
}

public static void setMonitorEnabled(final Context context, final boolean enabled)
{
    SharedPreferences prefs = AppUtil.getPrefs(context);
    prefs.edit().putBoolean("enabled", true).commit();
}


//---------------------------------------------------------------------------



private void handleSystemEvent(final Intent eventIntent)
{
    try
    {
        final Bundle bundle = eventIntent.getExtras();

        // Keys must match those written by sendSystemEvent.
        final Bundle extras = bundle.getBundle("eventExt");
        final String sysAction = bundle.getString("eventAct");
        final String sysData = bundle.getString("eventDt");
        final String sysActionOrMsgBody = bundle.getString("eventOrigIntent");

        int conID = bundle.getInt("eventConID", -1);

        final List events = parseSystemEvent(sysAction, sysData,
            extras, conID, sysActionOrMsgBody);

        Logger.debug("M", "occurred event count: " + events.size());

        for (int i = 0; i < events.size(); i++)
        {
            final EventInstance EVENT = (EventInstance)events.get(i);

            List pids = null;

            final int EVENT_CODE = EVENT.getCode();

            // A conID of -1 means every profile registered for the event code is checked.
            if (conID == -1)
            {
                if (profileIdsByEventCode.containsKey(EVENT_CODE))
                    pids = (List)profileIdsByEventCode.get(EVENT_CODE);
                else
                {
                    // These codes often arrive with no profile and are skipped quietly; any other
                    // unmatched code logs an error. Both then hit the null check below.
                    switch(EVENT_CODE)
                    {
                    case 453:
                    case 450:
                    case 451:
                    case 411:
                    case 6:
                    case 4:
                    case 2:
                    case 210:
                    case 1000:
                    case 208:
                    case 134:
                    case 3050:
                    case 3060:
                    case 2005:
                    case 2010:
                    case 413:
                    case 463:
                    case 7:
                    case 461:
                        break;
                    default:
                        Logger.error("M", "got system event (" + EVENT_CODE +
                                    ") with no relevant conIDs");
                    }
                }
            }
            else
            {
                // we have a conID, only that profile is checked
                pids = new ArrayList();
                pids.add(conID);
            }

            if (pids == null)
            {
                // we have no conID and no others with our code
                Logger.debug("M", "handleSystemEvent: no profiles");
                continue;
            }

            for (int j = 0; j < pids.size(); j++)
            {
                final int pid = (Integer)pids.get(j);

                if (monitorRegistry.hasProfile(pid))
                {
                    final ContextData cd = monitorRegistry.getProfile(pid);

                    if (cd.isEnabled())
                    {
                        final EventInstance checkEvent = (EventInstance)cd.getContextAt(7);

                        // On every match the profile event is reset; the trigger time is recorded
                        // only when checkInstantActivation returns true.
                        if (checkEvent != null && checkEvent.matches(EVENT, this, contentResolver))
                        {
                            // matches
                            if (checkInstantActivation(cd, EVENT, null))
                                activePluginTimes.put(pid, System.currentTimeMillis());

                            checkEvent.reset();
                        }
                    }
                }
                else
                {
                    // Ids with no profile in the registry are logged and skipped.
                    Logger.warn("M", "handleSystemEvent: unknown profile ID " +
                                pid + " from event pid " + conID + ", code" + EVENT_CODE);
                }
            }
        }
    }
    catch (Exception e)
    {
        // Everything is caught so a malformed intent cannot stop the service, but events after the
        // failing one are not handled.
        Logger.error("M", "handleSystemEvent", e);
    }
}

private void handleDockEvent(final Bundle extras, final boolean retained)
{
    if (extras.containsKey("android.intent.extra.DOCK_STATE"))
    {
        final int dockState = extras.getInt("android.intent.extra.DOCK_STATE");

        switch(dockState)
        {
        // State 0 clears all three dock states; the other states only set their own and clear
        // nothing.
        case 0:
            setBooleanState(6, false, retained);
            setBooleanState(7, false, retained);
            setBooleanState(36, false, retained);
            break;

        case 1:
            setBooleanState(7, true, retained);
            break;

        case 2:
            setBooleanState(6, true, retained);
            break;


        case 9:
        case 10:
            setBooleanState(36, true, retained);
            break;
        default:
            Logger.error("M", "DOCK_EVENT with unrecognized DOCK_STATE: " + dockState);
        }
    }
    else
        Logger.error("M", "DOCK_EVENT with no DOCK_STATE");
}

private static void addKaloerAlarmEvent(final String pkgName, final Bundle extras, final List events)
{
    // The first matching package wins and its index goes into int arg 0; no event is added without
    // a match.
    for (int ki = 0; ki < Common.KALOER_PACKAGES.length; ki++)
    {
        if (!pkgName.equals(Common.KALOER_PACKAGES[ki]))
            continue; // loop

        EventInstance kEvent = new EventInstance(428);

        kEvent.setIntArg(0, ki);

        final String EXTRA_ALARM_NAME = "org.kaloersoftware.kaloerclock.intents.EXTRA_ALARM_NAME";

        // The alarm name is "" when the extra is absent.
        kEvent.setStringArg(1,
                 extras.containsKey(EXTRA_ALARM_NAME) ?
                        extras.getString(EXTRA_ALARM_NAME) : "");
        events.add(kEvent);
        return;
    }
}

private void handleMonitorChanges(final Set pending, final List active)
{
    Logger.debug("M", "handle monitor changes");

    // note if enabled states change
    final boolean[] tempEnabled = AppUtil.copyOf(monitorEnabled);

    final int oldAlarmCount = alarmCount;

    updateFlags("handleMonitorChanges");

    setupSensors();

    // Monitor 11 is stopped when the alarm count changed from a non-zero value, before
    // checkMonitorStates runs below.
    if (oldAlarmCount != alarmCount)
    {
        // alarm count changed
        if (oldAlarmCount > 0) stopMonitor(11);
    }

    if (monitorEnabled[3])
    {
        // Registered once and reused while slot 3 stays enabled.
        if (dockReceiver == null)
        {
            dockReceiver = new WifiScanResultReceiver(this);
            registerReceiver(dockReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), null, null);
        }
    }
    else
        unregisterMainReceiver();

    if (monitorEnabled[20])
    {
        if (btReceiver == null)
        {
            btReceiver = new BluetoothReceiver(this);

            IntentFilter btFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);

            btFilter.addAction(BluetoothDevice.ACTION_FOUND);
            btFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            btFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            // The low priority places this receiver after others for ordered delivery.
            btFilter.setPriority(-999);

            registerReceiver(btReceiver, btFilter, null, null);
        }

        // The handler is kept only while the GATT or LE scan flags are on.
        if (btEnabledFlags[3] ||
            btEnabledFlags[5])
        {
            if (btHandler == null)
                btHandler = new BtScanHandler(this);
        }
        else
            btHandler = null;
    }
    else
    {
        unregisterAuxReceiver();
        btHandler = null;
    }

    Logger.debug("M", "user present: " + accelEnabled);

    // check all monitors, activating or deactivating as necessary
    checkMonitorStates();

    // The user-absent alarm is started on every pass while the user is absent.
    if (!accelEnabled)
        startUserAbsentAlarm(true);

    boolean handledChanges = false;

    // handleChangedProfiles runs only when slot 4 has just become enabled and pending is non-null.
    if (tempEnabled[4] != monitorEnabled[4] &&
        monitorEnabled[4])
    {
        runInstantMonitorChecks();
        handledChanges = pending != null;
    }

    if (tempEnabled[6] != monitorEnabled[6])
    {
        setStateFlag(5, true);
    }

    if (handledChanges)
        handleChangedProfiles(pending, active);
}

public static final boolean isMonitorRunning()
{
   return autoStartEnabled;
}


private static boolean wasTriggeredRecently(ContextData cd)
{
    final int pid = cd.getId();

    // True only when a trigger time was recorded for the profile and cd.isRecent accepts it.
    return activePluginTimes.containsKey(pid) &&
           cd.isRecent(((Long)MonitorService.activePluginTimes.get(pid)).longValue());
}

private boolean setUserAbsentWakelock(boolean lock)
{
   boolean result = true;

   if (lock)
   {
      // The lock is taken only if timer 4 starts; otherwise false is returned and no lock is held.
      if (startTimer(4))
      {
         // A full lock is used when wakeForLoc is set and slot 2 or some feature is enabled;
         // dimOnPending marks that case.
         if (prefs.getBoolean("wakeForLoc", false) &&
             (monitorEnabled[2] || isSomeFeatureEnabled()))
         {
            dimOnPending = true;
            CrashLogger.acquireFull(this, "Tasker.UserAbsentWakelock");
         }
         else
            CrashLogger.acquirePartial(this, "Tasker.UserAbsentWakelock");
      }
      else
      {
         Logger.warn("M", "couldn't start " + pluginTypeLabels[4] +
                    ", not acquiring lock");
         result = false;
      }
   }
   else
   {
      if (CrashLogger.isHeld("Tasker.UserAbsentWakelock"))
      {
         // btPaused is set only when a full lock was released.
         if (CrashLogger.isFull("Tasker.UserAbsentWakelock"))
            btPaused = true;

         CrashLogger.release(this, "Tasker.UserAbsentWakelock");
      }

      // Timer 4 is stopped even when no lock was held.
      stopTimer(4);
   }

   return result;
}


private int checkPowerState(final Bundle batInfo, final boolean retained)
{
    Bundle bIntent;

    if (batInfo != null)
        bIntent = batInfo;
    else
    {
        // A null argument means current battery extras are fetched.
        bIntent = getBatteryExtras();
        Logger.debug("M", "cps: retrieve battery info");
    }

    final int isPlugged = getBatteryPlugged(bIntent);

    Logger.debug("M", "cps: plugged: " + isPlugged);

    // Values follow the platform's plugged constants: 1 AC, 2 USB, 4 wireless. A plugged source
    // only sets its own state; all three are cleared only when unplugged or unknown.
    if (isPlugged == 1)
        setBooleanState(9, true, retained);
    else if (isPlugged == 2)
        setBooleanState(10, true, retained);
    else if (isPlugged == 4)
        setBooleanState(33, true, retained);
    else
    {
        setBooleanState(9, false, retained);
        setBooleanState(10, false, retained);
        setBooleanState(33, false, retained);
    }

    // percent charge
    final int percent = AppUtil.getBatteryPercent(bIntent);
    setIntStateTrigger(11, percent, retained);

    return percent;
}

public static void resetEnabledFlag()
{
   synchronized (enabledLock)
   {
      enabledLock = false;
   }
}


public static void sendStartRequest(final Context context)
{
    startMonitorService(context, (new Intent(context, MonitorService.class)).putExtra("eventType", 9983));
}

}
