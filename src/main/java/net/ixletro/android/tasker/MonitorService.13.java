package net.ixletro.android.tasker;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.CellLocation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MonitorService extends MyService {

    static long btEnableEndMillis;
    static long btEnableStartMillis;
    private static Map stateCache = new HashMap<>();

    private static String lastMessage = "";
    private static long lastCheckMillis = -1L;

    static boolean dockConnected = false;
    static volatile int currentState = -1;
    static volatile String currentKey = null;
    private static String lastText = "";
    static volatile int currentIndex = -1;

    private static volatile Map cachedValues = new HashMap<>();
    private static final Object appStateLock = new Object();

    private static volatile String activeClassName = "";
    private static volatile String activePackageName = "";
    static Map lastLocations = new HashMap<>();
    private static Map activeProviders = new HashMap<>();
    private static Boolean enabledLock = false;
    static Map pluginValues = new HashMap<>();
    static Map pluginStates = new HashMap<>();
    static String[][] stateValues = new String[40][];
    static final long[] lastCheckTimes = new long[MonitorService.pluginTypeLabels.length];

    private static final String[] stateLabels = {"WIFI-EN", "BT-EN", "BT-PAIR", "BT-LE-PAIR", "BT-UNKNOWN", "BT-LE-UNKNOWN",
            "APP-SERV", "APP-FORE"};
    static boolean accelEnabled = true;

    private int activeFeatureFlags;
    private int alarmCount;
    long lastUpdateTime;
    SharedPreferences prefs;
    LinkedList eventQueue;
    long lastEventTime;
    long lastEventTime2;
    private Map monitorsById;
    private Map handlers;
    Map locationMap;
    private Map activeCodes;
    private List fileTasks;
    private List cellIdList;
    private List activeMonitorList;
    private List cellCodeList;
    private long gpsFixTime;
    private String currentActivity = null;
    private long lastObserverCheck = -2L;
    private long lastSecondaryCheck = -2L;
    private boolean appChanged = false;
    private String lastActivity = null;
    private String lastAppLabel = "";
    private Set previousApps = null;
    private Set currentApps = null;
    private int counter = 0;
    Location lastLocation = null;
    private long queueProcessTime = 0L;
    long lastProcessEndTime = 0L;
    private ClipboardManager.OnPrimaryClipChangedListener clipListener = null;
    private ContentChangeObserver callLogObserver = null;
    private ContentChangeObserver pendingCheck = null;
    PhoneStateListenerCommon phoneListener = null;
    private boolean cellCheckActive = false;
    private PendingIntent cellWorkaroundIntent = null;
    private boolean initialised = false;
    int retryCount = 0;
    private WifiManager.WifiLock wifiLock = null;
    int wifiScanState = 0;
    int btScanState = 0;
    private int[] eventPriorities = {5, 1, 2, 3, 20};
    final boolean[] monitorEnabled = new boolean[22];
    final boolean[] monitorActive = new boolean[22];
    private boolean[] btEnabledFlags = new boolean[MonitorService.stateLabels.length];
    private SensorEventListener accelListener = null;
    private SensorEventListener btSensorListener = null;
    private SensorEventListener lightListener = null;
    Handler handler2 = null;
    private SensorEventListener lightListener2 = null;
    private SensorEventListener pressureListener = null;
    private SensorEventListener humidityListener = null;
    private SensorEventListener humidityListener2 = null;
    SensorManager sensorManager = null;
    private AlarmManager alarmManager = null;
    LocationManager locationManager = null;
    ContextStore monitorRegistry = null;
    private PendingIntent[] calAlarmIntents = new PendingIntent[CalendarCheck.count()];
    private Object calAlarmLock = new Object();
    private long[] calAlarmTimes = new long[CalendarCheck.count()];
    private PendingIntent absentAlarmIntent = null;
    private Object absentLock = new Object();
    Sensor accelSensor = null;
    private Sensor humiditySensor = null;
    private Sensor pressureSensor = null;
    private Sensor tempSensor = null;
    private Sensor proxSensor = null;
    private Sensor lightSensor = null;

    private void processInbox(int startId) {
        // Each pass handles one queued intent. The loop ends when the queue is empty or a type-10
        // message is already pending, so a scheduled timer can take over the rest.
        while (!hasPendingMessage(10) && eventQueue.size() > 0) {
            // A gap of more than 200 ms between items counts as a break and restarts the
            // continuous-processing budget. A shorter gap counts toward it. For example, items
            // taking 100 ms each and arriving 50 ms apart add 150 ms per item, so the 8000 ms
            // limit is passed after about 54 items.
            long l = System.currentTimeMillis() - lastProcessEndTime;
            if (l > 200L) {
                Logger.debug("M", "pi: time since last process end: " + l + ", reset qcpt");
                queueProcessTime = 0L;
            } else {
                queueProcessTime += l;
                Logger.debug("M", "pi: time since last process end: " + l + ", new qcpt: " + queueProcessTime);
            }
            // too much continuous processing: defer the rest of the queue to a timer
            if (queueProcessTime > 8000L) {
                startTimer(10);
                continue;
            }
            long startMillis = System.currentTimeMillis();
            Intent intent = (Intent) eventQueue.poll();
            if (Logger.isDebugEnabled()) {
                Logger.debug("M", "process inbox, size " + eventQueue.size() + " startID: " + startId);
                Logger.dumpIntent("pi", intent);
            }
            // A missing extra gives -1, which ends in the default branch and is only logged.
            int eventType = intent.getIntExtra("eventType", -1);
            switch (eventType) {
                case 9982:
                    handlePluginEvent(intent.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"), new Bundle());
                    break;
                case 9983:
                    updateContextState(true);
                    monitorRegistry.reload(false);
                    checkAllConditions((Set) null, (List) null);
                    break;
                case 9984:
                    handleRefreshRequest();
                    break;
                case 9986:
                    {
                        String profileName = intent.getStringExtra("pfname");
                        // A missing "pfttp" extra defaults to 2, which means toggle.
                        int toggleType = intent.getIntExtra("pfttp", 2);
                        if (profileName == null) {
                            Logger.error("M", "handleProfileToggle: null name");
                            break;
                        }
                        if (monitorRegistry == null) {
                            Logger.error("M", "handleProfileToggle: " + profileName + ": null data");
                            break;
                        }
                        ContextData profile = monitorRegistry.getProfileByName(profileName);
                        if (profile == null) {
                            AppUtil.showMessage(this, ResourceStrings.get(this, 230, new Object[0]),
                                    AppUtil.format(ResourceStrings.get(this, 1398, new Object[0]), new Object[]{profileName}), 0);
                            break;
                        }
                        // Profiles that report isProtected() are left unchanged whatever the
                        // toggle type.
                        if (profile.isProtected()) {
                            Logger.warn("M", "ignoring attempt to change status of unlocked profile");
                            break;
                        }
                        boolean enabled = profile.isEnabled();
                        boolean wantEnabled = false;
                        // 0: off, 1: on, 2: toggle
                        switch (toggleType) {
                            case 0:
                                wantEnabled = false;
                                break;
                            case 1:
                                wantEnabled = true;
                                break;
                            case 2:
                                if (!enabled) {
                                    wantEnabled = true;
                                    break;
                                }
                                wantEnabled = false;
                                break;
                            default:
                                Logger.error("M", "profileToggle: bad toggle type: " + toggleType);
                                break;
                        }
                        // Nothing is recomputed when the profile is already in the wanted state.
                        if (wantEnabled != enabled) {
                            int profileId = profile.getId();
                            if (wantEnabled) {
                                profile.setDisabled(false);
                                enableProfile(profile);
                            } else {
                                profile.setDisabled(true);
                                // Disabling also clears the active state, so the profile does not
                                // stay active while disabled.
                                profile.setActiveState(0);
                                onProfileDisabled();
                            }
                            // Only the toggled profile is rechecked, after the monitor set has
                            // been recomputed and applied.
                            Set set = new HashSet<>();
                            set.add(profileId);
                            updateContextState(true);
                            updateNeededMonitors();
                            applyNeededMonitors(false);
                            checkConditions(set, null);
                        }
                        break;
                    }
                case 9987:
                    resetState(this);
                    break;
                case 9988:
                    {
                        int source = intent.getIntExtra("csrc", -1);
                        if (source == -1) {
                            Logger.error("M", "received calendar alarm intent without source spec");
                            break;
                        }
                        Logger.debug("M", "cal alarm ding: " + CalendarCheck.describe(source));
                        handleCalendarAlarm(source);
                        break;
                    }
                case 9989:
                    handleEventExtras(intent.getBundleExtra("eventExt"));
                    break;
                case 9990:
                    {
                        String signature = CalendarCheck.getSignature();
                        // An empty signature always forces a recheck. Otherwise a recheck happens
                        // only when the signature differs from the one seen last time.
                        if (signature.length() == 0 || !lastMessage.equals(signature)) {
                            recheckEvents();
                        }
                        lastMessage = signature;
                        break;
                    }
                case 9991:
                    resetEventState();
                    recheckEvents();
                    break;
                case 9992:
                    resetEventState();
                    recheckEvents();
                    break;
                case 9995:
                    // restart() is skipped on the first start command (startId 1).
                    if (startId > 1) {
                        restart();
                    }
                    break;
                case 9996:
                    handleIntentEvent(intent);
                    break;
                case 9997:
                    // All handlers are rechecked only when checkHandlers reports a change for the
                    // given class.
                    if (checkHandlers(intent.getStringExtra("cls"))) {
                        checkConditions(handlers.keySet(), null);
                    }
                    break;
                case 9998:
                    handleTimeAlarm("alarm");
                    break;
                case 9999:
                    // absentLock is the lock that setUserPresent and startUserAbsentAlarm also
                    // take, so a user-absent check never overlaps a presence change.
                    synchronized (absentLock) {
                        Logger.debug("M", "alarm ding: user-absent update (period " + getLocationDelay() + "ms)");
                        prepareUserAbsentCheck();
                        if (needsTimeRefresh(true) && PowerState.isCheckAllowed(this)) {
                            if (monitorEnabled[5]) {
                                checkForegroundApp();
                            }
                            checkStates(true, new int[]{170, 5, 3, 120, 107, 7, 4});
                            refreshStates();
                            if (needsCellCheck()) {
                                Logger.debug("M", "start user-absent cell check");
                                cellCheckActive = true;
                                LocationManager manager = getLocationManager();
                                if (manager != null) {
                                    // Only one workaround alert may be registered at a time. A
                                    // leftover one is removed before a new one may be added.
                                    if (cellWorkaroundIntent != null) {
                                        Logger.debug("M", "hmm, still have cell workaround intent... removing it");
                                        manager.removeProximityAlert(cellWorkaroundIntent);
                                    }
                                    if (prefs.getBoolean("workForLoc", false)) {
                                        Logger.debug("M",
                                                "startUserAbsentCellCheck: register a proximity alarm for cell workaround");
                                        // 1342177280 is 0x50000000, which is FLAG_ONE_SHOT |
                                        // FLAG_CANCEL_CURRENT. Any earlier intent with the same
                                        // action is replaced, and the new one can be sent at most
                                        // once.
                                        cellWorkaroundIntent = PendingIntent.getService(this, -1, new Intent("xaskdn29021sn1naa"),
                                                1342177280);
                                        // The radius is so large that any fix falls inside it, so
                                        // the alert is only used to get location activity going.
                                        // It expires 500 ms after the interval stored in
                                        // lastCheckTimes[9].
                                        manager.addProximityAlert(0.0, 0.0, 1.7014117E38F, lastCheckTimes[9] + 500L, cellWorkaroundIntent);
                                    }
                                }
                                CellLocation.requestLocationUpdate();
                                startTimer(9);
                            }
                            // Each provider is always removed first and then restarted only if it
                            // is still needed. This way a provider that is no longer wanted stops,
                            // and one that is still wanted is never registered twice.
                            removeLocationUpdates("gps");
                            if (monitorEnabled[1] && locationManager.isProviderEnabled("gps")) {
                                startLocationUpdates("gps");
                            }
                            removeLocationUpdates("network");
                            if (monitorEnabled[2]) {
                                if (!locationManager.isProviderEnabled("network")) {
                                    Logger.debug("M", "skipping NET updates, provider disabled");
                                } else if (!AppUtil.hasNetwork(this, -1)) {
                                    Logger.debug("M", "skipping NET updates, no network");
                                } else {
                                    startLocationUpdates("network");
                                }
                            }
                            // Scans still running from the previous period are stopped before new
                            // ones start.
                            if (wifiScanState != 0) {
                                stopWifiScan(true);
                            }
                            if (btScanState != 0) {
                                stopBtScan(true);
                            }
                            // A wifi scan that fails to start raises state flag 170 instead, so
                            // dependent checks are still triggered.
                            if (monitorEnabled[3] && !startWifiScan(btEnabledFlags[0])) {
                                setStateFlag(170, true);
                            }
                            // Same for Bluetooth, but the failure raises state flag 4.
                            if (monitorEnabled[20] && !startBtScan()) {
                                setStateFlag(4, true);
                            }
                            // If refreshes are still needed after this period, a wakelock is held
                            // until they finish. If it can't be acquired, location updates are
                            // dropped for this period. When no refresh is needed even without the
                            // stricter check, the repeating alarm is cancelled altogether.
                            if (needsTimeRefresh(true)) {
                                if (needsWakelock() && !setUserAbsentWakelock(true)) {
                                    Logger.error("M", "couldn't acquire wakelock, stop user-absent checks for this time");
                                    stopLocationUpdates();
                                }
                            } else if (!needsTimeRefresh(false)) {
                                cancelUserAbsentAlarm();
                            }
                        }
                        break;
                    }
                default:
                    Logger.error("M", "unknown event type: " + eventType);
                    break;
            }
            lastProcessEndTime = System.currentTimeMillis();
            long itemTime = lastProcessEndTime - startMillis;
            queueProcessTime += itemTime;
            Logger.debug("M", "this item ptime: " + itemTime + " qcpt now " + queueProcessTime);
        }
    }

    /**
     * Logs the names of enabled monitors, or "none" if none are enabled, then the set flags and
     * the two counters.
     */
    private void logMonitorState(String prefix) {
        String mstates = "";
        for (int i = 0; i < 22; i++)
            if (monitorEnabled[i])
                mstates = mstates + sensorTypeNames[i] + " ";

        Logger.debug("M", prefix + ": needed monitors: " +
                (mstates.length() == 0 ? "none" : mstates));

        StringBuilder sb = new StringBuilder();
        sb.append("needed flags:");

        for (int i = 0; i < stateLabels.length; i++)
            if (btEnabledFlags[i])
                sb.append(' ').append(stateLabels[i]);

        Logger.debug("M", sb.toString());

        Logger.debug("M", "needed pstate-types: " + activeFeatureFlags + " access-types: " + alarmCount);
    }

    /**
     * accelEnabled holds the presence state. The method does nothing when the state is unchanged,
     * so repeated calls with the same value are cheap.
     */
    private void setUserPresent(boolean present) {
        if (present != MonitorService.accelEnabled) {
            MonitorService.accelEnabled = present;
            synchronized (absentLock) {
                if (MonitorService.accelEnabled) {

                    Logger.debug("M", "+++ user present +++");

                    cancelUserAbsentAlarm();
                    setUserAbsentWakelock(false);

                    // If GPS updates are active, the stored fix time is cleared before they are
                    // stopped.
                    synchronized (activeProviders) {
                        if (activeProviders.containsKey("gps"))
                            gpsFixTime = 0L;
                    }

                    stopLocationUpdates();

                    scaleTimersByRatio();
                    scaleSensorSamples();

                    // After returning to normal timers, these states are rechecked right away
                    // instead of waiting for the next period.
                    checkStates(true, new int[]{170, 5, 3, 107, 120, 4});
                    checkMonitorStates();

                } else {
                    Logger.debug("M", "+++ user not present +++");

                    ExecuteService.onUserAbsent();

                    // On absence, every monitor listed in eventPriorities (5, 1, 2, 3, 20) is
                    // stopped. User-absent alarm checks then run instead.
                    for (int x : eventPriorities)
                        stopMonitor(x);

                    scaleTimersByRatio();
                    scaleSensorSamples();

                    // check=true: the alarm is only started if needsTimeRefresh(false) says
                    // updates are still needed.
                    startUserAbsentAlarm(true);
                }
            }
        }
    }

    private void handleCalendarAlarm(int calSpec) {
        Logger.debug("M", "handle cal alarm: " + CalendarCheck.describe(calSpec));

        setStateFlag(5, true);

        scheduleCalendarAlarm(calSpec);
    }

    /**
     * cachedValues maps a timestamp in ms to an event string. Each call keeps at most one entry
     * per string and drops any entry older than six hours (21,600,000 ms).
     */
    private static void recordRecentEvent(String s) {
        synchronized (cachedValues) {
            long thisMillis = System.currentTimeMillis();

            // Keys are collected first and removed after the loop, because removing from the map
            // while iterating over its entry set would break the iterator.
            List<Long> pruneList = new ArrayList<Long>();
            Iterator it = cachedValues.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                long savedMillis = (Long) entry.getKey();
                String savedValue = (String) entry.getValue();
                // drop earlier records of the same event and anything older than six hours
                if (savedValue.equals(s) || (thisMillis - savedMillis) > 21600000L)
                    pruneList.add(savedMillis);
            }

            for (Long pruneMillis : pruneList)
                cachedValues.remove(pruneMillis);

            // The key is the time of insertion. Two calls in the same millisecond share a key, so
            // the later string replaces the earlier one.
            cachedValues.put(System.currentTimeMillis(), s);
        }
    }

    /**
     * Only one repeating user-absent alarm exists at a time. If absentAlarmIntent is set, nothing
     * happens. With check=false, the alarm starts without asking needsTimeRefresh.
     */
    private void startUserAbsentAlarm(boolean check) {
        synchronized (absentLock) {
            if (this.absentAlarmIntent == null) {
                if (!check || needsTimeRefresh(false)) {
                    Intent ai = new Intent(this, ReceiverStaticInternal.class);
                    ai.setAction("net.ixletro.android.tasker.ANOFFCHECKORUM");
                    this.absentAlarmIntent =
                            PendingIntent.getBroadcast(this, 0, ai, PendingIntent.FLAG_CANCEL_CURRENT);

                    // The first alarm fires one full period from now, then repeats every period.
                    // For example, a delay of 600,000 ms logs "600 secs." and first fires 10
                    // minutes later.
                    long delayMs = getLocationDelay();
                    Logger.debug("M", "start repeating user-absent updates: " + (delayMs / 1000L) + " secs.");
                    long firstStart = System.currentTimeMillis() + delayMs;

                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstStart, delayMs, absentAlarmIntent);
                }
            } else
                Logger.debug("M", "don't start user-absent updates alarm, already set");
        }
    }

    /**
     * An id of -1 updates every listener. Otherwise only the entry with that id is updated. Every
     * key in lastLocations needs a ContextProfile in locationMap, or the update call fails on
     * null.
     */
    private void notifyLocationListeners(int id) {
        if (locationManager != null) {
            for (Iterator i = lastLocations.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                Location loc = (Location) entry.getValue();
                int listenId = (Integer) entry.getKey();
                if (id == -1 || id == listenId) {
                    ContextProfile ce = (ContextProfile) locationMap.get(listenId);
                    ce.updateLocation(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), loc.getProvider(),
                            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
                }
            }
        }
    }

    /**
     * Any existing listener is always unregistered first, so a restart never leaves two listeners.
     * The running flag is set only if registration succeeds.
     */
    private void setShakeMonitor(boolean start) {
        Logger.debug("M", "shakeStartStop: have manager: " + (sensorManager != null) + " start " + start);
        if (sensorManager != null) {
            if (btSensorListener != null) {
                sensorManager.unregisterListener(btSensorListener);
                btSensorListener = null;
            }

            monitorActive[15] = false;

            if (start) {
                btSensorListener = new ShakeListener(this);

                if (
                        sensorManager.registerListener(
                                btSensorListener,
                                accelSensor,
                                SensorManager.SENSOR_DELAY_GAME
                        )
                ) {
                    monitorActive[15] = true;
                } else {
                    Logger.error("M", "no accelerometer sensor, or couldn't enable");
                    btSensorListener = null;
                }
            }
        }
    }

    /**
     * The search stops at the first monitor that uses the variable. The time-alarm handling runs
     * once, and only when some monitor uses it.
     */
    private boolean checkVariableChanged(String name) {
        boolean found = false;

        for (Iterator i = monitorsById.values().iterator(); !found && i.hasNext(); )
            found = ((ContextValue) i.next()).usesVariable(name);

        if (found)
            handleTimeAlarm("varchange");

        return found;
    }

    /**
     * A slot with no pending alarm is left as it is. Cancelling clears both the intent and its
     * stored time, so the slot can be scheduled again.
     */
    private void cancelCalendarAlarm(int calSpec) {
        synchronized (calAlarmLock) {
            if (calAlarmIntents[calSpec] != null) {
                Logger.debug("M", "cancel cal alarm: " + CalendarCheck.describe(calSpec));
                alarmManager.cancel(calAlarmIntents[calSpec]);
                calAlarmIntents[calSpec] = null;
                calAlarmTimes[calSpec] = 0L;
            }
        }
    }

    /**
     * When an existing listener is removed, the stored values in slot 19 are cleared too. When the
     * monitor is off, lastEventTime is set to Long.MAX_VALUE. A successful start restores it from
     * lastEventTime2.
     */
    private void setOrientationMonitor(boolean start) {
        if (sensorManager != null) {
            if (accelListener != null) {
                sensorManager.unregisterListener(accelListener);
                accelListener = null;

                stateValues[19] = null;
            }

            monitorActive[0] = false;

            if (start) {
                Logger.debug("M", "ori: new sensor");
                accelListener = new OrientationListener(this);

                if (sensorManager.registerListener(accelListener,
                        accelSensor,
                        SensorManager.SENSOR_DELAY_NORMAL)
                        ) {
                    monitorActive[0] = true;
                    lastEventTime = lastEventTime2;
                } else {
                    Logger.error("M", "no accelerometer sensor, or couldn't enable");
                    accelListener = null;
                }
            } else
                lastEventTime = Long.MAX_VALUE;
        }
    }

    /**
     * Pending message 0 on the old handler is removed before the handler is dropped, so it cannot
     * arrive after the monitor has stopped.
     */
    private void setProximityMonitor(boolean start) {
        if (sensorManager != null) {
            if (lightListener != null) {
                sensorManager.unregisterListener(lightListener);
                lightListener = null;
            }

            if (handler2 != null) {
                handler2.removeMessages(0);
                handler2 = null;
            }
            monitorActive[12] = false;

            if (start) {
                handler2 = new ProximityHandler(this);
                lightListener = new ProximityListener(this);

                if (sensorManager.registerListener(lightListener,
                        proxSensor,
                        SensorManager.SENSOR_DELAY_NORMAL)
                        ) {
                    monitorActive[12] = true;
                } else {
                    Logger.error("M", "no proximity sensor, or couldn't enable");
                    lightListener = null;
                }
            }
        }
    }

    /**
     * A null activeCodes means no profile is tracked.
     */
    private boolean isProfileTracked(int id) {
        return activeCodes != null && activeCodes.containsKey(id);
    }


    /**
     * When there is no sensor manager or no light sensor, monitorActive[13] keeps whatever value
     * it had. The same holds for the other sensor setters below.
     */
    private void setLightMonitor(boolean start) {
        if (sensorManager == null)
            Logger.warn("M", "no sensor manager");
        else if (lightSensor == null)
            Logger.warn("M", "no default light sensor");
        else {
            if (lightListener2 != null) {
                sensorManager.unregisterListener(lightListener2);
                lightListener2 = null;
            }

            monitorActive[13] = false;

            if (start) {
                lightListener2 = new LightListener(this);

                if (sensorManager.registerListener(lightListener2,
                        lightSensor,
                        SensorManager.SENSOR_DELAY_NORMAL)
                        ) {
                    monitorActive[13] = true;
                } else {
                    Logger.error("M", "no light sensor, or couldn't enable");
                    lightListener2 = null;
                }
            }
        }
    }

    private static boolean hasStatusString(int id) {
        return stateValues[id] != null;
    }

    private void setTemperatureMonitor(boolean start) {
        if (sensorManager == null)
            Logger.warn("M", "no sensor manager");
        else if (tempSensor == null)
            Logger.debug("M", "no default temp sensor");
        else {
            if (humidityListener != null) {
                sensorManager.unregisterListener(humidityListener);
                humidityListener = null;
            }

            monitorActive[19] = false;

            if (start) {
                humidityListener = new TemperatureListener(this);

                if (sensorManager.registerListener(humidityListener,
                        tempSensor,
                        SensorManager.SENSOR_DELAY_NORMAL)
                        ) {
                    monitorActive[19] = true;
                } else {
                    Logger.error("M", "no temp sensor, or couldn't enable");
                    humidityListener = null;
                }
            }
        }
    }

    private boolean isMonitorRunning(int type) {
        return monitorActive[type];
    }


    /**
     * A restart applies only to a monitor already marked running. If it is no longer needed, it is
     * stopped. Otherwise its start routine runs again.
     */
    private void restartMonitor(int monitor) {
        if (!monitorActive[monitor])
            Logger.warn("M", sensorTypeNames[monitor] + ": monitor restart: not running");
        else if (!monitorEnabled[monitor]) {
            stopMonitor(monitor);
            Logger.debug("M", sensorTypeNames[monitor] + ": monitor restart: not needed, stop");
        } else {
            if (monitor != 5)
                Logger.debug("M", sensorTypeNames[monitor] + ": monitor re|start");

            switch (monitor) {
                case 0:
                    setOrientationMonitor(true);
                    break;

                case 1:
                    startLocationUpdates("gps");
                    startTimer(1);
                    break;

                case 2:
                    startLocationUpdates("network");
                    startTimer(2);
                    break;

                case 3:
                    startTimer(3);
                    if (!startWifiScan(btEnabledFlags[0]))
                        setStateFlag(170, true);
                    break;

                case 4:
                    rescheduleTimeAlarms();
                    break;

                case 5:
                    // Restarting app monitoring resets all foreground-app tracking under
                    // appStateLock, so the next timer tick compares against a clean state.
                    synchronized (appStateLock) {
                        activeClassName = "";
                        activePackageName = "";
                        lastActivity = null;
                        lastAppLabel = "";
                        counter = 0;
                        appChanged = false;
                        currentApps = null;
                    }
                    startTimer(0);
                    break;

                case 6:
                    setPhoneListening(true);
                    break;

                case 7:
                    // Watching is stopped before fileTasks is rebuilt and started again
                    // afterwards, so watches never refer to a stale list.
                    setFileWatching(false);
                    fileTasks.clear();
                    collectFileArgs();
                    setFileWatching(true);
                    break;

                case 8:
                    AppUtil.setContentMonitor(this, true);
                    break;

                case 9:
                    setCellMonitor(true);
                    break;

                case 10:
                    setNetworkMonitor(true);
                    break;

                case 11:
                    MyAccessibilityService.setAccessTypes(alarmCount);
                    break;

                case 12:
                    setProximityMonitor(true);
                    break;

                case 13:
                    setLightMonitor(true);
                    break;

                case 14:
                    // -2 means the observer state has never been checked. The first restart marks
                    // it -1 and runs one check before the observer is registered.
                    if (lastObserverCheck == -2L) {
                        lastObserverCheck = -1L;
                        checkMonitorState(false);
                    }
                    setSmsObserver(true);
                    break;

                case 15:
                    setShakeMonitor(true);
                    break;

                case 16:
                    setPressureMonitor(true);
                    break;

                case 17:
                    setClipListener(true);
                    break;

                case 18:
                    setEventObserver(true);
                    break;

                case 19:
                    setTemperatureMonitor(true);
                    break;

                case 20:
                    startTimer(11);
                    if (!startBtScan())
                        setStateFlag(4, true);
                    break;

                case 21:
                    setHumidityMonitor(true);
                    break;

                default:
                    Logger.error("M", "bad monitor: " + monitor);
                    break;
            }
        }
    }

    private void setHumidityMonitor(boolean start) {
        if (sensorManager == null)
            Logger.warn("M", "no sensor manager");
        else if (humiditySensor == null)
            Logger.warn("M", "no default humidity sensor");
        else {
            if (humidityListener2 != null) {
                sensorManager.unregisterListener(humidityListener2);
                humidityListener2 = null;
            }

            monitorActive[21] = false;

            if (start) {
                humidityListener2 = new HumidityListener(this);

                if (sensorManager.registerListener(humidityListener2,
                        humiditySensor,
                        SensorManager.SENSOR_DELAY_NORMAL)
                        ) {
                    monitorActive[21] = true;
                } else {
                    Logger.error("M", "no humdity sensor, or couldn't enable");
                    humidityListener2 = null;
                }
            }
        }
    }

    /**
     * The running flag is set before restartMonitor, because restartMonitor ignores monitors not
     * marked running. Sensor setters then clear it and set it again only if registration succeeds.
     */
    private void startMonitor(int monitor) {
        if (monitorActive[monitor])
            Logger.warn("M", sensorTypeNames[monitor] + ": monitor start: already started");
        else if (!monitorEnabled[monitor])
            Logger.warn("M", sensorTypeNames[monitor] + ": monitor start: ignore, not needed");
        else {
            monitorActive[monitor] = true;
            restartMonitor(monitor);
        }
    }

    private void setPressureMonitor(boolean start) {
        if (sensorManager == null)
            Logger.warn("M", "no sensor manager");
        else if (pressureSensor == null)
            Logger.warn("M", "no default pressure sensor");
        else {
            if (pressureListener != null) {
                sensorManager.unregisterListener(pressureListener);
                pressureListener = null;
            }

            monitorActive[16] = false;

            if (start) {
                pressureListener = new PressureListener(this);

                if (sensorManager.registerListener(pressureListener,
                        pressureSensor,
                        SensorManager.SENSOR_DELAY_NORMAL)
                        ) {
                    monitorActive[16] = true;
                } else {
                    Logger.error("M", "no pressure sensor, or couldn't enable");
                    pressureListener = null;
                }
            }
        }
    }
}
