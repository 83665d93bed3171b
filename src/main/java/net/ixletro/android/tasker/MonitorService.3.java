package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Parcel;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MonitorService extends MyService {

    static long lastCheckTime;
    static long lastAlarmCheck;
    static long lastResetTime;

    private static Map focusKeys = new HashMap();

    private static String lastMessage = "";

    static boolean dockConnected = false;

    static volatile String currentKey = null;

    private static String currentCellId = "";

    private static final Object stateLock = new Object();
    private static volatile String activeClassName = "";
    private static volatile String activePackageName = "";

    private static Map activeProviders = new HashMap();

    private static Boolean enabledLock = false;

    static Map lastPluginValues = new HashMap();

    static Map decayingTimers = new HashMap();

    static Map bluetoothDevices = new HashMap();

    static Map activePluginTimes = new HashMap();

    static String[][] stateValues = new String[40][];

    private static final int[] eventCodes = {
            -1, 110, 30, 30, 150, 100, 80, 80, 50, 10, 10, 140, 160, 105, 105, 105, 105, 105,
            105, 120, 40, 107, 145, 125, 103, 104, 122, 123, 142, 143, 40, 106, 2, 10, 175, 180, 80, 12, 185, 161
    };

    private static final String[] stateLabels = {
            "WIFI-EN", "BT-EN", "BT-PAIR", "BT-LE-PAIR", "BT-UNKNOWN", "BT-LE-UNKNOWN", "APP-SERV", "APP-FORE"
    };

    static boolean accelEnabled = true;
    private static boolean keepUserAbsent = false;

    private int activeFlags;
    private int alarmCount;
    long lastUpdateTime;

    private Handler handler;

    SharedPreferences prefs;

    private Set activeEvents;
    LinkedList eventQueue;
    private Set activeIds;
    private Map monitorsById;
    private Map btStateMap;
    private Map cachedMonitorStates;
    private Map activeCodes;
    private LinkedList eventQueue2;
    private LinkedList actionQueue;

    private List cellIdList;
    private List activeMonitorList;
    private List cellCodeList;

    private long lastEventTime2;

    private String customNotificationTitle = null;
    private long lastEventTime = -2L;
    private long lastBtChange = -2L;

    private boolean appWatchActive = false;
    private Set btDevices = null;
    private Set activeKeys = null;
    private boolean clipboardEnabled = false;

    private PendingIntent alarmIntent = null;
    private boolean dimOnPending = false;
    private boolean btPaused = false;

    private boolean flagsInitialized = false;
    private BroadcastReceiver dockReceiver = null;

    int wifiLockCount = 0;
    private WifiManager.WifiLock wifiLock = null;
    int wifiScanState = 0;
    private Map gattConnections = null;
    int gattCount = 0;
    private BroadcastReceiver extraReceiver = null;
    private Handler btHandler = null;
    int btScanState = 0;

    final boolean[] monitorRunning = new boolean[22];
    final boolean[] monitorWanted = new boolean[22];

    private ActivityManager activityManager = null;
    private AlarmManager alarmManager = null;
    LocationManager locationManager = null;
    MonitorRegistry monitorRegistry = null;

    private PendingIntent timeAlarmIntent = null;
    private long lastCheckTimeMs = 0L;
    private Object alarmLock = new Object();

    private PendingIntent absentAlarmIntent = null;
    private Object absentLock = new Object();

    private List<ComponentName> getRunningTopActivities() {
        List<ComponentName> componentNames =  new ArrayList<ComponentName>();

        // At most three tasks are read. Tasks without a top activity are skipped, so the list may
        // be empty but is never null.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(3);
        if (tasks != null) {
            for (ActivityManager.RunningTaskInfo task : tasks) {
                ComponentName topCompName = task.topActivity;
                if (topCompName != null) {
                    componentNames.add(
                            new ComponentName(
                                    topCompName.getPackageName(),
                                    topCompName.getClassName().replace("NavigationActivity$","DestinationActivity")
                            ));
                }
            }
        }

        return componentNames;
    }

    private int getNotificationIconId() {
        String iconName;
        if (customNotificationTitle == null) {
            // The legacy int preference is converted once and then removed, so later calls read
            // "cust_notification" instead.
            if (prefs.contains("ipn")) {
                // older prefs stored the icon as an index
                iconName = LegacyIcons.nameForIndex(prefs.getInt("ipn", -1));
                if (iconName == null) {
                    iconName = null;
                }
                prefs.edit().remove("ipn").commit();
            } else {
                iconName = null;
            }
            if (iconName == null) {
                iconName = prefs.getString("cust_notification", getDefaultNotificationIcon(this));
            }
        } else {
            // A custom title set by an intent overrides the stored preferences.
            iconName = customNotificationTitle;
        }
        String resName = IconResolver.resourceName(this, iconName);
        // This returns 0 when no drawable has that name. handleStartIntent relies on 0 to reject a
        // custom title.
        return getResources().getIdentifier(resName, "drawable", getPackageName());
    }

    private void runInstantMonitorChecks() {

        for (Iterator i = btStateMap.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry me = (Map.Entry) i.next();
            ((DayCondition) me.getValue()).refreshMatch();
        }

        for (Iterator i = monitorsById.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry me = (Map.Entry) i.next();

            ContextValue ac = (ContextValue) me.getValue();

            ac.refresh(this);
            if (ac.needsCheck(this)) {
                int eventCode = (Integer) me.getKey();
                ContextData at = monitorRegistry.getContextById(eventCode);

                if (at.isInstantCheck()) {
                    // The stored time is the start of the minute, not the exact activation time.
                    // An activation at 12:00:45 is stored as 12:00:00, so a new check is allowed
                    // from 12:01:00, only 15 s later.
                    if (!activePluginTimes.containsKey(eventCode) || (System.currentTimeMillis() - ((Long)activePluginTimes.get(eventCode)) > 60000)) {
                        if (checkInstantActivation(at, null, null)) {
                            long time = CalendarCheck.startOfMinute(System.currentTimeMillis());

                            long curTime = System.currentTimeMillis();
                            if (time > curTime) {
                                Logger.warn("M", "startOfMinute " + time + " > curtime " + curTime);
                            }
                            activePluginTimes.put(eventCode, time);
                        }
                    } else {
                        Logger.info("M", "skip instant check, less than a minute since last");
                    }
                }
                // The reset runs for every monitor that needed a check, whether or not an instant
                // check ran.
                ac.reset();
            }
        }
    }

    private void scheduleNextAlarm() {
        final String logTag = "M";
        boolean activeFound = false;

        // Cancelling first means that when no active id is found, no time alarm remains armed.
        cancelTimeAlarm();

        synchronized(alarmLock) {

            // upper bound: two years ahead
            Calendar ec = CalendarCheck.now();
            ec.add(Calendar.YEAR, 2);

            Iterator ai = activeIds.iterator();
            Calendar from = CalendarCheck.now();
            while (ai.hasNext()) {

                int eventCode = (Integer) ai.next();
                Calendar cm = ContextValue.nextTrigger(this, from, (ContextValue) monitorsById.get(Integer.valueOf(eventCode)), 0, 0);

                // This keeps the earliest trigger across all active ids, capped at two years from
                // now.
                if (cm.getTimeInMillis() >= ec.getTimeInMillis()) {
                    cm = ec;
                }
                ec = cm;
                activeFound = true;
            }

            if (activeFound) {
                // A trigger already in the past is replaced by now + 20 s so the alarm still
                // fires.
                if (ec.getTimeInMillis() - System.currentTimeMillis() < 0) {
                    Logger.info(logTag, "bug: trying to set alarm in the past " + ec.getTimeInMillis() + "/" + System.currentTimeMillis() + ", defaulting to 20 seconds in future");
                    ec = CalendarCheck.now();
                    ec.add(Calendar.SECOND, 20);
                }

                Intent intent = new Intent(this, ReceiverStaticInternal.class);
                intent.setAction("net.ixletro.android.tasker.ALARUM");
                // FLAG_CANCEL_CURRENT replaces any existing pending intent for the same action, so
                // only one time alarm exists.
                timeAlarmIntent = PendingIntent.getBroadcast(
                        this, 0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                // This stores the time so refreshNextAlarm can re-arm the same alarm later without
                // recomputing it.
                lastCheckTimeMs = ec.getTimeInMillis();

                Logger.info(logTag, "set next time: " + CalendarCheck.format(ec, true) + " " + CalendarCheck.format(this, ec));

                refreshNextAlarm();

            } else {
                Logger.debug(logTag, "no next time found");
            }
        }
    }

    private void refreshNextAlarm() {
        synchronized(alarmLock) {
            if (timeAlarmIntent != null) {
                // Zero is the value cancelTimeAlarm leaves behind, meaning no time is set.
                if (lastCheckTimeMs == 0) {
                    Logger.info("M", "refresh next time: skipping, it's zero");

                } else {
                    Logger.info("M", "refresh next time: " + CalendarCheck.format(lastCheckTimeMs));
                    // RTC_WAKEUP fires on wall-clock time and wakes the device.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, lastCheckTimeMs, timeAlarmIntent);
                }
            }
        }
    }

    private void cancelUserAbsentAlarm() {
        synchronized(absentLock) {
            if (absentAlarmIntent != null) {
                Logger.info("M", "cancel user-absent updates");
                alarmManager.cancel(absentAlarmIntent);
                // Nulling the intent makes repeated cancels no-ops, and it lets other code test
                // for a pending alarm.
                absentAlarmIntent = null;
            }
        }
    }

    private void cancelTimeAlarm() {
        synchronized(alarmLock) {
            if (timeAlarmIntent != null) {
                Logger.info("M", "cancel time alarm");
                alarmManager.cancel(timeAlarmIntent);
                timeAlarmIntent = null;
                // Resetting the time with the intent keeps refreshNextAlarm from re-arming a
                // cancelled alarm.
                lastCheckTimeMs = 0l;
            }
        }
    }


    private void tidyUp() {

        Logger.info("M", "tidyup");

        updateUsbHandler(true);

        for (Iterator<Integer> hi = EventSpecs.getHiddenEventCodes().iterator() ;hi.hasNext();) {
            setReceiverEnabled(hi.next(), false);
        }

        updateStaticReceiver(false);

        Logger.info("M", "rewrite rec");


        AppUtil.flushRecords(this, true);

        unregisterMainReceiver();
        unregisterAuxReceiver();

        btHandler = null;

        if (gattConnections != null) {
            Logger.info("M", "remove gatts");


            for (Iterator i = gattConnections.entrySet().iterator(); i.hasNext();) {
                Map.Entry me = (Map.Entry) i.next();

                String btDeviceAddress = (String)me.getKey();
                Object r = me.getValue();
                Logger.info("M", "close gatt for " + btDeviceAddress);
                GattUtil.close(r);
            }

            // Nulling the map makes a second tidy-up skip the close loop.
            gattConnections = null;
        }

        cancelCooldownAlarm();

        cancelUserAbsentAlarm();
        // Location and scan updates are kept only when both keepUserAbsent and accelEnabled are
        // true.
        if (!keepUserAbsent || !accelEnabled) {
            Logger.info("M", "user-absent activities");

            stopLocationUpdates();
        }

        Logger.info("M", "stop monitors");

        // The bound 22 matches the size of monitorRunning and monitorWanted.
        for (int i = 0; i < 22; i++)
            stopMonitor(i);

        Logger.info("M", "unreg user receivers");

        for (Iterator i = eventQueue2.iterator(); i.hasNext();) {
            ReceiverDynamicUser r = (ReceiverDynamicUser)i.next();
            unregisterReceiver(r);
        }
        // The lists are cleared after unregistering so a later tidy-up does not unregister the
        // same receivers twice.
        eventQueue2.clear();

        Logger.info("M", "unreg internal receivers");

        for (Iterator i = actionQueue.iterator(); i.hasNext();) {
            ReceiverDynamic r = (ReceiverDynamic)i.next();
            unregisterReceiver(r);
        }
        actionQueue.clear();

        activeEvents.clear();

        Logger.info("M", "destroy cals");

        clearCalendarSources();

        // This marks the flags as needing initialisation again on the next start.
        flagsInitialized = false;

        Logger.info("M", "tidy up done");
    }

    private void updateDockingDummies() {
        if (isProfileTracked(80)) {
            boolean deskDock = false;
            boolean carDock = false;

            List<Integer> al = (List<Integer>)activeCodes.get(80);

            for (Iterator<Integer> i = al.iterator(); i.hasNext();) {
                ContextData at = monitorRegistry.getContextById(i.next());

                // Only entries 4 to 6 are examined. Arg 0 selects the dock: 0 means both, 1 means
                // car, 2 means desk.
                for (int at1 = 4; at1 <= 6; at1++) {
                    if (at.hasEntry(at1)) {
                        ActivationState ae = (ActivationState)at.getEntry(at1);
                        if (ae.getKind() == 80) {
                            switch (ae.getArg(0).getValue()) {
                                case 0:
                                    deskDock = true;
                                    carDock = true;
                                    break;
                                case 1:
                                    carDock = true;
                                    break;
                                case 2:
                                    deskDock = true;
                                    break;
                                default:
                                    Logger.warn("M", "disableEnablessDockingDummies: bad val");
                                    break;
                            }
                        }
                    }
                }
            }

            // A dock component stays enabled only while some tracked context asks for it. When
            // code 80 is not tracked, the components are left unchanged.
            ActivityResolver.setComponentEnabled(
                    this, DockActivityDesk.class.getName(), deskDock);

            ActivityResolver.setComponentEnabled(
                    this, DockActivityCar.class.getName(), carDock);
        }


    }

    private void reapplyAllMonitors() {
        refreshNextAlarm();

        for (int i = 0 ; i < CalendarCheck.count(); i++) {
            refreshCalendarAlarm(i);
        }
    }

    private boolean isSomeFeatureEnabled() {
        return
                (activeFlags & 0x10) > 0 ||
                (activeFlags & 0x400) > 0;
    }

    private boolean hasActiveRequests() {
        // activeProviders is locked while its size is read.
        synchronized(activeProviders) {
            return

                    wifiScanState != 0 ||
                            btScanState != 0 ||
                            activeProviders.size() > 0 ||
                            clipboardEnabled ||
                            false;
        }
    }

    // rescale elapsed times of the timers from one interval to the other
    private final void rescaleDecayingTimers() {
        if (decayingTimers.size() > 0) {
            long base = baseInterval();
            long timer = timerInterval();
            double from;
            double to;
            // The direction of the rescale follows accelEnabled. Calling this twice without
            // toggling it in between would scale twice.
            if (accelEnabled) {
                from = base;
                to = timer;
            } else {
                from = timer;
                to = base;
            }
            long currentTimeMillis = System.currentTimeMillis();
            for (Iterator i = decayingTimers.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry me = (Map.Entry) i.next();
                String key = (String) me.getKey();
                // This keeps the fraction of the interval already used. Example: from = 60000, to
                // = 120000, elapsed = 30000 gives a ratio of 0.5, so the stored time moves to now
                // - 60000. The ratio is narrowed to float before scaling.
                long adjusted = currentTimeMillis - (long) ((float) ((currentTimeMillis - (Long) me.getValue()) / from) * to);
                decayingTimers.put(key, adjusted);
            }
        }
    }

    // rescale the last-seen times of the devices from one interval to the other
    private final void rescaleBluetoothDevices() {
        if (bluetoothDevices.size() > 0) {
            long base = baseInterval();
            long bluetooth = bluetoothInterval();
            double from;
            double to;
            if (accelEnabled) {
                from = base;
                to = bluetooth;
            } else {
                from = bluetooth;
                to = base;
            }
            long currentTimeMillis = System.currentTimeMillis();
            for (BtDeviceRecord device : (Collection<BtDeviceRecord>) bluetoothDevices.values()) {
                String name = device.getName();
                long age = currentTimeMillis - device.getLastSeen();
                // Example: from = 10000, to = 30000, age = 5000 gives mult 0.5, so lastSeen
                // becomes now - 15000. The age keeps the same share of the new interval.
                double mult = (float) (age / from);
                long lastSeen = currentTimeMillis - (long) (mult * to);
                Logger.info("M",
                        new StringBuilder().append(name).append(": mult: ").append(mult).append(" old: ").append(age)
                        .append("ms new: ").append(currentTimeMillis - lastSeen).append("ms").toString());
                device.setLastSeen(lastSeen);
            }
        }
    }

    final void stopLocationUpdates() {
        // Both providers are stopped before the scans so updateIdleState, called last, sees every
        // request ended.
        stopLocationProvider("gps");
        stopLocationProvider("network");
        if (wifiScanState != 0) {
            stopWifiScanning(true);
        }
        if (btScanState != 0) {
            stopBtScanning(true);
        }
        updateIdleState();
    }

    private LocationManager getLocationManagerLocal() {
        LocationManager manager;
        if (locationManager == null) {
            manager = (LocationManager) SystemServiceUtil.get(this, "location", "M", "getLocalLocMan");
        } else {
            manager = locationManager;
        }
        // The result may be null. Callers must check it.
        if (manager == null) {
            Logger.info("M", ResStrings.get(this, 1400, new Object[0]));
        }
        return manager;
    }

    private float getSavedFloat(String key, float defVal) {
        return AppUtil.prefs(this).getFloat(key, defVal);
    }

    public static final int quantizeBy11(int value) {
        // Integer division truncates toward zero, so 25 gives 22 and -25 gives -22.
        return (value / 11) * 11;
    }

    private int handleStartIntent(final Intent intent, int startId) {
        boolean mainThreadNeeded = false;

        // A null intent arrives when the system restarts the service, because START_STICKY is
        // returned below.
        if (intent == null) {
            Logger.info("M", "ignoring null intent");
        } else if (prefs == null) {
            // prefs stays null only if service creation failed, so nothing else can run.
            Logger.info("M", "skipping start ID " + startId + ", no prefs -> creation failed");
        } else {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("net.ixletro.android.tasker.SS")) {
                    IntentDispatcher.dispatch(
                            this,
                            intent.getDataString(),
                            intent.getExtras());
                } else if (action.equals("net.ixletro.android.tasker.CE")) {
                    IntentDispatcher.dispatch(
                            this,
                            intent.getDataString(),
                            intent);
                } else if (action.equals("net.ixletro.android.tasker.DE")) {
                    IntentDispatcher.dispatchAlt(
                            this,
                            intent.getDataString(),
                            intent);
                } else if (action.equals("net.ixletro.android.tasker.ICOMUM")) {
                    String at = customNotificationTitle;
                    customNotificationTitle = intent.getStringExtra("title");
                    if (getNotificationIconId() == 0) {
                        Logger.warn("M", intent.getAction() + ": " + customNotificationTitle + ": no ID");
                        // The previous title is restored so an unknown icon never replaces a
                        // working one.
                        customNotificationTitle = at;
                    } else {
                        buildNotification(false);
                    }
                } else if (action.equals("net.ixletro.android.tasker.PREFUM")) {
                    String prefName = intent.getStringExtra("title");

                    if (prefName.equals("mFn")) {
                        if (isForeground()) {
                            startForegroundNotification();
                        } else {
                            stopForeground(true);
                        }
                    } else if (prefName.equals("lfdd")) {
                        synchronized(absentLock) {
                            // The user-absent alarm is restarted only when one is pending and the
                            // wakelock is not currently held.
                            if (absentAlarmIntent != null &&
                                    !WakeLocks.isHeld("Tasker.UserAbsentWakelock") &&
                                    !WakeLocks.isHeld("Tasker.UserAbsentWakelock")) {
                                cancelUserAbsentAlarm();
                                startUserAbsentAlarm(false);
                            }
                        }
                    } else if (prefName.equals("accelWhenOff")) {
                        checkStartStopIfEnabled(0, prefName, 1);
                        checkStartStopIfEnabled(15, prefName, 1);

                    } else if (prefName.equals("proxWhenOff")) {
                        checkStartStopIfEnabled(12, prefName, 1);

                    } else if (prefName.equals("lightWhenOff")) {
                        checkStartStopIfEnabled(13, prefName, 1);
                    } else if (prefName.equals("pressureWhenOff")) {
                        checkStartStopIfEnabled(16, prefName, 1);
                    } else if (prefName.equals("tempWhenOff")) {
                        checkStartStopIfEnabled(19, prefName, 2);
                    } else if (prefName.equals("humidityWhenOff")) {
                        checkStartStopIfEnabled(21, prefName, 2);
                    } else {
                        loadTimeouts(
                                prefName.equals("wfpiod") || prefName.equals("wip") || prefName.equals("lfdd"),
                                prefName.equals("btpiod") || prefName.equals("bttp") || prefName.equals("lfdd")
                        );
                    }


                } else if (intent.hasExtra("UserIntentPIDExtra")) {
                    handleUserIntent(intent);

                } else {
                    mainThreadNeeded = true;
                }
            } else {
                mainThreadNeeded = true;
            }

            // Intents without a handled action are queued. processInbox runs while the queue lock
            // is still held.
            if (mainThreadNeeded && eventQueue != null) {
                synchronized (eventQueue) {
                    eventQueue.add(intent);
                    processInbox(startId);
                }
            }
        }
        Logger.info("M", "handleStart: finished handling ID " + startId);

        // The wakelock is kept while message 10 is still pending.
        if (!hasPendingMessage(10))  {
            WakeLocks.release(this, "M");
        }
        return START_STICKY;
    }

    // face index from the accelerometer values, -1 if none
    static int orientationFromAccel(MonitorService service, float x, float y, float z, float tolerance) {
        float threshold = 2.0F + tolerance / 1.7F;
        // Worked example: tolerance 1.7 gives threshold 3.0. With z = 9.0, limitZ is 3.0, so face
        // 0 needs |x| and |y| both under 3.0. A larger tolerance raises the threshold and narrows
        // each face.
        float absX = Math.abs(x);
        float absY = Math.abs(y);
        float absZ = Math.abs(z);
        float limitX = absX / threshold;
        float limitY = absY / threshold;
        float limitZ = absZ / threshold;
        // Faces 0 to 5 are tested in order and the first match wins. When no face matches, -1 is
        // returned.
        return x + y < z && z > 0.0F && absX < limitZ && absY < limitZ ? 0
                : 0.0F - x - y > z && z < 0.0F && absX < limitZ && absY < limitZ ? 1
                : x + z < y && y > 0.0F && absX < limitY && absZ < limitY ? 2
                : 0.0F - x - z > y && y < 0.0F && absX < limitY && absZ < limitY ? 3
                : y + z < x && x > 0.0F && absY < limitX && absZ < limitX ? 4 : 0.0F - y - z > x ? 5 : -1;
    }

    static Notification notificationFor(MonitorService service, boolean z) {
        return service.buildNotification(false);
    }

    public static ComponentName getActiveComponent() {
        synchronized(stateLock) {
            // The two names are read under stateLock so the package and class come from the same
            // update. Null is returned if either name is empty.
            return TextUtils.isEmpty(activePackageName) ||
                    TextUtils.isEmpty(activeClassName) ?
                    null :
                    new ComponentName(activePackageName, activeClassName);
        }
    }

    static String clearCurrentKey(String s) {
        currentKey = null;
        // This always returns null, so a caller can clear the key and a variable in one
        // assignment.
        return null;
    }

    static String getStoredStateValue(MonitorService service, int i1, int i2) {
        return stateValues[19][0];
    }

    private static String parseAlarmLabel(byte[] alarmData) {
        String label = null;
        try {
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(alarmData, 0, alarmData.length);
            parcel.setDataPosition(0);
            // The fixed layout read here is five ints, one long, one int, then the label. Any
            // mismatch or a null array throws, and the exception is caught, so null is returned.
            for (int i = 0; i < 5; i++)
                parcel.readInt();
            parcel.readLong();
            parcel.readInt();
            label = parcel.readString();
            parcel.recycle();
        } catch (Exception e) {
            Logger.warn("M", "getLabelFromRawAlarm: " + e.toString());
        }

        return label;
    }
}
