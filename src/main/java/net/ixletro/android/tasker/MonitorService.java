package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;
import com.android.internal.telephony.ITelephony;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class MonitorService extends MyService {

	static long btEnableStartMillis;
	static long btEnableEndMillis;

	static float lightRangeMin;
	static float lightRangeMax;
	static float proxRangeMin;
	static float proxRangeMax;

	static long wifiEnableStartMillis;
	static long recheckTime;

	private static Map sharedValues = new HashMap();
	private static String lastTimeSignature = "";
	private static long lastMissedCallTime = -1L;

	static volatile int cellServiceState = -1;
	static volatile String currentKey = null;
	private static String currentCellId = "";
	static volatile int cellSignalLevel = -1;
	private static final Object stateLock = new Object();
	private static volatile String activeClassName = "";
	private static volatile String activePackageName = "";

	static Map lastLocations = new HashMap();

	private static Map activeProviders = new HashMap();

	private static Boolean wifiForcedOn = false;

	private static final Object wifiForcedLock = new Object();

	static Map decayingTimers = new HashMap();

	private static Boolean btForcedOn = false;

	private static final Object btForcedLock = new Object();

	private static Map btConnections = new HashMap();

	static final String pluginTypeLabels[] = new String[] {
												"APP", "LOC-GPS", "LOC-NET",
												"WIFI-CHECK",
												"USER-ABSENT-WAKE",
												"WIFI-ENABLE",
												"GPS-TIMEOUT",
												"WIFI-TIMEOUT",
												"USER-ABSENT-WAKE-FINAL",
												"LOC-CELL",
												"PQ",
												"BT",
												"BT-ENABLE",
												"BT-TIMEOUT"
												};
	static Map activePluginTimes = new HashMap();

	private static final String [] sensorTypeNames = new String [] {
		"ACC", "LOC-GPS", "LOC-NET", "WIFI", "TIME",
		"APP", "CAL", "FOBS", "MBUT", "CLOG",
		"PSTATE", "ACCESS", "PROX", "LIGHT", "SMS",
		"SHAKE", "PRESSURE", "MAGNET", "CLIP", "TEMP",
		"BT", "HUMIDITY"
	};

	private static final Object btLock = new Object();

	private static LinkedList pendingEvents = new LinkedList();

	private static boolean autoStartEnabled = true;

	static boolean accelEnabled = true;

	private static boolean keepUserAbsent = false;

	private static long lastRecheckTime = 0;

	private static Pattern cellPattern = null;

	private int activeFeatureFlags;
	private int accessTypes;
	long lastWifiResultTime;
	private Handler handler;
	private Resources resources;
	SharedPreferences prefs;
	long btScanStartTime;
	long btScanEndTime;
	private Set activeEvents;
	long lastCellTime;
	long accelSampleInterval;
	private Set monitoredIds;
	private Map timeContexts;
	private Map profilesByCode;
	private Map conditionsByCode;
	Map locationMap;
	Map accelerometerMonitors;
	Map shakeMonitors;
	private Map eventProfileIds;
	private Map activeCodes;
	private List fileWatchers;
	private LinkedList userIntentReceivers;
	private Map activeStates;
	private HashMap activationsByCode;
	private LinkedList activeProfiles;
	private LinkedList recentEvents;
	private List messageSenders;
	private List messageBodies;
	private List messageTypes;
	private long wifiScanStartTime;
	private String lastEventText = null;
	private long lastSmsTime = -2L;
	private long lastBtChange = -2L;
	private boolean appWatchActive = false;
	private String currentBssid = "";
	private Set startedServices = null;
	private Set activeKeys = null;
	private int pendingChecks = 0;
	Location lastLocation = null;
	int accelCounter = 0;
	private long lastStateTime = 0L;
	long callTime = 0L;
	private ClipboardManager.OnPrimaryClipChangedListener clipListener = null;
	private ContentChangeObserver smsObserver = null;
	private ContentChangeObserver callLogObserver = null;
	PhoneStateListenerCommon phoneListener = null;
	private boolean clipboardEnabled = false;
	private PendingIntent alarmIntent = null;
	private boolean flagsInitialized = false;
	private boolean dimOnPending = false;
	private BroadcastReceiver dockReceiver = null;
	int wifiScanState = 0;
	private WifiManager.WifiLock wifiLock = null;
	int btScanCount = 0;
	private Map gattConnections = null;
	int btScanState = 0;
	private BroadcastReceiver btReceiver = null;
	private Handler btHandler = null;
	int monitorCount = 0;
	private int [] eventPriorities = new int[] {5, 1, 2, 3, 20};
	final boolean[] monitorRequested = new boolean[22];
	private CalendarCheck [] calendarChecks = new CalendarCheck[CalendarCheck.count()];
	private SensorEventListener accelListener = null;
	private SensorEventListener proxListener = null;
	private SensorEventListener lightListener = null;
	Handler proximityHandler = null;
	private SensorEventListener pressureListener = null;
	private SensorEventListener tempListener = null;
	private SensorEventListener humidityListener = null;
	private SensorEventListener magnetListener = null;
	private SensorEventListener shakeListener = null;
	SensorManager sensorManager = null;
	private ActivityManager activityManager = null;
	private AlarmManager alarmManager = null;
	ContentResolver contentResolver = null;
	LocationManager locationManager = null;
	WifiManager wifiManager = null;
	ContextStore monitorRegistry = null;
	private Set activeMonitorIds = null;
	private PendingIntent timeAlarmIntent = null;
	private long lastCheckTimeMs = 0L;
	private Object alarmLock = new Object();
	private PendingIntent cooldownAlarm = null;
	private Object calAlarmLock = new Object();
	private long [] calAlarmTimes = new long[CalendarCheck.count()];
	private PendingIntent absentAlarmIntent = null;
	private Object absentLock = new Object();
	private Map dayContexts = null;
	Sensor accelSensor = null;
	private Sensor humiditySensor = null;
	private Sensor pressureSensor = null;
	private Sensor tempSensor = null;
	private Sensor proxSensor = null;
	private Sensor lightSensor = null;
	private Sensor magnetSensor = null;
	private boolean sensorsRegistered = false;
	long lastAccelSample = 0L;
	long lastLightSample = 0L;
	long lastProxSample = 0L;
	long lastTempSample = 0L;

	private void fireStateCheckEvents() {
		// re-test the active profiles that wait on the state-check event
		if (eventProfileIds.containsKey(307)) {
			List ids = (List)eventProfileIds.get(307);
			for (Iterator i = ids.iterator(); i.hasNext();) {
				int id = (Integer)i.next();
				ContextData data = monitorRegistry.getProfile(id);
				if (data.isActive()) {
					EventInstance event = (EventInstance)data.getContext(7);
					event.setActive(true);
					if (checkInstantActivation(data, new EventInstance(307), null))
						activePluginTimes.put(id, System.currentTimeMillis());
					event.reset();
				}
			}
		}
	}

	private void checkSmsInbox(boolean dispatch) {

		Cursor cursor = null;
		long previousSmsTime = lastSmsTime;
		Logger.info("M", "update: " + dispatch + " lastSeenTime: " + formatLastSmsTime());

		String [] columns = new String [] { "date", "address", "body"};
		try {
			cursor = contentResolver.query(Uri.parse("content://sms/inbox"), columns, "read=0", null, "_id");
		}
		catch (Exception e) {
			Logger.info("M", "query SMS inbox", e);
		}
		if (cursor == null) {
			Logger.warn("M", "checkSMS: null cursor");
		} else {
			while (cursor.moveToNext())
			{
				long stamp = cursor.getLong(0);
				String sender = cursor.getString(1);
				String body = cursor.getString(2);

				Logger.info("M", "THIS STAMP: "+stamp+" THIS TIME: "+formatLastSmsTime());

				if (stamp > lastSmsTime) {
					lastSmsTime = stamp;
					if (dispatch && (AppUtil.getSdkVersion() < Build.VERSION_CODES.KITKAT)) {
						sendSmsBroadcast(this, 2, sender, body);
					}
				}

				recordMms(2, sender, body, stamp);
			}
			cursor.close();
		}
	}

	private void queryAllStatePlugins() {

		Set codes = activeCodes.keySet();
		for (Iterator it = codes.iterator(); it.hasNext();) {
			int code = (Integer)it.next();
			if (StateTable.isCondition(code)) {
				Logger.info("M", "queryAllStatePlugins: " + code + " / " + PluginRegistry.getPluginNameByCode(EventKind.Condition, code));
				queryPluginsForState(code, (Bundle)null);
			}
		}
		Logger.info("M", "queried plugins done");
		checkStates(false, null);
		Logger.info("M", "recmatch done");

		notifyLocationListeners(-1);
		Logger.info("M", "checkMatchLocs: done");

		checkAppContexts(currentActivity);
		Logger.info("M", "checkMatchApp: done");

		runInstantMonitorChecks();
	}

	final void recordMissedCalls(boolean updateTimers) {
		try {
			Cursor callCursor = contentResolver.query(
				CallLog.Calls.CONTENT_URI,
				new String[] {CallLog.Calls.NUMBER, CallLog.Calls.DATE},
				AppUtil.buildWhereClause(
					new String[] {
						CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE,
						CallLog.Calls.NEW+"=1"
					}
				),
				null,
				CallLog.Calls.DATE + " DESC"
			);
			List missedNumbers = new ArrayList();
			if (callCursor == null) {
				Logger.warn("M", "missedCallCheck: null cursor from CallLog");
			} else {
				String myNumber;
				while (callCursor.moveToNext()) {
					myNumber = callCursor.getString(0);

					missedNumbers.add(myNumber);
					if (updateTimers) {
						long time = callCursor.getLong(1);
						if (time > lastMissedCallTime) {
							sendBroadcast(new Intent("net.ixletro.android.tasker.MCALLMYUM").putExtra("num", myNumber));
							lastMissedCallTime = time;
						}
					}
				}
				callCursor.close();
			}

			setStateList(21, missedNumbers, updateTimers);
		}
		catch (NullPointerException npe) {
			Logger.error("M", "recordMissedCalls", npe);
		}

	}

	private void initSensors() {
		try {
			boolean
				needAccel = (accelerometerMonitors.size() > 0) || (shakeMonitors.size() > 0) || monitorEnabled[0] || monitorEnabled[15],
				needProximity = monitorEnabled[12],
				needLight = monitorEnabled[13] || TaskerVariables.isFlagged(48),
				needPressure = monitorEnabled[16] || TaskerVariables.isFlagged(63),
				needMagneticField = monitorEnabled[17] || TaskerVariables.isFlagged(57),
				needTemperature = monitorEnabled[19] || TaskerVariables.isFlagged(83),
				needHumidity = monitorEnabled[21] || TaskerVariables.isFlagged(43);

			boolean
				needSensors =
					needProximity
					||
					needAccel
					||
					needLight
					||
					needPressure
					||
					needMagneticField
					||
					needTemperature
					||
					needHumidity;

			if (needSensors) {

				// if we don't yet have a manager, obtain one
				if (sensorManager == null) {
					Logger.info("M", "setup sensor manager");
					sensorManager = (SensorManager)ServiceLocator.getService(this, Context.SENSOR_SERVICE, "M", "css");
				}

				if (sensorManager == null) {
					AppUtil.showWarning(this, 1462, new Object[0]);
				} else {

					// accelerometer
					if (needAccel) {
						if (accelSensor == null) {
							accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
							if (accelSensor == null) {
								AppUtil.showWarning(this, 203, new Object[0]);
							} else {
								accelSampleInterval = prefs.getLong("acMSr", 300L)*1000*1000;
							}
						}
					}

					// proximity
					if (needProximity) {
						if (proxSensor == null) {
							Logger.info("M", "setup proximity sensor");
							proxSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
							if (proxSensor == null) {
								AppUtil.showWarning(this, 1809, new Object[0]);
							} else if (isProfileTracked(125)) {
								proxRangeMin = getSavedFloat("pmi", Float.MAX_VALUE);
								proxRangeMax = getSavedFloat("pma", Float.MIN_VALUE);
								Logger.info("M", "initialized prox range to "+proxRangeMin+":"+proxRangeMax);
							}
						}
					}

					// light
					if (needLight) {
						if (lightSensor == null) {
							Logger.info("M", "setup light sensor");
							lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
							if (lightSensor == null) {
								AppUtil.showWarning(this, 1234, new Object[0]);
							} else {
								if (isProfileTracked(103)) {

									lightRangeMin = getSavedFloat("lmi", Float.MAX_VALUE);
									lightRangeMax = getSavedFloat("lma", Float.MIN_VALUE);

									Logger.info("M", "initialized light range to "+lightRangeMin+":"+lightRangeMax);
								}
							}
						}
					}

					// pressure
					if (needPressure) {
						if (pressureSensor == null) {
							Logger.info("M", "setup pressure sensor");
							pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
							if (pressureSensor == null) {
								AppUtil.showWarning(this, 522, new Object[0]);
							}
						}
					}

					// temperature
					if (needTemperature) {
						if (tempSensor == null) {
							Logger.info("M", "setup temp sensor");
							tempSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
							if (tempSensor == null) {
								if (monitorEnabled[19]) {
									AppUtil.showWarning(
										this, 751,
										new Object[] { ResourceStrings.getString(this, 1079, new Object[0]).toLowerCase() }
									);
								} else {
									Logger.info("M", "no temp sensor for temp var");
								}
							}
						}
					}

					// humidity
					if (needHumidity) {
						if (humiditySensor == null) {
							Logger.info("M", "setup humidity sensor");
							humiditySensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
							if (humiditySensor == null) {
								if (monitorEnabled[21]) {
									AppUtil.showWarning(
										this, 751,
										new Object[] { ResourceStrings.getString(this, 1907, new Object[0]).toLowerCase() }
									);
								}
							}
						}
					}

					// magnetic field
					if (needMagneticField) {
						if (magnetSensor == null) {
							Logger.info("M", "setup magnetic sensor");
							magnetSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
							if (magnetSensor == null) {
								AppUtil.showWarning(this, 885, new Object[0]);
							}
						}
					}
				}

				Logger.info("M", "got sense");
			}
		}
		catch (Exception e) {
			Logger.error("M", "init: exception from accel setup: " + e.toString());
		}
	}

	final void checkMessages(boolean dispatch) {

		Logger.info("M", "----------- CHECK MS (UPD: " + dispatch + ") ------------- ");

		messageSenders.clear();
		messageBodies.clear();
		messageTypes.clear();

		checkSmsInbox(dispatch);
		checkMms(dispatch);

		if (dispatch)
			setStateFlag(147, dispatch);
	}

	private void purgeLastLocations() {
		// drop entries whose profile is no longer active or location-tracked
		Set badKeys = new HashSet();
		Set ids = lastLocations.keySet();
		for (Iterator i = ids.iterator(); i.hasNext();) {
			int id = (Integer)i.next();
			if (!(locationMap.containsKey(id) && monitorRegistry.getProfile(id).isActive()))
				badKeys.add(id);
		}

		for (Iterator i = badKeys.iterator(); i.hasNext();)
			lastLocations.remove(i.next());
	}

	static void adjustWifiTimeout(MonitorService service) {
		long adjust = 0L;
		long current = lastCheckTimes[7];
		long min = service.prefs.getLong("wip", 10L) * 1000L;
		long max = service.getMaxPollDelay();
		Logger.info("M", "adjustWifiTimeout: cur: " + current + "ms min: " + min + "ms max: " + max + "ms");
		if (service.lastWifiResultTime == -1L) {
			Logger.info("M", "didn't get scan result, add 2000ms");
			adjust = 2000L;
		} else {
			long sinceResult = System.currentTimeMillis() - service.lastWifiResultTime;
			if (sinceResult > 300L) {
				adjust = 0L - sinceResult / 4L;
				Logger.info("M", "had result " + sinceResult + "ms ago, adjust by " + adjust + "ms");
			} else {
				Logger.info("M", "had result " + sinceResult + "ms ago, close enough, no change");
			}
		}
		lastCheckTimes[7] = adjust + lastCheckTimes[7];
		if (lastCheckTimes[7] <= min) {
			lastCheckTimes[7] = min;
			Logger.info("M", "adjusted timeout to " + lastCheckTimes[7] + "ms (min)");
		} else if (lastCheckTimes[7] > max) {
			lastCheckTimes[7] = max;
			Logger.info("M", "adjusted timeout to " + lastCheckTimes[7] + "ms (max)");
		} else {
			Logger.info("M", "adjusted timeout to " + lastCheckTimes[7] + "ms");
		}
	}

	private void setSmsObserver(boolean reg) {
		if (reg) {
			if (smsObserver == null) {
				smsObserver = new ContentChangeObserver(getApplicationContext(), "SmsObserver", 10L, new SmsContentHandler(this));
				Logger.info("M", "register SMS observer: uri: content://sms");
				contentResolver.registerContentObserver(Uri.parse("content://mms-sms"), false, smsObserver);
			} else
				Logger.warn("M", "smsObserver already started");
		} else {
			if (smsObserver != null) {
				smsObserver.unregister();
				contentResolver.unregisterContentObserver(smsObserver);
				smsObserver = null;
			}
		}

	}

	private void purgeActivePluginTimes() {

		Set purgeableIds = new HashSet();

		Set keys = activePluginTimes.keySet();
		for (Iterator i = keys.iterator(); i.hasNext();) {

			int key = (Integer)i.next();
			if (!monitorRegistry.hasProfile(key)) {
				purgeableIds.add(key);
				continue;
			} else {
				long lastTime = (Long)activePluginTimes.get(key);
				if (lastTime > System.currentTimeMillis()) {
					if (monitorRegistry.getProfile(key).isActive()) {
						Logger.info("M", "too old last active, still active, set act time to now");
						activePluginTimes.put(key, System.currentTimeMillis());
					} else {
						Logger.info("M", "too old last act, not active, remove last active entry");
						purgeableIds.add(key);
					}
				}
			}
		}
		for (Iterator i = purgeableIds.iterator(); i.hasNext();) {
			int key = (Integer)i.next();
			activePluginTimes.remove(key);
		}
	}

	static void handleBtScanEnd(MonitorService service) {
		long adjust = 0L;
		Logger.info("M", "handle BT scan end");
		service.stopBtScan(false);
		service.matchStates(4, (int[]) null, true);
		service.redisableBt();
		long current = lastCheckTimes[13];
		long min = service.prefs.getLong("bttp", 15L) * 1000L;
		long max = service.getBtPollDelay();
		Logger.info("M", "adjustBTTimeout: cur: " + current + "ms min: " + min + "ms max: " + max + "ms");
		if (service.btScanEndTime == -1L) {
			Logger.info("M", "didn't get scan result, add 2000ms");
			adjust = 2000L;
		} else {
			long sinceResult = System.currentTimeMillis() - service.btScanEndTime;
			if (sinceResult > 300L) {
				adjust = 0L - sinceResult / 4L;
				Logger.info("M", "had result " + sinceResult + "ms ago, adjust by " + adjust + "ms");
			} else {
				Logger.info("M", "had result " + sinceResult + "ms ago, close enough, no change");
			}
		}
		lastCheckTimes[13] = adjust + lastCheckTimes[13];
		if (lastCheckTimes[13] <= min) {
			lastCheckTimes[13] = min;
			Logger.info("M", "adjusted timeout to " + lastCheckTimes[13] + "ms (min)");
		} else if (lastCheckTimes[13] > max) {
			lastCheckTimes[13] = max;
			Logger.info("M", "adjusted timeout to " + lastCheckTimes[13] + "ms (max)");
		} else {
			Logger.info("M", "adjusted timeout to " + lastCheckTimes[13] + "ms");
		}
	}

	private void setCallLogObserver(boolean enabled) {
		if (enabled) {
			if (callLogObserver == null) {
				callLogObserver = new ContentChangeObserver(getApplicationContext(), "CallLogObserver", 100L, new CallLogContentHandler(this));
				contentResolver.registerContentObserver(CallLog.CONTENT_URI, true, callLogObserver);
			} else {
				Logger.warn("M", "CallLogObserver already started");
			}
		} else {
			if (callLogObserver != null) {
				callLogObserver.unregister();
				contentResolver.unregisterContentObserver(callLogObserver);
				callLogObserver = null;
			}
		}
	}

    private static Map globalMap = new HashMap<>();
    private Map appActivities;
    private Map appContexts;

    private Set activeIds;

    private String customNotificationTitle = null;
    private long lastTimestamp = -2L;
    // most recently started activity
    private String currentActivity = null;
    private int counter = 0;
    private PendingIntent pendingIntent = null;
    private MonitorComponent primaryMonitor = null;
    private MonitorComponent secondaryMonitor = null;
    private boolean statusFlag = false;

    final boolean[] monitorActive = new boolean[22];

    private long lastGpsStartTime;

    private void registerMonitorReceivers() {

        for (Object entry : activeCodes.entrySet()) {
            Map.Entry<Integer, List<Integer>> pairs = (Map.Entry) entry;
            List<Integer> pList = pairs.getValue();
            int stateCode = pairs.getKey();
            if (!StateTable.isCondition(stateCode)) {
                for (int i = 0; i < pList.size(); i++) {
                    int pid = pList.get(i);
                    // Holds the action registered on the previous pass, so a stop action equal to
                    // the start action is not registered twice.
                    String uniqueAction = null;
                    // register for the start action and, if different, the stop action
                    for (int j = 0; j < 2; j++) {
                        String action = (j == 0) ? StateTable.getActionFor(stateCode)
                                : StateTable.getStopActionFor(stateCode);
                        if (action != null
                                && (uniqueAction == null || !action
                                        .equals(uniqueAction))) {
                            IntentFilter f = new IntentFilter();
                            f.addAction(action);

                            boolean special = false;

                            // For state 105 the receiver is marked special when any state
                            // sub-context of types 4 to 6 with code 105 has boolean argument 3
                            // checked. The first hit ends the search.
                            if (stateCode == 105) {
                                ContextData profile = monitorRegistry.getProfile(pid);
                                for (int type = 4; type <= 6; type++) {
                                    if (profile.hasContext(type)) {
                                        ActivationState as = (ActivationState) profile
                                                .getContext(type);
                                        if (as.getCode() == 105) {
                                            if (as.getBoolArg(3).isChecked()) {
                                                special = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // One receiver per profile per distinct action. The pid ties the
                            // receiver to its profile.
                            registerDynamicReceiver(f, special, pid);
                            uniqueAction = action;

                        }
                    }

                }

            }
        }

        // user intent events (code 599) each get a receiver of their own
        Set codesWithIntentMonitoring = new HashSet();
        Set codesWithEventFilters = new HashSet();
        Set dynamicReceiverCodes = EventSpecs.getVisibleEventCodes();

        // Each event code takes one of three routes: 599 gets a receiver per profile, filter-based
        // codes and code 7 get an event filter per profile, and all others are collected for
        // setReceiverEnabled below.
        for (Object entry : eventProfileIds.entrySet()) {
            Map.Entry<Integer, List<Integer>> e = (Map.Entry) entry;
            int stateCode = e.getKey();

            if (stateCode == 599) {
                EventSpecs.loadEventNames(this); // for the receivers' labels

                List ids = e.getValue();
                for (int j = 0; j < ids.size(); j++) {
                    int pid = (Integer) ids.get(j);
                    EventInstance ei = (EventInstance) monitorRegistry.getProfile(pid)
                            .getContext(7);
                    String action = TaskerVariables.substituteVars(this, ei.getStringArg(0).getText());
                    int categoryCode1 = ei.getIntArg(1).getInt();
                    int categoryCode2 = ei.getIntArg(2).getInt();
                    String scheme = TaskerVariables
                            .substituteVars(this, ei.getStringArg(3).getText());
                    String mimeType = TaskerVariables
                            .substituteVars(this, ei.getStringArg(4).getText());

                    IntentFilter filter = new IntentFilter();
                    // Empty values are left out of the filter. A blank category or scheme field
                    // therefore narrows nothing.
                    if (!TextUtils.isEmpty(action)) {
                        filter.addAction(action);
                    }
                    String category1 = ActionSpecs.getIntentCategory(categoryCode1);
                    if (!TextUtils.isEmpty(category1)) {
                        filter.addCategory(category1);
                    }
                    String category2 = ActionSpecs.getIntentCategory(categoryCode2);
                    if (!TextUtils.isEmpty(category2)) {
                        filter.addCategory(category2);
                    }
                    if (!TextUtils.isEmpty(scheme)) {
                        filter.addDataScheme(scheme);
                    }
                    if (!TextUtils.isEmpty(mimeType)) {
                        try {
                            filter.addDataType(mimeType);
                        } catch (IntentFilter.MalformedMimeTypeException ex) {
                            Logger.warn("M", "user intent: bad mime type " + mimeType);
                        }
                    }

                    // The event's priority carries over to the filter and sets its place among
                    // ordered-broadcast receivers.
                    filter.setPriority(ei.getPriority());

                    ReceiverDynamicUser dynamicReceiver = new ReceiverDynamicUser(
                            ei.getLabel(), monitorRegistry.getProfile(pid));
                    registerReceiver(dynamicReceiver, filter);
                    userIntentReceivers.add(dynamicReceiver);

                    Logger.debug("M", "userIntentregister: pid: " + pid
                            + " a: " + action + " c1: " + category1 + " c2: " + category2
                            + " s: " + scheme + " t: " + mimeType);

                }

            } else if (EventSpecs.usesEventFilter(stateCode) || stateCode == 7) {
                codesWithEventFilters.add(stateCode);

                List pList = e.getValue();

                for (int j = 0; j < pList.size(); j++) {
                    int pid = (Integer) pList.get(j);

                    EventInstance currentEvent = (EventInstance) monitorRegistry
                            .getProfile(pid).getContext(7);
                    registerEventFilter(pid, currentEvent);
                }

            } else {
                codesWithIntentMonitoring.add(stateCode);
            }

        }

        // actions handled by one shared dynamically registered receiver
        IntentFilter btFilter = new IntentFilter();

        // Each of these is added only when its event code (1000, 413, 210, 208) is not already
        // handled through an event filter. This keeps one broadcast from arriving by two routes.
        if (!codesWithEventFilters.contains(1000)) {
            btFilter.addAction(Intent.ACTION_USER_PRESENT);
        }

        if (!codesWithEventFilters.contains(413)) {
            btFilter.addAction(Intent.ACTION_SHUTDOWN);
        }

        if (!codesWithEventFilters.contains(210)) {
            btFilter.addAction(Intent.ACTION_SCREEN_OFF);
        }

        if (!codesWithEventFilters.contains(208)) {
            btFilter.addAction(Intent.ACTION_SCREEN_ON);
        }

        if (isProfileTracked(40)) {
            btFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        }

        if (isProfileTracked(3)) {
            btFilter.addAction("android.bluetooth.headset.action.STATE_CHANGED");
            btFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
            btFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
            btFilter
                    .addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
            btFilter
                    .addAction("android.bluetooth.a2dp.action.SINK_STATE_CHANGED");
        }

        // Adapter state changes are added for monitor id or state 3, but not when state 2 is
        // tracked.
        if ((activeMonitorIds.contains(3) || isProfileTracked(3))
                && !isProfileTracked(2)) {
            btFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        }

        if (activeMonitorIds.contains(98)) {
            btFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        }

        if (activeMonitorIds.contains(0)) {
            btFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        }

        if (activeMonitorIds.contains(70)) {
            btFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        }

        // Any of monitor ids 90 to 96 pulls in both volume-change broadcasts.
        if (activeMonitorIds.contains(90) || activeMonitorIds.contains(91)
                || activeMonitorIds.contains(92) || activeMonitorIds.contains(93)
                || activeMonitorIds.contains(94) || activeMonitorIds.contains(95)
                || activeMonitorIds.contains(96)) {
            btFilter.addAction("org.openintents.audio.action_volume_update");
            btFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        }

        if (!activeMonitorIds.contains("android.intent.action.ACTION_POWER_CONNECTED")) {
            btFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        }

        if (!activeMonitorIds.contains(Intent.ACTION_POWER_DISCONNECTED)) {
            btFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        }

        // The high priority puts this receiver early in the delivery order of ordered broadcasts.
        btFilter.setPriority(999);

        // A filter with no actions matches no intent, so the shared receiver is registered only
        // when at least one action was added.
        if (btFilter.actionsIterator().hasNext()) {
            registerDynamicReceiver(btFilter, false, -1);
        }

        if (!codesWithEventFilters.contains(453)
                && !codesWithEventFilters.contains(450)) {
            // PACKAGE_ADDED carries a package: data URI. A filter without the "package" scheme
            // would not match it.
            IntentFilter appFilter = new IntentFilter(
                    "android.intent.action.PACKAGE_ADDED");
            appFilter.addDataScheme("package");
            registerDynamicReceiver(appFilter, false, -1);
        }

        if (!codesWithEventFilters.contains(134)) {
            // Code 134 always gets an event filter. When no profile uses it, the filter is
            // registered with pid -1.
            registerEventFilter(-1, new EventInstance(134));
        }

        ActivityResolver.setComponentEnabled(this, LongPressSearch.class.getName(),
                codesWithEventFilters.contains(Integer.valueOf(216)));

        // code 6 is also needed when a monitored variable depends on it
        dynamicReceiverCodes.add(6);
        // A needed calendar-index variable switches code 6 on, unless code 6 is already served by
        // an event filter.
        for (int id : (Set<Integer>) TaskerVariables.getFlaggedIndices()) {
            if (TaskerVariables.isCalendarIndex(id)) {
                if (!codesWithEventFilters.contains(6)) {
                    codesWithIntentMonitoring.add(6);
                }
            }
        }

        // Every code in the set is explicitly enabled or disabled, so codes no longer used are
        // switched off rather than left in their old state.
        for (int currentCode : (Set<Integer>) dynamicReceiverCodes) {
            boolean enable = codesWithIntentMonitoring.contains(Integer.valueOf(currentCode));
            setReceiverEnabled(currentCode, enable);
        }

        registerReceivers();

    }

    private void setPhoneListening(boolean on) {
        TelephonyManager tm = (TelephonyManager) ServiceLocator.getService(this,
                Context.TELEPHONY_SERVICE, "M", "sspsm");

        if (tm == null)
            Logger.warn("M", ResourceStrings.getString(this, 1808, new Object[0]));
        else {
            if (on) {
                // A second start only logs a warning and keeps the existing listener. If the
                // telephony service is missing, only a warning is logged and the listener state
                // stays as it was.
                if (phoneListener == null) {
                    phoneListener = PhoneStateListenerCommon.getInstance(this);
                    phoneListener.setHandler(new PhoneEventHandler(this));
                    // Listening uses the current activeFeatureFlags. A later change to the flags
                    // needs listening turned off and on again to take effect.
                    tm.listen(phoneListener, activeFeatureFlags);
                } else
                    Logger.warn("M", "PhoneMonitor already started");
            } else {
                // Stopping twice is harmless: the listener is cleared after the first stop.
                if (phoneListener != null) {
                    tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
                    phoneListener.stop();
                    phoneListener = null;
                }
            }
        }

    }

    /**
     * Re-evaluates every filled calendar check slot by its index, then the time alarms. Each is
     * done only while its monitor (6 or 4) is active.
     */
    private void onChronChange() {
        String reason = "chronChange";
        Logger.debug("M", "chron change");

        if (monitorActive[6]) {
            for (int i = 0; i < calendarChecks.length; i++) {
                if (calendarChecks[i] != null)
                    handleCalendarAlarm(i);
            }
        }

        if (monitorActive[4])
            handleTimeAlarm(reason);

    }

    private void rescanVars(boolean rescanNeededVars) {

        try {
            // Needed variables are reset before the scan so stale entries drop out. A failing scan
            // is logged and the needed set is used as far as it was filled.
            TaskerVariables.clearFlaggedIndices();
            Set widgetVars = TaskerAppWidgetConfigure.collectVars(this, true);
            monitorRegistry.scanForVars(this, widgetVars, true, false);
        } catch (Exception e) {
            Logger.error("M", "init: exception from scanForVars: "
                    + e.toString());
        }

        Logger.debug("M", "rescan done");
        boolean calendarVarUsed = false;

        StringBuilder varNames = new StringBuilder();
        for (Integer i : (Set<Integer>) TaskerVariables.getFlaggedIndices()) {
            int index = i;
            if (TaskerVariables.isCalendarIndex(index))
                calendarVarUsed = true;

            if (varNames.length() > 0)
                varNames.append(" ");
            varNames.append(TaskerVariables.getVarName(index));

        }

        Logger.debug("M", "needed monitor vars: " + varNames.toString());

        if (rescanNeededVars) {
            Logger.debug("M", "handle variable dependent receivers");
            // Code 6 is only ever enabled here, never disabled.
            if (calendarVarUsed)
                setReceiverEnabled(6, true);
            registerReceivers();
        }
    }

    private void indexMonitoredEvents() {
        // index the sub-contexts of all profiles by type for efficient updating
        for (Integer integer : (Set<Integer>) monitorRegistry.getProfileIds()) {
            int profileId = integer;
            ContextData profile = monitorRegistry.getProfile(profileId);
            for (int typeIndex = 0; typeIndex < profile.getSubContextCount(); typeIndex++) {
                switch (profile.getSubContextType(typeIndex)) {
                case 1:
                    activeIds.add(profile.getId());
                    timeContexts.put(profileId, (ContextValue) profile
                            .getSubContextAt(typeIndex));
                    break;

                case 0:
                    ContextVars appContext = (ContextVars) profile
                            .getSubContextAt(typeIndex);
                    appContexts.put(profileId, appContext);

                    // package name -> activity class names
                    for (int i = 0; i < appContext.size(); i++) {
                        String packageName = appContext.getPackage(i);
                        Set activityClasses;
                        // Maps package name to activity class names across all profiles. Entries
                        // from different profiles for the same package merge into one set.
                        if (appActivities.containsKey(packageName))
                            activityClasses = (Set) appActivities.get(packageName);
                        else {
                            activityClasses = new HashSet();
                            appActivities.put(packageName, activityClasses);
                        }
                        activityClasses.add(appContext.getActivity(i));
                    }

                    break;

                case 4:
                case 5:
                case 6:
                    ActivationState as = (ActivationState) profile
                            .getSubContextAt(typeIndex);
                    int stateCode = as.getCode();

                    boolean known = isProfileTracked(stateCode);
                    List currentList;
                    // A new list is created only when isProfileTracked reports the code unknown.
                    // Otherwise the existing list for the code is extended.
                    if (!known) {
                        currentList = new ArrayList();
                        activeCodes.put(stateCode, currentList);
                    } else
                        currentList = (List) activeCodes.get(stateCode);

                    as.resolve();

                    // A profile is listed once per state code, even when several of its state
                    // sub-contexts share that code.
                    boolean alreadyInList = false;
                    Iterator i = currentList.iterator();
                    while (i.hasNext()) {
                        int currentPid = (Integer) i.next();
                        if (currentPid == profileId) {
                            alreadyInList = true;
                            break;
                        }
                    }

                    if (!alreadyInList)
                        currentList.add(Integer.valueOf(profileId));

                    // remember monitored variables used by the state's action
                    if (stateCode == 165) {
                        for (String actionVar : as.getVarNames()) {
                            if (TaskerVariables.isBuiltIn(actionVar)) {
                                activeMonitorIds.add(TaskerVariables
                                        .getBuiltInIndex(actionVar));
                            }
                        }
                    }

                    break;

                case 7:
                    // add profile ID against this event code
                    EventInstance ec = (EventInstance) profile
                            .getSubContextAt(typeIndex);
                    int contextEventCode = ec.getCode();
                    List cl;
                    if (!eventProfileIds.containsKey(contextEventCode)) {
                        cl = new ArrayList();
                        eventProfileIds.put(contextEventCode, cl);
                    } else
                        cl = (List) eventProfileIds.get(contextEventCode);

                    cl.add(Integer.valueOf(profileId));

                    if (contextEventCode == 3000) {
                        // Defaults are 3.5 and 1200. The second value is scaled by 1,000,000, so
                        // 1200 becomes 1,200,000,000. The monitor is kept only if its construction
                        // did not fail.
                        AccelerometerMonitor amd = new AccelerometerMonitor(
                                this,
                                profileId,
                                prefs.getFloat("accMR", 3.5F),
                                prefs.getLong("acrmd", 1200L) * 1000000L,
                                ec.getStringArg(0).getText(), ec.getStringArg(1).getText());
                        if (!amd.failed)
                            accelerometerMonitors.put(profileId, amd);

                    } else if (contextEventCode == 3001) {
                        // Default is 14.0. The shake monitor is stored without any failure check.
                        float sensitivityLevel = prefs.getFloat("accMax", 14.0F);

                        ShakeMonitor sm = new ShakeMonitor(this, profileId, ec,
                                sensitivityLevel);
                        shakeMonitors.put(profileId, sm);
                    } else if (contextEventCode == 3050) {
                        String s = ec.getStringArg(0).getText();
                        // A monitored variable named by event 3050 adds its monitor id to
                        // activeMonitorIds.
                        if (TaskerVariables.isBuiltIn(s)) {
                            activeMonitorIds.add(TaskerVariables.getBuiltInIndex(s));
                        }
                    }

                    break;

                case 3:
                    locationMap.put(profileId, (ContextProfile) profile
                            .getSubContextAt(typeIndex));
                    break;

                case 2:
                    dayContexts.put(profileId, (DayCondition) profile
                            .getSubContextAt(typeIndex));
                    activeIds.add(profileId);
                    break;

                default:
                    Logger.error("M", "bad subcontext");
                }
            }
        }
    }

    /**
     * Adding and removing are idempotent: a listener exists at most once. Nothing happens when the
     * clipboard manager is unavailable.
     */
    private void setClipListener(boolean on) {
        ClipboardManager clipManager = ClipboardAccess
                .getClipboardManager(this);
        if (clipManager != null) {

            if (on) {
                if (clipListener == null) {
                    Logger.debug("M", "add clip listener");
                    clipListener = new ClipboardListener(
                            this);
                    clipManager.addPrimaryClipChangedListener(clipListener);
                }
            } else {
                if (clipListener != null) {
                    Logger.debug("M", "remove clip listener");
                    clipManager.removePrimaryClipChangedListener(clipListener);
                    clipListener = null;
                }
            }
        }
    }

    /**
     * Returns true only when an app or service change event was queued. Process scanning runs only
     * with flag 7 set and while neither ExecuteService nor IntentDispatcher is running.
     */
    final boolean checkRunningApps() {

        String currentActivityAll = null;
        String potentialTask = null;

        // check foreground apps and started services

        try {

            if (btEnabledFlags[7]) {

                if (!ExecuteService.isRunning() && !IntentDispatcher.isRunning()) {

                    long now = System.currentTimeMillis();

                    Set validKeys = new HashSet();
                    List<ActivityManager.RunningAppProcessInfo> appList = activityManager
                            .getRunningAppProcesses();
                    List<ComponentName> tasks = null;

                    for (ActivityManager.RunningAppProcessInfo p : appList) {
                        // Only foreground processes with an unknown importance reason are
                        // considered, excluding "system", names containing "Service" and this
                        // app's own package.
                        int reasonCode = p.importanceReasonCode;
                        String pname = p.processName;

                        if (p.pkgList == null) {
                            Logger.debug("M", p.processName + ": empty package list");
                            continue;
                        }

                        if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                && reasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN
                                && !pname.equals("system")
                                && !pname.contains("Service")
                                && !pname.equals(getPackageName())) {

                            boolean invalidProcess = false;

                            for (String pkg : p.pkgList) {
                                boolean isCell = false;

                                // A process matching cellPattern is keyed by its process name. The
                                // pattern is stripped from that name later to look up the
                                // activities.
                                if (cellPattern.matcher(pname).find()) {
                                    isCell = true;
                                    pkg = pname;
                                }

                                if (pkg.equals("com.android.providers.contacts")) {
                                    pkg = "com.android.contacts";
                                } else if (pkg.equals("com.google.android.radar")) {
                                    // This package is skipped, and rechecks are held off until 1
                                    // ms past now.
                                    lastRecheckTime = 1 + now;
                                    continue;
                                } else if (pkg.equals("com.android.contacts")) {
                                    TelephonyManager tm = (TelephonyManager) ServiceLocator
                                            .getService(this,
                                                    Context.TELEPHONY_SERVICE,
                                                    "M",
                                                    "cnafp");
                                    // skip the contacts app while a call is active
                                    if (tm != null
                                            && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                                        // While a call is active the contacts package is held off
                                        // for 2000 ms, counter restarts and the package is marked
                                        // as already seen.
                                        lastRecheckTime = 2000 + now;
                                        counter = 0;
                                        if (activeKeys != null)
                                            activeKeys.add(pkg);
                                        continue;
                                    }
                                }

                                // Only packages not found in the previous pass's activeKeys are
                                // examined. On the first pass activeKeys is null, so every package
                                // is examined.
                                boolean update = activeKeys == null
                                        || !activeKeys.contains(pkg);
                                if (update) {

                                    String targetPkg;

                                    if (isCell)
                                        targetPkg = cellPattern.matcher(pname)
                                                .replaceFirst("");
                                    else
                                        targetPkg = pkg;

                                    Set possibleActivities = (Set) appActivities
                                            .get(targetPkg);

                                    if (possibleActivities != null) {
                                        // only fetch tasks if needed
                                        if (tasks == null)
                                            tasks = getRunningTopActivities();

                                        String matchedClass = null;
                                        // Picks the first top activity that is a known class for
                                        // this package and differs from currentActivity.
                                        for (ComponentName topc : tasks) {
                                            String className = topc.getClassName();
                                            if (!className
                                                    .equals(currentActivity)) {

                                                if (possibleActivities
                                                        .contains(className)) {
                                                    matchedClass = className;
                                                    break;
                                                }
                                            }

                                        }

                                        // Fallback when no known class is on top: if the package
                                        // itself is among the top tasks, take the first activity
                                        // from the HashSet. That choice is arbitrary when the
                                        // package maps several classes. An app context without an
                                        // activity (null in the set) takes the package's top class.
                                        if (matchedClass == null) {
                                            String matchedPkg = null;

                                            for (ComponentName topc : tasks) {
                                                String tp = topc
                                                        .getPackageName();
                                                if (tp.equals(pkg)) {
                                                    matchedPkg = topc.getClassName();
                                                    break;
                                                }
                                            }
                                            if (matchedPkg != null) {
                                                matchedClass = possibleActivities.contains(null) ? matchedPkg : (String) possibleActivities
                                                        .iterator().next();
                                            }
                                        }

                                        if (matchedClass == null) {
                                            invalidProcess = false;
                                        } else if (currentActivity != null
                                                && matchedClass
                                                        .equals(currentActivity)) {
                                            invalidProcess = true;

                                        } else {
                                            setTaskState(pkg,
                                                    matchedClass, true);
                                            invalidProcess = true;
                                            currentActivityAll = matchedClass;
                                        }

                                    } else {
                                        // A package with no activity mapping becomes the
                                        // candidate. If several qualify, the last one seen wins.
                                        potentialTask = pkg;
                                        invalidProcess = true;
                                    }
                                } else
                                    invalidProcess = true;

                                // validKeys becomes the next pass's activeKeys, so packages added
                                // here are not re-examined until they leave the foreground.
                                if (invalidProcess)
                                    validKeys.add(pkg);

                            }

                        }
                    }

                    // While lastRecheckTime is still in the future, app watching is active and
                    // nothing matched, the pass changes nothing. activeKeys keeps its old value,
                    // so the same packages are skipped again next time.
                    if (lastRecheckTime > now && appWatchActive
                            && currentActivityAll == null)
                        ;
                    else {

                        if (currentActivityAll == null) {

                            // When validKeys contains currentBssid, nothing is reported and
                            // activeKeys is left unchanged.
                            if (!validKeys.contains(currentBssid)) {

                                activeKeys = validKeys;

                                if (potentialTask != null) {
                                    String topClass = getTopActivityClass(potentialTask);

                                    if (currentActivity == null
                                            || !currentActivity.equals(topClass)) {
                                        currentActivityAll = topClass;
                                        setTaskState(potentialTask,
                                                currentActivityAll, false);
                                    }
                                } else if (counter > 1) {
                                    List<ResolveInfo> rl = ActivityResolver.getHomeActivities(this
                                            .getPackageManager());
                                    ResolveInfo ri;

                                    if (AppUtil.isEmpty(rl))
                                        ri = null;
                                    else
                                        ri = rl.get(0);

                                    String newId;
                                    String newPkg;

                                    if (ri == null) {
                                        newPkg = "";
                                        newId = "";
                                    } else {
                                        newId = ri.activityInfo.name;
                                        newPkg = ri.activityInfo.packageName;
                                    }

                                    if (currentActivity == null
                                            || !newId.equals(currentActivity)) {
                                        currentActivityAll = newId;
                                        setTaskState(newPkg, currentActivityAll,
                                                false);
                                    }

                                }
                            }
                        } else
                            activeKeys = validKeys;

                    }

                    // counter grows on every pass that reaches this point. It is reset only when
                    // the contacts package is held off during a call.
                    counter++;
                } else
                    Logger.debug("M", "exit, proxy running");
            }

        } catch (NullPointerException e) {
            Logger.debug("M", "null pointer checking new app");
            currentActivityAll = null;
        }

        // When a started service appears or disappears an event is still sent, carrying the
        // current activity or "" if none is known. With flag 6 off the snapshot is dropped, so the
        // next enabled pass treats every started service as new.
        if (btEnabledFlags[6]) {
            if (checkNewServices()) {
                if (currentActivityAll == null) {
                    if (currentActivity == null)
                        currentActivityAll = "";
                    else
                        currentActivityAll = currentActivity;
                }
            }
        } else
            startedServices = null;

        boolean eventReady = currentActivityAll != null;
        if (eventReady) {
            Intent event = new Intent();

            event.putExtra("eventType", 9997);
            event.putExtra("cls", currentActivityAll);

            // The event is queued and processInbox runs inside the same lock, so other users of
            // eventQueue cannot interleave between the two.
            synchronized (eventQueue) {
                eventQueue.add(event);
                processInbox(-1);
            }
        }

        return eventReady;
    }

    /**
     * Compares the package names of started services with the previous snapshot and returns true
     * on any package that is new or gone. getRunningServices(99) returns at most 99 entries, so
     * packages past that cap count as lost. Several services of one package count once, and on the
     * first call every started service counts as new.
     */
    private boolean checkNewServices() {
        Set lastServices;
        boolean eventReady = false;

        if (startedServices == null)
            lastServices = new HashSet();
        else
            lastServices = startedServices;

        startedServices = new HashSet();

        List<ActivityManager.RunningServiceInfo> appList = activityManager
                .getRunningServices(99);

        for (ActivityManager.RunningServiceInfo p : appList) {
            String pname = p.service.getPackageName();
            String cls = p.service.getClassName();

            if (p.started) {
                startedServices.add(pname);
                Logger.debug("M", pname + " restarting: " + p.restarting
                        + " started " + p.started + " act " + p.activeSince);

                if (!lastServices.contains(pname)) {
                    Logger.debug("M", "new service: " + pname + " / " + cls);
                    eventReady = true;
                }

            }

        }

        // a service that was running before and no longer is also counts as a change
        if (!eventReady) {
            for (String s : (Set<String>) lastServices) {
                if (!startedServices.contains(s)) {
                    Logger.debug("M", "lost service: " + s);
                    eventReady = true;
                    break;
                }
            }
        }

        return eventReady;
    }

    static long lastAlarmCheck;
    static long lastResetTime;

    private static Map focusKeys = new HashMap();
    private LinkedList dynamicReceivers;

    int wifiLockCount = 0;
    int gattCount = 0;
    private BroadcastReceiver extraReceiver = null;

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
                iconName = prefs.getString("cust_notification", getNotificationIconName(this));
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

        for (Iterator i = dayContexts.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry me = (Map.Entry) i.next();
            ((DayCondition) me.getValue()).refreshMatch();
        }

        for (Iterator i = timeContexts.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry me = (Map.Entry) i.next();

            ContextValue timeContext = (ContextValue) me.getValue();

            timeContext.refresh(this);
            if (timeContext.needsCheck(this)) {
                int profileId = (Integer) me.getKey();
                ContextData profile = monitorRegistry.getProfile(profileId);

                if (profile.isInstantCheck()) {
                    // The stored time is the start of the minute, not the exact activation time.
                    // An activation at 12:00:45 is stored as 12:00:00, so a new check is allowed
                    // from 12:01:00, only 15 s later.
                    if (!activePluginTimes.containsKey(profileId) || (System.currentTimeMillis() - ((Long)activePluginTimes.get(profileId)) > 60000)) {
                        if (checkInstantActivation(profile, null, null)) {
                            long time = CalendarCheck.startOfMinute(System.currentTimeMillis());

                            long curTime = System.currentTimeMillis();
                            if (time > curTime) {
                                Logger.warn("M", "startOfMinute " + time + " > curtime " + curTime);
                            }
                            activePluginTimes.put(profileId, time);
                        }
                    } else {
                        Logger.info("M", "skip instant check, less than a minute since last");
                    }
                }
                // The reset runs for every monitor that needed a check, whether or not an instant
                // check ran.
                timeContext.reset();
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

                int profileId = (Integer) ai.next();
                Calendar cm = ContextValue.nextTrigger(this, from, (ContextValue) timeContexts.get(Integer.valueOf(profileId)), 0, 0);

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

                Logger.info(logTag, "set next time: " + CalendarCheck.format(ec));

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
                    Logger.info("M", "refresh next time: " + CalendarCheck.format(CalendarCheck.fromMillis(lastCheckTimeMs)));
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

        for (Iterator<Integer> hi = EventSpecs.getVisibleEventCodes().iterator() ;hi.hasNext();) {
            setReceiverEnabled(hi.next(), false);
        }

        updateStaticReceiver(false);

        Logger.info("M", "rewrite rec");


        AppUtil.flushRecords(this, true);

        unregisterStateReceiver();
        unregisterEventReceiver();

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

        // The bound 22 matches the size of monitorActive and monitorEnabled.
        for (int i = 0; i < 22; i++)
            stopMonitor(i);

        Logger.info("M", "unreg user receivers");

        for (Iterator i = userIntentReceivers.iterator(); i.hasNext();) {
            ReceiverDynamicUser r = (ReceiverDynamicUser)i.next();
            unregisterReceiver(r);
        }
        // The lists are cleared after unregistering so a later tidy-up does not unregister the
        // same receivers twice.
        userIntentReceivers.clear();

        Logger.info("M", "unreg internal receivers");

        for (Iterator i = dynamicReceivers.iterator(); i.hasNext();) {
            ReceiverDynamic r = (ReceiverDynamic)i.next();
            unregisterReceiver(r);
        }
        dynamicReceivers.clear();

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
                ContextData profile = monitorRegistry.getProfile(i.next());

                // Only entries 4 to 6 are examined. Arg 0 selects the dock: 0 means both, 1 means
                // car, 2 means desk.
                for (int slot = 4; slot <= 6; slot++) {
                    if (profile.hasContext(slot)) {
                        ActivationState state = (ActivationState)profile.getContext(slot);
                        if (state.getCode() == 80) {
                            switch (state.getArg(0).getValue()) {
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
                (activeFeatureFlags & 0x10) > 0 ||
                (activeFeatureFlags & 0x400) > 0;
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
            long base = getLocationDelay();
            long timer = getWifiScanInterval();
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
            long base = getLocationDelay();
            long bluetooth = getBtPollInterval();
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
            for (DeviceRecord device : (Collection<DeviceRecord>) bluetoothDevices.values()) {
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
        // Both providers are stopped before the scans so tryIdleDisable, called last, sees every
        // request ended.
        stopLocationUpdates("gps");
        stopLocationUpdates("network");
        if (wifiScanState != 0) {
            stopWifiScan(true);
        }
        if (btScanState != 0) {
            stopBtScan(true);
        }
        tryIdleDisable();
    }

    private LocationManager getLocationManagerLocal() {
        LocationManager manager;
        if (locationManager == null) {
            manager = (LocationManager) ServiceLocator.getService(this, "location", "M", "getLocalLocMan");
        } else {
            manager = locationManager;
        }
        // The result may be null. Callers must check it.
        if (manager == null) {
            Logger.info("M", ResourceStrings.get(this, 1400, new Object[0]));
        }
        return manager;
    }

    private float getSavedFloat(String key, float defVal) {
        return AppUtil.getPrefs(this).getFloat(key, defVal);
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
                                    !CrashLogger.isHeld("Tasker.UserAbsentWakelock") &&
                                    !CrashLogger.isHeld("Tasker.UserAbsentWakelock")) {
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
            CrashLogger.release(this, "M");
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
                : y + z < x && x > 0.0F && absY < limitX && absZ < limitX ? 4
                : 0.0F - y - z > x && x < 0.0F && absY < limitX && absZ < limitX ? 5 : -1;
    }

    static Notification notificationFor(MonitorService service, boolean z) {
        return service.buildNotification(false);
    }

    public static ComponentName getLastApp() {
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
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(alarmData, 0, alarmData.length);
            parcel.setDataPosition(0);
            // The fixed layout read here is five ints, one long, one int, then the label. Any
            // mismatch or a null array throws, and the exception is caught, so null is returned.
            for (int i = 0; i < 5; i++)
                parcel.readInt();
            parcel.readLong();
            parcel.readInt();
            label = parcel.readString();
        } catch (Exception e) {
            Logger.warn("M", "getLabelFromRawAlarm: " + e.toString());
        }
        parcel.recycle();

        return label;
    }

    static long lastRunTime;

    // mount count per volume data string
    private static Map mountCounts = new HashMap();

    /**
     * Set by the UMS connect and disconnect broadcasts before a check is scheduled.
     */
    static boolean dockConnected = false;
    /**
     * Holds the last non-empty title from TRACK_CHANGED. STATUS_CHANGED carries no title, so it
     * reuses this value when playback resumes.
     */
    static private String lastBtScanError = null;
    /**
     * Holds the last track name seen in a metachanged or playstatechanged broadcast. It is reused
     * when a later one reports playing without a name, and it is cleared on playbackcomplete.
     */
    static private String lastBtAddress = null;
    /**
     * Holds the last play state known from metachanged or playstatechanged. It is used when a
     * later broadcast carries no play state, and it is reset on playbackcomplete.
     */
    static private boolean wifiScanPending = false;
    /**
     * When set, the next screen-on broadcast is ignored. That broadcast clears the flag.
     */
    private boolean dimOffPending = false;
    /**
     * A one-shot flag: the next VOLUME_CHANGED broadcast is skipped and the flag is cleared.
     */
    private boolean btPaused = false;

    /**
     * Turns one broadcast into zero or more EventInstance objects, and also updates states,
     * variables and monitors along the way. A monitorIndex of -1 means no context data overrides
     * the battery values. Any exception is caught below, so the list that comes back is never null
     * but may hold only the events added before the failure.
     */
    private List parseSystemEvent(String action, String dataString, Bundle extras, int monitorIndex, String origIntent) {
        List events = new ArrayList();

        try {
            if (action.equals("android.intent.action.PHONE_STATE")) {
                String state = extras.getString("state");

                EventInstance event = null;
                if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    event = new EventInstance(2);
                } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    event = new EventInstance(4);
                    // Returning to idle clears the numbers stored in states 20 and 30 by the
                    // ringing and outgoing-call branches.
                    setSingleState(20, "", true);
                    setSingleState(30, "", true);
                } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                    String ringingNumber = extras.getString("incoming_number");

                    // Empty or placeholder numbers become "0", compared case-insensitively. The
                    // variables and the event argument therefore always hold a value, and "0" also
                    // skips the contact lookup below.
                    if (TextUtils.isEmpty(ringingNumber)
                        || ringingNumber.toLowerCase().equals("private number")
                        || ringingNumber.toLowerCase().equals("absent number")
                        || ringingNumber.toLowerCase().equals("unknown number"))
                        ringingNumber = "0";

                    // The date and time come from one Calendar snapshot, so the two values agree.
                    Calendar cal = CalendarCheck.now();
                    TaskerVariables.storeVarByIndex(this, 10, ringingNumber);
                    TaskerVariables.storeVarByIndex(this, 8, CalendarCheck.formatDate(this, cal));
                    TaskerVariables.storeVarByIndex(this, 11, CalendarCheck.formatTime(cal));
                    
                    String contactName = ringingNumber.equals("0")
                                            ? null
                                            : ContactUtils.lookupField(contentResolver, ringingNumber, "display_name");

                    // Falls back to the number when no contact name is found.
                    TaskerVariables.storeVarByIndex(this, 9, TextUtils.isEmpty(contactName) ? ringingNumber : contactName);

                    setSingleState(20, ringingNumber, true);

                    event = new EventInstance(6);
                    event.setStringArg(0, ringingNumber);
                } else {
                    Logger.warn("M", "unexpected phone state");
                }

                if (event != null)
                    events.add(event);
            }

            addKaloerAlarmEvent(action, extras, events);

            readGentleAlarm(action, extras, events);

            addPluginEntry(action, extras, events);

            addStringIndex(action, WidgetLockerPackages.actions, 426, events);
            addStringIndex(action, PomodroidoPackages.actions, 444, events);
            addStringIndex(action, OpenWatchPackages.actions, 427, events);

            addAlarmEvents(action, extras, events);

            // Everything from here on runs only when none of the helper calls above added an
            // event. If one of them matched the action, none of the state or variable updates in
            // the branches below happen for this broadcast.
            if (events.isEmpty()) {
                if (action.equals("net.ixletro.android.tasker.NNORUM")) {
                    String title = extras.getString("title");
                    String notify_pkg = extras.getString("pkg");
                    String notify_class = extras.getString("cls");
                    Logger.debug("M", "CLASS: " + notify_class);
                    // matches() must match the whole class name, so the .* padding is needed to
                    // catch "Toast" anywhere in it.
                    if (notify_class != null && notify_class.matches(".*Toast.*")) {
                        Logger.debug("M", "ignoring toast: " + notify_class);
                    }
                    else {
                        EventInstance event = new EventInstance(461);
                        Logger.debug("M", "xxx:notifypackage: " + notify_pkg);
                        Logger.debug("M", "xxx:notifyclass: " + notify_class);
                        Logger.debug("M", "xxx:notifytitle: " + title);

                        // The event is built above but added only when the title is non-empty.
                        // Variable 61 is set only in that case.
                        if (TextUtils.isEmpty(title)) {
                            Logger.debug("M", "ignoring notification with empty title");
                        }
                        else {
                            event.setAppArg(0, notify_pkg, notify_class, ActivityResolver.appLabel(getPackageManager(), notify_pkg));
                            event.setStringArg(1, title);
                            events.add(event);

                            if (title == null)
                                TaskerVariables.clearVarByIndex(this, 61);
                            else
                                TaskerVariables.storeVarByIndex(this, 61, title);
                        }
                    }
                } else if (action.equals("android.intent.action.DREAMING_STARTED")) {
                    setBooleanState(34, true, true);
                } else if (action.equals("android.intent.action.DREAMING_STOPPED")) {
                    setBooleanState(34, false, true);
                } else if (action.equals("android.location.PROVIDERS_CHANGED")) {

					// Only runs when variable 39 is tracked. It refreshes only when the freshly
					// read value differs from the cached one or either is null, so repeated
					// broadcasts with no change do nothing.
					if (TaskerVariables.isFlagged(39)) {
                        String gpsStateString =
                                TaskerVariables.getValueByIndex(this, 39);

						String existingGpsStateString = 
							TaskerVariables.getCachedValue(39);

						if (existingGpsStateString == null
                            || gpsStateString == null
							|| !existingGpsStateString.equals(gpsStateString)) {
							TaskerVariables.setCachedValue(39, gpsStateString);
							TaskerVariables.notifyVarSet(this, 39);
						}
					}

                } else if (action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
                    String callee = extras.getString("android.intent.extra.PHONE_NUMBER");
                    // An empty callee is stored as "x" so that the state is not empty. The idle
                    // branch resets it to "".
                    setSingleState(30,
                            TextUtils.isEmpty(callee) ? "x" : callee, true);
                } else if (action.equals(PhantomPlayer.BROADCAST_ACTION)) {

                    Logger.debug("M", "phantom ti intent");
                    boolean cancelled = false;
                    if (extras == null) {
                        Logger.warn("M", "no extras");
                        cancelled = true;
                    } else {
                        if (!extras.containsKey("label")) {
                            Logger.warn("M", "no label");
                            cancelled = true;
                        } else if (!extras.containsKey("playing")) {
                            Logger.warn("M", "no playstate");
                            cancelled = true;
                        } else {
                            String trackName = extras.getString("label");
                            boolean playing = extras.getBoolean("playing");

                            // An empty track name counts as not playing, which clears the track
                            // below.
                            if (TextUtils.isEmpty(trackName))
                                playing = false;

                            cancelled = !playing;

                            if (playing) {
                                TaskerVariables.setReportedTitle(this, trackName, false);
                            }
                        }
                    }

					if (cancelled)
						TaskerVariables.updateTaskerPlaying(this, false);
                } else if (action.equals("com.android.music.playbackcomplete")) {
                    TaskerVariables.updateTaskerPlaying(this, false);

                    // Resets the play state and track name that the metachanged branch falls back
                    // on. A later broadcast without a play state then cannot restore an old title.
                    wifiScanPending = false;
                    lastBtAddress = null;

                }
                    else if (action.equals("com.android.music.metachanged")
                            || action.equals("com.android.music.playstatechanged")) {

                    if (extras == null) {
                        Logger.warn("M", "no extras");
                    } else {

                        String trackName = extras.getString("track");

                        // "playing" takes precedence over "playstate". If neither key is present,
                        // the play state stays unknown and the branch at 259 applies.
                        boolean playing = false;
                        boolean playingKnown = false;
                        if (extras.containsKey("playing")) {
                            playingKnown = true;
                            playing = extras.getBoolean("playing");
                        } else if (extras.containsKey("playstate")) {
                            playingKnown = true;
                            playing = extras.getBoolean("playstate");
                        }

                        if (playingKnown) {
                            if (playing) {
                                if (trackName == null)
                                    trackName = lastBtAddress;

                                if (trackName == null)
                                    Logger.warn("M", "playing but no known title");
                                else
                                    TaskerVariables.setReportedTitle(this, trackName, false);
                            } else {
                                TaskerVariables.updateTaskerPlaying(this, false);
                            }

                            wifiScanPending = playing;
                        } else {
                            // With no play state in the extras, the track is set only if a name
                            // was seen before, this broadcast has one, and the last known state
                            // was playing.
                            if (lastBtAddress != null
                                && trackName != null 
                                && wifiScanPending) {
                                TaskerVariables.setReportedTitle(this, trackName, false);
                            }
                        }

                        // The name is remembered even when the track was not set, so a later
                        // broadcast that lacks one can still use it.
                        if (trackName != null) {
                            lastBtAddress = trackName;
                        }

                    }
                } else if (action.equals("mobi.beyondpod.action.PLAYBACK_STATUS")) {
                    Logger.debug("M", "beyondpod ps intent");
                    if (extras == null) {
                        Logger.warn("M", "no extras");
                    } else {
                        boolean playing = extras.getBoolean("playing");
                        Logger.debug("M", "playing: " + playing);
                        if (!playing) {
                            TaskerVariables.updateTaskerPlaying(this, false);
                        } else {
                            String trackName = extras.getString("track");
                            if (trackName == null) {
                                Logger.warn("M", "null track");
                            } else {
                                TaskerVariables.setReportedTitle(this, trackName, false);
                            }
                        }
                    }
                } else if (action
                        .equals("com.maxmpz.audioplayer.STATUS_CHANGED")) {

                    Logger.debug("M", "power amp tc intent");
                    if (extras == null) {
                        Logger.warn("M", "no extras");
                    } else {
                        // Broadcasts without the "paused" key are ignored entirely, so they
                        // neither set nor clear the track.
                        if (extras.containsKey("paused")) {
                            boolean paused = extras.getBoolean("paused");
                            int status = extras.getInt("status");
                            Logger.debug("M", "paused: " + paused + " status: "
                                    + status);

                            if (paused) {
                                TaskerVariables.updateTaskerPlaying(this, false);
                            } else {
                                // Resuming depends on a title stored earlier by the TRACK_CHANGED
                                // branch, because this broadcast carries none.
                                if (lastBtScanError == null) {
                                    Logger.warn("M", "unpaused without previous title");
                                }
                                else
                                    TaskerVariables.setReportedTitle(this, lastBtScanError, false);
                            }
                        }
                    }

                } else if (action
                        .equals("com.maxmpz.audioplayer.TRACK_CHANGED")) {
                    Logger.debug("M", "power amp tc intent");
                    String trackName = null;
                    if (extras == null) {
                        Logger.warn("M", "no extras");
                    } else {
                        Bundle track = (Bundle) extras.getParcelable("track");
                        if (track == null) {
                            Logger.warn("M", "no track bundle");
                        } else {
                            if (!track.containsKey("title")) {
                                Logger.warn("M", "no title key");
                            } else {
                                trackName = track.getString("title");
                            }
                        }
                    }
                    // A missing or empty title clears the track. lastBtScanError then keeps the
                    // previous title rather than being overwritten.
                    if (TextUtils.isEmpty(trackName)) {
                        TaskerVariables.updateTaskerPlaying(this, false);
                    } else {
                        TaskerVariables.setReportedTitle(this, trackName, false);
                        lastBtScanError = trackName;

                    }
                } else if (action.equals("net.ixletro.android.tasker.NWINNY")) {

                    EventInstance event = new EventInstance(463);
                    // The array may be null or empty, and AppUtil.isEmpty guards the read of index
                    // 0. Argument 1 is 2 when "fscr" is true and 1 otherwise.
                    String[] strings = extras.getStringArray("strgns");

                    boolean empty = AppUtil.isEmpty((Object[])strings);
                    Logger.debug("M", "xxx:newwindowtexts: " + AppUtil.join(strings, ", "));
                    event.setStringArg(0, empty ? "" : strings[0]);
                    event.setIntArg(1, extras.getBoolean("fscr") ? 2 : 1);

                    if (empty)
                        TaskerVariables.clearVarByIndex(this, 100);
                    else
                        TaskerVariables.storeVarByIndex(this, 100, strings[0]);

                    events.add(event);

                } else if (action.equals("net.ixletro.android.tasker.ACCESSY")) {

                    int eventType = extras.getInt("acct");

                    String className = extras.getString("cls");
                    String[] strings = extras.getStringArray("strgns");
                    boolean checked = extras.getBoolean("ckd");
                    Logger.debug("M", "*** access: "
                            + MyAccessibilityService.eventTypeName(eventType)
                            + ":  cls: " + className + " ckd: " + checked
                            + " txt: " + AppUtil.join(strings, ", "));

                    // only clicks and long clicks are handled
                    if (eventType != 2 && eventType != 1) {
                        Logger.error("M", "unknown accessibility event type");
                    } else {
                        int buttonType = EventSpecs.getViewType(className);
                        if (buttonType == 99)
                            Logger.debug("M", "unknown button type: " + className);
                        else {
                            EventInstance event =
                                    new EventInstance(462);
                            event.setStringArg(0,
                                    strings.length == 0 ? "" : strings[0]);
                            event.setIntArg(1, buttonType);
                            // Event type 1 maps to 1 and type 2 to 2. A checked control maps to 2,
                            // an unchecked one to 1.
                            event.setIntArg(2, eventType == 1
                                    ? 1
                                    : 2);
                            event.setIntArg(3, checked
                                    ? 2
                                    : 1);

                            events.add(event);
                        }
                    }

                } else if (action.equals(WidgetPackages.action)) {
                    if (extras.containsKey(WidgetPackages.EXTRA_STATE)) {
                        EventInstance event =
                                new EventInstance(424);
                        // The mapping is inverted: a true state gives 0 and a false state gives 1.
                        // The STATUS_CHANGED branch at 451 uses the same mapping.
                        event.setIntArg(0, extras
                                .getBoolean(WidgetPackages.EXTRA_STATE)
                                ? 0
                                : 1);
                        events.add(event);
                    } else {
                        Logger.error("M",
                                "got action " + action + " but no state extra "
                                        + WidgetPackages.EXTRA_STATE);
                    }
                } else if (EventSpecs.isEmailAction(action)) {
                    addEmailEvent(action, extras, events);
                } else if (action.equals("net.ixletro.android.tasker.NOTORUM")) {

                    EventInstance event = new EventInstance(2000);
                    String title = extras.getString("title");
                    String notify_pkg_click = extras.getString("pkg");
                    Logger.debug("M", "xxx:notifyclicktitle: " + title);
                    Logger.debug("M", "xxx:notifyclickpackage: " + notify_pkg_click);
                    event.setAppArg(0, notify_pkg_click, "", ActivityResolver.appLabel(getPackageManager(), notify_pkg_click));
                    event.setStringArg(1, title);

                    events.add(event);

                } else if (action.equals("net.ixletro.android.tasker.FCHANGUM")) {
                    // The event code comes straight from the "sEventType" extra. If it is absent,
                    // getInt returns 0.
                    EventInstance event = new EventInstance(extras.getInt("sEventType"));
                    event.setStringArg(0, dataString);

                    events.add(event);

                } else if (action.equals("com.usk.app.notifymyandroid.NEW_NOTIFICATION")) {

                    EventInstance event = new EventInstance(448);
                    String app = extras.getString("app");
                    String desc = extras.getString("desc");
                    String url = extras.getString("url");
                    String eventName = extras.getString("event");
                    // Missing strings become "". The arguments are ordered app, event, desc, url,
                    // in slots 0 to 3.
                    event.setStringArg(0, (app == null) ? "" : app);
                    event.setStringArg(2, (desc == null) ? "" : desc);
                    event.setStringArg(3, (url == null) ? "" : url);
                    event.setStringArg(1, (eventName == null) ? "" : eventName);

                    events.add(event);
                } else if (action
                        .equals("com.ventel.android.radardroid.action.STATUS_CHANGED")) {
                    if (!extras
                            .containsKey("com.ventel.android.radardroid.intent.extra.STATUS"))
                        Logger.warn("M", action
                                + ": no status extra");
                    else {

                        boolean status =
                                extras
                                        .getBoolean("com.ventel.android.radardroid.intent.extra.STATUS");
                        EventInstance event = new EventInstance(445);
                        event.setIntArg(0, status
                                ? 0
                                : 1);
                        events.add(event);
                    }
                } else if (action.equals("net.ixletro.android.tasker.VCLEARUM")
                        || action.equals("net.ixletro.android.tasker.VSETUM")) {

                    boolean isSet = action.equals("net.ixletro.android.tasker.VSETUM");
                    String varName = extras.getString("vname");

                    // The alternate form of the name is checked as well, so profiles that refer to
                    // either spelling are matched.
                    String dollarVarName = TaskerVariables.hasAlternateName(varName)
                            ? TaskerVariables.alternateName(varName)
                            : null;

                    EventInstance event = new EventInstance(
                            isSet
                                    ? 3050
                                    : 3060);
                    event.setStringArg(0, varName);

                    String accessPrefix = extras.getString("sc");
                    // When "sc" is absent the change is handled locally and an event is added.
                    // When it is present, the change is only forwarded with a null value and no
                    // event is returned.
                    if (accessPrefix == null) {
                        String value = null;
                        if (isSet) {
                            // The value is read only for a set. For a clear it stays null, and
                            // that null is what the broadcast at 513 carries.
                            value = TaskerVariables.getValueOrEmpty(this, varName);
                            event.setStringArg(1, value);
                        }
                        events.add(event);

                        // set states for any profiles that refer to this name
                        Set matchedInts = new HashSet();
                        // For each fixed state that has active profiles, activation states 4 to 6
                        // of each profile's context are searched for the variable name. The break
                        // stops at the first match within one context. The set keeps each state id
                        // once even when several profiles match.
                        for (Integer state : StateTable.fixedStateIds)
                            if (activeCodes.containsKey(state))
                                for (Integer id : (List<Integer>) activeCodes.get(state)) {
                                    ContextData context = monitorRegistry.getProfile(id.intValue());

                                    for (int i = 4; i <= 6; i++) {
                                        if (context.hasContext(i)){
                                            ActivationState ass = (ActivationState)context.getContext(i);
                                            if ((ass.refersTo(varName))
                                                || (dollarVarName != null && ass
                                                        .refersTo(dollarVarName))) {
                                                matchedInts.add(state);
                                                break;
                                            }
                                        }
                                    }
                                }

                        // Variable 75 is also tied to profile 143. When that profile is tracked,
                        // state 29 takes ExecuteService's current value and 143 joins the states
                        // to check.
                        if (isProfileTracked(143)
                            && varName.equals(TaskerVariables.getVarName(75)))
                        {
                            String runningNames = ExecuteService.getRunningTaskNames();
                            setStateArray(29, runningNames == null ? new String[0] : runningNames.split(","), false);
                            matchedInts.add(143);
                        }

                        // Matching states are checked before the change is broadcast and before
                        // the per-name change check.
                        checkMatchStates(matchedInts, true);

                        IntentDispatcher.broadcastVariableChange(this, varName, value);

                        // The alternate name is checked only when the plain name reported no
                        // change.
                        if (!checkVariableChanged(varName)
                            && dollarVarName != null)
                            checkVariableChanged(dollarVarName);

                    } else
                        IntentDispatcher.sendVariableChange(this, accessPrefix, varName, null);

                } else if (action.equals("net.ixletro.android.zoom.ACTION_CLICK")) {
                    Uri uri = Uri.parse(dataString);

                    String scheme = uri.getScheme();
                    if (scheme == null || !scheme.equals("widget"))
                        Logger.error("M", "bad scheme: " + scheme);
                    else {

                        String widget = uri.getAuthority();

                        String element = uri.getLastPathSegment();

                        Logger.debug("M", "widget: " + widget + " element: " + element);

                        EventInstance event = new EventInstance(3071);

                        event.setStringArg(0, widget);
                        event.setStringArg(1, element);

                        events.add(event);
                    }
                } else if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {

                    if (origIntent == null)
                        Logger.error("M", action + ": no orig intent");
                    else
                    {
                        // The original intent is rebuilt from its URI string, and the extras
                        // passed separately are put back into it so that getMessages can read them
                        // from an Intent.
                        Intent oi = Intent.parseUri(origIntent, Intent.URI_INTENT_SCHEME);
                        if (oi == null)
                            Logger.warn("M", "null original intent");
                        else {
                            oi.putExtras(extras);


                            if (!SmsHelper.canGetMessages()) {
                                Logger.error("M", "no get messages func");
                            }
                            else {
                                SmsMessage[] messages = SmsHelper.getMessages(oi);

                                if (messages == null)
                                    Logger.warn("M", action + ": null messages");
                                else {
                                    Logger.debug("M", "got " + messages.length + " messages");
                                    StringBuilder sb = new StringBuilder();

                                    int i = 0;
                                    String origin = null;
                                    // The parts of a multipart message are joined in order, and
                                    // parts with a null body are skipped. The origin is the first
                                    // non-null address among the kept parts. A different address
                                    // in a later part is only logged; the first one stays. The
                                    // index i counts skipped parts too.
                                    for (SmsMessage message : messages) {

                                        if (message.getMessageBody() == null)
                                            Logger.warn("M",
                                                "smsReceived: skipping null body part at index " + i);
                                        else {
                                            sb.append(message.getMessageBody());

                                            String thisOrigin = message.getOriginatingAddress();

                                            if (origin == null)
                                                origin = thisOrigin;
                                            else if (thisOrigin != null) {
                                                if (!origin.equals(thisOrigin))
                                                Logger.warn("M",
                                                    "differing origin at index " + i + " "
                                                        + thisOrigin + " previous " + origin);
                                            }
                                        }
                                        i++;
                                    }
                                    EventInstance event = buildTriggerData(
                                        2,
                                        origin,
                                        sb.toString());

                                    // buildTriggerData may return null, in which case no event is
                                    // added. The same applies to the SMSUM branch.
                                    if (event != null)
                                        events.add(event);
                                }
                            }
                        }
                    }
                } else if (action.equals("net.ixletro.android.tasker.SMSUM")) {

                    EventInstance event = buildTriggerData(
                                                extras.getInt("acct"),
                                                extras.getString("num"),
                                                extras.getString("bdy"));

                   if (event != null) 
                    events.add(event);

                } else if (action.equals("org.openintents.audio.action_volume_update")) {
                    // the next volume change broadcast is ignored
                    btPaused = true;

                } else if (action.equals(UiModeManager.ACTION_ENTER_CAR_MODE)
                        || action.equals (UiModeManager.ACTION_EXIT_CAR_MODE)
                        || action.equals(UiModeManager.ACTION_ENTER_DESK_MODE)
                        || action.equals(UiModeManager.ACTION_EXIT_DESK_MODE)) {

                    TaskerVariables.notifyVarSet(this, 87);

                } else if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {

                   // The volume_update broadcast sets btPaused, and this branch consumes exactly
                   // one VOLUME_CHANGED broadcast by clearing it. The next volume change is
                   // handled normally.
                   if (btPaused)
                    btPaused = false;
                   else {

                       int stream = extras.getInt("android.media.EXTRA_VOLUME_STREAM_TYPE");
                       // Missing previous or new values default to -1. If both are missing they
                       // compare equal, so nothing is updated.
                       int previousVolume = extras.getInt("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1);
                       int newVolume = extras.getInt("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);

                       if (previousVolume != newVolume) {

                           String streamDesc = TaskerVariables.getVolumeName(stream);
                           if (streamDesc == null)
                               Logger.debug("M", action + ": unknown audio stream: " + stream);
                           else
                               TaskerVariables.broadcastVarSet(this, streamDesc);
                           }
                  }

               } else if (action.equals("android.bluetooth.headset.action.STATE_CHANGED")) {

                  // Only states 2 and 0 are considered, and this branch only logs them.
                  int bluetoothState = extras.getInt("android.bluetooth.headset.extra.STATE");
                  boolean connect = bluetoothState == 2;
                  if (connect || bluetoothState == 0) {
                      BluetoothDevice btDevice = 
                          (BluetoothDevice)extras.getParcelable("android.bluetooth.device.extra.DEVICE");

                      Logger.debug("M", "received " + action + " "
                          + (new DeviceRecord(btDevice, connect)).describe()
                          + " connect: " + connect);
                  }
              } else if (action.equals("android.media.SCO_AUDIO_STATE_CHANGED")) {

                  int scoState = extras.getInt("android.media.extra.SCO_AUDIO_STATE");
                  Logger.debug("M", "received " + action + "state: " + scoState);
              } else if (action.equals("android.bluetooth.a2dp.action.SINK_STATE_CHANGED")) {
                  int btSinkStateValue = extras.getInt("android.bluetooth.a2dp.extra.SINK_STATE");

                  // Sink states 2 and 4 count as connected and 0 as disconnected. Every other
                  // state is ignored.
                  boolean connect = ((btSinkStateValue == 2) || (btSinkStateValue == 4));
                  if (connect || (btSinkStateValue == 0)) {
                      BluetoothDevice btDevice = 
                          (BluetoothDevice)extras.getParcelable("android.bluetooth.device.extra.DEVICE");

                      Logger.debug("M", "received " + action + " "
                          + (new DeviceRecord(btDevice, connect)).describe()
                          + " connect: " + connect);
                      handleBluetoothEvent(btDevice, connect, action);
                  }
                  else {
                      Logger.debug("M", "ignore uninteresting sink state" + btSinkStateValue);
                  }

              } else if (action.equals("android.bluetooth.device.action.ACL_CONNECTED")
                        || action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {

                  BluetoothDevice btDevice = 
                      (BluetoothDevice)extras.getParcelable("android.bluetooth.device.extra.DEVICE");

                  // Any ACL action other than ACL_DISCONNECTED counts as a connect.
                  boolean connect = !action.equals("android.bluetooth.device.action.ACL_DISCONNECTED");

                  handleBluetoothEvent(btDevice, connect, action);

                } else if (action.equals("net.ixletro.android.tasker.MCALLMYUM")) {
                    EventInstance event = new EventInstance(2003);
                    String contact = extras.getString("num");
                    event.setStringArg(0, contact);
                    events.add(event);
                } else if (action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
                    int state = extras.getInt("wifi_state");

                    // enabled or disabled
                    if (state == 3
                            || state == 1)
                        TaskerVariables.notifyVarSet(this, 98);

                } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    recordNetworkState(true);
                } else if (action.equals("android.intent.action.MEDIA_REMOVED")) {
                    EventInstance event = new EventInstance(136);
                    events.add(event);
                } else if (action
                        .equals("android.intent.action.ACTION_POWER_CONNECTED")
                        || action
                                .equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {

                    // with the screen off, power changes decide which sensor monitors run
                    if (!isScreenOn()) {
                        boolean connect =
                            action.equals("android.intent.action.ACTION_POWER_CONNECTED");

                        // With the screen off, a power change may start or stop each sensor
                        // monitor according to its preference and default. Monitors 0 and 15 share
                        // "accelWhenOff".
                        checkStartStop(0, "accelWhenOff", 1, connect);
                        checkStartStop(15, "accelWhenOff", 1, connect);
                        checkStartStop(12, "proxWhenOff", 1, connect);
                        checkStartStop(13, "lightWhenOff", 1, connect);
                        checkStartStop(16, "pressureWhenOff", 1, connect);
                        checkStartStop(19, "tempWhenOff", 2, connect);
                        checkStartStop(21, "humidityWhenOff", 2, connect);
                    }

                    Logger.debug("M", "action: " + action);

                    // Called with null extras because power broadcasts carry no battery values.
                    checkPowerState(null, true);


                } else if (action.equals("android.intent.action.BATTERY_CHANGED")) {

                    // checkPowerState returns the level. When a context applies, resolveInt may
                    // replace the level, status and health. Integer.MIN_VALUE means no value, and
                    // then that event is not added.
                    int ret = checkPowerState(extras, true);

                    int health =               extras.getInt("health", -1);
                    int status =               extras.getInt("status", -1);

                    Logger.debug("M", action + ": new level: " + ret);
                    if (monitorIndex != -1)
                    {
                        ContextData context = monitorRegistry.getProfile(monitorIndex);
                        ret =       context.resolveInt(0, ret);
                        status =    context.resolveInt(1, status);
                        health =    context.resolveInt(2, health);
                    }

                    Logger.debug("M", action + ": ret level: " + ret);

                    // The level event 203 is added whenever a level value exists, not only when it
                    // changed.
                    if (ret != Integer.MIN_VALUE) {
                        Logger.debug("M", "add event");
                        events.add(new EventInstance(203));
                    }
                    if (health != Integer.MIN_VALUE) {
                        // overheating battery
                        if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                            events.add(new EventInstance(206));
                        }
                    }

                    Logger.debug("M", "status: " + status);
                    if (status != Integer.MIN_VALUE) {
                        // battery full
                        if (status == BatteryManager.BATTERY_STATUS_FULL) {
                            events.add(new EventInstance(205));
                        }
                    }
                } else if (action.equals("android.intent.action.PACKAGE_ADDED")) {

                    // the package may bring or change plug-ins
                    PluginRegistry.requestReload();
                    PluginRegistry.initPlugins(this);
                    boolean replacing = false;

                    // EXTRA_REPLACING may arrive as a boolean or as an int. Any non-zero int
                    // counts as replacing.
                    if (extras.containsKey(Intent.EXTRA_REPLACING)) {
                        Object rObj = extras.get(Intent.EXTRA_REPLACING);
                        if (rObj.getClass() == boolean.class || rObj.getClass() == Boolean.class) {
                            replacing = extras.getBoolean(Intent.EXTRA_REPLACING);
                        } else {
                            replacing = extras.getInt(Intent.EXTRA_REPLACING, 0) == 0 ? false : true;
                        }
                    } 
                    EventInstance event = new EventInstance(
                        replacing
                            ? 453
                            : 450);
                    event.setStringArg(0, ActivityResolver.labelFromData(getPackageManager(), dataString));
                    events.add(event);

                    // On replacement, the condition plugins from that package are passed to
                    // PackageReplacedHandler one second (1000 ms) later.
                    if (replacing) {
                        String pluginPackageName = ActivityResolver.packageFromData(dataString);

                        if (pluginPackageName != null) {

                            List conditions = PluginRegistry.getActivityNamesForPackage(EventKind.Condition, pluginPackageName);

                            if (conditions != null) {
                                new PackageReplacedHandler(this, conditions, pluginPackageName)
                                        .sendEmptyMessageDelayed(0, 1000L);
                            }
                        }

                    } 

                } else if (action.equals("android.intent.action.PACKAGE_REMOVED")) {

                        PluginRegistry.requestReload();
                        PluginRegistry.initPlugins(this);

                        // The data string is a package URI. For example, "package:com.example.app"
                        // gives "com.example.app".
                        String pkg =
                            Uri.parse(dataString).getSchemeSpecificPart();
                        EventInstance event = new EventInstance(451);
                        event.setStringArg(0, pkg);
                        events.add(event);

                } else if (action.equals("android.intent.action.MEDIA_UNMOUNTED")) {
                    EventInstance event =
                            new EventInstance(135);
                    events.add(event);
                } else if (action.equals("net.ixletro.android.tasker.SMSEY")) {
                    int rcvRes = extras.getInt("rcvres");

                    EventInstance event;
                    if (rcvRes == android.app.Activity.RESULT_OK) {
                        event = new EventInstance(2005);
                    } else {
                        event = new EventInstance(2010);
                    }

                    // Only the first "tel:" is stripped. For example, "tel:5551234" becomes
                    // "5551234". RESULT_OK selects 2005; any other result selects 2010.
                    event.setStringArg(0, dataString.replaceFirst("tel:", ""));
                    events.add(event);
                } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                    handleHeadsetState(extras, true);
                } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {

                    // mountCounts counts mounts per data string. The first mount of a volume gives
                    // 1, and each later mount of the same string adds 1. Nothing in this method
                    // ever lowers the count.
                    String vol = AppUtil.mountTitle(dataString, prefs.getString("mtit", ".ttl"));

                    int count = 1;
                    if (mountCounts.containsKey(dataString))
                        count = ((Integer) mountCounts.get(dataString))
                                .intValue() + 1;
                    mountCounts.put(dataString, Integer.valueOf(count));

                    // Monitor 7 is always stopped, and it is started again only when it is
                    // enabled.
                    stopMonitor(7);
                    if (monitorEnabled[7])
                        startMonitor(7);

                    // Widgets are rebuilt on a volume's first mount, or on any mount while widgets
                    // exist. The package specs are refreshed only on the first mount.
                    if (TaskerAppWidgetProvider.hasWidgets() || count == 1)
                    {
                        TaskerAppWidgetConfigure.rebuildWidgets(this);
                    }

                    if (count == 1) {
                        PackageManager pm = getPackageManager();
                        if (pm != null) {
                            // the sets may not be built yet when only the monitor has run
                            ActionSpecs.initUnavailable(this, false);
                            EventSpecs.refreshDisabledEvents(this, false);
                            ActionSpecs.updateThirdPartyAvailability(pm);
                            EventSpecs.updateDisabledEvents(pm);
                        }
                    }

                    EventInstance event = new EventInstance(134);
                    event.setStringArg(0, vol);
                    event.setIntArg(1, count);
                    events.add(event);

                } else {
                    // -1 means no event. The branches below set a code only for actions that
                    // produce a single plain event.
                    int stateCode = -1;

                    if (action.equals(Intent.ACTION_DOCK_EVENT)) {
                        handleDockEvent(extras, true);
                    } else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                        stateCode = 429;
                    } else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                        // Attaching is checked at once, while detaching is checked after 1000 ms.
                        // The UMS branches below follow the same pattern.
                        scheduleCheck(true, 0L);
                    } else if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                        scheduleCheck(true, 1000L);
                    } else if (action.equals(Intent.ACTION_UMS_CONNECTED)) {
                        // dockConnected is set before the check is scheduled, so the scheduled
                        // check sees the new value.
                        dockConnected = true;
                        scheduleCheck(true, 0L);
                    } else if (action.equals(Intent.ACTION_UMS_DISCONNECTED)) {
                        dockConnected = false;
                        scheduleCheck(true, 1000L);
                    } else {

                        if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                            // A missing "state" extra is treated as false. The HDMI branch does
                            // the same.
                            if (extras.containsKey("state"))
                                setBooleanState(5, extras.getBoolean("state", false), true);
                            else {
                                Logger.debug("M", "airplane mode intent without state, assume 0");
                                setBooleanState(5, false, true);
                            }

                            TaskerVariables.notifyVarSet(this, 0);
                        } else if (action.equals("android.intent.action.HDMI_PLUGGED")) {
                            if (extras.containsKey("state"))
                                setBooleanState(37, extras.getBoolean("state", false), true);
                            else {
                                Logger.debug("M", "HDMI plugged intent without state, assume false");
                                setBooleanState(37, false, true);
                            }
                        } else if (action
                                .equals("android.media.RINGER_MODE_CHANGED")) {
                            TaskerVariables.notifyVarSet(this, 70);
                        } else if (action
                                .equals(Intent.ACTION_DEVICE_STORAGE_LOW))
                            stateCode = 422;
                        else if (action
                                .equals(Intent.ACTION_CONFIGURATION_CHANGED)) {

                            recordKeyboardState(true);

                        } else if (action
                                .equals(Intent.ACTION_SEARCH_LONG_PRESS))
                            stateCode = 216;
                        else if (action
                                .equals(Intent.ACTION_CAMERA_BUTTON))
                            stateCode = 215;
                        else if (action.equals(Intent.ACTION_DATE_CHANGED))
                            stateCode = 300;
                        else if (action.equals(Intent.ACTION_TIME_CHANGED))
                            stateCode = 302;
                        else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED))
                            stateCode = 304;
                        else if (action
                                        .equals("android.bluetooth.adapter.action.STATE_CHANGED")) {

                            int btState =
                                    extras.getInt("android.bluetooth.adapter.extra.STATE");
                            // adapter turned off
                            if (btState == 10) {
                                if (checkTimeouts(-1))
                                    setStateFlag(3, true);
                            }

                            if (activeMonitorIds.contains(3)) {
                                TaskerVariables.notifyVarSet(this, 3);
                            }

                            if (isProfileTracked(2)) {
                                // State 32 is true only when the adapter state is 12.
                                setBooleanState(32, btState == 12, true);
                            }

                        }

                        else if (action
                                .equals(Intent.ACTION_SCREEN_OFF)) {

                            // A screen-off that arrives while dimOffPending is set is swallowed
                            // whole. The flag is cleared after the branch either way, so only one
                            // broadcast is ever skipped.
                            if (dimOffPending) {
                                Logger.debug("M", "ignore screen off, just turned off dim wakelock");
                            }
                            else {
                                // wasOff is true when the screen was already reported off, which
                                // marks a duplicate broadcast. In that case the sensor monitors
                                // and variable 68 are left alone, but the event, alarms, user
                                // presence and state 27 still change.
                                boolean wasOff = !isScreenOn();
                                stateCode = 210;

                                setAlarmsEnabled(false);


                                setUserPresent(false);

                                setBooleanState(27, false, true);

                                if (!wasOff) {

                                    if (activeMonitorIds.contains(68)) {
                                        TaskerVariables.notifyVarSet(this, 68);
                                    }

                                    boolean isCharging = isPluggedIn();

                                    // The charging state decides whether each sensor keeps running
                                    // with the screen off. Monitors 0 and 15 share the
                                    // "accelWhenOff" preference.
                                    if (!readTriStatePref("accelWhenOff", 1, isCharging)) {
                                        stopMonitor(0);
                                        stopMonitor(15);
                                    }

                                    if (!readTriStatePref("proxWhenOff", 1, isCharging))
                                        stopMonitor(12);

                                    if (!readTriStatePref("lightWhenOff", 1, isCharging))
                                        stopMonitor(13);

                                    if (!readTriStatePref("pressureWhenOff", 1, isCharging))
                                        stopMonitor(16);

                                    if (!readTriStatePref("tempWhenOff", 2, isCharging))
                                        stopMonitor(19);

                                    if (!readTriStatePref("humidityWhenOff", 2, isCharging))
                                        stopMonitor(21);

                                } else
                                    Logger.debug("M",
                                            "duplicate off or we don't have reliable screen var");
                            }
                            dimOffPending = false;
                        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {

                            boolean wasOn = isScreenOn();
                            // dimOnPending works like dimOffPending. wasOn is read before the
                            // check, and the flag is cleared after the branch whether or not this
                            // broadcast was ignored.
                            if (dimOnPending) {
                                Logger.debug("M", "ignore screen on, just turned on dim wakelock");
                            }
                            else {
                                stateCode = 208;

                                setAlarmsEnabled(true);

                                setBooleanState(27, true, true);


                                // If the screen state can be read, enabled sensor monitors are
                                // restarted only when they are not already running and the screen
                                // was off before. If it cannot be read, screen-on is taken as user
                                // presence instead.
                                if (FeatureCheck.hasScreenState(this)) {

                                    if (wasOn) {
                                        Logger.debug("M", "not starting monitors, screen was already on");
                                    } else {
                                        // restart enabled sensor monitors that are not running
                                        if (monitorEnabled[0]
                                            && !isMonitorRunning(0))
                                            startMonitor(0);

                                        if (monitorEnabled[15]
                                            && !isMonitorRunning(15))
                                            startMonitor(15);

                                        if (monitorEnabled[13]
                                            && !isMonitorRunning(13))
                                            startMonitor(13);

                                        if (monitorEnabled[16]
                                            && !isMonitorRunning(16))
                                            startMonitor(16);

                                        if (monitorEnabled[19]
                                            && !isMonitorRunning(19))
                                            startMonitor(19);

                                        if (monitorEnabled[21]
                                            && !isMonitorRunning(21))
                                            startMonitor(21);

                                        if (monitorEnabled[12]
                                            && !isMonitorRunning(12))
                                            startMonitor(12);

                                    }
                                } else {
                                    setUserPresent(true);
                                }

                                // Variable 68 and the widgets are refreshed only when the screen
                                // was not already on.
                                if (!wasOn) {
                                    if (activeMonitorIds.contains(68))
                                        TaskerVariables.notifyVarSet(this, 68);

                                    TaskerAppWidgetConfigure.refreshWidgets(this);
                                }
                            }

                            dimOnPending = false;
                        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {

                            setAlarmsEnabled(true);

                            setUserPresent(true);
                            stateCode = 1000;
                        } else if (action.equals("net.ixletro.android.tasker.GESTRUM")) {
                            // the gesture's name and pattern, as the gesture monitor saw them made
                            EventInstance gesture = new EventInstance(3000);
                            gesture.setStringArg(0, extras.getString("name"));
                            gesture.setStringArg(1, extras.getString("data"));
                            events.add(gesture);
                        } else if (action.equals("net.ixletro.android.tasker.SHAKUM")) {
                            // the shake's axis, and the sensitivity and duration it was found with
                            EventInstance shake = new EventInstance(3001);
                            shake.setIntArg(0, extras.getInt("axis"));
                            shake.setIntArg(1, extras.getInt("sens"));
                            shake.setIntArg(2, extras.getInt("dur"));
                            events.add(shake);
                        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                            Logger.debug("M", "******************** GOT BOOT EVENT *************************");
                            stateCode = 411;
                        } else if (action.equals(Intent.ACTION_SHUTDOWN)) {

                            Logger.debug("M", "-------------------- SHUTDOWN -------------------------");

                            // Every active profile is shut down first, then their tasks are
                            // executed and the shutdown finished. Event 413 is still returned
                            // afterwards.
                            for (ContextData context : (LinkedList<ContextData>) activeProfiles)
                                context.deactivate();

                            executeTasks(monitorRegistry, activeProfiles, true, true);
                            finishShutdown();

                            Logger.debug("M", "----------------  SHUTDOWN DONE ----------------------");

                            stateCode = 413;
                        } else if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {

                            KeyEvent ke =
                                    (KeyEvent) extras.get(Intent.EXTRA_KEY_EVENT);

                            int keyAction = ke.getAction();
                            int keyCode = ke.getKeyCode();

                            Logger.debug("M", "MEDIA BUTTON: action " + keyAction + " code "
                                    + keyCode);

                            int state = -1;
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_HEADSETHOOK:
                                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                case KeyEvent.KEYCODE_MEDIA_PLAY:
                                    state = 13;
                                    break;

                                case KeyEvent.KEYCODE_MEDIA_STOP:
                                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                    state = 18;
                                    break;

                                case KeyEvent.KEYCODE_MEDIA_NEXT:
                                    state = 15;
                                    break;

                                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                    state = 14;
                                    break;

                                case KeyEvent.KEYCODE_MEDIA_REWIND:
                                    state = 16;
                                    break;

                                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                    state = 17;
                                    break;
                                
                                default:
                                    Logger.warn("M","unknown media button, code " + keyCode);
                            }

                            if (state != -1) {

                                // Each ACTION_DOWN adds one to the count stored in the first
                                // cached column, and ACTION_UP resets it to 0. For example, three
                                // downs followed by an up set 1, 2, 3 and then 0.
                                if (keyAction == KeyEvent.ACTION_DOWN) {
                                    // The previous count comes from the cached row for this state,
                                    // so the count carries over between broadcasts.
                                    int count = AppUtil.parseInt(getCachedRow(state)[0]);
                                    Logger.debug("M", "new count: " + (count + 1));
                                    setIntStateTrigger(state, count + 1, true);

                                } else if (keyAction == KeyEvent.ACTION_UP) {
                                    Logger.debug("M", "clear count");
                                    setIntStateTrigger(state, 0, true);
                                } else {
                                    Logger.debug("M", "media button unknown action: " + keyAction);
                                }
                            }

                        } else if (action
                                .equals(Intent.ACTION_WALLPAPER_CHANGED)) {
                            stateCode = 460;
                        } else {
                            Logger.error("M", "unexpected event action: " + action);
                        }
                    }

                    // At most one event comes from stateCode, and it is added after the branch
                    // that set it.
                    if (stateCode != -1) {
                        events.add(new EventInstance(stateCode));
                    }

                }
            }
        } catch (Exception e) {
            // The log includes the action and data string. Events added before the exception are
            // still returned.
            Logger.logException("M", "parseSystemEvent: " + action + " / " + dataString, e);
        }

        return events;
    }


    private static Map valueMap = new HashMap();

    static volatile String pendingText = null;
    private static String lastText = "";

    // state index -> code of the states to recheck when that state changes
    private static final int[] eventCodes = {-1, 110, 30, 30, 150, 100, 80, 80, 50, 10, 10, 140, 160, 105, 105, 105, 105, 105,
            105, 120, 40, 107, 145, 125, 103, 104, 122, 123, 142, 143, 40, 106, 2, 10, 175, 180, 80, 12, 185, 161};

    private List filterActiveStates(Set set) {
        List ret = new ArrayList();
        for (int pi = 0; pi < activeProfiles.size(); pi++) {
            ContextData cdActive = (ContextData) activeProfiles.get(pi);
            int vid = cdActive.getTaskId(0);
            if (vid != -1) {
                // The store is duplicated and a fresh store is filled, so the profile's own var
                // store is left unchanged. Profiles without an entry var set add nothing, so the
                // result can be shorter than activeProfiles.
                BundleVarStore varStore = monitorRegistry.getTask(vid).copy();
                BundleVarStore activeVarStore = ContextStore.createTask();
                activeVarStore.setPriority(cdActive.getPriority() + 22);
                List allActions = varStore.getActions();
                for (Object obj : allActions) {
                    Action action = (Action) obj;
                    if (set.contains(action.getCode()))
                        activeVarStore.addAction(action);
                }
                ret.add(activeVarStore);
            }
        }
        return ret;
    }

    private List activateProfiles(Set candidates, List previouslyActive, long now) {
        // determine potentials
        Iterator citer = candidates.iterator();
        List potentials = new ArrayList();
        while (citer.hasNext()) {
            int id = (Integer) citer.next();
            ContextData cd = monitorRegistry.getProfile(id);
            if (canActivate(cd))
                potentials.add(cd);
        }

        // activate each, one at a time
        List varsToPublish = new ArrayList();
        Collections.sort(potentials, new ProfileSorter(this));
        for (int pi = 0; pi < potentials.size(); pi++) {
            ContextData cdPotential = (ContextData) potentials.get(pi);
            // A profile that was already active keeps its original activation time and does not
            // republish its entry vars. It is still re-added to activeProfiles, in ProfileSorter
            // order.
            boolean previouslyDone = previouslyActive != null && containsProfile(cdPotential, previouslyActive);
            if (!previouslyDone)
                activePluginTimes.put(cdPotential.getId(), now);
            activeProfiles.add(cdPotential);
            if (!previouslyDone) {
                Logger.debug("M", "profile -> active: " + cdPotential.getName());
                RunLog.logProfile(this, prefs, RunLogEvent.Active, cdPotential);
                int vid = cdPotential.getTaskId(0);
                if (vid != -1) {
                    BundleVarStore varStore = monitorRegistry.getTask(vid);
                    varStore.setPriority(cdPotential.getPriority() + 0);
                    if (cdPotential.restoresSettings())
                        saveSettings(monitorRegistry.getTask(vid));
                    if (cdPotential.passesProfileId())
                        varStore.setProfileId(cdPotential.getId());
                    varsToPublish.add(varStore);
                }
                if (!cdPotential.hasTask(1) && cdPotential.changesStoreState()) {
                    monitorRegistry.setChanged(false);
                }
            }
        }
        return varsToPublish;
    }

    private List deactivateProfiles(ContextStore cs, List ids, Set actions, boolean withVars, List parameterList) {
        List varsToPublish = new ArrayList();
        // This walks backwards because entries are removed by index inside the loop. Going forward
        // would skip the element that shifts into the removed slot.
        for (int i = ids.size() - 1; i >= 0; i--) {
            ContextData cdTrash = (ContextData) ids.get(i);
            // A profile stays active only while its conditions hold and it is enabled; disabling
            // it forces deactivation even if the conditions still hold.
            if (cdTrash.isActive() && cdTrash.isEnabled())
                continue;
            if (cdTrash.restoresSettings()) {
                int vid = cdTrash.getTaskId(0);
                if (vid != -1)
                    releaseSettings(cs.getTask(vid), actions);
            }
            ids.remove(i);
            if (parameterList != null)
                parameterList.add(cdTrash.getId());
            Logger.debug("M", "profile -> inactive: " + cdTrash.getName());
            RunLog.logProfile(this, prefs, RunLogEvent.Inactive, cdTrash);
            if (cdTrash.hasTask(1)) {
                BundleVarStore _vars = cs.getTask(cdTrash.getTaskId(1));
                // The priority offsets separate the three kinds of var store a profile produces:
                // entry +0, exit +11, active-state copy +22. A profile of priority 5 gives 5, 16
                // and 27.
                _vars.setPriority(cdTrash.getPriority() + 11);
                if (cdTrash.passesProfileId())
                    _vars.setProfileId(cdTrash.getId());
                varsToPublish.add(_vars);
                if (cdTrash.changesStoreState() && !withVars) {
                    monitorRegistry.setChanged(true);
                    publishActiveSet();
                    rescanVars(true);
                }
            }
        }
        return varsToPublish;
    }

    private EventInstance buildTriggerData(int policy, String sender, String message) {
        Calendar calendar = CalendarCheck.now();
        TaskerVariables.storeVarByIndex(this, 77, sender);
        TaskerVariables.storeVarByIndex(this, 80, CalendarCheck.formatDate(this, calendar));
        TaskerVariables.storeVarByIndex(this, 82, CalendarCheck.formatTime(calendar));
        // Policy 2 writes the message to index 79 and clears 81; any other policy does the
        // reverse, so only one of the two ever holds the message.
        if (policy == 2) {
            TaskerVariables.storeVarByIndex(this, 79, message);
            TaskerVariables.clearVarByIndex(this, 81);
        } else {
            TaskerVariables.storeVarByIndex(this, 81, message);
            TaskerVariables.clearVarByIndex(this, 79);
        }
        String contactName = TextUtils.isEmpty(sender) ? null : ContactUtils.lookupField(contentResolver, sender, "display_name");
        // The sender itself is stored when it is empty or no contact name is found.
        TaskerVariables.storeVarByIndex(this, 78, TextUtils.isEmpty(contactName) ? sender : contactName);
        EventInstance instance = new EventInstance(7);
        instance.setIntArg(0, policy);
        instance.setStringArg(1, sender);
        instance.setStringArg(2, message);
        return instance;
    }

    private void setIntStateTrigger(int stateId, int value, boolean isMain) {
        setStateIfChanged(stateId, Integer.toString(value), isMain, false);
    }

    private void queryPluginsForState(int stateCode, Bundle extras) {
        Logger.debug("M", "queryPluginsWithStateCode " + stateCode);
        // Returns early for the null code, for non-plugin codes and for codes with no registered
        // profiles.
        if (stateCode == -1) {
            Logger.warn("M", "queryPluginsWithStateCode: ignoring null code");
            return;
        }
        if (!StateTable.isCondition(stateCode)) {
            Logger.warn("M", "queryPluginsWithStateCode: ignoring none-plugin code: " + stateCode);
            return;
        }
        if (!activeCodes.containsKey(stateCode))
            return;
        Logger.debug("M", "queryPluginsWithStateCode: " + stateCode + " / " + PluginRegistry.getPluginNameByCode(EventKind.Condition, stateCode));
        List profileIds = (List) activeCodes.get(stateCode);
        for (Iterator iter = profileIds.iterator(); iter.hasNext(); ) {
            int pid = (Integer) iter.next();
            ContextData activeData = monitorRegistry.getProfile(pid);
            if (!activeData.isEnabled())
                continue;
            // Only context slots 4 to 6 can hold plugin states.
            for (int stateId = 4; stateId <= 6; stateId++) {
                if (activeData.hasContext(stateId)) {
                    ActivationState activationState = (ActivationState) activeData.getContext(stateId);
                    if (activationState.getCode() == stateCode) {
                        Logger.debug("M", "queryPluginsWith: pid " + pid);
                        ReconProvider rp = activationState.getPluginArg(0);
                        Intent queryIntent = PluginRegistry.getPluginIntent(this, EventKind.Condition, activationState.getCode(), rp.getPluginBundle());
                        if (queryIntent != null) {
                            String pluginName = StateTable.getNameFor(activationState.getCode());
                            attachPluginExtras(queryIntent, rp, pluginName);
                            // Each matching profile gets its own ordered broadcast, answered
                            // through PluginQueryReceiver. A failed send is logged so the
                            // remaining profiles are still queried.
                            try {
                                sendOrderedBroadcast(queryIntent, null, new PluginQueryReceiver(this, pid, pluginName, activationState), null, 0, null, null);
                                Logger.debug("M", "send broadcast");
                            } catch (Exception e) {
                                Logger.logException("M", pluginName + ": queryPluginState", e);
                            }
                        }
                    }
                }
            }
        }
    }

    private void checkStartStopIfEnabled(int monId, String prefKey, int defValIfKeyAbsent) {
        if (autoStartEnabled)
            return;
        checkStartStop(monId, prefKey, defValIfKeyAbsent, isPluggedIn());
    }

    private void checkStartStop(int monId, String prefKey, int defValIfKeyAbsent, boolean plugged) {
        if (!monitorEnabled[monId])
            return;
        Logger.debug("M", "checkStartStop: " + sensorTypeNames[monId] + ": needMonitor: " + monitorEnabled[monId] + " want when off: " + readTriStatePref(prefKey, defValIfKeyAbsent, plugged) + "  plugged: " + plugged);
        // When plugged in, a stopped monitor starts if its preference wants it. When unplugged, a
        // running monitor stops if its preference does not want it while off. Monitors that are
        // not needed are never touched.
        if (plugged) {
            if (!monitorActive[monId] && readTriStatePref(prefKey, defValIfKeyAbsent, true))
                startMonitor(monId);
        } else if (monitorActive[monId] && !readTriStatePref(prefKey, defValIfKeyAbsent, false))
            stopMonitor(monId);
    }

    private void recordMms(int type, String sender, String message, long time) {
        if (isProfileTracked(147)) {
            String dateStr = null;
            try {
                Calendar cal = CalendarCheck.fromMillis(time);
                if (cal != null)
                    dateStr = CalendarCheck.format(cal);
                Logger.debug("M", "record mms from " + sender + " date " + (dateStr != null ? dateStr : "unknown"));
            } catch (Exception e) {
                Logger.logException("M", "getDateString", e);
            }
            // The three lists are appended together, so the same index refers to one message
            // across all of them. The date is only logged, never stored.
            messageSenders.add(sender);
            messageBodies.add(message);
            messageTypes.add(String.valueOf(type));
        }
    }

    private void setSingleState(int stateId, String value, boolean trigger) {
        setStateIfChanged(stateId, value, trigger, false);
    }

    private void setStateIfChanged(int id, String value, boolean doCheckMatch, boolean force) {
        // Only the first stored value is compared, so a multi-value state whose first entry equals
        // the new value counts as unchanged. Passing force skips the comparison and always
        // rewrites and rechecks.
        if (force || (!hasStatusString(id) || !stateValues[id][0].equals(value))) {
            String newValues[] = new String[1];
            newValues[0] = value;
            setStateArray(id, newValues, doCheckMatch);
        }
    }

    private void setStateList(int id, Collection entryList, boolean check) {
        String values[] = null;
        // A null collection stores null as the state value.
        if (entryList != null) {
            values = new String[entryList.size()];
            int i = 0;
            for (Iterator it = entryList.iterator(); it.hasNext(); )
                values[i++] = it.next().toString();
        }
        setStateArray(id, values, check);
    }

    private void saveStateSet(int stateId, Set set) {
        StringBuilder result = new StringBuilder();
        // The stored form has a leading and a trailing comma: {"a","b"} gives ",a,b,", and an
        // empty set gives "". The variable is written only when that text differs from the stored
        // one.
        if (set.size() > 0)
            result.append(",");
        for (Iterator iterator = set.iterator(); iterator.hasNext(); ) {
            String value = (String) iterator.next();
            result.append(value).append(",");
        }
        String newValue = result.toString();
        String varName = TaskerVariables.getVarName(stateId);
        if (!TaskerVariables.getStoredOrEmpty(this, varName).equals(newValue))
            TaskerVariables.storeVarByIndex(this, stateId, newValue);
    }

    private void registerEventFilter(int profileId, EventInstance instance) {
        int eventCode = instance.getCode();
        // The ordered flag is honoured only for event codes that have options; otherwise the
        // receiver is unordered.
        boolean ordered = EventSpecs.hasOptions(eventCode) ? instance.isOrdered() : false;
        int priorityIndex = instance.getPriority();
        // The priority index must lie within the resource array, or the lookup throws.
        int priority = resources.getIntArray(R.array.event_priority_values)[priorityIndex];
        IntentFilter filter = new IntentFilter();
        for (String action : EventSpecs.getIntentActions(instance)) {
            if (action == null)
                continue;
            filter.addAction(action);
            // From SDK 19 on, the internal SMS action also listens for the system SMS_RECEIVED
            // broadcast.
            if (AppUtil.getSdkVersion() >= Build.VERSION_CODES.KITKAT && action.equals("net.ixletro.android.tasker.SMSUM"))
                filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        }
        filter.setPriority(priority);
        String dataScheme = EventSpecs.getEventTag(eventCode);
        if (dataScheme != null)
            filter.addDataScheme(dataScheme);
        registerDynamicReceiver(filter, ordered, profileId);
    }

    void setStateFlag(int stateId, boolean trigger) {
        matchStates(stateId, (int[]) null, trigger);
    }

    private void setBooleanState(int stateId, boolean value, boolean trigger) {
        setStateIfChanged(stateId, Boolean.toString(value), trigger, false);
    }

    /**
     * A requested value of -1 means every non-plugin code that has profiles registered in
     * activeCodes. Plugin (condition) codes are never matched here; they are queried through
     * queryPluginsForState. The exclusions are applied after the set is built, so they also thin
     * out the -1 case.
     */
    void matchStates(int requested, int[] exceptThese, boolean trigger) {
        Set matchStates = new HashSet();
        if (requested == -1) {
            for (Iterator iter = activeCodes.keySet().iterator(); iter.hasNext(); ) {
                int code = (Integer) iter.next();
                if (!StateTable.isCondition(code))
                    matchStates.add(code);
            }
        } else if (StateTable.isCondition(requested)) {
            Logger.warn("M", "checkMatchStates: ignoring plugin state " + requested);
        } else {
            matchStates.add(requested);
        }

        if (exceptThese != null) {
            for (int i = 0; i < exceptThese.length; i++)
                matchStates.remove(exceptThese[i]);
        }

        checkMatchStates(matchStates, trigger);
    }

    /**
     * The values are stored before any recheck so that matching sees the new state. The recheck
     * uses the code mapped from this state index: for example, id 2 rechecks code 30 and id 9
     * rechecks code 10. Index 0 maps to -1, which rechecks every non-plugin code in use.
     */
    private void setStateArray(int id, String[] values, boolean trigger) {
        stateValues[id] = values;
        if (trigger)
            matchStates(eventCodes[id], (int[]) null, trigger);
    }

    private static void stopServiceSafely(Service s) {
        // same lock as the start path, so a stop can't interleave with a start
        synchronized (btLock) {
            s.stopSelf();
            CrashLogger.release(s, "M");
        }
    }

    private void handleBluetoothEvent(BluetoothDevice device, boolean connecting, String action) {
        Logger.debug("M", "received " + action + " headset " + (action.equals("android.bluetooth.headset.action.STATE_CHANGED") || action.equals("android.bluetooth.a2dp.action.SINK_STATE_CHANGED")) + " connect " + connecting);
        // bluetooth events only for headsets or already bonded
        if (BluetoothHelper.isBondedOrHeadset(device)) {
            DeviceRecord bd = new DeviceRecord(device, connecting);
            if (!bd.isComplete()) {
                Logger.warn("M", "ignoring BTDevice with incomplete data");
                return;
            }
            Logger.debug("M", new StringBuilder().append("BTDeviceEvent : ").append(bd.describe()).append(connecting ? " connected" : " disconnected").toString());

            boolean ignore = false;
            // Only connects are filtered: they are dropped when an adapter exists and is not on.
            // With no adapter, and for every disconnect, the event goes through.
            if (connecting) {
                BluetoothAdapter ba = BluetoothHelper.getAdapter(this);
                ignore = ba != null && ba.getState() != BluetoothAdapter.STATE_ON;
            }

            if (ignore) {
                Logger.debug("M", "ignoring spurious connect, BT is off");
                return;
            }

            // Any earlier record under the same key is invalidated before it is replaced, so
            // holders of the old record can see that it is stale.
            if (btConnections.containsKey(bd.getKey()))
                ((DeviceRecord) btConnections.get(bd.getKey())).invalidate();
            btConnections.put(bd.getKey(), bd);

            setStateFlag(3, true);
        } else {
            Logger.debug("M", "BT connect/disconnect: ignoring (unbonded and non-headset event)");
        }
    }

    private static void sendSmsBroadcast(Context ctx, int epoch, String sender, String message) {
        Intent smsIntent = new Intent("net.ixletro.android.tasker.SMSUM");
        // Restricting the broadcast to this package keeps the SMS details inside the app.
        smsIntent.setPackage(ctx.getPackageName());
        smsIntent.putExtra("num", sender).putExtra("bdy", message).putExtra("acct", epoch);
        ctx.sendBroadcast(smsIntent);
    }

    public static void startMonitorService(Context context, Intent intent) {
        boolean shouldStart = true;
        if (!isEnabled(context)) {
            // only certain type of intents are ok
            Bundle bundle = intent.getExtras();
            int code = -1;
            boolean highIntent = false;
            if (bundle != null && bundle.containsKey("eventType")) {
                code = bundle.getInt("eventType");
                highIntent = (code == 9995) || (code == 9987);
            }

            if (!highIntent) {
                String action = null;
                // Code 9996 can only have come from the bundle, so the bundle is non-null on this
                // path.
                if (code == 9996)
                    action = bundle.getString("eventAct");
                else
                    action = intent.getAction();
                Logger.debug("M", "ignoring event when disabled: " + (action == null ? "?" : action));
                shouldStart = false;
            }
        }

        if (shouldStart) {
            // This acquire is paired with the release in stopServiceSafely; every start that gets
            // past the filter takes one.
            CrashLogger.acquire(context, "M");

            synchronized (btLock) {
                context.startService(intent);
            }
        }
    }

    public static void startMonitorServiceForPid(Context context, Intent intent, int pid) {
        intent.setComponent(new ComponentName(context, MonitorService.class.getName()));
        intent.putExtra("UserIntentPIDExtra", pid);
        startMonitorService(context, intent);
    }

    public static void sendIcomUpdate(Context context, String title) {
        Intent intent = new Intent("net.ixletro.android.tasker.ICOMUM");
        intent.putExtra("title", title);
        intent.setComponent(new ComponentName(context, MonitorService.class.getName()));
        startMonitorService(context, intent);
    }

    public static void startMonitorIfNeeded(Context context, boolean onlyIfRunning) {
        // With onlyIfRunning false the start is always attempted. eventType 9987 passes the
        // disabled-state filter in startMonitorService.
        if (!onlyIfRunning || AppUtil.isServiceRunning(context, MonitorService.class.getName())) {
            Intent intent = new Intent(context, MonitorService.class);
            intent.putExtra("eventType", 9987);
            startMonitorService(context, intent);
        }
    }

    private void handleUserIntent(Intent intent) {
        int pid = intent.getIntExtra("UserIntentPIDExtra", -1);
        // The PID extra is removed here so it is not turned into a variable by the extras loop
        // below.
        intent.removeExtra("UserIntentPIDExtra");

        ContextData cd = monitorRegistry.getProfile(pid);
        if (cd.isEnabled()) {
            EventInstance _instance = new EventInstance(599);

            String action = intent.getAction();
            if (action == null)
                action = "";
            _instance.setStringArg(0, action);

            if (!AppUtil.isEmpty(intent.getCategories())) {
                List codes = new ArrayList();
                for (Iterator iter = intent.getCategories().iterator(); iter.hasNext(); ) {
                    String cs = (String) iter.next();
                    int code = ActionSpecs.getIntentCategoryIndex(cs);
                    // An unknown category is recorded as 0.
                    codes.add(code == -1 ? 0 : code);
                }
                // A category the profile names goes in the slot where it names it; the others
                // fill the remaining slots in order, and any further ones are dropped.
                EventInstance want = (EventInstance) cd.getContext(7);
                boolean[] filled = new boolean[3];
                for (int slot = 1; slot <= 2; slot++)
                    if (codes.remove(Integer.valueOf(want.getIntArg(slot).getInt()))) {
                        _instance.setIntArg(slot, want.getIntArg(slot).getInt());
                        filled[slot] = true;
                    }
                for (int slot = 1; slot <= 2 && !codes.isEmpty(); slot++)
                    if (!filled[slot])
                        _instance.setIntArg(slot, (Integer) codes.remove(0));
            }

            String scheme = intent.getScheme();
            if (scheme == null)
                scheme = "";
            _instance.setStringArg(3, scheme);

            String type = intent.getType();
            if (type == null)
                type = "";
            _instance.setStringArg(4, type);

            EventInstance cond = (EventInstance) cd.getContext(7);
            if (cond.matches(_instance, this, contentResolver)) {

                Bundle bundle = new Bundle();
                String c_data = intent.getDataString();
                if (c_data != null)
                    bundle.putString("%intent_data", c_data);

                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Iterator extraKeys = extras.keySet().iterator();
                    while (extraKeys.hasNext()) {
                        String key = (String) extraKeys.next();
                        Object val = extras.get(key);
                        // Each extra becomes a lowercase variable. For a key "Foo" that
                        // sanitizeName leaves unchanged, a string becomes %foo, and String[],
                        // int[] or ArrayList values become %foo1, %foo2 and so on. A null value
                        // becomes an empty string.
                        String avarName = "%" + TaskerVariables.sanitizeName(key.toLowerCase());
                        if (val == null)
                            bundle.putString(avarName, "");
                        else {
                            if (val.getClass() == String[].class) {
                                String[] sarr = (String[]) val;
                                for (int i = 0; i < sarr.length; i++)
                                    bundle.putString(avarName + String.valueOf(i + 1), sarr[i]);
                            } else {
                                if (val.getClass() == int[].class) {
                                    int[] iarr = (int[]) val;
                                    for (int i = 0; i < iarr.length; i++)
                                        bundle.putString(avarName + String.valueOf(i + 1), String.valueOf(iarr[i]));
                                } else {
                                    if (val.getClass() == ArrayList.class) {
                                        ArrayList l = (ArrayList) val;
                                        for (int i = 0; i < l.size(); i++)
                                            bundle.putString(avarName + String.valueOf(i + 1), String.valueOf(l.get(i)));
                                    } else {
                                        if (val.getClass() == Bundle.class)
                                            ((Bundle) val).size();
                                        Logger.debug("M", "add var: " + avarName);
                                        bundle.putString(avarName, val.toString());
                                    }
                                }
                            }
                        }
                    }
                }

                // The activation time is recorded only when instant activation actually happened.
                if (checkInstantActivation(cd, _instance, bundle))
                    activePluginTimes.put(pid, System.currentTimeMillis());
                // Runtime data on the condition is cleared after every match, whether or not the
                // profile activated.
                cond.reset();
            }
        }
    }

    private void attachPluginExtras(Intent queryPluging, ReconProvider rp, String pluginName) {
        if (rp.hasPluginBundle()) {
            // The key is removed from the stored bundle itself, not from a copy, before the query
            // extras are built.
            rp.getPluginBundle().remove("net.ixletro.android.tasker.RELEVANT_VARIABLES");
            Bundle relevantVars = rp.buildPluginBundle(this, pluginName, null);
            queryPluging.putExtras(relevantVars);
            Logger.debug("M", "QUERY PLUGIN: " + pluginName + " / " + queryPluging.getAction() + "L " + relevantVars.size() + " bundle keys");
        } else {
            Logger.debug("M", "QUERY EVENT PLUGIN: " + pluginName + " / " + queryPluging.getAction() + ": no extras");
        }
        ComponentName cn = queryPluging.getComponent();
        if (cn == null)
            Logger.error("M", pluginName + ": null component name");
        else
            Logger.debug("M", pluginName + ": plugin comp: " + cn.getPackageName() + "/" + cn.getClassName());
    }

    private void registerDynamicReceiver(IntentFilter filter, boolean ordered, int profileId) {
        ContextData infoCD = (profileId == -1) ? null : monitorRegistry.getProfile(profileId);
        ReceiverDynamic receiver = new ReceiverDynamic(ordered, infoCD);
        // A non-null return means a sticky broadcast already matched the filter, and the receiver
        // is flagged so it can tell that case apart.
        Intent stickyIntent = registerReceiver(receiver, filter, null, null);
        if (stickyIntent != null)
            receiver.markSticky();
        for (Iterator<String> iter = filter.actionsIterator(); iter.hasNext(); ) {
            String action = iter.next();
            // activeEvents only records each action name once. The receiver itself is always
            // queued, even when all of its actions were already present.
            if (!activeEvents.contains(action)) {
                activeEvents.add(action);
                Logger.debug("M", "register receiver action: " + action);
            }
        }

        dynamicReceivers.add(receiver);
    }

	
	private static Map sharedMap = new HashMap();

	// enabled state of each monitor, indexed by monitor
	final boolean[] monitorEnabled = new boolean[22];
	
	private void runExternalTask(Bundle extras)
	{			
		if (extras != null)
		{
			final String name = (String)AppUtil.getTypedExtra("BroadcastDecode", extras, "task_name", String.class, true);
			if (name != null)
			{
				Logger.debug("M", "external call, task name "+name);

				// With external access off, no task runs and the call is reported as failed.
				if (!Settings.isExternalAccessEnabled(MonitorService.this))
				{
					AppUtil.showHelpNotification(this, 1133, 1252, 1);
					ExecuteService.finishExternalCall(this, name, null, false);

					Logger.error("BroadcastDecode", "external access not enabled");
				}
				else
				{
					// check for task with same name in our list 
					BundleVarStore runTask = monitorRegistry.getTaskByName(name);

					// An existing task with this name takes precedence. Actions from the intent
					// are decoded only when no such task exists.
					if (runTask == null)
					{									
						Logger.debug("M", "task "+name+" doesn't exist, read actions from intent");
						
						runTask = ContextStore.createTask();
						
						boolean ok = decodeBroadcastActions(runTask, extras);
						if (ok)
						{
							String newName = name;
							
							runTask.setName(newName);

							Integer priority = (Integer)AppUtil.getTypedExtra("BroadcastDecode", extras, "task_priority", Integer.class, false);
							if (priority != null)
							{
								// An out-of-range priority is logged and dropped, and the task
								// keeps its default priority.
								if (!TaskPriority.isInRange(priority.intValue()))
								{
									Logger.warn("BroadcastDecode", "task priority out of range, ignoring");
								}
								else
									runTask.setPriority(priority.intValue());
							}
						}
						else
							runTask = null;
					}

					// Reached when the decoding of actions failed. The external call is finished
					// as unsuccessful.
					if (runTask == null)
					{
						AppUtil.showHelpNotification(this, 166, 1048, 0);
						ExecuteService.finishExternalCall(this, name, null, false);
					}
					else
					{
						// params
						ArrayList<String> paramsList = (ArrayList<String>)AppUtil.getTypedExtra("BroadcastDecode", extras, "params", ArrayList.class, false);
						Bundle taskerVars = null; 
						if (paramsList != null)
						{
							// An empty list is ignored and leaves taskerVars null.
							if (paramsList.size() == 0)
								Logger.warn("BroadcastDecode", "ignoring empty param list");
							else
							{
								taskerVars = new Bundle();
								for (int i = 0; i < paramsList.size(); i++)
								{
									String value = paramsList.get(i);
									if (value == null)
										Logger.warn("BroadcastDecode",  "ignoring null param value index "+i);
									else
									{
										// Params are numbered from 1, so list index 0 maps to
										// paramVarName(1). Entries that are null, invalid or not
										// local are skipped one by one.
										String paramName = BundleVarStore.paramVarName(i+1);
										if (!TaskerVariables.matchesVarName(paramName))
											Logger.warn("BroadcastDecode", "param: "+paramName+": invalid variable name");
										else
										{
											if (!TaskerVariables.isLocalVarName(paramName))
												Logger.warn("BroadcastDecode", "param: "+paramName+": not a local variable name");
											else
												taskerVars.putString(paramName, value);
										}
									}
								}
							}
						}
	
						// named variables
						ArrayList<String> varNames = (ArrayList<String>)AppUtil.getTypedExtra("BroadcastDecode", extras, "varNames", ArrayList.class, false);
						if (varNames != null)
						{
							if (varNames.size() == 0)
								Logger.warn("BroadcastDecode", "ignoring empty names list");
							else
							{								
								// Values are read only when names are present. A size mismatch
								// drops every named variable but keeps the params.
								ArrayList<String> varValues = (ArrayList<String>)AppUtil.getTypedExtra("BroadcastDecode", extras, "varValues", ArrayList.class, true);
																	
								if (varValues != null)
								{
									if (varValues.size() != varNames.size())
										Logger.warn("BroadcastDecode", "ignoring inconsistent var names and values lists");
									else
									{
										// Named variables share the params bundle, so a name equal
										// to a param name overwrites that param.
										if (taskerVars == null)
											taskerVars = new Bundle();
										
										for (int i = 0; i < varNames.size(); i++)
										{
											String varName = varNames.get(i);
											String varValue = varValues.get(i);
											
											if (varName == null)
												Logger.warn("BroadcastDecode",  "ignoring null var name index "+i);
											else
											{
												if (varValue == null)
													Logger.warn("BroadcastDecode",  "ignoring null var value index "+i);
												else
													if (!TaskerVariables.matchesVarName(varName))
														Logger.warn("BroadcastDecode", "var: "+varName+": invalid name");
													else
													{
														if (!TaskerVariables.isLocalVarName(varName))
															Logger.warn("BroadcastDecode", "var: "+varName+": not a local variable name");
														else
															taskerVars.putString(varName, varValue);
													}
											}
										}
									}
								}
							}
						}
						
						ExecuteService.runTask(this, runTask, 2,
								-1, -1, null, taskerVars);
					}
				}
			}
		}
		else
			Logger.error("BroadcastDecode", "error no intent extras");
	}

	private void handleHeadsetState(Bundle extras,
			boolean swapArgs)
	{
		// A missing state defaults to -1, which is treated as plugged in. Only 0 means unplugged.
		int state = extras.getInt("state", -1);
		int mic = extras.getInt("microphone");
		
		Logger.debug("M", "HEADSET: state: "+state+" mic: "+mic);
		
		// Unplugging clears both states. Plugging in sets just one of them and leaves the other
		// unchanged.
		if (state == 0)
		{
			// no headset
			setBooleanState(3, false, swapArgs);
			setBooleanState(2, false, swapArgs);
		}
		else
		{
			if (mic == 1)
				setBooleanState(3, true, swapArgs);
			else
				setBooleanState(2, true, swapArgs);
		}
	}
	
	private void dispatchPluginEdit(String className, Bundle extras)
	{
		Logger.debug("M", "queryPluginsWithEditClass: "+className);
				
		// Condition codes are checked first, so a class registered as both a condition and an
		// event is handled as a condition.
		int conditionCode = PluginRegistry.editClassNameToCode(EventKind.Condition, className);

		if (conditionCode == -1)
		{
			int eventCode = PluginRegistry.editClassNameToCode(EventKind.Event, className);

			if (eventCode == -1)
				Logger.warn("M", "queryPluginsWithCode: class: "+className+": unknown class");
			else
				queryPluginsWithEventCode(eventCode, extras);					
		}
		else
			queryPluginsForState(conditionCode, extras);
	}

	private static void addPluginEntry(String className, Bundle extras, List eventInstanceList)
	{				
		// find class in list
		for (int i = 0; i < RedditNotifyPackages.classNames.length; i++)
		{
			// Only the first matching class index is used, and it is stored as int arg 0.
			if (className.equals(RedditNotifyPackages.classNames[i]))
			{
				EventInstance eventInstance = new EventInstance(447);
				
				eventInstance.setIntArg(0, i);
				
				String key = RedditNotifyPackages.intExtraKeys[i];
								
				// When the int extra is missing, arg 1 stays unset, but the event is still added.
				if (extras.containsKey(key))
					eventInstance.setIntArg(1, extras.getInt(key));
				else
					Logger.warn("M", className+": no extra: "+key);

				key = RedditNotifyPackages.listExtraKeys[i];
				// A null list key means this class has no list extra.
				if (key != null)
				{
					if (extras.containsKey(key))
					{
						ArrayList<String> subRedditList = extras.getStringArrayList(key);
						
						if (AppUtil.isEmpty((Collection)subRedditList))
							Logger.warn("M", className+": no extra "+key);
						else
						{
							// List entries are joined with newlines, for example ["a","b"] becomes
							// "a\nb".
							StringBuilder sb = new StringBuilder();						
							for (String subReddit : subRedditList)
							{
								if (sb.length() > 0)
									sb.append("\n");
								sb.append(subReddit);
							}
							eventInstance.setStringArg(2, sb.toString());
						}
					}
				}
				
				eventInstanceList.add(eventInstance);
				
				break;
			}
		}
	}

	private void setTaskState(String packageName,
			String className, boolean appWatch)
	{
		// remember the previous activity before switching to the new one
		synchronized (stateLock)
		{
			if (currentActivity == null)
				activeClassName = "";
			else
				activeClassName = currentActivity;
			
			// currentBssid holds the package name passed in by the previous call.
			activePackageName = currentBssid;
		}
		
		currentActivity = className;
		currentBssid = packageName;
		
		counter=0;
		appWatchActive = appWatch;
	}

	private static void addStringIndex(String value, String[] strings, int eventCode,
			List eventList)
	{
		// Only the first match adds an event. A value matching no entry adds nothing.
		for (int i = 0; i < strings.length; i++)
		{
			if (value.equals(strings[i]))
			{
				EventInstance eventInstance = new EventInstance(eventCode);
				eventInstance.setIntArg(0, i);
				eventList.add(eventInstance);					
				break;
			}
		}
	}

	private void stopUnusedProfiles(List profilesChanged, ContextStore links)
	{
		// find all active profiles
		List activeProfiles = new LinkedList();

		Iterator i = monitorRegistry.getProfileIds().iterator();

		while (i.hasNext())
		{
			int id = ((Integer)i.next()).intValue();

			ContextData p = this.monitorRegistry.getProfile(id);

			if (canActivate(p))			
				activeProfiles.add(p);
		}

		// changed profiles that are no longer active
		List profilesDeactive = new LinkedList();

		// Only profiles in profilesChanged are considered. Those no longer able to activate are
		// deactivated before their exit tasks run.
		for (int j = 0; j < profilesChanged.size(); j++)
		{
			ContextData cp = (ContextData)profilesChanged.get(j);

			if (!containsProfile(cp, activeProfiles))
			{
				cp.deactivate();
				profilesDeactive.add(cp);
			}
		}
		
		executeTasks(links, profilesDeactive, false, false);				
	}

	private void executeTaskList(List linkList, boolean modal, boolean showOutput)
	{
		// sort into execution order
		Collections.sort(linkList, new LinkOrderComparator());

		for (int i = 0; i < linkList.size(); i++)
		{
			BundleVarStore linkVars = (BundleVarStore)linkList.get(i);
			
			// Works on a copy so that stripping duplicate actions never changes the stored link
			// task.
			BundleVarStore temp = linkVars.copy();

			// if any tasks in remaining tasks are same optional action, remove current
			for (int j = temp.getActionCount()-1; j >= 0; j--)
			{
				final int code = temp.getAction(j).getCode();
				
				if (ActionSpecs.hasSettings(code))
				{
					for (int k = i+1; k < linkList.size(); k++)
					{
						BundleVarStore laterLinkVars = (BundleVarStore)linkList.get(k);
						
						for (int l = 0; l < laterLinkVars.getActionCount(); l++)
						{
							if (laterLinkVars.getAction(l).getCode() == code)
							{
								temp.removeAction(j);
								// Forces the k loop to end as well; the break alone would only
								// leave the l loop, and the action at j must not be removed twice.
								k = linkList.size(); // stop scanning later tasks
								break;
							}
						}
					}
				}
			}

			// A task whose actions were all removed as duplicates is skipped entirely.
			if (temp.getActionCount() > 0)
			{
				if (showOutput)
				{
					// With showOutput, each action is logged, but only codes 547, 549, 888 and 890
					// are actually run.
					for (int j = 0; j < temp.getActionCount(); j++)
					{
						Action action = temp.getAction(j);
						Logger.debug("M", action.getDescription(getResources()));
						
						switch (action.getCode())
						{
						case 547:
							ExecuteService.runActionForTask(this, action.getTaskName(), action, false, null);
							break;
						case 549:
							TaskerVariables.clearVar(this, action.getStringArg(0).getValue());
							break;
						
						case 888:
						case 890:
							ExecuteService.runAction(this, action, false, null);
							break;
						}																				
					}
				}
				else
					ExecuteService.runTask(this, temp, 
							modal?1:0,
							-1, temp.getProfileId(), null, linkVars.hasVars() ? linkVars.getVars() : null);
			}
		}
	}

	private void handleChangedProfiles(Set profilesChanged, List links)
	{
		handleProfileChanges(profilesChanged, links, null);
	}

	private void handleProfileChanges(Set profilesChanged, List links, Bundle extras)
	{
		Logger.debug("M", "handleProfileChanges");
		
		long startTime = System.currentTimeMillis();

		// deactivate contexts whose monitors are not running
		if (flagsInitialized)
		{
			Iterator<Integer> i = profilesChanged.iterator();
			
			while (i.hasNext())
			{
				int id = i.next().intValue();
				
				ContextData p = monitorRegistry.getProfile(id);
				
				if (p.isEnabled())
				{
					for (int j = 0; j < p.getSubContextCount(); j++)
					{
						PluginEvent cee = p.getSubContextAt(j);
						
						int type = cee.getType();
						
						switch (type)
						{
						case 1:
							if (!monitorEnabled[4])
							{
								Logger.debug("M", "p: "+p.getId()+" set time inactive");
								cee.setActive(false);
							}
							break;
						
						case 2:
							if (!monitorEnabled[4])
							{
								Logger.debug("M", "p: "+p.getId()+" set day inactive");
								cee.setActive(false);
							}
							break;
	
						case 0:
							if (!monitorEnabled[5])
							{
								Logger.debug("M", "p: "+p.getId()+" set app inactive");
								cee.setActive(false);
							}
							break;
						
						case 3:
							ContextProfile cel = (ContextProfile)cee;
							boolean gpsActive = cel.usesGps() && monitorEnabled[1];
							boolean netActive = cel.usesNetwork() && monitorEnabled[2];
							// A location context stays active if either of its providers is both
							// used and monitored.
							if (!(netActive || gpsActive))
							{
								Logger.debug("M", "p: "+p.getId()+" set loc inactive gps false net: false");
								cee.setActive(false);
							}
							break;
	
						case 4:
						case 5:
						case 6:
							ActivationState ces = (ActivationState)cee;
							
							switch (ces.getCode())
							{
							case 170:
								if (!monitorEnabled[3])
								{
									Logger.debug("M", "p: "+p.getId()+" set wifi near inactive");
									cee.setActive(false);
								}
								break;
							case 4:
								if (!monitorEnabled[20])
								{
									Logger.debug("M", "p: "+p.getId()+" set bt near inactive");
									cee.setActive(false);
								}
								break;
							case 5:
								if (!monitorEnabled[6])
								{
									Logger.debug("M",  "p: "+p.getId()+" set cal inactive");
									cee.setActive(false);
								}
								break;
							case 107:
								if (!monitorEnabled[9])
								{
									Logger.debug("M", "p: "+p.getId()+" set missed call inactive");
									cee.setActive(false);
								}
								break;							
							case 7:
							case 145:
								if (!monitorEnabled[10])
								{
									Logger.debug("M", "p: "+p.getId()+" set cell near/ss inactive");
									cee.setActive(false);
								}
								break;							
							case 120:
								if (!monitorEnabled[0])
								{
									Logger.debug("M", "p: "+p.getId()+" set orientation inactive");
									cee.setActive(false);
								}
								break;
							case 125:
								if (!monitorEnabled[12])
								{
									Logger.debug("M", "p: "+p.getId()+" set prox inactive");
									cee.setActive(false);
								}
								break;
							case 103:
								if (!monitorEnabled[13])
								{
									Logger.debug("M", "p: "+p.getId()+" set light inactive");
									cee.setActive(false);
								}
								break;	
							case 180:
								if (!monitorEnabled[19])
								{
									Logger.debug("M", "p: "+p.getId()+" set temp inactive");
									cee.setActive(false);
								}
								break;
							case 185:
								if (!monitorEnabled[21])
								{
									Logger.debug("M", "p: "+p.getId()+" set humidity inactive");
									cee.setActive(false);
								}
								break;					
							case 106:
								if (!monitorEnabled[17])
								{
									Logger.debug("M", "p: "+p.getId()+" set magnet inactive");
									cee.setActive(false);
								}
								break;
							case 104:
								if (!monitorEnabled[16])
								{
									Logger.debug("M", "p: "+p.getId()+" set pressure inactive");
									cee.setActive(false);
								}
								break;
							case 147:
								if (!monitorEnabled[14])
								{
									Logger.debug("M", "p: "+p.getId()+" set unread message"
											+ "inactive");
									cee.setActive(false);
								}
								break;
								
							}
							break;
						}
					}
				}
			}
		}
		else
			Logger.debug("M", "deactiveUnmonitoredContexts: skip, flags not initialized");

		HashSet activatedProfiles = new HashSet();
		List deactivatedProfiles = new LinkedList();
		
		// Order matters. Deactivation fills activatedProfiles and deactivatedProfiles before those
		// sets are filtered, and the pending restore is built after activation.
		List deactivatedLinks = deactivateProfiles(monitorRegistry, activeProfiles, activatedProfiles, false, deactivatedProfiles);
		List linkList = filterActiveStates(activatedProfiles);

		List activatedLinks = activateProfiles(profilesChanged, links, startTime);

		BundleVarStore restoreSetup = buildPendingCalls(false);
		if (restoreSetup != null)
		{
			Logger.debug("M", "RESTORE: "+restoreSetup.getDescription(resources));
			
			// The restore task is tied to a profile only when exactly one profile was deactivated
			// and that profile still exists and is active.
			if (deactivatedProfiles.size() == 1)
			{
				// deactivatedProfiles holds Integer ids, which are unboxed here.
				int primaryId = (Integer)deactivatedProfiles.get(0);
				
				if (monitorRegistry.hasProfile(primaryId) &&
						monitorRegistry.getProfile(primaryId).isActive())
					restoreSetup.setProfileId(primaryId);
			}

			linkList.add(restoreSetup);
		}
					
		boolean callbackEventTrace = (extras != null);
		
		for (int i = 0; i < deactivatedLinks.size(); i++)
		{
			BundleVarStore deact = (BundleVarStore)deactivatedLinks.get(i);
			if (callbackEventTrace)
				deact.setVars((Bundle)null);
			linkList.add(deact);				
		}

		for (int i = 0; i < activatedLinks.size(); i++)
		{
			BundleVarStore act = (BundleVarStore)activatedLinks.get(i);
			if (callbackEventTrace)
				// important: use a clone
				act.setVars((Bundle)extras.clone());
			linkList.add(act);
		}
				
		executeTaskList(linkList, false, false);
		
		buildNotification(false);
		refreshQueuedEvents();
		
		handleMonitorChanges(profilesChanged, links);
		
		recordProfilesActive();

		// Runs after execution. It removes this event's vars from the stored link tasks so that a
		// later run does not inherit them.
		if (callbackEventTrace)
		{
			for (Iterator iter = activatedLinks.iterator(); iter.hasNext(); )
				((BundleVarStore)iter.next()).setVars((Bundle)null);
			for (Iterator iter = deactivatedLinks.iterator(); iter.hasNext(); )
				((BundleVarStore)iter.next()).setVars((Bundle)null);
		}
		
		Logger.debug("M", "handleProfileChanges: done");
	}

	private static Map activityMap = new HashMap();

	// wifi scan results by key, with the time each was last seen
	static Map wifiScanResults = new HashMap();

	// bluetooth device records by address
	static Map bluetoothDevices = new HashMap();

	/**
	 * Holds slots 0 to 39; case 161 reads the highest, 39.
	 */
	static String[][] stateValues = new String[40][];

	// guarded by its own lock
	LinkedList eventQueue;

	int wifiScanCount = 0;
	/**
	 * Sized to match stateLabels; index 0 is WIFI-EN and index 1 is BT-EN.
	 */
	private boolean btEnabledFlags[] = new boolean[stateLabels.length];

	private void checkMatchStates(Set handleCodesSet, boolean acceptEvent) {

		Set profileIdsToSet = new HashSet();

		String states = "";
		// Code names are logged only for sets of up to 4 codes, to keep the line short.
		if (handleCodesSet.size() < 5)
			for (Iterator i = handleCodesSet.iterator(); i.hasNext();)
				states += " " + StateTable.getNameFor(
						((Integer) i.next()).intValue());
		Logger.debug("M", "checkMatchStates: handleChanges: " + acceptEvent
				+ " handle: " + states);

		List conNamesList;
		List conAddressList = new ArrayList();
		// Connected names are gathered only when code 3 is handled; otherwise the list stays null.
		if (handleCodesSet.contains(Integer.valueOf(3))) {
			conNamesList = new ArrayList();
			for (Iterator dri = btConnections.values().iterator(); dri.hasNext();) {
				DeviceRecord dr = (DeviceRecord) dri.next();
				if (dr.isConnected()) {
					Logger.debug("M", "cms: con: " + dr.getLabel() +
							" age " + dr.getAgeSeconds() + "s");
					conNamesList.add(dr.getConnectionName());
					conAddressList.add(dr.getKey());
				}
			}
		} else
			conNamesList = null;

		List ipExactEvents = null;

		if (handleCodesSet.contains(Integer.valueOf(5))) {
			ipExactEvents = (List) 
					activeCodes.get(Integer.valueOf(5));
		}

		// Context slots 4 to 6 of each profile are checked in turn. The calendar, wifi and
		// bluetooth results are rebuilt on every pass, and a profile is collected if any slot
		// matches.
		for (int scanType = 4; scanType <= 6; scanType++) {
			// perform cal check
			boolean[][] calCheckList = new boolean[CalendarCheck.count()][];
			if (handleCodesSet.contains(Integer.valueOf(5))) {
				// This needs activeCodes to hold a list for code 5 whenever code 5 is handled.
				// calEvs is indexed like that list, which is also the list case 5 walks, so
				// calCheckList[ci][i] refers to the same profile.
				CalendarEvent[] calEvs = new CalendarEvent[ipExactEvents.size()];
				boolean gotAny = false;
				for (int i = 0; i < calEvs.length; i++) {
					calEvs[i] = null;
					ContextData profile = monitorRegistry.getProfile(
							((Integer) ipExactEvents.get(i)).intValue());
					if (!profile.hasContext(scanType)) continue;
					ActivationState state = (ActivationState) profile.getContext(scanType);
					if (state.getCode() == 5) {
						gotAny = true;
						calEvs[i] = new CalendarEvent(
								state.getStringArg(this, 0),
								state.getStringArg(this, 1),
								state.getStringArg(this, 2),
								state.getArg(3).getInt(),
								2,
								state.getStringArg(this, 4));
					}
				}

				if (gotAny) {
					Logger.debug("M", "have match");
					for (int i = 0; i < calendarChecks.length; i++) {
						CalendarCheck ccheck = calendarChecks[i];
						if (ccheck == null) {
							Logger.debug("M", "no cals " + i);
							calCheckList[i] = null;
						} else {
							try {
								calCheckList[i] = calendarChecks[i].check(this, calEvs);
								Logger.debug("M", "cal check finished");
							} catch (Exception e) {
								Logger.error("M", "checking current events", e);
							}
						}
					}
				}
			}

			boolean[] wifiNear = null;
			if (handleCodesSet.contains(Integer.valueOf(170)) 
					&& activeCodes.containsKey(
							Integer.valueOf(170))) {

				long discardInterval = accelEnabled ? getWifiScanInterval() : getLocationDelay();
				// The poll interval is in milliseconds and truncates to whole seconds; a 120000 ms
				// interval gives 120 s, which the next step widens to 233 s (twice the interval
				// less 7). Below 7 s the result is shorter than the interval, e.g. 5 s becomes 3
				// s.
				long maxSecondsToKeep = discardInterval / 1000;
				// allow entries somewhat older than the poll interval
				maxSecondsToKeep = maxSecondsToKeep + (maxSecondsToKeep - 7);

				List ipList = (List) 
						activeCodes.get(Integer.valueOf(170));
				wifiNear = new boolean[ipList.size()];
				List expiredAddrsList = new ArrayList();

				long timeNowMs = System.currentTimeMillis();

				for (int i = 0; i < ipList.size(); i++) {
					int profileId = ((Integer) ipList.get(i)).intValue();
					ContextData profile = monitorRegistry.getProfile(profileId);

					wifiNear[i] = false;

					if (!profile.hasContext(scanType)) {
						continue;
					}

					ActivationState state = (ActivationState) profile.getContext(scanType);
					if (state.getCode() != 170) {
						continue;
					}

					int wifiState = wifiManager.getWifiState();
					// before any scan results, wifi being on counts as a match
					if ((wifiScanCount == 0) && state.matchesUntilScanned()) {
						// Flag 0 is labelled WIFI-EN in stateLabels.
						if (btEnabledFlags[0] || (wifiState == WifiManager.WIFI_STATE_ENABLED)
								|| (wifiState == WifiManager.WIFI_STATE_ENABLING)) {
							wifiNear[i] = true;
							continue;
						}
					}

					for (Iterator j = wifiScanResults.entrySet().iterator(); j.hasNext();) {
						Map.Entry entry = (Map.Entry) j.next();
						String ourKey = (String) entry.getKey();
						// Every key in wifiScanResults needs a matching entry in decayingTimers,
						// or this unboxing throws.
						long lastSeenMs = ((Long) decayingTimers.get(ourKey)).longValue();

						long secondsSinceSeen = (timeNowMs - lastSeenMs) / 1000;

						// check timer
						if (secondsSinceSeen > maxSecondsToKeep) {
							expiredAddrsList.add(ourKey);
						} else {
							ScanResult sr = (ScanResult) entry.getValue();
							String lines[] = { sr.SSID, sr.BSSID, sr.capabilities };
							boolean gotMatch = true;
							for (int k = 0; k < 3; k++) {
								String sval = state.getStringArg(this, k);
								// An empty pattern skips that field. SSID, BSSID and capabilities
								// are tested in that order, and the first mismatch ends the test.
								if (sval.length() > 0) {
									if (!GlobMatcher.matches(sval, lines[k])) {
										gotMatch = false;
										break;
									}
								}
							}
							
							if (gotMatch && !state.ignoresSignalLevel()) {
								// calculateSignalLevel maps the RSSI onto levels 0 to 9, which are
								// compared with argument 3.
								int testSignalLevel = WifiManager.calculateSignalLevel(sr.level, 10);
								if (testSignalLevel < state.getArg(3).getInt()) {
									gotMatch = false;
								}
							}
							if (gotMatch) {
								int reqFreq = state.getArg(4).getInt();
								// A required band of 0 accepts any frequency.
								if (reqFreq != 0 && AppUtil.frequencyToChannel(sr.frequency) != reqFreq)
									gotMatch = false;
							}
							if (gotMatch) {
								wifiNear[i] = true;
								break;
							}
						}
					} // for wifi entries

				}

				// Expired keys are removed only after the loop over profiles, since removing them
				// during the entrySet iteration would throw ConcurrentModificationException. A key
				// can be listed once per profile; a repeated remove does nothing.
				for (Iterator j = expiredAddrsList.iterator(); j.hasNext();) {
					String address = (String) j.next();
					wifiScanResults.remove(address);
					decayingTimers.remove(address);
				}

			}

			boolean[] btNear = null;
			if (handleCodesSet.contains(Integer.valueOf(4)) 
					&& activeCodes.containsKey(
							Integer.valueOf(4))) {

				long discardInterval = accelEnabled ? 
						getBtPollInterval() 
						: 
						getLocationDelay();

				long maxSecondsToKeep = discardInterval / 1000;
				// allow entries somewhat older than the poll interval
				maxSecondsToKeep = maxSecondsToKeep + (maxSecondsToKeep - 7);

				List ipList = (List) 
						activeCodes.get(Integer.valueOf(4));
				btNear = new boolean[ipList.size()];

				List expiredAddrsList = new ArrayList();

				long timeNowMs = System.currentTimeMillis();

				BluetoothAdapter btAdapter = 
						BluetoothHelper.getAdapter(this);

				for (int i = 0; i < ipList.size(); i++) {
					int profileId = ((Integer) ipList.get(i)).intValue();
					ContextData profile = monitorRegistry.getProfile(profileId);

					btNear[i] = false;

					if (!profile.hasContext(scanType)) {
						continue;
					}

					ActivationState state = (ActivationState) profile.getContext(scanType);
					if (state.getCode() == 4) {
						int btState = btAdapter == null ? BluetoothAdapter.STATE_OFF : btAdapter.getState();

						// before any scan results, bluetooth being on counts as a match
						if ((btScanCount == 0) && state.matchesUntilScanned()) {
							// Flag 1 is labelled BT-EN in stateLabels.
							if (btEnabledFlags[1]
									|| (btState == BluetoothAdapter.STATE_ON)
									|| (btState == BluetoothAdapter.STATE_TURNING_ON)) {
								btNear[i] = true;
								continue;
							}
						}

						for (Iterator j = bluetoothDevices.entrySet()
								.iterator(); j.hasNext();) {
							Map.Entry entry = 
									(Map.Entry) j.next();
							String ourKey = (String) entry.getKey();
							DeviceRecord device = (DeviceRecord) bluetoothDevices.get(ourKey);
							long lastSeenMs = device.getLastSeen();

							long secondsSinceSeen = (timeNowMs - lastSeenMs) / 1000;

							// check timer
							if (secondsSinceSeen > maxSecondsToKeep) {
								expiredAddrsList.add(ourKey);
							} else {

								if (state.matchesDevice(this, (DeviceRecord) entry.getValue())) {
									btNear[i] = true;
									break;
								}
							}
						} // for bluetooth entries

					} // bt filter

				}

				// Removal is deferred for the same reason as the wifi entries: bluetoothDevices is
				// being iterated above.
				for (Iterator j = expiredAddrsList.iterator(); j.hasNext();) {
					String address = (String) j.next();
					bluetoothDevices.remove(address);
				}
			}

			for (Iterator si = handleCodesSet.iterator(); si.hasNext();) {
				int stateKey = ((Integer) si.next()).intValue();
				// A tracked code must have a list in activeCodes, because the lookup below is not
				// checked for null.
				if (!isProfileTracked(stateKey)) {
					continue;
				}

				List ipList = (List) activeCodes.get(
						Integer.valueOf(stateKey));
				for (int i = 0; i < ipList.size(); i++) {
					int profileId = ((Integer) ipList.get(i)).intValue();
					ContextData profile = monitorRegistry.getProfile(profileId);
					if (!profile.hasContext(scanType)) {
						continue;
					}
					ActivationState m3 = (ActivationState) profile.getContext(scanType);
					if (m3.getCode() != stateKey) 
						continue;

					Logger.debug("M", "p " + profile.getName() + " has state");

					String[] strArg = null, strArg2 = null,
							strArg3 = null;

					switch (stateKey) {

					case 2:
						strArg = stateValues[32];
						break;
					case 3:
						strArg = AppUtil.toStringArray(conNamesList);
						strArg2 = AppUtil.toStringArray(conAddressList);
						break;
					case 4:
						// Index i matches btNear because ipList here is the same activeCodes
						// list for code 4 that filled it.
						strArg = new String[] { Boolean.toString(btNear[i]) };
						break;
					case 5: {
						boolean calMatch = false;
						for (int ci = 0; ci < CalendarCheck.count(); ci++) {
							// calMatch becomes true once any calendar check marks profile i, and
							// it stays true for the remaining checks.
							if (!calMatch && ((calCheckList[ci] == null) || !calCheckList[ci][i])) {
								calMatch = false;
							} else {
								calMatch = true;
							}
						}
						strArg = new String[] { String.valueOf(calMatch) };
						break;
					}
					case 7:
						if (currentCellId.length() > 0) {
							strArg = new String[] { currentCellId };
						} else {
							strArg = new String[0];
						}
						break;
					case 10:
						strArg = stateValues[9];
						strArg2 = stateValues[10];
						strArg3 = stateValues[33];
						break;
					case 12:
						strArg = stateValues[37];
						break;
					case 30:
						strArg = stateValues[3];
						strArg2 = stateValues[2];
						break;
					case 40:
						strArg = stateValues[20];
						strArg2 = stateValues[30];
						break;
					case 50:
						strArg = stateValues[8];
						break;
					case 80:
						strArg = stateValues[6];
						strArg2 = stateValues[7];
						strArg3 = stateValues[36];
						break;
					case 100:
						strArg = stateValues[5];
						break;
					case 103:
						strArg = stateValues[24];
						break;
					case 104:
						strArg = stateValues[25];
						break;
					case 105:
						// Slots 13 to 18 must each hold at least one element. Note that 17 comes
						// before 16.
						strArg = new String[] { stateValues[13][0], stateValues[14][0], stateValues[15][0],
								stateValues[17][0], stateValues[16][0], stateValues[18][0] };
						break;
					case 106:
						strArg = stateValues[31];
						break;
					case 107:
						strArg = stateValues[21];
						break;
					case 110:
						strArg = stateValues[1];
						break;
					case 120:
						strArg = stateValues[19];
						break;
					case 122:
						strArg = stateValues[26];
						break;
					case 123:
						strArg = stateValues[27];
						break;
					case 125:
						strArg = stateValues[23];
						break;
					case 140:
						strArg = stateValues[11];
						break;
					case 142:
						strArg = stateValues[28];
						break;
					case 143:
						strArg = stateValues[29];
						break;
					case 145:
						strArg = stateValues[22];
						break;
					case 147:
						// -2 means the monitor state was never read; reading it first fills the
						// three lists used below.
						if (lastSmsTime == -2)
							checkMessages(false);
						// in the order of the arguments: type (1 MMS, 2 SMS), sender, text
						strArg = AppUtil.toStringArray(messageTypes);
						strArg2 = AppUtil.toStringArray(messageSenders);
						strArg3 = AppUtil.toStringArray(messageBodies);
						break;
					case 150:
						strArg = stateValues[4];
						break;
					case 160:
						strArg = stateValues[12];
						break;
					case 161:
						strArg = stateValues[39];
						break;
					case 165:
						break;
					case 170: 
						// wifiNear is indexed by the same activeCodes list for code 170.
						strArg = new String[] { Boolean.toString(wifiNear[i]) };
						break;
					case 175:
						strArg = stateValues[34];
						break;
					case 180:
						strArg = stateValues[35];
						break;
					case 185:
						strArg = stateValues[38];
						break;

					default:
						Logger.error("M", "checkMatchStates: "
										+ "unknown code: "
										+ stateKey);
						break;
					}

					// No profile matches while TaskerVariables is unavailable.
					if (TaskerVariables.isSignatureValid(this) && m3.matches(this, strArg, strArg2, strArg3)) {
						Integer testId = Integer.valueOf(profile.getId());
						profileIdsToSet.add(testId);
					}
				} // for activeState
			} // for states
		} // for scan types

		// Matches from all scan types are sent in one message. With acceptEvent false the states
		// are evaluated and nothing is sent.
		if (acceptEvent && profileIdsToSet.size() > 0) {
			handleChangedProfiles(profileIdsToSet, null);
		}

		Logger.debug("M", "checkMatchStates: done");

	} // method

	static void onIntStateChanged(MonitorService service, int code, int value, boolean flag) {
		service.setIntStateTrigger(code, value, true);
	}

	static void onCodeValueChanged(MonitorService service, int code, int value, boolean flag, boolean flag2) {
		service.setStateIfChanged(19, Integer.toString(value), true, true);
	}

	static void saveLocation(MonitorService service, int id, Location location) {
		service.getSharedPreferences(PrefKeys.LOCATIONS, 0).edit()
				.putString(Integer.toString(id), LocationCodec.encode(location)).commit();
	}

	static void onCollectionChanged(MonitorService service, int code, Collection values, boolean flag) {
		service.setStateList(4, values, flag);
	}

	static void handlePluginEvent(MonitorService service, int profileId, PluginEventLock lock, Bundle extras) {
		if (service.monitorRegistry.hasProfile(profileId)) {
			ContextData profile = service.monitorRegistry.getProfile(profileId);
			if (profile.isEnabled()) {
				lock.setHeld(true);
				if (service.checkInstantActivation(profile, null, extras)) {
					// The time is recorded only when the event was handled.
					activePluginTimes.put(profileId, System.currentTimeMillis());
				}
				lock.release();
			} else {
				Logger.debug("M", "handlePluginEvent: profile disabled");
			}
		} else {
			Logger.warn("M", "handlePluginEvent: unknown profile ID " + profileId);
		}
	}

	static void clearMonitorFlag(MonitorService service, int index, boolean flag) {
		service.monitorActive[0] = false;
	}

	static void onBooleanStateChanged(MonitorService service, int code, boolean value, boolean flag) {
		service.setBooleanState(23, value, true);
	}

	static void onSensorValues(MonitorService service, int code, float[] values, boolean flag) {
		String[] strValues = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			strValues[i] = String.valueOf(values[i]);
		}
		service.setStateArray(31, strValues, true);
	}

	static void onBtScanResult(MonitorService service, BluetoothDevice device, String source) {
		long timeNowMs = System.currentTimeMillis();
		Logger.debug("M", source + ": result: " + device.getName() + ", " + device.getAddress());
		// Once a result has arrived, a nonzero count stops the rule that treats bluetooth being on
		// as a match.
		service.btScanCount++;
		service.btScanEndTime = timeNowMs;
		Logger.debug("M", "got scan result after : " + (timeNowMs - service.btScanStartTime) + "ms");
		String address = device.getAddress();
		// A known address only has its last-seen time refreshed, so the existing record is kept.
		if (bluetoothDevices.containsKey(address)) {
			((DeviceRecord) bluetoothDevices.get(address)).setLastSeen(timeNowMs);
		} else {
			bluetoothDevices.put(address, new DeviceRecord(device, false));
		}
		service.setStateFlag(4, true);
		if (service.allStatesMatched(4, service.btScanStartTime)) {
			service.stopBtScan(true);
		}
	}

	static void onEvent(MonitorService service, String event) {
		recordRecentEvent(event);
	}

	static void saveFloatPref(MonitorService service, String key, float value) {
		AppUtil.getPrefs(service).edit().putFloat(key, value).commit();
	}

	static void queueActionEvent(MonitorService service, String action, int conId, Bundle extras) {
		Intent intent = new Intent();
		intent.putExtra("eventType", 9996);
		intent.putExtra("eventAct", action);
		intent.putExtra("eventExt", extras);
		intent.putExtra("eventConID", conId);
		// The event is added and the queue processed while the queue lock is held, so no other
		// thread can use the queue between the two steps.
		synchronized (service.eventQueue) {
			service.eventQueue.add(intent);
			service.processInbox(-1);
		}
	}

	static void onAction(MonitorService service, String action, Bundle extras) {
		service.handleAction(action, null);
	}

	static void logUnknownPluginResult(MonitorService service, String source, String pluginName, PluginInfo info) {
		Logger.debug("M", "received UNKNOWN from plugin " + pluginName + " / " + info.getLabel(service.getResources()));
	}

	static void setProfiles(MonitorService service, Set profileIds, List list) {
		service.handleProfileChanges(profileIds, null, null);
	}

	static void setProfiles(MonitorService service, Set profileIds, List list, Bundle extras) {
		service.handleProfileChanges(profileIds, null, extras);
	}


    private static final int[] monitorColor =
    {
        0, -16777216, -10066330, -5592406, -1, -3407872,
        -30720, -10053376, -16737844, -8947849
    };

    /**
     * The array is sized by pluginTypeLabels, which must have at least 14 entries because
     * loadTimeouts writes up to index 13.
     */
    static final long lastCheckTimes[] = new long[MonitorService.pluginTypeLabels.length];

    private List trackedList;
    private List pendingList;

    private SensorEventListener firstSensorListener = null;
    private SensorEventListener secondSensorListener = null;
    private SensorEventListener thirdSensorListener = null;

    /**
     * Holds, per action code, an action carrying the value read before the change. Each entry is
     * added together with its count in settingUsages.
     */
    private Map savedSettings = null;
    private Map settingUsages = null; // usage counts of saved settings, indexed by code

    // stores the current value of each setting the actions are about to change;
    // a setting already stored only gets its usage count raised
    private void saveSettings(BundleVarStore bv)
    {
        for (int i = 0; i < bv.getActionCount(); i++)
        {
            Action action = bv.getAction(i);

            int code = action.getCode();

            if (ActionSpecs.hasSettings(code))
            {
                final int keyCode = action.getCode();
                // Only the first action to touch a code captures its current value, so the stored
                // entry keeps the value from before any change. Later actions with the same code
                // only raise the usage count in settingUsages.
                if (!savedSettings.containsKey(keyCode))
                {
                    Action actionToRun = new Action(keyCode);

                    if (keyCode == 812)
                    {
                        final int curval = AppUtil.getSettingInt(contentResolver, keyCode);
                        if (curval != -1)
                        {
                            Logger.debug("M", "CURVAL: " + curval + "ms = " + curval / 1000 + "s");

                            // The setting is read in milliseconds and split into whole hours,
                            // minutes and seconds. For example, 3725000 ms gives 3725 s, which is
                            // 1 h with 125 s left, which is 2 min and 5 s. Any part below one
                            // second is dropped.
                            final int seconds = curval / 1000;

                            final int hours = seconds / 3600;
                            final int hrsRem = seconds - 3600 * hours;
                            final int minutes = hrsRem / 60;
                            final int secsRem = hrsRem - 60 * minutes;

                            Logger.debug("M", "hours: " + hours + " mins: " + minutes + " secs: " + secsRem);

                            // The args run from the smallest unit to the largest: arg 0 is
                            // seconds, arg 1 is minutes and arg 2 is hours.
                            actionToRun.setArg(0, secsRem);
                            actionToRun.setArg(1, minutes);
                            actionToRun.setArg(2, hours);

                            savedSettings.put(keyCode, actionToRun);

                            settingUsages.put(keyCode, 1);
                        }
                    }
                    else
                    {
                        final int argType = actionToRun.getArgType(0);

                        switch (argType)
                        {
                        case 0:
                            {
                                final int curval = AppUtil.getSettingInt(contentResolver, keyCode);
                                if (curval != -1)
                                {
                                    actionToRun.setArg(0, curval);

                                    savedSettings.put(keyCode, actionToRun);

                                    settingUsages.put(keyCode, 1);
                                }
                                break;
                            }
                        case 3:
                            {
                                boolean curval;
                                try
                                {
                                    int x = AppUtil.getSettingInt(contentResolver, keyCode);
                                    // A missing value (-1) is sent down the same exception path,
                                    // so it is logged and nothing is stored.
                                    if (x == -1)
                                        throw new android.provider.Settings.SettingNotFoundException("no setting for action code " + keyCode);
                                    // Any nonzero setting counts as true.
                                    curval = x != 0;
                                    actionToRun.setArg(0, curval);

                                    savedSettings.put(keyCode, actionToRun);

                                    settingUsages.put(keyCode, 1);
                                }
                                catch (android.provider.Settings.SettingNotFoundException e)
                                {
                                    Logger.error("M", "saveSystemSettings: " + e.toString());
                                }
                                break;
                            }
                        default:
                            Logger.error("M", "saveSystemSettings: unhandled arg type: " + argType);
                            break;
                        }

                        // This copy runs after the action was put into savedSettings. The map holds
                        // the same object, so the extra args still reach the stored entry. If arg
                        // 0 couldn't be read, the action was never stored and the copied args are
                        // not kept.
                        if (keyCode == 810)
                        {
                            for (int j = 1; j < action.getArgCount(); j++)
                                actionToRun.setArg(j, action.getArg(j));
                        }
                    }
                }
                else
                {
                    // This relies on savedSettings and settingUsages getting their entries
                    // together, as every put in this method does, so a stored code always has a
                    // count here.
                    final int usages = (Integer) settingUsages.get(keyCode);
                    settingUsages.put(keyCode, usages + 1);
                }
            }
            else if (ActionSpecs.isPseudoSetting(code))
            {
                final int keyCode = action.getCode();
                if (!savedSettings.containsKey(keyCode))
                {
                    Action actionToRun = null;

                    switch (keyCode)
                    {
                    case 95:
                    case 97:
                        // Both codes are stored as action 99. The bool arg comes from index 1 for
                        // code 95 and from index 2 for code 97.
                        actionToRun = new Action(99);
                        actionToRun.setArg(0, action.getStringArg(0).getValue());
                        actionToRun.setArg(1, action.getBoolArg(keyCode == 95 ? 1 : 2).getValue());
                        break;
                    case 109:
                        // The snapshot is taken through SettingSnapshot first. The action itself
                        // carries only the marker "STORED" as arg 0.
                        SettingSnapshot.store(this);
                        actionToRun = new Action(keyCode);
                        actionToRun.setArg(0, "STORED");
                        break;
                    case 113:
                    case 425:
                        if (wifiManager == null)
                            Logger.error("M", ResourceStrings.get(this, 985, new Object[0]));
                        else
                        {
                            if (keyCode == 425)
                            {
                                final int wifiState = wifiManager.getWifiState();
                                // When the state is unknown, nothing is stored for this code.
                                if (wifiState == WifiManager.WIFI_STATE_UNKNOWN)
                                {
                                    Logger.warn("M", "wifi status unknown");
                                }
                                else
                                {
                                    actionToRun = new Action(425);

                                    // The enabling state counts as on, but the value is stored as
                                    // off while isWifiForcedOn() is true.
                                    final boolean wifiOn = (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) && !(isWifiForcedOn());
                                    actionToRun.setArg(0, wifiOn);
                                }
                            }
                            else if (NetworkHelper.isWifiTetherSupported(this))
                            {
                                final int wifiState = WifiApHelper.getApState(wifiManager);
                                if (wifiState == 4)
                                {
                                    Logger.warn("M", "wifi status failed");
                                }
                                else
                                {
                                    actionToRun = new Action(113);

                                    // AP states 2 and 3 count as on. State 4 was already turned
                                    // away above.
                                    final boolean wifiOn = wifiState == 3 || wifiState == 2;
                                    actionToRun.setArg(0, wifiOn);
                                }
                            }
                        }
                        break;
                    case 114:
                        if (NetworkHelper.isUsbTetherSupported(this))
                        {
                            final String umsRegex = NetworkHelper.getUsbRegex(this);
                            if (umsRegex == null)
                                Logger.warn("M", "no usb regex");
                            else
                            {
                                final boolean ready = AppUtil.findMatch(umsRegex, NetworkHelper.getTetherableInterfaces(this)) != -1;
                                actionToRun = new Action(114);
                                actionToRun.setArg(0, ready);
                            }
                        }
                        break;
                    case 150:
                        if (FeatureToggle.isAvailable(this))
                        {
                            actionToRun = new Action(150);
                            actionToRun.setArg(0, FeatureToggle.getValue());
                        }
                        else
                            Logger.error("M", ResourceStrings.get(this, 1947, new Object[0]));
                        break;
                    case 254:
                    case 256:
                    case 258:
                    case 296:
                    case 301:
                        {
                            AudioManager audioManager = (AudioManager) ServiceLocator.getService(this, "audio", "M", "savePsuedoSetting");
                            if (audioManager == null)
                            {
                                Logger.error("M", ResourceStrings.get(this, 451, new Object[0]));
                            }
                            else
                            {
                                actionToRun = new Action(keyCode);

                                if (keyCode == 254)
                                    actionToRun.setArg(0, audioManager.isSpeakerphoneOn());
                                else if (keyCode == 296)
                                    actionToRun.setArg(0, audioManager.isBluetoothScoOn());
                                else if (keyCode == 301)
                                    actionToRun.setArg(0, audioManager.isMicrophoneMute());
                                else if (keyCode == 258)
                                {
                                    // Without routing support the action is still stored, but arg
                                    // 0 is not set.
                                    if (AudioRouting.isSupported())
                                        actionToRun.setArg(0, AudioRouting.getRouting(audioManager, 1) == 1);
                                }
                                else
                                {
                                    if (AudioRouting.isSupported())
                                        actionToRun.setArg(0, AudioRouting.getRouting(audioManager, 0) == 1);
                                }
                            }
                        }
                        break;
                    case 294:
                        {
                            final BluetoothAdapter bluetoothAdapter = BluetoothHelper.getAdapter(this);
                            if (bluetoothAdapter == null)
                                Logger.error("M", ResourceStrings.get(this, 152, new Object[0]));
                            else
                            {
                                actionToRun = new Action(294);
                                // The turning-on state counts as on, but the value is stored as
                                // off while isBtForcedOn() is true.
                                final boolean btOn
                                    = (bluetoothAdapter.isEnabled()
                                       || bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON
                                      ) && !(isBtForcedOn());

                                actionToRun.setArg(0, btOn);
                            }
                        }
                        break;
                    case 295:
                        {
                            BluetoothAdapter adapter = BluetoothHelper.getAdapter(this);
                            if (adapter != null)
                            {
                                String name = adapter.getName();
                                actionToRun = new Action(295);
                                actionToRun.setArg(0, name);
                            }
                        }
                        break;
                    case 303:
                    case 304:
                    case 305:
                    case 306:
                    case 307:
                    case 308:
                    case 309:
                    case 311:
                        {
                            // The stream to read is taken from the action code, so all eight codes
                            // share this branch.
                            final int stream = ActionSpecs.getStreamType(keyCode);
                            AudioManager audioManager = (AudioManager) ServiceLocator.getService(this, "audio", "M", "saveVol");
                            if (audioManager == null)
                            {
                                Logger.error("M", ResourceStrings.get(this, 451, new Object[0]));
                            }
                            else
                            {
                                actionToRun = new Action(action.getCode());
                                actionToRun.setArg(0, audioManager.getStreamVolume(stream));
                                // Bool args 1 and 2 are copied from the triggering action, not
                                // read from the system.
                                actionToRun.setArg(1, action.getBoolArg(1).getValue());
                                actionToRun.setArg(2, action.getBoolArg(2).getValue());
                            }
                        }
                        break;
                    case 310:
                        {
                            AudioManager audioManager = (AudioManager) ServiceLocator.getService(this, "audio", "M", "saveSilent");
                            if (audioManager == null)
                            {
                                Logger.error("M", ResourceStrings.get(this, 451, new Object[0]));
                            }
                            else
                            {
                                actionToRun = new Action(310);
                                final int ringerMode = audioManager.getRingerMode();
                                // The ringer mode is mapped as follows: 1 (vibrate) becomes 1, 0
                                // (silent) becomes 2, and any other mode becomes 0.
                                actionToRun.setArg(0, ringerMode == 1 ? 1 : ringerMode == 0 ? 2 : 0);
                            }
                        }
                        break;
                    case 323:
                        final String radioList = android.provider.Settings.System.getString(getContentResolver(), "airplane_mode_radios");
                        if (radioList == null)
                            Logger.warn("M", "airplane radios: null");
                        else
                        {
                            // The args are not set in list order. The layout is 0 bluetooth, 1
                            // cell, 2 nfc, 3 wifi and 4 wimax. Each one is a plain substring test
                            // on the system string.
                            actionToRun = new Action(323);
                            actionToRun.setArg(0, radioList.contains("bluetooth"));
                            actionToRun.setArg(3, radioList.contains("wifi"));
                            actionToRun.setArg(4, radioList.contains("wimax"));
                            actionToRun.setArg(1, radioList.contains("cell"));
                            actionToRun.setArg(2, radioList.contains("nfc"));
                        }
                        break;
                    case 331:
                        {
                            actionToRun = new Action(331);
                            final boolean masterSync = ContentResolver.getMasterSyncAutomatically();
                            actionToRun.setArg(0, masterSync);
                        }
                        break;
                    case 332:
                        {
                            LocationManager manager;
                            if (locationManager == null)
                                manager = (LocationManager) ServiceLocator.getService(this, "location", "M", "savePsuedoSetting");
                            else
                                manager = locationManager;

                            if (manager == null)
                                Logger.error("M", ResourceStrings.get(this, 1400, new Object[0]));
                            else
                            {
                                actionToRun = new Action(332);
                                final boolean enabled = manager.isProviderEnabled("gps");
                                actionToRun.setArg(0, enabled);
                            }
                        }
                        break;
                    case 433:
                        {
                            final ConnectivityManager connManager = (ConnectivityManager) ServiceLocator.getService(this, "connectivity", "M", "savePseudoSetting");
                            if (connManager == null)
                                Logger.warn("M", "no conn manager");
                            else if (NetworkHelper.canToggleMobileData())
                            {
                                actionToRun = new Action(keyCode);
                                actionToRun.setArg(0, NetworkHelper.isMobileDataEnabled(connManager));
                            }
                            else
                                Logger.debug("M", "can't toggle mobile data");
                        }
                        break;
                    case 439:
                        if (WimaxHelper.isSupported(this))
                        {
                            int wimaxState = WimaxHelper.getState(this);
                            // States above 3 store nothing. Only states 2 and 3 count as on.
                            if (wimaxState > 3)
                                Logger.warn("M", "wimax state unknown: " + wimaxState);
                            else
                            {
                                actionToRun = new Action(439);
                                actionToRun.setArg(0, wimaxState == 3 || wimaxState == 2);
                            }
                        }
                        break;
                    case 457:
                        {
                            // query system for current default
                            final int arg = action.getIntArg(0).getValue();
                            String defaultTitle = TitleLookup.getDefaultTitle(this, ActionSpecs.getBitForIndex(arg));
                            if (defaultTitle == null)
                            {
                                Logger.warn("M", "!!!!!!!!!!!!!! no default title found");
                            }
                            else
                            {
                                Logger.debug("M", "save title: " + defaultTitle);

                                actionToRun = new Action(keyCode);
                                actionToRun.setArg(0, arg);
                                actionToRun.setArg(1, defaultTitle);
                            }
                        }
                        break;
                    case 511:
                        actionToRun = new Action(keyCode);
                        actionToRun.setArg(0, StatusProbe.read(this));
                        break;
                    case 732:
                        {
                            final ITelephony tp = TelephonyHelper.getTelephony(this);

                            if (tp == null)
                                Logger.warn("M", "no telephony service");
                            else
                            {
                                try
                                {
                                    final boolean status = tp.isRadioOn();
                                    actionToRun = new Action(keyCode);
                                    actionToRun.setArg(0, status);
                                    Logger.debug("M", "saved radio status: " + status);
                                }
                                catch (RemoteException e) { Logger.warn("M", "couldn't get radio status: " + e.toString()); }
                                catch (Exception e) { Logger.warn("M", "couldn't get radio status: " + e.toString()); }
                            }
                        }
                        break;
                    case 735:
                        final int currentPrefNet = AppUtil.getSettingInt(getContentResolver(), "preferred_network_mode");
                        if (currentPrefNet == -1)
                            Logger.warn("M", "couldn't get current preferred net mode");
                        else
                        {
                            actionToRun = new Action(keyCode);
                            // The stored value is the raw mode plus 256, so a raw mode of 1 is
                            // stored as 257.
                            final int currentMode = currentPrefNet + 256;
                            actionToRun.setArg(0, currentMode);
                            Logger.debug("M", "store preferred net value: " + currentMode);
                        }
                        break;
                    case 915:
                        {
                            final int sym = action.getIntArg(0).getValue();

                            final String oldGovernor = CpuHelper.getGovernor(sym);

                            int sanitisedMin = CpuHelper.getMinFreq(sym);
                            int sanitisedMax = CpuHelper.getMaxFreq(sym);

                            if (oldGovernor == null)
                            {
                                Logger.error("M", "no governor");
                                // Each break here leaves the switch with actionToRun still null,
                                // so nothing is stored when any of the three reads fails.
                                break;
                            }
                            if (sanitisedMin == -1)
                            {
                                Logger.error("M", "min freq 0");
                                break;
                            }
                            if (sanitisedMax == -1)
                            {
                                Logger.error("M", "max freq 0");
                                break;
                            }

                            actionToRun = new Action(915);
                            actionToRun.setArg(0, sym);
                            actionToRun.setArg(1, oldGovernor);
                            actionToRun.setArg(2, sanitisedMin);
                            actionToRun.setArg(3, sanitisedMax);
                        }
                        break;
                    case 988:
                        {
                            int currentModeType = ((UiModeManager) ServiceLocator.getService(this, "uimode", "M", "savePseudoSetting")).getCurrentModeType();

                            actionToRun = new Action(keyCode);
                            actionToRun.setArg(0, currentModeType == 3); // car mode
                            // Arg 1 is copied from the triggering action, not read from the
                            // system.
                            actionToRun.setArg(1, action.getBoolArg(1).getValue());
                        }
                        break;
                    case 989:
                        {
                            UiModeManager uiModeManager = (UiModeManager) ServiceLocator.getService(this, "uimode", "M", "savePsuedoSetting");

                            actionToRun = new Action(keyCode);
                            final int currentNight = uiModeManager.getNightMode();
                            actionToRun.setArg(0, currentNight);
                        }
                        break;
                    default:
                        Logger.error("M", "savePseudoSetting: unknown code: " + action.getCode());
                        break;
                    }

                    // A code whose value couldn't be read gets no entry and no count. The next
                    // action with that code tries to save it again.
                    if (actionToRun != null)
                    {
                        savedSettings.put(keyCode, actionToRun);
                        settingUsages.put(keyCode, 1);
                    }
                }
                else
                {
                    final int usages = (Integer) settingUsages.get(keyCode);
                    settingUsages.put(keyCode, usages + 1);
                }
            }
        }
    }


    // release saved values: lowers the usage count of every stored code the actions use
    private void releaseSettings(BundleVarStore bv, Set plugins)
    {
        for (int i = 0; i < bv.getActionCount(); i++)
        {
            final int keyCode = bv.getAction(i).getCode();
            // Counts are lowered but entries are never removed here. A count can reach zero or
            // below, and the code stays in both maps.
            if (settingUsages.containsKey(keyCode))
            {
                final int usages = ((Integer) settingUsages.get(keyCode)).intValue();
                settingUsages.put(keyCode, usages - 1);

                // plugins may be null. When it is given, it collects every code whose count was
                // lowered.
                if (plugins != null)
                    plugins.add(keyCode);
            }
        }
    }


    // -----------------------------------------------------------------------------------
    // state
    // -----------------------------------------------------------------------------------


    private void applyContexts(ContextStore cs)
    {
        for (Integer code : (Set<Integer>) cs.getProfileIds())
        {
            final int intCode = code;
            // Codes not already present in monitorRegistry are skipped. Only existing contexts are
            // merged into.
            if (monitorRegistry.hasProfile(intCode))
            {
                final ContextData cd = cs.getProfile(intCode);
                monitorRegistry.getProfile(intCode).merge(cd);
            }
        }
    }

    private void executeTasks(ContextStore roles, List newContexts, boolean duringClear, boolean excluded)
    {
        // Deactivations come first in the run list. The pending calls bundle is appended after
        // them.
        List profileRunList = deactivateProfiles(roles, newContexts, null, true, null);

        // The bundle is left out when excluded is set or when buildPendingCalls returns null.
        if (!excluded)
        {
            final BundleVarStore pendingCalls = buildPendingCalls(duringClear);
            if (pendingCalls != null)
                profileRunList.add(pendingCalls);
        }

        executeTaskList(profileRunList, duringClear, excluded);
    }


    // indexes the activation states of the context whose code matches
    private void indexContextsByCode(ContextData cd, int matchCode)
    {
        // Only state slots 4 to 6, inclusive, are checked.
        for (int s = 4; s <= 6; s++)
        {
            if (cd.hasContext(s) && ((ActivationState) cd.getContext(s)).getCode() == matchCode)
            {
                LinkedList lockList;
                if (activationsByCode.containsKey(matchCode))
                {
                    lockList = (LinkedList) activationsByCode.get(matchCode);
                }
                else
                {
                    lockList = new LinkedList<>();
                    activationsByCode.put(matchCode, lockList);
                }

                // Each call appends to the list, so indexing the same context twice lists its
                // states twice.
                lockList.add((ActivationState) cd.getContext(s));
            }
        }
    }

    private void startLockedTask(ContextData cd, int code, Bundle vars)
    {
        final int id = cd.getTaskId(code);

        // -1 means the context has no task for this code, so nothing starts.
        if (id != -1)
        {
            BundleVarStore bv = monitorRegistry.getTask(id);
            // A code of 0 adds 11 to the context's own priority.
            bv.setPriority((code == 0 ? 11 : 0) + cd.getPriority());

            Logger.debug("M", "etbt: lockAndStart");
            ExecuteService.startTask(this, bv, 0, -1,
                    cd.passesProfileId() ? cd.getId() : -1, null, vars);
        }
    }


    // -----------------------------------------------------------------------------------
    // wifi/bt timing scheme
    // -----------------------------------------------------------------------------------


    private void scheduleCheck(boolean forced, long time)
    {
        final Set initiators = new HashSet<>();
        // With a positive delay, DelayedHandler receives the set while it is still empty, and
        // nothing is collected now. Otherwise the dock and USB states are gathered and state list
        // 4 is set at once.
        if (time > 0L)
        {
            new DelayedHandler(this, initiators, forced)
                .sendEmptyMessageDelayed(0, time);
        }
        else
        {
            if (dockConnected)
                initiators.add(8);
            USBHandler.addStates(this, initiators);
            setStateList(4, initiators, forced);
        }
    }


    private void loadTimeouts(boolean initWifiTimeout, boolean initBtTimeout)
    {
        final long STANDARD_TIMEOUT = 2000L;
        final long FAST_TIMEOUT     = 200L;

        // All times are in milliseconds. lperiod is read as milliseconds as it stands. The other
        // prefs are in seconds and are scaled up, so the default guped of 120 becomes 120000 ms.
        lastCheckTimes[0]  = prefs.getLong("lperiod", 1500L);
        lastCheckTimes[1]  = prefs.getLong("guped",   120L) * 1000L;
        lastCheckTimes[2]  = prefs.getLong("luped",    30L) * 1000L;
        lastCheckTimes[3]  = prefs.getLong("wfpiod",  120L) * 1000L;
        lastCheckTimes[4]  = prefs.getLong("sows",     60L) * 1000L;
        lastCheckTimes[5]  = 1000L;
        lastCheckTimes[12] = 750L;
        lastCheckTimes[11] = prefs.getLong("btpiod",  120L) * 1000L;
        lastCheckTimes[6]  = prefs.getLong("gupt",     90L) * 1000L;

        // Slots 7 and 13 are reset only on request. Otherwise they keep their last value.
        if (initWifiTimeout)
        {
            lastCheckTimes[7] = getMaxPollDelay();
            Logger.debug("M", "set initial wifi timeout to " + getMaxPollDelay() + "ms (max)");
        }

        if (initBtTimeout)
        {
            lastCheckTimes[13] = getBtPollDelay();
            Logger.debug("M", "set initial BT timeout to " + getBtPollDelay() + "ms (max)");
        }

        lastCheckTimes[8]  = STANDARD_TIMEOUT;
        lastCheckTimes[9]  = STANDARD_TIMEOUT;
        lastCheckTimes[10] = FAST_TIMEOUT;
    }


    // sets the initial value of every tracked state, then matches the states
    private void checkStates(boolean ignoreScreenState, int stateList[])
    {
        if (!activeCodes.isEmpty()) // nothing to do if no code is tracked
        {
            // Initiator states are set before the individual checks. matchStates runs last, so it
            // sees every value set here.
            scheduleCheck(false, 0L);

            // Codes that are listed in stateList are skipped here. The same rule applies to 120
            // below.
            if (isProfileTracked(7) && AppUtil.indexOf(7, stateList) == -1)
                applyContexts(TelephonyHelper.getCellContexts(this));

            if (isProfileTracked(100))
                setBooleanState(5, AppUtil.getSettingInt(contentResolver, 333) != 0, false);

            if (isProfileTracked(123))
                setBooleanState(27, autoStartEnabled, false);

            if (isProfileTracked(2))
            {
                final BluetoothAdapter adapter = BluetoothHelper.getAdapter(this);
                final boolean btOn = adapter != null && adapter.getState() == BluetoothAdapter.STATE_ON;
                setBooleanState(32, btOn, false);
            }

            if (isProfileTracked(122))
                setIntStateTrigger(26, getResources().getConfiguration().orientation, false);

            if (isProfileTracked(40))
            {
                final TelephonyManager telephonyManager = (TelephonyManager) ServiceLocator.getService(this, "phone", "M", "rms");
                if (telephonyManager != null)
                {
                    switch (telephonyManager.getCallState())
                    {
                        case TelephonyManager.CALL_STATE_IDLE:
                            setSingleState(20, "", false);
                            setSingleState(30, "", false);
                            break;
                        case TelephonyManager.CALL_STATE_RINGING:
                            // While ringing, a placeholder is set only when slot 20 holds no
                            // value, so a caller already recorded is kept. An off-hook call
                            // changes nothing.
                            if (!hasStatusString(20) || TextUtils.isEmpty(stateValues[20][0]))
                            {
                                setSingleState(20, "x", false);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            if (isProfileTracked(107))
                recordMissedCalls(false);

            if (isProfileTracked(120) && AppUtil.indexOf(120, stateList) == -1)
                setIntStateTrigger(19, -1, false);

            if (isProfileTracked(80))
            {
                // Registering a null receiver only returns the current sticky intent, so no
                // receiver is left registered.
                final Intent dockIntent = this.registerReceiver(
                        null, new IntentFilter("android.intent.action.DOCK_EVENT"), null, null
                );
                if (dockIntent != null)
                {
                    Bundle b = dockIntent.getExtras();
                    handleDockEvent(b, false);
                }
            }

            if (isProfileTracked(110) || isProfileTracked(160) || isProfileTracked(161))
                recordNetworkState(false);

            if (isProfileTracked(30))
            {
                // The null receiver returns only the current sticky intent, as with the dock event
                // above.
                final Intent headsetIntent = this.registerReceiver(
                        null, new IntentFilter("android.intent.action.HEADSET_PLUG"), null, null
                );
                if (headsetIntent != null)
                {
                    Bundle b = headsetIntent.getExtras();
                    handleHeadsetState(b, false);
                }
            }

            if (isProfileTracked(50))
            {
                recordKeyboardState(false);
            }

            if (isProfileTracked(140) || isProfileTracked(10))
                checkPowerState(null, false);

            matchStates(-1, stateList, ignoreScreenState);
        }
    }

    // returns whether every activation state for the code was checked after the reference time
    private boolean allStatesMatched(int mode, long referenceTime)
    {
        // An unknown code gives false. An empty list for a known code gives true, since 0 matches
        // meets a size of 0. A check time equal to referenceTime doesn't count.
        boolean violationTimeout = false;

        if (activationsByCode.containsKey(mode))
        {
            List lockStates = (List) activationsByCode.get(mode);
            int matches = 0;
            for (ActivationState as : (List<ActivationState>) lockStates)
            {
                if (as.getCheckTime() > referenceTime)
                    matches++;
            }

            // States checked after referenceTime are counted, and the code passes only when every
            // one of its states is among them.
            if (matches >= lockStates.size())
            {
                Logger.debug("M", "allStatesChecked: for code " + mode + ": results matched " + matches + " contexts");
                violationTimeout = true;
            }
        }

        return violationTimeout;
    }


    public static boolean isEnabled(Context c) { return AppUtil.getPrefs(c).getBoolean("enabled", true); }

    /** The service while it exists (onCreate to onDestroy), for getActiveProfileIds. */
    private static volatile MonitorService runningInstance;

    /** Tells the running service that the tasks being run (%TRUN) changed, for Task Running states. */
    static void onRunningTasksChanged(Context context) {
        MonitorService service = runningInstance;
        if (service != null && service.isProfileTracked(143))
            TaskerVariables.notifyVarSet(context, 75);
    }

    /** The ids of the profiles active now; none while the service isn't running. */
    public static int[] getActiveProfileIds() {
        MonitorService service = runningInstance;
        if (service == null || service.activeProfiles == null)
            return new int[0];
        Object[] active = service.activeProfiles.toArray();
        int[] ids = new int[active.length];
        for (int i = 0; i < active.length; i++)
            ids[i] = ((ContextData) active[i]).getId();
        return ids;
    }


    boolean recordCellLocation(Object cl)
    {
        boolean recorded = false;

        if (cl == null)
        {
            Logger.debug("M", "got null cell location to record");
        }
        else
        {
            final String key = TelephonyHelper.getCellId(cl);

            if (key == null)
            {
                Logger.debug("M", "recordCellLocation: ignoring cell with unknown ID");
            }
            else
            {
                Logger.debug("M", "recordCellLocation: got id: " + key);

                // currentKey changes only while code 17 is watched. Watchers are notified only
                // when the id differs from the last one reported. currentCellId is updated either
                // way.
                if (TaskerVariables.isFlagged(17))
                {
                    if (currentKey != null && currentKey.equals(key))
                    {
                        currentKey = key;
                    }
                    else
                    {
                        currentKey = key;
                        TaskerVariables.notifyVarSet(this, 17);
                    }
                }

                currentCellId = key;
                recordRecentEvent(key);
                recorded = true;
            }
        }

        // This runs even for a null or unknown cell, so the telephony change check still happens.
        checkTelChange();

        // True only when a known cell id was recorded.
        return recorded;
    }

    // 0: off, 2: on, anything else: the given default
    private boolean readTriStatePref(String name, int defaultSetting, boolean defaultEnabled)
    {
        int x = prefs.getInt(name, defaultSetting);

        // For example, a stored 1, or any value other than 0 and 2, returns defaultEnabled.
        return (x == 0) ? false : (x == 2) ? true : defaultEnabled;
    }

	private static Map stateCache = new HashMap();

	static boolean inhibitIdle = true;

	/**
	 * The first entry has zero alpha, so it is fully transparent.
	 */
	private static final int colorPalette [] = {
		0x00000000, 0xff000000, 0xff666666,
		0xffaaaaaa, 0xffffffff, 0xffcc0000,
		0xffff8800, 0xff669900, 0xff0099cc,
		0xff777777
	};
    long fakeEventTime = 0;

    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener = null;
    private StateWatcher primaryWatcher = null;
    private StateWatcher secondaryWatcher = null;
    private Map lookupCache = null;
    int checkCounter = 0;
    private Handler workHandler = null;
    Handler mainHandler = null;


	/**
	 * Returns false, logging why, when the event or its values are missing or there are fewer than
	 * minValues readings.
	 */
	static boolean isValidSensorEvent(MonitorService service, SensorEvent event, String name, int minValues) {
		boolean valid = false;
		if (event == null)
			Logger.debug("M", "sensor event: "+name+": null");
		else if (event.values == null)
			Logger.debug("M", "sensor event: "+name+": null values");
		else if (event.values.length < minValues)
			Logger.debug("M", "sensor event: "+name+": vals = "+event.values.length);
		else
			valid = true;
		return valid;
	}

	private static boolean isWifiForcedOn() {
		synchronized (wifiForcedLock) {
			return wifiForcedOn;
		}
	}

	private static boolean isBtForcedOn() {
		synchronized (btForcedLock) {
			return btForcedOn;
		}
	}
	
    private static boolean decodeBroadcastActions(BundleVarStore varStore, Bundle data) {
    	boolean result = true;
    	if (!data.containsKey("action1")) {
    		Logger.warn("BroadcastDecode", "no valid actions found");
    		result = false;
    	} else {
    		// Actions are read from consecutive keys "action1", "action2", and so on; the first
    		// missing number ends the list, so a gap hides every later action. A null action
    		// bundle is skipped without failing the decode.
    		for (int ai = 1; data.containsKey("action"+Integer.toString(ai)) && result; ai++) {

    			Bundle actionBundle = (Bundle)AppUtil.getTypedExtra("BroadcastDecode",
    					data, "action"+Integer.toString(ai), Bundle.class, false);

    			if (actionBundle != null) {
    				if (!actionBundle.containsKey("action")) {
    					Logger.warn("BroadcastDecode", "no action name specified for action no "+ai);
    					result = false;
    				} else {
    					int nr = actionBundle.getInt("action");
    					// Codes of 1000 and above are refused before any other check.
    					if (nr >= 1000) {
    						Logger.warn("BroadcastDecode", "plugins barred from external calls: "+nr);
    						result = false;
    					} else if (!ActionSpecs.isKnownAction(nr)) {
    						Logger.warn("BroadcastDecode", "unknown action code: "+nr);
    						result = false;
    					} else if (ActionSpecs.isSettingCategory(nr)) {
							Logger.warn("BroadcastDecode", "deprecated action code: "+nr);
							result = false;
    					} else if (!ActionSpecs.isUserSelectable(nr)) {
    						Logger.warn("BroadcastDecode", "action barred from external calls: "+nr);
    						result = false;
    					} else {
    						String ac = ActionSpecs.getActionName(nr);

    						Action action = new Action(nr);
    						int nc = action.getArgCount();

    						int ci;
    						for (ci = 1; ci<= nc; ci++) {
    							String argName = "arg:"+Integer.toString(ci);
    							if (!actionBundle.containsKey(argName)) {
    								Logger.warn("BroadcastDecode", "missing arg no "+argName+
    										" for action "+ac);
    								result = false;
    								break;
    							} else {
    								Object o = actionBundle.get(argName);
    								if (o == null) {
    									Logger.warn("BroadcastDecode",
    											"null arg no "+argName+" for action "+ac);
    									result = false;
    									break;
    								} else {

    									Class expectedClass = null;
    									// Parameter flags map to bundle types: 1, 2 and 4 need a
    									// String, 0 an Integer and 3 a Boolean. The match is on
    									// the exact class, so a Long or Short value is rejected.
    									switch (ActionSpecs.getParamFlag(nr, ci-1)) {
    									case 1: case 2: case 4:
    										expectedClass = String.class; break;
    									case 0: expectedClass = Integer.class; break;
    									case 3: expectedClass = Boolean.class; break;
    									}

    									Class c = o.getClass();
  
    									if (!expectedClass.equals(c)) {
    										Logger.warn("BroadcastDecode",
    												"bad arg class for arg "+ci+" ("+c.getName()+", expected "+
    												expectedClass.getName()+")");
    										result = false;
    										break;
    									} else {
    										if (c == String.class) {
    											String v = (String)o;
    											if (v.startsWith("app:")) {
    												// An "app:" argument is split on commas after its
    												// prefix; the package and the class, if any, go to
    												// setAppArg.
    												String [] parts = v.substring(4).split(",");
    												action.setAppArg(ci-1, parts[0], parts.length > 1 ? parts[1] : null, "-");
    											} else if (v.startsWith("icn:")) {
    												Logger.warn("BroadcastDecode", "unhandled arg type: icon");
    												result = false;
    												break;
    											} else
    												action.setArg(ci-1, v);
    										} else if (c == Integer.class)
    											action.setArg(ci-1, (Integer)o);
    										else if (c == Boolean.class)
    											action.setArg(ci-1, (Boolean)o);
    										else {
    											Logger.warn("BroadcastDecode",
    													"action: "+nr+" arg: "+argName+": bad type: "+c.getName());
    											result = false;
    											break;
    										}

    									}
    								}
    							}
    						} // arg loop
    						if (result) {
    							// ci only reaches nc+1 when the argument loop ran to the end
    							// without a break, so a partly checked action is never added.
    							if (ci == nc+1)  // if action all present and ok
    								varStore.addAction(action);
    							else
    								result = false;
    						}
    					}
    				} 
    			}
    		} // loop over possible actions in list
    	}
    	
    	return result;
    	
    }
    
    private boolean canActivate(ContextData c) {
    	// A profile already in activeProfiles, matched by id, cannot be activated again; an event
    	// profile only fires (checkInstantActivation) and is never held active.
    	return c.needsRecheck() && c.isActive() && c.isEnabled() && !wasTriggeredRecently(c) && !containsProfile(c, activeProfiles);
    }

    /**
     * Compares by id, not by reference, so a reloaded copy of a profile still matches.
     */
    private static boolean containsProfile(ContextData c, List list) {
    	int id = c.getId();
    	boolean result = false;
    	Iterator<ContextData> it = list.iterator();
    	while (it.hasNext()) {
    		if (it.next().getId() == id) {
    			result = true;
    			break;
    		}
    	}
    	return result;
    }
    
    
    private boolean checkInstantActivation(ContextData c, EventInstance ei, Bundle b) {
    	boolean result;
    	    	    	
        if (!c.isActive()) {
	        Logger.debug("M", "check instant activation id: "+c.getId()+": not active");
        	result = false;
        } else if (wasTriggeredRecently(c)) {
	        Logger.debug("M", "check instant activation id: "+c.getId()+": cooling down");
        	result = false;
        } else {
	        Logger.debug("M", "check instant activation id: "+c.getId()+": active, not cooling down");
	        
	        // When the caller passes a bundle, the event values are merged into that same bundle
	        // and overwrite keys with equal names.
	        Bundle eiBundle = ei == null ? null : ei.toBundle(getResources()),
	        	comboBundle = null;
	        
	        if (b != null) {
	        	if (eiBundle != null)
	        		b.putAll(eiBundle);
	        	comboBundle = b;
	        } else if (eiBundle != null)
    			comboBundle = eiBundle;

	        // Task slot 0 is started before slot 1.
	        startLockedTask(c, 0, comboBundle);
	        startLockedTask(c, 1, comboBundle);

	        RunLog.record(this, prefs, ActivationKind.Instant, c);

			if (c.needsRescan()) {
				monitorRegistry.recalcActionSet(false);
				publishActiveSet();
				rescanVars(true);
				updateFlags("checkInstantActivation");
			}

	        result = true;
        }
        
        return result;
    }
    
	private boolean initialize(boolean checkDistance) {
		boolean ok = true;

		// get profile set
		try {
			monitorRegistry = ContextStore.load(this);
		} catch (ConfigReadException nfe) {
			Logger.warn("M", "initialize data: "+nfe);
		}

		// A failed or throwing config load ends the service and makes initialize return false.
		if (monitorRegistry == null) {
			Logger.error("M", "not starting due to failed config read");
			stopServiceSafely(this);
			ok = false;
		} else { // we've got data

			// data containers
			Logger.debug("M", "struct");
			timeContexts = new HashMap();
			appContexts = new HashMap();
    		locationMap = new HashMap();
			dayContexts = new HashMap();
			activationsByCode = new HashMap();
			appActivities = new HashMap();
			activeMonitorIds = new HashSet();
			fileWatchers = new ArrayList();
			accelerometerMonitors = new HashMap();
			shakeMonitors = new HashMap();
			activeProfiles = new LinkedList();
			activeIds = new HashSet();
			eventProfileIds = new HashMap();
			activeCodes = new HashMap();
			userIntentReceivers = new LinkedList();
			dynamicReceivers = new LinkedList();
			activeEvents = new HashSet();
            // These containers are only created when checkDistance is set; otherwise they keep
            // their earlier values, which may be null.
            if (checkDistance) {
            	savedSettings = new HashMap();
    			settingUsages = new HashMap();
    			messageSenders = new ArrayList();
    			messageBodies = new ArrayList();
    			messageTypes = new ArrayList();
    			eventQueue = new LinkedList();
            }


            // events
			Logger.debug("M", "scan data");
			indexMonitoredEvents();
			lastGpsStartTime = 0;
			
			purgeActivePluginTimes();
			Logger.debug("M", "done cals");
			
		    activityManager = (ActivityManager)ServiceLocator.getService(this, Context.ACTIVITY_SERVICE, "M", "init");

			// Matches a colon followed by at least one character, up to the end of the input.
			cellPattern = Pattern.compile(":.+\\z");
			Logger.debug("M", "rescan vars");
	        rescanVars(false);

	        initCalendarSources();
	        
			Logger.debug("M", "recalc action set");
			monitorRegistry.recalcActionSet(false);

			Logger.debug("M", "receivers");
			// Errors while toggling components are logged and init carries on.
			try {
				updateStaticReceiver(true);
				AppUtil.refreshComponents(this, false);
				registerMonitorReceivers();
				updateDockingDummies();
				updateUsbHandler(false);
			} catch (Exception e) {
	        	Logger.warn("M", "init: exception from component toggle: "+e.toString());
			}            

			Logger.debug("M", "loc setup");
			try {
				// The location service is only fetched when location entries exist at this point;
				// with no manager, purgeLastLocations is skipped.
				if (locationMap.size() > 0) {
					locationManager = (LocationManager)ServiceLocator.getService(this, Context.LOCATION_SERVICE, "M", "init");
					if (locationManager == null)
			            Logger.warn("M", ResourceStrings.get(this, 1400, new Object[0]));
					else
						purgeLastLocations();

				Logger.debug("M", "got locs");
				}
            } catch (Exception e) {
            	Logger.warn("M", "init: exception from loc setup: "+e.toString());
            }


            // sensor and bluetooth stuff
			Logger.debug("M", "sensor");
            initSensors();
			Logger.debug("M", "pen var");
			publishActiveSet();
        }
		Logger.debug("M", "done init: "+ok);
		return ok;
	} // init
    
    private long getBtPollInterval() {
		// Stored in seconds; default 120 gives 120000 ms.
		return prefs.getLong("btpiod", 120)*1000;
    }

    private long getLocationDelay() {
		// Stored in seconds; default 600 gives 600000 ms.
		return prefs.getLong("lfdd", 600)*1000;
    }
    
		/**
		 * Despite the name, this lists the names of every named profile in the registry, whether
		 * active or not.
		 */
		private void publishActiveSet() {
		Set <String> activeSet = new HashSet(); 
		Iterator <ContextData> ci = monitorRegistry.getContexts().iterator();
		while (ci.hasNext()) {
			ContextData c = ci.next();
			if (c.isEnabled() && c.hasName() && !activeSet.contains(c.getName()))
				activeSet.add(c.getName());
		}
		saveStateSet(65, activeSet);
	}

		private void recordProfilesActive() {
		Set <String> activeSet = new HashSet(); 
		Iterator <ContextData> ci = activeProfiles.iterator();
		while (ci.hasNext()) {
			ContextData c = ci.next();
			if (c.isActive() && c.hasName() && !activeSet.contains(c.getName()))
				activeSet.add(c.getName());
		}
		// The two updates are guarded separately so a recursion in one still lets the other run.
		// Only profiles that are both active and named are listed.
		try {
			saveStateSet(64, activeSet);
		} catch (StackOverflowError soe) {
			Logger.error("M", "recordProfilesActive: caught infinite recursion setting %PACTIVE");
		}
		try {
			setStateList(28, AppUtil.toArrayList(activeSet), true);
		} catch (StackOverflowError soe) {
			Logger.error("M", "recordProfilesActive: caught infinite recursion recording active profiles");
		}
	}

	private void registerReceivers() {
        IntentFilter f = new IntentFilter();

        if (TaskerVariables.isFlagged(58)) {
			Logger.debug("M", "need monitor playing track");
			if (ActivityResolver.isPackageInstalled(getPackageManager(), "mobi.beyondpod")) {
				Logger.debug("M", "add beyondpod listener");
				f.addAction("mobi.beyondpod.action.PLAYBACK_STATUS");
			}
			if (ActivityResolver.isPackageInstalled(getPackageManager(), "com.maxmpz.audioplayer")) {
				Logger.debug("M", "add poweramp listener");
				f.addAction("com.maxmpz.audioplayer.TRACK_CHANGED");
				f.addAction("com.maxmpz.audioplayer.STATUS_CHANGED");
			}
			if (ActivityResolver.isAvailable(getPackageManager(), PhantomPlayer.PACKAGE)) {
				Logger.debug("M", "add phantom listener");
				f.addAction(PhantomPlayer.BROADCAST_ACTION);
			}

			f.addAction("com.android.music.metachanged");
			f.addAction("com.android.music.playstatechanged");
			f.addAction("com.android.music.playbackcomplete");
        }

        if (TaskerVariables.isFlagged(39))
            f.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

        if (TaskerVariables.isFlagged(87)) {
            f.addAction(UiModeManager.ACTION_ENTER_CAR_MODE);
            f.addAction(UiModeManager.ACTION_EXIT_CAR_MODE);
            f.addAction(UiModeManager.ACTION_ENTER_DESK_MODE);
            f.addAction(UiModeManager.ACTION_EXIT_DESK_MODE);
        }

		if (TaskerVariables.isFlagged(61)) {
    		// Actions already present in activeEvents are not added a second time.
    		if (!activeEvents.contains("net.ixletro.android.tasker.NNORUM"))
    			f.addAction("net.ixletro.android.tasker.NNORUM");
		}

		if (TaskerVariables.isFlagged(100)) {
    		if (!activeEvents.contains("net.ixletro.android.tasker.NWINNY"))
    			f.addAction("net.ixletro.android.tasker.NWINNY");
		}

		if (TaskerVariables.isNetworkRangeFlagged()) {
    		if (!activeEvents.contains("net.ixletro.android.tasker.SMSUM")) {
    			f.addAction("net.ixletro.android.tasker.SMSUM");
    			// Telephony.Sms.Intents is only available from API 19.
    			if (AppUtil.getSdkVersion() >= Build.VERSION_CODES.KITKAT)
    				f.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
    		}
		}
        
		// A high priority so that ordered broadcasts reach this receiver early.
		f.setPriority(999);

		registerDynamicReceiver(f, false, -1);

    }

    final long getMaxPollDelay() {
		// Both intervals minus a 15 s margin, the smaller wins, capped at 20 s. With the default
		// 600 s location delay: 600000 - 15000 = 585000, so the result is 20000 unless the wifi
		// interval gives less. There is no lower bound.
		long d = getLocationDelay()-15000,
        		w = getWifiScanInterval()-15000;
		if (d > w) d = w;
		if (d > 20000) d = 20000;
		return d;
	}

    final long getBtPollDelay() {
		// Same as getMaxPollDelay with a 45 s cap. With defaults: min(585000, 120000 - 15000 =
		// 105000) = 105000, capped to 45000.
		long d = getLocationDelay()-15000,
        		b = getBtPollInterval()-15000;
		if (d > b) d = b;
		if (d > 45000) d = 45000;
		return d;
	}
	
	final void checkTelChange() {
		if (TaskerVariables.isFlagged(76)) {

    		TelephonyManager tm = (TelephonyManager)ServiceLocator.getService(this, Context.TELEPHONY_SERVICE, "M", "checkTelChange");

    		if (tm != null) {
    			String op = tm.getNetworkOperatorName();
    			// The variable is only written when the operator name has changed.
    			if (!op.equals(TaskerVariables.getValueByIndex(this, 76)))
    				TaskerVariables.storeVarByIndex(this, 76, op);
    		}
		}
		
	}

	private void updateEnabledIds() {
		Set <Integer> enabledIds = new HashSet();
		Set is = monitorRegistry.getProfileIds();
		Iterator ii = is.iterator();
		while (ii.hasNext()) {
			int id = (Integer)ii.next();
			ContextData c = monitorRegistry.getProfile(id);
			// Only enabled profiles that ask for a recheck are passed on.
			if (c.isEnabled() && c.needsRecheck())
				enabledIds.add(id);
		}
		handleChangedProfiles(enabledIds, null);

	}

	private void removeCellListener() {
		if (alarmIntent != null) {
	    	Logger.debug("M", "unregister cell workaround listener");
	        LocationManager lm = getLocationManagerLocal();
	        if (lm == null)
	        	Logger.warn("M", "rcnw: null lm");
	        else
	        	lm.removeProximityAlert(alarmIntent);
			// Cleared even when no LocationManager was available to remove the alert.
			alarmIntent = null;
		}
	}
	
	final void stopCellCheck() {
	 	Logger.debug("M", "stop user-absent cell check");
		removeCellListener();
		clipboardEnabled = false;
        stopTimer(9);
		tryIdleDisable();
	}

    private void collectFileArgs() {
		Iterator <Integer> ii = monitorRegistry.getProfileIds().iterator();
		while (ii.hasNext()) {
			int id = ii.next();
			ContextData c = monitorRegistry.getProfile(id);
			int ne = c.getSubContextCount();
			for (int ei = 0; ei < ne; ei++) {
				if (c.getSubContextType(ei) == 7)  {
					EventInstance event = (EventInstance)c.getSubContextAt(ei);
					int eventCode = event.getCode();
					// Only events in category 30 have a file to watch.
					if (EventSpecs.getCategoryCode(eventCode) != 30)
						continue;
					String path = event.getArg(0).getText();
					File f;
					// Relative paths resolve against the storage directory. If there is no storage
					// directory, or the file does not exist now, no watcher is made.
					if (path.startsWith(File.separator))
						f = new File(path);
					else {
						File altTop = AppUtil.getExternalStorageDir();
						if (altTop != null)
							f = new File(altTop, path);
						else
							f = null;
					}
					if ((f != null) && f.exists())
						fileWatchers.add(new FileWatcher(this, f.toString(), eventCode, FileWatcher.getEventMask(eventCode, f.isDirectory()), id));
				}
			}
		}
    }

    
    // --------------------
    
	private boolean isForeground() {
		return prefs.getBoolean("mFn", true);
	}

	private void startForegroundNotification() {
	    if (isForeground())
	    	startForeground(Integer.MAX_VALUE, buildNotification(true));
	}

	private Bundle getBatteryExtras() {
		// A null receiver only returns the last sticky battery intent; nothing stays registered.
		Intent intent = registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"), null, null);
		return intent != null ? intent.getExtras() : null;
	}

	// plugged in via AC, USB or wireless
	private boolean isPluggedIn() {
		boolean plugged = false;
		Bundle extras = getBatteryExtras();
		if (extras != null) {
			int source = getBatteryPlugged(extras);
			// BatteryManager plug sources: 1 AC, 2 USB, 4 wireless. An absent battery intent
			// counts as unplugged.
			if (source == 1 || source == 2 || source == 4)
				plugged = true;
		}
		return plugged;
	}

	private void unregisterStateReceiver() {
		if (dockReceiver != null) {
			unregisterReceiver(dockReceiver);
			dockReceiver = null;
		}
	}

	private void unregisterEventReceiver() {
		if (btReceiver != null) {
			unregisterReceiver(btReceiver);
			btReceiver = null;
		}
	}

	private void tryIdleDisable() {
		// Timer 8 starts only if idle is not inhibited, nothing is pending and timer 4 was
		// actually stopped.
		if (!inhibitIdle && !hasActiveRequests() && stopTimer(4))
			startTimer(8);
	}

	final void redisableWifi() {
		synchronized (wifiForcedLock) {
			if (wifiForcedOn) {
				if (wifiManager != null) {
					// A failed supplicant ping is only logged, not treated as a reason to stop.
					int wifiState = wifiManager.getWifiState();
					if (wifiState == WifiManager.WIFI_STATE_UNKNOWN)
						Logger.debug("M", "redisable wifi: wifi in unknown state, continuing anyway");
					else if (!wifiManager.pingSupplicant())
						Logger.debug("M", "wifi near: re-disable wifi, supplicant not responding, continuing anyway");

					if (wifiState != WifiManager.WIFI_STATE_DISABLING && wifiState != WifiManager.WIFI_STATE_DISABLED) {
						if (wifiManager.setWifiEnabled(false))
							Logger.debug("M", "re-disabled wifi");
						else
							Logger.error("M", "failed to re-disable wifi");
					} else
						Logger.debug("M", "redisable wifi: wifi disabl(ing|ed) already, pull out!");
				}
				// Cleared even when wifiManager is null or the disable fails, so only one attempt
				// is made.
				wifiForcedOn = false;
			}
		}
	}

	final void redisableBt() {
		synchronized (btForcedLock) {
			if (btForcedOn) {
				BluetoothAdapter adapter = BluetoothHelper.getAdapter(this);
				if (adapter != null) {
					int state = adapter.getState();
					// Using BluetoothAdapter states: disable is skipped when BT is already
					// TURNING_OFF (13) or OFF (10).
					if (state != BluetoothAdapter.STATE_TURNING_OFF && state != BluetoothAdapter.STATE_OFF) {
						if (adapter.disable())
							Logger.debug("M", "re-disabled BT");
						else
							Logger.error("M", "failed to re-disable BT");
					} else
						Logger.debug("M", "redisable BT: BT disabl(ing|ed) already, pull out!");
				}
				// Cleared whatever the outcome, so a failed or skipped disable is not retried.
				btForcedOn = false;
			}
		}
	}

	private boolean startBtScan() {
		boolean enableBt = btEnabledFlags[1];
		BluetoothAdapter adapter = BluetoothHelper.getAdapter(this);
		if (adapter == null)
			Logger.warn("M", ResourceStrings.get(this, 132, new Object[0]));
		else if (btScanState != 0)
			Logger.debug("M", "start BT scan: already scanning");
		else {
			clearCheckTimes(4);
			int state = adapter.getState();
			// Using BluetoothAdapter states: enabling is only attempted from OFF (10) or
			// TURNING_ON (11). Otherwise the scan goes ahead with the adapter as it is.
			if (enableBt && state != BluetoothAdapter.STATE_OFF && state != BluetoothAdapter.STATE_TURNING_ON) {
				Logger.debug("M", "skip BT enable, not currently OFF or TURNING ON");
				enableBt = false;
			}
			if (enableBt) {
				boolean turningOn = (state == BluetoothAdapter.STATE_TURNING_ON);
				if (turningOn || adapter.enable()) {
					// State 1 means waiting for BT to come on; discovery is deferred to the timer
					// path instead of starting here.
					btScanState = 1;
					// btForcedOn is set only when this call switched BT on. If BT was already
					// turning on, redisableBt will leave it on afterwards.
					if (!turningOn) {
						synchronized (btForcedLock) {
							btForcedOn = true;
						}
					}
					btEnableStartMillis = System.currentTimeMillis();
					btEnableEndMillis = 0;
					startTimer(12);
				} else
					Logger.error("M", "failed to start BT enable process");
			}
			if (btScanState != 1)
				startBtScanNow();
		}
		// True when a scan or enable is in progress after this call.
		return btScanState != 0;
	}


    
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
        wifiScanStartTime = System.currentTimeMillis();
        lastWifiResultTime = -1;

        Logger.debug("M", "started scan at " + wifiScanStartTime);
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

final void startBtScanNow()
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
                        if (readTriStatePref("proxWhenOff", 1, isPluggedIn()))
                            startMonitor(12);
                    }
                    else if (i == 13)
                    {
                        if (readTriStatePref("lightWhenOff", 1, isPluggedIn()))
                            startMonitor(13);
                    }
                    else if (i == 16)
                    {
                        if (readTriStatePref("pressureWhenOff", 1, isPluggedIn()))
                            startMonitor(16);
                    }
                    else if (i == 19)
                    {
                        if (readTriStatePref("tempWhenOff", 2, isPluggedIn()))
                            startMonitor(19);
                    }
                    else if (i == 21)
                    {
                        if (readTriStatePref("humidityWhenOff", 2, isPluggedIn()))
                            startMonitor(21);
                    }
                    else if (AppUtil.indexOf(i, eventPriorities) == -1)
                        startMonitor(i);
                }
                else if (readTriStatePref("accelWhenOff", 1, isPluggedIn()))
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

private String formatLastSmsTime()
{
    // Negative values are sentinels printed as numbers, so the initial -2 gives "-2"; only
    // non-negative values are formatted as times.
    return lastSmsTime < 0L ? String.valueOf(lastSmsTime) : CalendarCheck.formatTime(CalendarCheck.fromMillis(lastSmsTime));
}

private void initCalendarSources()
{
    // When profile type 5 is not tracked, existing slots are left untouched.
    if (isProfileTracked(5))
    {
        for (int i = 0; i < CalendarCheck.count(); i++)
        {
            if (CalendarCheck.isSourceAvailable(getPackageManager(), i))
            {
                calendarChecks[i] = new CalendarCheck(contentResolver, i);
                Logger.debug("M", "have calendar source: " + CalendarCheck.getName(i));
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
    if (batInfo.containsKey("charge_type") && AppUtil.getSdkVersion() < Build.VERSION_CODES.KITKAT)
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
    else if (!EventSpecs.isPluginCode(eventCode))
        Logger.warn("M", "queryPluginsWithEventCode: ignoring none-plugin code: " + eventCode);
    else if (!eventProfileIds.containsKey(eventCode))
        Logger.debug("M", "queryPluginsWithCode: no states with code " + eventCode +
                    ", hope plugin shuts down soon...");
    else
    {
        Logger.debug("M", "queryPluginsWithEventCode: " + eventCode + " / " +
                    PluginRegistry.getPluginNameByCode(EventKind.Event, eventCode));

        final List<Integer> pids = (List<Integer>)eventProfileIds.get(eventCode);

        for (Integer pidValue : pids)
        {
            final int pid = pidValue;
            final ContextData cd = monitorRegistry.getProfile(pid);

            // Disabled profiles are skipped.
            if (cd.isEnabled())
            {
                final EventInstance EVENT = (EventInstance)cd.getContext(7);

                // Each listed profile is checked again so only those whose event still has this
                // code get a broadcast.
                if (EVENT.getCode() == eventCode)
                {
                    Logger.debug("M", "queryPluginsWith: pid " + pid);

                    final ReconProvider recon = EVENT.getPluginArg(0);

                    final Intent intent = PluginRegistry.getPluginIntent(this, EventKind.Event, EVENT.getCode(), recon.getPluginBundle());

                    if (intent != null)
                    {
                        final String pluginName = PluginRegistry.getPluginNameByCode(EventKind.Event, EVENT.getCode());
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
    final String className = EventSpecs.getReceiverClass(eventCode);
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


// forward a broadcast intent (for example a variable change) to the service as a system event
public static void sendIntent(final Context context, final Intent intent, final int conID)
{
    sendSystemEvent(context, intent, conID);
}

/** The broadcast action with which other apps ask for a task to run (see runExternalTask). */
static final String ACTION_TASK = "net.ixletro.android.tasker.ACTION_TASK";

// forward an external caller's task-run broadcast to the service, its extras as the event extras
static void sendExternalTask(final Context context, final Intent callIntent)
{
    Intent svcIntent = new Intent(context, MonitorService.class);
    svcIntent.putExtra("eventType", 9989);
    if (callIntent.getExtras() != null)
        svcIntent.putExtra("eventExt", callIntent.getExtras());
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
    prefs.edit().putBoolean("enabled", enabled).commit();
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
                if (eventProfileIds.containsKey(EVENT_CODE))
                    pids = (List)eventProfileIds.get(EVENT_CODE);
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
                        final EventInstance checkEvent = (EventInstance)cd.getContext(7);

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
    for (int ki = 0; ki < KaloerPackages.actions.length; ki++)
    {
        if (!pkgName.equals(KaloerPackages.actions[ki]))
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

    final int oldAccessTypes = accessTypes;

    updateFlags("handleMonitorChanges");

    initSensors();

    // Monitor 11 is stopped when the access types changed from a non-zero value, before
    // checkMonitorStates runs below.
    if (oldAccessTypes != accessTypes)
    {
        // access types changed
        if (oldAccessTypes > 0) stopMonitor(11);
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
        unregisterStateReceiver();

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
        unregisterEventReceiver();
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

public static final boolean isScreenOn()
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

boolean setUserAbsentWakelock(boolean lock)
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
         // dimOffPending is set only when a full lock was released.
         if (CrashLogger.isFull("Tasker.UserAbsentWakelock"))
            dimOffPending = true;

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
   synchronized (wifiForcedLock)
   {
      wifiForcedOn = false;
   }
}


public static void sendStartRequest(final Context context)
{
    startMonitorService(context, (new Intent(context, MonitorService.class)).putExtra("eventType", 9983));
}

    private static Map lastKnownValues = new HashMap<>();
    static volatile int lastBatteryPct = -1;
    private static String lastCellId = "";
    static volatile int lastTelStateInt = -1;

    // event log: time in millis -> description
    private static volatile Map cachedValues = new HashMap<>();
    private static final Object lastLocationLock = new Object();

    /**
     * Index 0 is unused since "sbl" 0 means no custom view. Entries 1 to 9 are ARGB text colours.
     */
    private static final int[] notifyColours = new int[]{  0,
                                                0xFF000000,
                                                0xFF666666,
                                                0xFFAAAAAA,
                                                0xFFFFFFFF,
                                                0xFFCC0000,
                                                0xFFFF8800,
                                                0xFF669900,
                                                0xFF0099CC,
                                                0xFF777777
                                                };
    long startTime;
    private List itemList;
    private List entryList;
    private List valueList;
    private long lastUpdateTime = 0L;
    long timerTime = 0L;
    private boolean serviceStarted = false;
    private boolean serviceStopping = false;

    /**
     * Per calendar-slot intent and time, read and written under calAlarmLock.
     */
    private PendingIntent[] calAlarmIntents = new PendingIntent[CalendarCheck.count()];

    ////////////////////////////////////////////////////////////////////////

    private static void readGentleAlarm(String action, Bundle eData, List eventInstances)
    {
        try
        {
            // Only the first matching action counts. Its index becomes arg 0, and missing extras
            // produce no event.
            for (int i=0; i<GentleAlarmPackages.actions.length; i++)
            {
                if (action.equals(GentleAlarmPackages.actions[i]))
                {    
                    if (eData == null)
                    {
                        Logger.error("M", action + ": no extras");
                    }
                    else
                    {
                        EventInstance ei = new EventInstance(446);
                        ei.setIntArg(0, i);
                        ei.setStringArg(1, eData.containsKey("name") ? eData.getString("name") : "");
                        ei.setStringArg(2, eData.containsKey("message") ? eData.getString("message") : "");
                        ei.setStringArg(3, eData.containsKey("profile") ? eData.getString("profile") : "");
                        int alarmType = 0;
                        if (eData.containsKey("type"))
                        {
                            // An unrecognised type falls back to 0.
                            alarmType = AppUtil.indexOf(eData.getString("type"), GentleAlarmPackages.typeNames);
                            if (alarmType == -1)
                            {
                                Logger.warn("M", action + ": unknown alarm type: " + alarmType);
                                alarmType = 0;
                            }
                        }
                        else
                            Logger.warn("M", "action: no type specified");
                        
                        ei.setIntArg(4, alarmType);
                        eventInstances.add(ei);
                    }
                    break;
                }
            }
        }
        catch (Exception e)
        {
            Logger.error("M", "GentleAlarm", e);
        }
    }

    ////////////////////////////////////////////////////////////////////////

    private void handleProfileState(ContextData profile)
    {
        // location

        if (profile.hasContext(3))
        {
            ContextProfile cx = (ContextProfile)profile.getContext(3);
            // Listeners are notified only when the monitor of a provider the profile uses is
            // active.
            if ((monitorActive[1] && cx.usesGps()) || (monitorActive[2] && cx.usesNetwork()))
                notifyLocationListeners(profile.getId());
        }

        if (profile.hasContext(1))
        {
            ContextValue cv = (ContextValue)profile.getContext(1);
            cv.refresh(this);
        }

        if (profile.hasContext(2))
        {
            DayCondition dt = (DayCondition)profile.getContext(2);
            dt.refreshMatch();
        }

        if (profile.hasContext(0) && monitorActive[5])
        {
            ContextVars appContext = (ContextVars)profile.getContext(0);
            appContext.check(currentActivity, startedServices);
        }

        // state monitors which need refreshing

        Set<Integer> stateCodes = new HashSet<Integer>();
        // Only slots 4 to 6 are examined. The set keeps a code shared by several slots from being
        // refreshed twice.
        for (int i = 4; i <= 6; i++)
        {
            if (profile.hasContext(i))
            {
                ActivationState state = (ActivationState)profile.getContext(i);
                int code = state.getCode();
                switch (code)
                {
                case 170:
                case 4:
                case 5:
                    stateCodes.add(state.getCode());
                    break;
                }
            }
        }

        for (Integer stateCode : stateCodes)
            matchStates(stateCode, null, false);
    }

 	////////////////////////////////////////////////////////////////////////

 	private boolean checkAppContexts(String activityClass)
 	{
 		boolean changed = false;

 		// Every app context is checked, with no early exit, so each one sees the event. The
 		// result is true if any changed.
 		for (Map.Entry entry : (Set<Map.Entry>) appContexts.entrySet())
 			if (((ContextVars) entry.getValue()).check(activityClass, startedServices))
 				changed = true;

 		return changed;
 	}
 

    private boolean needsTimeRefresh(boolean wait)
    {
        boolean r = true;
        // Returns false only when monitors 3, 1, 2 and 20 and all features are off. Even then,
        // when not waiting and monitor 4 or 6 is on, it still returns true.
        if (!monitorEnabled[3] && !monitorEnabled[1] && !monitorEnabled[2] && !monitorEnabled[20] && !isSomeFeatureEnabled())
        {
            if (!wait && (monitorEnabled[4] || monitorEnabled[6]))
                Logger.debug("M", "running user-absent alarm to refresh time alarm");
            else
                r = false;
        }
        return r;
    }

    ////////////////////////////////////////////////////////////////////////

    private void handleTimeAlarm(String reason)
    {
        Logger.debug("M", "handle time alarm: " + reason);

        // Instant checks run first so the profile re-evaluation below sees their results.
        runInstantMonitorChecks();
        handleChangedProfiles(activeIds, null);

        if (monitorActive[4])
            restartMonitor(4);
    }

    ////////////////////////////////////////////////////////////////////////

    private void addAlarmEvents(String action, Bundle extras, List eventInstances)
    {
        String[] AKA = AlarmPackages.alarmActions;
        for (String k : AKA) {
            if (action.equals(k)) {
                String name = null;

                // Label sources in priority order: raw alarm bytes under either key, then the
                // label extra, then the description. Empty string if none.
                if (extras != null) {

                    byte[] data = null;

                    if ((extras != null) && extras.containsKey("intent.extra.alarm_raw"))
                        data = extras.getByteArray("intent.extra.alarm_raw");
                    else if ((extras != null) && extras.containsKey("com.samsung.sec.android.clockpackage.alarm.ALARM_DATA"))
                        data = extras.getByteArray("com.samsung.sec.android.clockpackage.alarm.ALARM_DATA");

                    if (data != null)
                        name = parseAlarmLabel(data);

                    if (name == null && extras != null && extras.containsKey("alarm_label"))
                        name = extras.getString("alarm_label");
                    if (name == null && extras != null && extras.containsKey("alarm_description"))
                        name = extras.getString("alarm_description");
                }

                if (name == null)
                {
                    Logger.debug("M", "handleAlarmEvent: no alarm data and no label or descr extra");
                    name = "";
                }

                EventInstance ei = new EventInstance(305);
                ei.setStringArg(0, name);
                eventInstances.add(ei);

                break;
            }
        }
        // Both loops run, so an action in both lists adds two events.
        for (String k : AlarmPackages.doneActions)
        {
            if (action.equals(k))
            {
                eventInstances.add(new EventInstance(306));
                break;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////

    private void refreshCalendarAlarm(int calNum)
    {
        synchronized (calAlarmLock)
        {
            // Slots never scheduled have no intent and are left alone.
            if (calAlarmIntents[calNum] == null)
                ;
            else if (calAlarmTimes[calNum] == 0)
                Logger.debug("M", "refresh next time: skipping, it's zero");
            else
            {
                Logger.debug("M", "refresh cal alarm: " + CalendarCheck.getName(calNum) +
                                     ": " + CalendarCheck.formatDate(this, CalendarCheck.fromMillis(calAlarmTimes[calNum])) + " " +
                                     CalendarCheck.formatTime(CalendarCheck.fromMillis(calAlarmTimes[calNum])));

                // Re-arms the stored time. RTC_WAKEUP wakes the device when it fires.
                alarmManager.set(AlarmManager.RTC_WAKEUP, calAlarmTimes[calNum], calAlarmIntents[calNum]);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////

    void stopLocationUpdates(String provider)
    {
        if (locationManager != null)
        {
            synchronized (activeProviders)
            {
                if (activeProviders.containsKey(provider))
                {
                    try
                    {
                        locationManager.removeUpdates((LocationListener) activeProviders.get(provider));
                    }
                    catch (Exception e)
                    {
                        Logger.error("M", "removing " + provider + " listener: " + e.toString());
                    }
                    // The entry is dropped even when removeUpdates throws, so a later start can
                    // register a fresh listener.
                    activeProviders.remove(provider);
                }
            }
        }

        // Timer 6 is stopped and idle handling is retried even when no listener was registered or
        // there is no location manager.
        if (provider.equals(LocationManager.GPS_PROVIDER))
            stopTimer(6);
        tryIdleDisable();
    }

    ////////////////////////////////////////////////////////////////////////

    private void addEmailEvent(String action, Bundle extras, List eventInstances)
    {
        String s = EventSpecs.getEmailPackage(action);
        Logger.debug("M", "handleEmailReceived: " + action + " -> " + s);

        EventInstance ei = new EventInstance(425);

        // Extras must be non-null. Missing keys become empty strings. CC goes only into a
        // variable, not into the event args.
        String k = s + ".intent.extra.FROM";
        String from = extras.containsKey(k) ? extras.getString(k) : "";

        k = s + ".intent.extra.SUBJECT";
        String subject = extras.containsKey(k) ? extras.getString(k) : "";

        k = s + ".intent.extra.CC";
        String cc = extras.containsKey(k) ? extras.getString(k) : "";

        k = s + ".intent.extra.ACCOUNT";
        String account = extras.containsKey(k) ? extras.getString(k) : "";

        ei.setStringArg(0, from);
        ei.setStringArg(1, subject);
        ei.setStringArg(2, account);

        eventInstances.add(ei);

        // Date and time are taken at receipt, not from the message.
        Calendar endCal = CalendarCheck.now();
        TaskerVariables.storeVarByIndex(this, 33, from);
        TaskerVariables.storeVarByIndex(this, 34, cc);
        TaskerVariables.storeVarByIndex(this, 35, subject);

        TaskerVariables.storeVarByIndex(this, 36, CalendarCheck.formatDate(this, endCal));
        TaskerVariables.storeVarByIndex(this, 37, CalendarCheck.formatTime(endCal));
    }

    ////////////////////////////////////////////////////////////////////////

    private static void setAlarmsEnabled (boolean e)
    {
        // keepUserAbsent is set whatever e is.
        autoStartEnabled = e;
        keepUserAbsent = true;
    }

    ////////////////////////////////////////////////////////////////////////

    public static int[] getPendingEvents()
    {
        synchronized (pendingEvents)
        {
            // Snapshot under the lock. Elements must be Integers.
            int[] ids = new int[pendingEvents.size()];
            for (int i = 0; i < ids.length; i++)
                ids[i] = (Integer)pendingEvents.get(i);
            return ids;
        }
    }

    ////////////////////////////////////////////////////////////////////////

    public static List getEventLog()
    {
        List<String> out = new ArrayList<String>();

        synchronized(cachedValues)
        {
            // Keys are sorted under the lock, giving one "date description" line per entry in key
            // order.
            Object[] keys = cachedValues.keySet().toArray();
            Arrays.sort(keys, new LongKeyComparator());
            for(Object d : keys)
            {
                out.add(CalendarCheck.format(CalendarCheck.fromMillis((Long)d)) + " " + (String) cachedValues.get((Long)d));
            }
        }

        return out;
    }

    ////////////////////////////////////////////////////////////////////////

    private BundleVarStore buildPendingCalls(boolean includeAll)
    {
        // Stays null when no call is selected.
        BundleVarStore out = null;

        List<Integer> pp = new ArrayList<Integer>();

        for (Integer tid : (Set<Integer>) savedSettings.keySet())
        {
            // A call whose settingUsages entry is nonzero is left pending unless includeAll is
            // set. Every pending call must have a settingUsages entry.
            if (((Integer) settingUsages.get(tid)).intValue() != 0 && !includeAll)
                ;
            else
                pp.add(tid);
        }

        if (pp.size() > 0)
        {
            out = ContextStore.createTask();

            out.setPriority(out.getPriority() + 22);

            for (int tid : pp)
            {
                // Removing from both maps means each pending call lands in only one store.
                Action A = (Action) savedSettings.remove(tid);
                out.addAction(A);

                settingUsages.remove(tid);
            }

            // This runs after every selected action is added, so size() is final. A code 808
            // action jumps to 0 when its first arg is 0, otherwise to the last index, e.g. index 4
            // in a 5-action store.
            for (int i = 0; i < out.getActionCount(); i++)
            {
                Action A = out.getAction(i);
                if (A.getCode() == 808)
                {
                    if (A.getArg(0).getInt() == 0)
                        out.setJumpTarget(i, 0);
                    else
                        out.setJumpTarget(i, out.getActionCount()-1);
                }
            }
        }

        return out;
    }

    ////////////////////////////////////////////////////////////////////////

    private void startLocationUpdates(String provider)
    {
        synchronized (activeProviders)
        {

            long msSinceLastCheck = System.currentTimeMillis() - lastGpsStartTime;

            // GPS is not restarted while the time since the last GPS start, plus one second, is
            // still below lastCheckTimes[1]. Example: lastCheckTimes[1] = 60000 and a start 30000
            // ms ago gives 31000 < 60000, so it is skipped.
            if (provider.equals(LocationManager.GPS_PROVIDER) && (msSinceLastCheck + 1000L < lastCheckTimes[1]))
                Logger.debug("M", "startLocUpdate: gps: not starting, last update ago = " + msSinceLastCheck);
            else
            {
                if (activeProviders.containsKey(provider))
                    Logger.warn("M", "startLocUpdates: already registered for provider " + provider);
                else
                {
                    LocationListener ll = new ProviderListener(this, provider);

                    // The listener goes into the map before the request, so stopLocationUpdates
                    // can find it. It stays in the map even if the request throws, so a later
                    // start for this provider only logs "already registered".
                    activeProviders.put(provider, ll);

                    try
                    {
                        // A zero min time and zero min distance ask for every update the provider
                        // delivers.
                        locationManager.requestLocationUpdates(provider,
                                0L, // minTime
                                0.0F, // minDist
                                ll);
                    }
                    catch (IllegalArgumentException iae)
                    {
                        Logger.error("M", "startLocUpdates: rlu failed with iae: xposed problem ?", iae);
                    }

                    // Starting GPS clears the last fix and the accelerometer counter, and stamps
                    // the time that the check above measures from.
                    if (provider.equals(LocationManager.GPS_PROVIDER))
                    {
                        lastLocation = null;
                        accelCounter = 0;
                        lastGpsStartTime = System.currentTimeMillis();

                        if (accelEnabled)
                            startTimer(6);
                    }
                }
            }

        }
    }

    ////////////////////////////////////////////////////////////////////////

    private Notification buildNotification(boolean imminent)
    {
        Notification n = null;
        if (!isForeground())
            ;
        else
        {
            // A nonzero "sbl" selects the custom view and indexes notifyColours, so it must stay
            // within 0..9.
            int tivNum = prefs.getInt("sbl", 0);

            boolean inStatusBar = false;
            if (tivNum != 0)
                inStatusBar = true;

            boolean usePriDesc = NotificationHelper.hasPriority();

            String bContent = "";

            if (!imminent)
            {
                int size = activeProfiles.size();
                if (size > 0)
                {
                    int inactiveSize = 0;
                    for (int i = 0; i < activeProfiles.size(); i++)
                    {
                        ContextData sd = (ContextData)activeProfiles.get(i);
                        if (sd.isHidden())
                            inactiveSize++;
                        else
                        {
                            if (bContent.length() > 0)
                                bContent += "|";
                            bContent += sd.getLabel(resources);
                        }
                    }
                    if (inactiveSize > 0 && bContent.length() > 0)
                        bContent += "|+" + String.valueOf(inactiveSize);

                    // Falls back to a count when every active profile is hidden, or when the text
                    // exceeds 35 chars without the custom status bar view. Example: visible "Home"
                    // and "Work" plus one hidden profile give "Home|Work|+1".
                    if ((bContent.length() == 0 && inactiveSize > 0) || (!inStatusBar && bContent.length() > 35))
                        bContent = AppUtil.format(getString((size == 1) ? R.string.active_profile_count_one : R.string.active_profile_count_several), new Object[] {Integer.valueOf(size)});
                }
            }

            if (TextUtils.isEmpty(bContent))
                bContent = getString(R.string.no_active_profiles);

            int iconId = getNotificationIconId();
            long showTime = System.currentTimeMillis();
            int pdIcon = -1;
            int viewIconId;

            // The transparent icon drops the timestamp when priority is unavailable. It picks a
            // visible icon for the view only when priority or the custom view is in use.
            if (iconId == R.drawable.cust_transparent)
            {
                if (!usePriDesc)
                    showTime = -1L;

                if (!usePriDesc && !inStatusBar)
                    viewIconId = iconId;
                else if (Kid.isKidApp(this))
                    viewIconId = getResources().getIdentifier(ContextStore.get(this).getProfile(0).getIcon().toString(), "drawable", getPackageName());
                else
                    viewIconId = R.drawable.cust_notification;

                pdIcon = -2;
            }
            else
                viewIconId = iconId;

            Notification.Builder b = new Notification.Builder(this);

            b.setContentTitle(ActivityResolver.getAppName(this));
            if (imminent)
                b.setTicker(ResourceStrings.get(this, 901, new Object[0]));

            b.setWhen(showTime);            
            if (usePriDesc)
                NotificationHelper.setPriority(b, pdIcon);

            if (inStatusBar)
            {
                if (iconId != 0)
                    b.setSmallIcon(iconId);

                int rId = AppUtil.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN ? R.layout.status_bar_pulldown_jb : R.layout.status_bar_pulldown_ics;
                RemoteViews rv = new RemoteViews(getPackageName(), rId);
                rv.setImageViewResource(R.id.icon, viewIconId);

                int textColour = notifyColours[tivNum];
                // Colour 9 draws the title black while the info line uses the grey entry.
                rv.setTextColor(R.id.title, tivNum == 9 ? 0xFF000000 : textColour);
                rv.setTextColor(R.id.info, textColour);
                rv.setTextViewText(R.id.title, ActivityResolver.getAppName(this));
                rv.setTextViewText(R.id.info, bContent);
                rv.setTextViewText(R.id.time, DateFormat.getTimeFormat(this).format(CalendarCheck.now().getTime()));
                b.setContent(rv);
            }
            else
            {
                // Falls back to the app icon. If that is also 0, no small icon is set.
                if (viewIconId == 0)
                    viewIconId = ActivityResolver.getAppIcon(this);

                if (viewIconId != 0)
                    b.setSmallIcon(viewIconId);
                b.setContentText(bContent);
            }

            Intent notificationIntent = new Intent("android.intent.action.MAIN");
            notificationIntent.addCategory("android.intent.category.LAUNCHER");
            notificationIntent.setComponent(new ComponentName(getPackageName(), Tasker.class.getName()));
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with no flags gives the same PendingIntent for every build.
            PendingIntent ni = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            b.setContentIntent(ni);
            b.setOnlyAlertOnce(true);
            b.setOngoing(true);

            n = NotificationHelper.build(b);
            // Foreground and no-clear flags are added after building, on top of the builder's
            // ongoing setting.
            n.flags |= Notification.FLAG_FOREGROUND_SERVICE;
            n.flags |= Notification.FLAG_NO_CLEAR;

            // An imminent notification is only returned here, not posted. Otherwise it is posted
            // under id Integer.MAX_VALUE.
            if (!imminent)
            {
                NotificationManager nm = (NotificationManager) ServiceLocator.getService(this, Context.NOTIFICATION_SERVICE, "M", "umn");
                if (nm != null)
                    nm.notify(Integer.MAX_VALUE, n);
            }
        }
        return n;
    }

    ////////////////////////////////////////////////////////////////////////

    public static String getNotificationIconName(Context c)
    {
        String iconName = "cust_notification";
        if (Kid.isKidApp(c))
            iconName = ContextStore.get(c).getProfile(0).getIcon().toString();
        return iconName;
    }

    ////////////////////////////////////////////////////////////////////////

    public static void clearNotifyFlag()
    {
        synchronized(btForcedLock)
        {
            btForcedOn = false;
        }
    }

    ////////////////////////////////////////////////////////////////////////

    private void scheduleCalendarAlarm(int calNum)
    {
        cancelCalendarAlarm(calNum);

        synchronized (calAlarmLock)
        {
            CalendarCheck cal = calendarChecks[calNum];
            if (cal == null)
                Logger.error("M", "setCalendarAlarm: no calendar for " + CalendarCheck.getName(calNum));
            else
            {
                // -1 means no upcoming time. -2 only shows a message, and no alarm is set.
                long nextTime = cal.nextTime(this);
                if (nextTime == -1)
                    Logger.debug("M", "...no next time");
                else if (nextTime == -2)
                {
                    AppUtil.showMessage(this, 1647, new Object[0]);
                }
                else
                {
                    cancelCalendarAlarm(calNum);

                    Calendar tempCal = Calendar.getInstance();
                    tempCal.setTimeInMillis(nextTime);

                    Logger.debug("M","nextcal: " + CalendarCheck.getName(calNum) + ": " + CalendarCheck.format(tempCal));

                    long timeDiff = nextTime - System.currentTimeMillis();

                    // A past time is stored as 0, which refreshCalendarAlarm treats as "skip".
                    if (timeDiff < 0)
                    {
                        Logger.error("M", "bug: trying to set cal alarm in the past, diff " + (timeDiff)); 
                        calAlarmTimes[calNum] = 0;
                    }
                    else
                    {
                        Intent intent = new Intent(this, ReceiverStaticInternal.class);
                        intent.setAction("net.ixletro.android.tasker.CALARUM");
                        intent.putExtra("csrc", calNum);
                        // Using calNum as the request code gives each calendar slot its own
                        // PendingIntent. FLAG_CANCEL_CURRENT replaces the earlier one for that
                        // slot.
                        calAlarmIntents[calNum] = PendingIntent.getBroadcast(this, calNum, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        calAlarmTimes[calNum] = nextTime;
                        refreshCalendarAlarm(calNum);
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////

    static void recordOutgoingCall(MonitorService service, boolean z)
    {
        try
        {
            // Outgoing ("type=2"), new calls, newest first. Only the first row is read.
            Cursor cursor = service.contentResolver.query(CallLog.Calls.CONTENT_URI, new String[] { "number", "date", "duration" },
                    AppUtil.buildWhereClause(new String[] { "type=2", "new=1" }), null, "date DESC");
            if (cursor == null)
                Logger.warn("M", "recordOutgoingCall: null cursor from CallLog");
            else
            {
                if (cursor.moveToFirst())
                {
                    String number = cursor.getString(0);
                    long date = cursor.getLong(1);
                    TaskerVariables.storeVarByIndex(service, 15, number);
                    TaskerVariables.storeVarByIndex(service, 13, String.valueOf(cursor.getLong(2)));
                    TaskerVariables.storeVarByIndex(service, 12, CalendarCheck.formatDate(service, CalendarCheck.fromMillis(date)));
                    TaskerVariables.storeVarByIndex(service, 16, CalendarCheck.formatTime(CalendarCheck.fromMillis(date)));
                    String name = ContactUtils.lookupField(service.contentResolver, number, "display_name");
                    // Falls back to the number when the contact has no display name.
                    TaskerVariables.storeVarByIndex(service, 14, !TextUtils.isEmpty(name) ? name : number);
                }
                cursor.close();
            }
        }
        catch (NullPointerException e)
        {
            Logger.error("M", "recordOutgoingCall", e);
        }
    }

    ////////////////////////////////////////////////////////////////////////

    private boolean hasPendingMessage(int what)
    {
        // False before a handler exists.
        return handler != null && handler.hasMessages(what);
    }

    ////////////////////////////////////////////////////////////////////////

    public static String getCellId()
    {
        return currentKey;
    }

    ////////////////////////////////////////////////////////////////////////

    private void clearFlags(String why)
    {
        Logger.debug("M", "clear flags (" + why + ")");

        // Clearing also marks flags uninitialised, so they have to be recomputed before use.
        Arrays.fill(monitorEnabled, false);

        for (Map.Entry am : (Set<Map.Entry>) accelerometerMonitors.entrySet())
            ((AccelerometerMonitor) am.getValue()).setActive(false);

        for (Map.Entry cfm : (Set<Map.Entry>) shakeMonitors.entrySet())
            ((ShakeMonitor) cfm.getValue()).setActive(false);

        activationsByCode.clear();

        Arrays.fill(btEnabledFlags, false);

        activeFeatureFlags = 0;
        accessTypes = 0;

        flagsInitialized = false;
    }

    ////////////////////////////////////////////////////////////////////////

    private void updateStaticReceiver(boolean restart)
    {
        // The receiver stays enabled while Kid is active, regardless of restart.
        if (Kid.isKidApp(this))
        {
            ReceiverStaticInternal.setEnabled(true);
        }
        else
        {
            if (AppUtil.useStaticReceivers())
                ReceiverStaticInternal.setEnabled(restart);
            else
                ActivityResolver.setComponentEnabled(this, ReceiverStaticInternal.class.getName(), restart);
        }
    }

    private static final int[] codeValues = {-1, 110, 30, 30, 150, 100, 80, 80, 50, 10, 10, 140, 160, 105, 105, 105, 105, 105,
            105, 120, 40, 107, 145, 125, 103, 104, 122, 123, 142, 143, 40, 106, 2, 10, 175, 180, 80, 12, 185, 161};
    /**
     * Each label's position is its index into btEnabledFlags and into found_btlevel in updateFlags: 0
     * WIFI-EN, 1 BT-EN, 2 and 3 pairing, 4 and 5 unknown devices, 6 APP-SERV, 7 APP-FORE.
     */
    private static final String[] stateLabels = {"WIFI-EN", "BT-EN", "BT-PAIR", "BT-LE-PAIR", "BT-UNKNOWN", "BT-LE-UNKNOWN",
            "APP-SERV", "APP-FORE"};
    private List primaryList;
    private List secondaryList;
    private List tertiaryList;
    private long primaryTime = -2L;
    private long secondaryTime = -2L;

    /**
     * Queues an empty handler message whose what is the plugin type code, delayed by that type's
     * lastCheckTimes entry. Returns true if a timer was already pending or is queued now, and
     * false only when the handler refuses the message. Codes 0 and 5 skip the "already started"
     * log; code 0 also skips the start log.
     */
    boolean startTimer(int code)
    {
        long thisCheckTime;
        boolean ok = true;

        thisCheckTime = lastCheckTimes[code];
        if (hasPendingMessage(code))
        {
            if (code != 0 && code != 5)
            {
                Logger.info("M", "timer already started: " + pluginTypeLabels[code]);
            }
        }
        else
        {
            if (code != 0)
            {
                Logger.info("M", "start timer: " + pluginTypeLabels[code] + " " + thisCheckTime + "ms");
            }
            if (!this.handler.sendEmptyMessageDelayed(code, thisCheckTime))
            {
                Logger.warn("M", "timer start failed, gulp");
                ok = false;
            }
        }

        return ok;
    }

    /**
     * The cell signal level is kept in cellSignalLevel and the service state in cellServiceState
     * (both written by PhoneEventHandler). Both are volatile, read without stateLock, and -1 until
     * set.
     */
    public static int getCellSignal()
    {
        return cellSignalLevel;
    }

    public static int getCellServiceState()
    {
        return cellServiceState;
    }

    private void updateFlags(String caller)
    {
        Logger.info("M", "update flags (" + caller + ")");

        // found_cpos mirrors monitorEnabled index for index, and found_btlevel mirrors btEnabledFlags.
        // Both are reset per profile and merged only after all of that profile's items are read.
        boolean[] found_cpos = new boolean[monitorEnabled.length];
        boolean[] found_btlevel = new boolean[stateLabels.length];

        int profile_id;
        Iterator it;

        it = this.monitorRegistry.getProfileIds().iterator();

        // All global flags are reset first because the loop below only ever sets them to true or
        // ORs bits in. Without the reset, flags from a profile that is no longer active would stay
        // set.
        clearFlags("updateFlags");

        long delayLong;
        long next_delay_min = Long.MAX_VALUE;

        while (it.hasNext())
        {
            profile_id = ((Integer) it.next()).intValue();

            ContextData profile = this.monitorRegistry.getProfile(profile_id);

            // A recently triggered profile that is not suspended, and no longer active (an active
            // one keeps its monitors so that its end is seen), contributes no flags this pass.
            // Only the shortest remaining delay across such profiles is kept, for the cooldown
            // alarm.
            if (wasTriggeredRecently(profile) && !profile.isSuspended() && !containsProfile(profile, activeProfiles))
            {
                // defer this one until its cooldown has passed
                delayLong = profile.getNextDelay(((Long) activePluginTimes.get(Integer.valueOf(profile_id))).longValue());

                if (delayLong < next_delay_min)
                {
                    next_delay_min = delayLong;
                }
            }
            // every enabled profile needs its monitors, also while its contexts don't hold yet
            else if (profile.isEnabled())
            {
                Arrays.fill(found_cpos, false);
                Arrays.fill(found_btlevel, false);

                int feature_flags = 0;
                int profileAccessTypes = 0;

                for (int slot=4; slot <= 6; slot++)
                {
                    if (profile.hasContext(slot))
                    {
                        ActivationState state = (ActivationState) profile.getContext(slot);
                        if (state.getCode() == 105)
                        {
                            if (state.getArg(2).isTrue())
                            {
                                found_cpos[8] = true;
                            }
                        }
                    }
                }

                if (profile.hasContext(1))
                {
                    ContextValue context = (ContextValue) profile.getContext(1);
                    if (context.isSatisfied(this))
                    {
                        found_cpos[4] = true;
                    }
                }

                for (int slot=4; slot <= 6; slot++)
                {
                    // Order matters: a disabled entry clears only the positions listed after its
                    // own one, and its own position stays set. A disabled type 103 (position 13)
                    // clears position 0 alone; a disabled type 120 (position 0, last in the list)
                    // clears nothing.
                    int[] typesint = {14, 19, 21, 12, 16, 17, 13, 0};

                    if (profile.hasContext(slot))
                    {
                        ActivationState state = (ActivationState) profile.getContext(slot);
                        int type = state.getCode();
                        int codepos;
                        if (type == 125)
                        {
                            codepos = 12;
                        } else if (type == 103)
                        {
                            codepos = 13;
                        } else if (type == 180)
                        {
                            codepos = 19;
                        } else if (type == 185)
                        {
                            codepos = 21;
                        } else if (type == 104)
                        {
                            codepos = 16;
                        } else if (type == 106)
                        {
                            codepos = 17;
                        } else if (type == 147)
                        {
                            codepos = 14;
                        } else if (type == 120)
                        {
                            codepos = 0;
                        } else
                        {
                            codepos = -1;
                        }
                        if (codepos != -1)
                        {
                            found_cpos[codepos] = true;
                            if (!state.isEnabled())
                            {
                                // a disabled entry clears the flags that come after it in typesint
                                boolean found_disabled = false;
                                int k = 0;

                                while (true)
                                {
                                    if (k >= typesint.length)
                                    {
                                        break;
                                    }
                                    int pos = typesint[k];
                                    if (pos == codepos)
                                    {
                                        found_disabled = true;
                                    }
                                    else if (found_disabled)
                                    {
                                        found_cpos[pos] = false;
                                    }
                                    k++;
                                }
                            }
                        }
                    }
                }

                if (profile.hasContext(7))
                {
                    EventInstance event = (EventInstance) profile.getContext(7);
                    int code = event.getCode();
                    // Codes 3000 and 3001 need an entry for this profile id in
                    // accelerometerMonitors or shakeMonitors; a missing entry throws
                    // NullPointerException on the setActive call.
                    if (code == 3000) {
                        found_cpos[0] = true;
                        ((AccelerometerMonitor) this.accelerometerMonitors.get(Integer.valueOf(profile_id))).setActive(true);
                    } else if (code == 3001)
                    {
                        found_cpos[15] = true;
                        ((ShakeMonitor) this.shakeMonitors.get(Integer.valueOf(profile_id))).setActive(true);
                    } else if (EventSpecs.getCategoryCode(code) == 30) {
                        found_cpos[7] = true;
                    } else if (code == 2003)
                    {
                        found_cpos[9] = true;
                    } else if (code == 7 && AppUtil.getSdkVersion() < Build.VERSION_CODES.KITKAT) {
                        found_cpos[14] = true;
                    } else {
                        profileAccessTypes |= EventSpecs.getRequiredFlags(event);
                    }
                }

                if (profile.hasContext(3))
                {
                    ContextProfile pro = (ContextProfile) profile.getContext(3);

                    if (pro.usesGps())
                    {
                        if (!pro.isEnabled()) {
                            // Each full wipe on a disabled item discards everything set by checks
                            // earlier in this pass, while later checks still add theirs. Moving a
                            // block therefore changes which flags survive.
                            Arrays.fill(found_cpos, false);
                        }
                        found_cpos[1] = true;
                    }
                }

                for (int slot=4; slot <= 6; slot++)
                {
                    if (profile.hasContext(slot))
                    {
                        ActivationState state = (ActivationState) profile.getContext(slot);
                        if (state.getCode() == 170)
                        {
                            if (!state.isEnabled()) {
                                Arrays.fill(found_cpos, false);
                            }
                            if (state.getArg(5).isTrue()) {
                                found_btlevel[0] = true;
                            }
                            found_cpos[3] = true;
                        }
                    }
                }

                if (profile.hasContext(3))
                {
                    ContextProfile pro = (ContextProfile) profile.getContext(3);

                    if (pro.usesNetwork())
                    {
                        if (!pro.isEnabled() && !pro.usesGps())
                        {
                            Arrays.fill(found_cpos, false);
                            Arrays.fill(found_btlevel, false);
                        }
                        // When the profile also uses GPS, position 1 was set at the GPS check,
                        // but the type 170 loop in between may have wiped it. In that case the
                        // network position 2 is not set either.
                        if (!pro.usesGps() || found_cpos[1]) {
                            found_cpos[2] = true;
                        }
                    }
                }

                for (int slot=4; slot <= 6; slot++)
                {
                    if (profile.hasContext(slot))
                    {
                        ActivationState state = (ActivationState) profile.getContext(slot);
                        if (state.getCode() == 4)
                        {
                            if (!state.isEnabled())
                            {
                                Arrays.fill(found_cpos, false);
                                Arrays.fill(found_btlevel, false);
                            }

                            if (state.getArg(6).isTrue())
                            {
                                found_btlevel[1] = true;
                            }
                            boolean might_have_macs = state.getArg(3).isTrue();
                            boolean might_have_names = state.getArg(4).isTrue();
                            if (might_have_macs)
                            {
                                found_btlevel[2] = true;
                            }
                            if (might_have_names)
                            {
                                found_btlevel[3] = true;
                            }

                            if (state.getArg(5).isTrue())
                            {
                                if (might_have_macs)
                                {
                                    found_btlevel[4] = true;
                                }
                                if (might_have_names)
                                {
                                    found_btlevel[5] = true;
                                }
                            }

                            found_cpos[20] = true;

                        }
                    }
                }

                if (profile.hasContext(0))
                {
                    ContextVars var = (ContextVars) profile.getContext(0);

                    if (!var.isEnabled())
                    {
                        Arrays.fill(found_cpos, false);
                        Arrays.fill(found_btlevel, false);
                    }
                    found_btlevel[6] = var.getValue();
                    found_btlevel[7] = var.isSet();
                    found_cpos[5] = true;
                }

                for (int slot=4; slot <= 6; slot++)
                {
                    if (profile.hasContext(slot))
                    {
                        ActivationState state = (ActivationState) profile.getContext(slot);
                        if (state.getCode() == 7)
                        {
                            if (!state.isEnabled())
                            {
                                Arrays.fill(found_cpos, false);
                                Arrays.fill(found_btlevel, false);
                            }
                            feature_flags |= 1;
                            if (PhoneStateListenerCommon.wantAndHaveNewAPI(this))
                            {
                                feature_flags |= 0x400;
                            }
                            else
                            {
                                feature_flags |= 0x10;
                            }
                        }
                    }
                }

                for (int slot=4; slot <= 6; slot++)
                {
                    if (profile.hasContext(slot)) {
                        ActivationState state = (ActivationState) profile.getContext(slot);
                        if (state.getCode() == 5) {
                            if (!state.isEnabled()) {
                                Arrays.fill(found_cpos, false);
                                Arrays.fill(found_btlevel, false);
                                // From here on a disabled item also zeroes the feature and alarm
                                // bits gathered for this profile; the earlier wipes leave those
                                // bits alone.
                                feature_flags = 0;
                                profileAccessTypes = 0;
                            }
                            found_cpos[6] = true;
                        }
                    }
                }

                // Item 1 is checked twice. A satisfied value sets position 4 early, where later
                // wipes can still remove it; an unsatisfied one sets it here, after most wipes.
                if (profile.hasContext(1)) {
                    ContextValue context_value = (ContextValue) profile.getContext(1);

                    if (!context_value.isSatisfied(this)) {
                        if (!context_value.isEnabled()) {
                            Arrays.fill(found_cpos, false);
                            Arrays.fill(found_btlevel, false);
                            feature_flags = 0;
                            profileAccessTypes = 0;
                        }
                        found_cpos[4] = true;
                    }
                }
                if (profile.hasContext(2)) {
                    DayCondition time_instance = (DayCondition) profile.getContext(2);
                    if (!time_instance.isEnabled()) {
                        Arrays.fill(found_cpos, false);
                        Arrays.fill(found_btlevel, false);
                        feature_flags = 0;
                        profileAccessTypes = 0;
                    }
                    found_cpos[4] = true;
                }

                for (int slot=4; slot <= 6; slot++)
                {
                    if (profile.hasContext(slot)) {
                        ActivationState state = (ActivationState) profile.getContext(slot);
                        int code = state.getCode();
                        // Catch-all for item types not handled by the loops above: any such item
                        // that is disabled wipes all flags and bits gathered so far for this
                        // profile.
                        if (!(code == 170 || code == 4 || code == 5 || code == 105 || code == 7 || code == 120 || code == 125 || code == 103 || code == 104 || code == 180 || code == 185 || code == 106 || code == 147) && !state.isEnabled()) {
                            Arrays.fill(found_cpos, false);
                            Arrays.fill(found_btlevel, false);
                            profileAccessTypes = 0;
                            feature_flags = 0;
                        }
                        if (code == 107) {
                            found_cpos[9] = true;
                        } else if (code == 145) {
                            feature_flags |= (0x100 | 1);
                        }
                    }
                }

                // remember globally

                for (int i = 0; i < this.monitorEnabled.length; i++) {
                    if (found_cpos[i]) {
                        this.monitorEnabled[i] = true;
                    }
                }

                // Profiles with a type 4 or type 170 item are indexed under that type after their
                // flags are merged.
                if (found_cpos[20]) {
                    indexContextsByCode(profile, 4);
                }

                if (found_cpos[3]) {
                    indexContextsByCode(profile, 170);
                }

                if (!found_cpos[0] && this.accelerometerMonitors.containsKey(Integer.valueOf(profile_id))) {
                    ((AccelerometerMonitor) this.accelerometerMonitors.get(Integer.valueOf(profile_id))).setActive(false);
                }
                if (!found_cpos[15] && this.shakeMonitors.containsKey(Integer.valueOf(profile_id))) {
                    ((ShakeMonitor) this.shakeMonitors.get(Integer.valueOf(profile_id))).setActive(false);
                }

                // btEnabledFlags only accumulate across profiles; a false found here never clears a
                // flag another profile set.
                for (int i = 0; i < this.btEnabledFlags.length; i++) {
                    this.btEnabledFlags[i] = this.btEnabledFlags[i] || found_btlevel[i];
                }

                // Without Bluetooth LE support, BT-LE-PAIR (3) and BT-LE-UNKNOWN (5) are forced
                // off even if a profile asked for them.
                if (!BluetoothHelper.hasBluetoothLe(getPackageManager())) {
                    this.btEnabledFlags[3] = false;
                    this.btEnabledFlags[5] = false;
                }

                this.activeFeatureFlags |= feature_flags;
                this.accessTypes |= profileAccessTypes;
            }
        }
        // Variables that are in use also switch on monitors, so these run even when no profile
        // needs them.
        if (TaskerVariables.isFlagged(46) || this.monitorRegistry.hasProfile(22)) {
            this.monitorEnabled[5] = true;
        }

        if (TaskerVariables.isFlagged(100)) {
            this.accessTypes |= AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        }

        if (TaskerVariables.isFlagged(61)) {
            this.accessTypes |= AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        }

        if (TaskerVariables.isOutgoingCallFlagged()) {
            this.monitorEnabled[9] = true;
        }

        if (TaskerVariables.isClipFlagged()) {
            this.monitorEnabled[18] = true;
        }

        if (TaskerVariables.isNetworkRangeFlagged() && AppUtil.getSdkVersion() < Build.VERSION_CODES.KITKAT) {
            this.monitorEnabled[14] = true;
        }

        if (TaskerVariables.isFlagged(18)) {
            this.activeFeatureFlags |= 0x100;
            this.activeFeatureFlags |= 1;
        }

        if (TaskerVariables.isFlagged(17) || TaskerVariables.isFlagged(76)) {
            this.activeFeatureFlags |= 1;
            if (PhoneStateListenerCommon.wantAndHaveNewAPI(this)) {
                this.activeFeatureFlags |= 0x400;
            } else {
                this.activeFeatureFlags |= 0x10;
            }
        }

        if (TaskerVariables.isFlagged(19)) {
            this.activeFeatureFlags |= 1;
        }

        if (TaskerVariables.isFlagged(48)) {
            this.monitorEnabled[13] = true;
        }

        if (TaskerVariables.isFlagged(63)) {
            this.monitorEnabled[16] = true;
        }

        if (TaskerVariables.isFlagged(83)) {
            this.monitorEnabled[19] = true;
        }

        if (TaskerVariables.isFlagged(43)) {
            this.monitorEnabled[21] = true;
        }
        if (TaskerVariables.isFlagged(57)) {
            this.monitorEnabled[17] = true;
        }
        // Both aggregate tests run after all bits from profiles and variables are merged.
        if (this.accessTypes > 0) {
            this.monitorEnabled[11] = true;
        }
        if (this.activeFeatureFlags > 0) {
            this.monitorEnabled[10] = true;
        }

        logMonitorState("updateFlags/" + caller);

        // No alarm is set when no profile was deferred (the minimum is still Long.MAX_VALUE) or
        // when the shortest delay is zero or negative.
        if (next_delay_min < Long.MAX_VALUE && next_delay_min > 0)
        {
            // The 100 ms margin makes the alarm land after the cooldown has ended; a delay of 4900
            // ms schedules it 5000 ms from now.
            long adjustedDelay = next_delay_min + 100L;
            this.cancelCooldownAlarm();

            Logger.info("M", "set cooldown alarm for " + adjustedDelay + "ms");

            Intent intent = new Intent(this, ReceiverStaticInternal.class);
            intent.setAction("net.ixletro.android.tasker.COOLORUM");
            // FLAG_CANCEL_CURRENT replaces any earlier pending broadcast with request code 0 and
            // this action, so only one cooldown alarm is live. RTC_WAKEUP takes wall-clock time
            // and wakes the device.
            this.cooldownAlarm = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            this.alarmManager.set(AlarmManager.RTC_WAKEUP, adjustedDelay + System.currentTimeMillis(), this.cooldownAlarm);
        }

        // Set only after the flags and any cooldown alarm are in place.
        this.flagsInitialized = true;
    }

    /**
     * Sets the USB handler component and USBHandler's own flag to the same value, and only when
     * code 150 is tracked. The value is true while the monitor is running, so that attaching and
     * detaching a device both reach the monitor.
     */
    private void updateUsbHandler(boolean monitor_stopped)
    {
        if (isProfileTracked(150))
        {
            boolean enable_handler = !monitor_stopped;

            final String className = USBHandler.class.getName();
            ActivityResolver.setComponentEnabled(this, className, enable_handler);

            USBHandler.setEnabled(this, enable_handler);
        }
    }

    /**
     * Returns true only if a message for this code was pending. removeMessages drops every queued
     * message with that code, not just one.
     */
    private boolean stopTimer(int code)
    {
        boolean found;

        if (hasPendingMessage(code))
        {
            Logger.info("M", "stop timer: " + pluginTypeLabels[code]);
            this.handler.removeMessages(code);
            found = true;
        }
        else
        {
            found = false;
        }
        return found;
    }

    private static long lastCheckMillis = -1L;
    static volatile int currentIndex = -1;
    static Map pluginValues = new HashMap<>();
    static Map pluginStates = new HashMap<>();
    long orientationSampleInterval;
    private long lastSecondaryCheck = -2L;
    private Set previousApps = null;
    private long queueProcessTime = 0L;
    long lastProcessEndTime = 0L;
    int retryCount = 0;

    /**
     * After profile data changed (a profile was toggled, or new data is to be read): the store is
     * marked changed (and written at once with save), the enabled-profile names are republished
     * and the variables the profiles use are rescanned, with their receivers.
     */
    private void updateContextState(boolean save) {
        monitorRegistry.setChanged(save);
        publishActiveSet();
        rescanVars(true);
    }

    /** Rechecks the given profiles (every profile when ids is null). */
    private void checkAllConditions(Set ids, List links) {
        handleChangedProfiles(ids == null ? new HashSet(monitorRegistry.getProfileIds()) : ids, links);
    }

    /**
     * The end of a shutdown, after the exit tasks of the active profiles ran: the profiles are no
     * longer counted as active (so onDestroy doesn't run their exit tasks again) and pending
     * records are written out before the power goes.
     */
    private void finishShutdown() {
        activeProfiles.clear();
        refreshQueuedEvents();
        AppUtil.flushRecords(this, true);
    }

    /**
     * Start of a user-absent period: a pending release of the previous period's wakelock (timer
     * 8) is cancelled, so it can't cut this period's checks short.
     */
    private void prepareUserAbsentCheck() {
        stopTimer(8);
    }

    /**
     * After the clock, date or time zone changed: the time contexts forget their computed
     * trigger times and the day contexts match the new date.
     */
    private void resetEventState() {
        for (Object o : monitorRegistry.getContexts()) {
            ContextData profile = (ContextData) o;
            if (profile.hasContext(1))
                ((ContextValue) profile.getContext(1)).reset();
            if (profile.hasContext(2))
                ((DayCondition) profile.getContext(2)).refreshMatch();
        }
    }

    /**
     * The reset request (eventType 9987) starts the service when needed; a service that is
     * switched off in the preferences stops itself instead, and one already running takes the
     * saved data as a fresh start would.
     */
    private static void resetState(MonitorService service, int startId) {
        if (!isEnabled(service))
            stopServiceSafely(service);
        else if (startId > 1)
            service.restart();
    }

    /** Handles a broadcast action handed in directly, as a system event for every profile. */
    private void handleAction(String action, Bundle extras) {
        Intent intent = new Intent();
        intent.putExtra("eventAct", action);
        if (extras != null)
            intent.putExtra("eventExt", extras);
        handleSystemEvent(intent);
    }

    void processInbox(int startId) {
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
                    dispatchPluginEdit(intent.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"), new Bundle());
                    break;
                case 9983:
                    updateContextState(true);
                    monitorRegistry.reload(false);
                    checkAllConditions((Set) null, (List) null);
                    break;
                case 9984:
                    updateEnabledIds();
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
                                handleProfileState(profile);
                            } else {
                                profile.setDisabled(true);
                                // Disabling also clears the active state, so the profile does not
                                // stay active while disabled.
                                profile.setActiveState(0);
                                recordProfilesActive();
                            }
                            // Only the toggled profile is rechecked, after the monitor set has
                            // been recomputed and applied.
                            Set set = new HashSet<>();
                            set.add(profileId);
                            updateContextState(true);
                            updateFlags("profileToggle");
                            checkMonitorStates();
                            handleChangedProfiles(set, null);
                        }
                        break;
                    }
                case 9987:
                    resetState(this, startId);
                    break;
                case 9988:
                    {
                        int source = intent.getIntExtra("csrc", -1);
                        if (source == -1) {
                            Logger.error("M", "received calendar alarm intent without source spec");
                            break;
                        }
                        Logger.debug("M", "cal alarm ding: " + CalendarCheck.getName(source));
                        handleCalendarAlarm(source);
                        break;
                    }
                case 9989:
                    runExternalTask(intent.getBundleExtra("eventExt"));
                    break;
                case 9990:
                    {
                        String signature = CalendarCheck.getSignature();
                        // An empty signature always forces a recheck. Otherwise a recheck happens
                        // only when the signature differs from the one seen last time.
                        if (signature.length() == 0 || !lastTimeSignature.equals(signature)) {
                            onChronChange();
                        }
                        lastTimeSignature = signature;
                        break;
                    }
                case 9991:
                    resetEventState();
                    onChronChange();
                    break;
                case 9992:
                    resetEventState();
                    onChronChange();
                    break;
                case 9995:
                    // restart() is skipped on the first start command (startId 1).
                    if (startId > 1) {
                        restart();
                    }
                    break;
                case 9996:
                    handleSystemEvent(intent);
                    break;
                case 9997:
                    // The profiles of all app contexts are rechecked only when checkAppContexts
                    // reports a change for the given class.
                    if (checkAppContexts(intent.getStringExtra("cls"))) {
                        handleChangedProfiles(appContexts.keySet(), null);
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
                                checkRunningApps();
                            }
                            checkStates(true, new int[]{170, 5, 3, 120, 107, 7, 4});
                            queryAllStatePlugins();
                            if (isSomeFeatureEnabled()) {
                                Logger.debug("M", "start user-absent cell check");
                                clipboardEnabled = true;
                                LocationManager manager = getLocationManagerLocal();
                                if (manager != null) {
                                    // Only one workaround alert may be registered at a time. A
                                    // leftover one is removed before a new one may be added.
                                    if (alarmIntent != null) {
                                        Logger.debug("M", "hmm, still have cell workaround intent... removing it");
                                        manager.removeProximityAlert(alarmIntent);
                                    }
                                    if (prefs.getBoolean("workForLoc", false)) {
                                        Logger.debug("M",
                                                "startUserAbsentCellCheck: register a proximity alarm for cell workaround");
                                        // Any earlier intent with the same action is replaced, and
                                        // the new one can be sent at most once.
                                        alarmIntent = PendingIntent.getService(this, -1, new Intent("xaskdn29021sn1naa"),
                                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
                                        // The radius is so large that any fix falls inside it, so
                                        // the alert is only used to get location activity going.
                                        // It expires 500 ms after the interval stored in
                                        // lastCheckTimes[9].
                                        manager.addProximityAlert(0.0, 0.0, 1.7014117E38F, lastCheckTimes[9] + 500L, alarmIntent);
                                    }
                                }
                                CellLocation.requestLocationUpdate();
                                startTimer(9);
                            }
                            // Each provider is always removed first and then restarted only if it
                            // is still needed. This way a provider that is no longer wanted stops,
                            // and one that is still wanted is never registered twice.
                            stopLocationUpdates("gps");
                            if (monitorEnabled[1] && locationManager.isProviderEnabled("gps")) {
                                startLocationUpdates("gps");
                            }
                            stopLocationUpdates("network");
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
                                if (hasActiveRequests() && !setUserAbsentWakelock(true)) {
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

        Logger.debug("M", "needed pstate-types: " + activeFeatureFlags + " access-types: " + accessTypes);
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
                            lastGpsStartTime = 0L;
                    }

                    stopLocationUpdates();

                    rescaleDecayingTimers();
                    rescaleBluetoothDevices();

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

                    rescaleDecayingTimers();
                    rescaleBluetoothDevices();

                    // check=true: the alarm is only started if needsTimeRefresh(false) says
                    // updates are still needed.
                    startUserAbsentAlarm(true);
                }
            }
        }
    }

    private void handleCalendarAlarm(int calSpec) {
        Logger.debug("M", "handle cal alarm: " + CalendarCheck.getName(calSpec));

        setStateFlag(5, true);

        scheduleCalendarAlarm(calSpec);
    }

    /**
     * cachedValues maps a timestamp in ms to an event string. Each call keeps at most one entry
     * per string and drops any entry older than six hours (21,600,000 ms).
     */
    private static void recordRecentEvent(String event) {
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
                if (savedValue.equals(event) || (thisMillis - savedMillis) > 21600000L)
                    pruneList.add(savedMillis);
            }

            for (Long pruneMillis : pruneList)
                cachedValues.remove(pruneMillis);

            // The key is the time of insertion. Two calls in the same millisecond share a key, so
            // the later string replaces the earlier one.
            cachedValues.put(System.currentTimeMillis(), event);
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
            if (shakeListener != null) {
                sensorManager.unregisterListener(shakeListener);
                shakeListener = null;
            }

            monitorActive[15] = false;

            if (start) {
                shakeListener = new ShakeListener(this);

                if (
                        sensorManager.registerListener(
                                shakeListener,
                                accelSensor,
                                SensorManager.SENSOR_DELAY_GAME
                        )
                ) {
                    monitorActive[15] = true;
                } else {
                    Logger.error("M", "no accelerometer sensor, or couldn't enable");
                    shakeListener = null;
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

        for (Iterator i = timeContexts.values().iterator(); !found && i.hasNext(); )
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
                Logger.debug("M", "cancel cal alarm: " + CalendarCheck.getName(calSpec));
                alarmManager.cancel(calAlarmIntents[calSpec]);
                calAlarmIntents[calSpec] = null;
                calAlarmTimes[calSpec] = 0L;
            }
        }
    }

    /**
     * When an existing listener is removed, the stored values in slot 19 are cleared too. When the
     * monitor is off, orientationSampleInterval is set to Long.MAX_VALUE. A successful start restores it from
     * accelSampleInterval.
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
                    orientationSampleInterval = accelSampleInterval;
                } else {
                    Logger.error("M", "no accelerometer sensor, or couldn't enable");
                    accelListener = null;
                }
            } else
                orientationSampleInterval = Long.MAX_VALUE;
        }
    }

    /**
     * Pending message 0 on the old handler is removed before the handler is dropped, so it cannot
     * arrive after the monitor has stopped.
     */
    private void setProximityMonitor(boolean start) {
        if (sensorManager != null) {
            if (proxListener != null) {
                sensorManager.unregisterListener(proxListener);
                proxListener = null;
            }

            if (proximityHandler != null) {
                proximityHandler.removeMessages(0);
                proximityHandler = null;
            }
            monitorActive[12] = false;

            if (start) {
                proximityHandler = new ProximityHandler(this);
                proxListener = new ProximityListener(this);

                if (sensorManager.registerListener(proxListener,
                        proxSensor,
                        SensorManager.SENSOR_DELAY_NORMAL)
                        ) {
                    monitorActive[12] = true;
                } else {
                    Logger.error("M", "no proximity sensor, or couldn't enable");
                    proxListener = null;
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
            if (lightListener != null) {
                sensorManager.unregisterListener(lightListener);
                lightListener = null;
            }

            monitorActive[13] = false;

            if (start) {
                lightListener = new LightListener(this);

                if (sensorManager.registerListener(lightListener,
                        lightSensor,
                        SensorManager.SENSOR_DELAY_NORMAL)
                        ) {
                    monitorActive[13] = true;
                } else {
                    Logger.error("M", "no light sensor, or couldn't enable");
                    lightListener = null;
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
            if (tempListener != null) {
                sensorManager.unregisterListener(tempListener);
                tempListener = null;
            }

            monitorActive[19] = false;

            if (start) {
                tempListener = new TemperatureListener(this);

                if (sensorManager.registerListener(tempListener,
                        tempSensor,
                        SensorManager.SENSOR_DELAY_NORMAL)
                        ) {
                    monitorActive[19] = true;
                } else {
                    Logger.error("M", "no temp sensor, or couldn't enable");
                    tempListener = null;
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
    void restartMonitor(int monitor) {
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
                    scheduleNextAlarm();
                    break;

                case 5:
                    // Restarting app monitoring resets all foreground-app tracking under
                    // stateLock, so the next timer tick compares against a clean state.
                    synchronized (stateLock) {
                        activeClassName = "";
                        activePackageName = "";
                        currentActivity = null;
                        currentBssid = "";
                        counter = 0;
                        appWatchActive = false;
                        activeKeys = null;
                    }
                    startTimer(0);
                    break;

                case 6:
                    setCalibrating(true);
                    break;

                case 7:
                    // Watching is stopped before fileWatchers is rebuilt and started again
                    // afterwards, so watches never refer to a stale list.
                    setFileWatching(false);
                    fileWatchers.clear();
                    collectFileArgs();
                    setFileWatching(true);
                    break;

                case 8:
                    AppUtil.setAppMonitor(this, true);
                    break;

                case 9:
                    setCallLogObserver(true);
                    break;

                case 10:
                    setPhoneListening(true);
                    break;

                case 11:
                    MyAccessibilityService.setAccessTypes(accessTypes);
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
                    if (lastSmsTime == -2L) {
                        lastSmsTime = -1L;
                        checkMessages(false);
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
                    setMagneticMonitor(true);
                    break;

                case 18:
                    setClipListener(true);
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
            if (humidityListener != null) {
                sensorManager.unregisterListener(humidityListener);
                humidityListener = null;
            }

            monitorActive[21] = false;

            if (start) {
                humidityListener = new HumidityListener(this);

                if (sensorManager.registerListener(humidityListener,
                        humiditySensor,
                        SensorManager.SENSOR_DELAY_NORMAL)
                        ) {
                    monitorActive[21] = true;
                } else {
                    Logger.error("M", "no humdity sensor, or couldn't enable");
                    humidityListener = null;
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

	static long wifiEnableEndMillis;
	private String cellId = null;
	private long lastMmsTime = -2;

	/**
	 * Does nothing unless the monitor is marked active, and always clears the mark afterward.
	 * profileIdx must be 0 to 21, the size of monitorActive.
	 */
	private void stopMonitor(int profileIdx) {
		if (monitorActive[profileIdx]) {
			Logger.debug("M", sensorTypeNames[profileIdx] + ": monitor stop");
			switch (profileIdx) {
				case 0:
					setOrientationMonitor(false);
					break;
				case 1:
					stopLocationUpdates("gps");
					stopTimer(1);
					break;
				case 2:
					stopTimer(2);
					stopLocationUpdates("network");
					break;
				case 3:
					stopTimer(3);
					stopWifiScan(true);
					break;
				case 4:
					cancelTimeAlarm();
					break;
				case 5:
					stopTimer(0);
					break;
				case 6:
					setCalibrating(false);
					break;
				case 7:
					setFileWatching(false);
					// Stop the watchers before clearing, since setFileWatching only reaches the
					// watchers still in fileWatchers.
					fileWatchers.clear();
					break;
				case 8:
					AppUtil.setAppMonitor(this, false);
					break;
				case 9:
					setCallLogObserver(false);
					break;
				case 10:
					setPhoneListening(false);
					break;
				case 11:
					MyAccessibilityService.setAccessTypes(0);
					break;
				case 12:
					setProximityMonitor(false);
					break;
				case 13:
					setLightMonitor(false);
					break;
				case 14:
					setSmsObserver(false);
					break;
				case 15:
					setShakeMonitor(false);
					break;
				case 16:
					setPressureMonitor(false);
					break;
				case 17:
					setMagneticMonitor(false);
					break;
				case 18:
					setClipListener(false);
					break;
				case 19:
					setTemperatureMonitor(false);
					break;
				case 20:
					stopTimer(11);
					stopBtScan(true);
					break;
				case 21:
					setHumidityMonitor(false);
					break;
				default:
					Logger.error("M", "bad monitor: " + profileIdx);
					break;
			}
			monitorActive[profileIdx] = false;
		}
	}

	private void setMagneticMonitor(boolean start) {
		if (sensorManager == null)
			Logger.warn("M", "no sensor manager");
		else if (magnetSensor == null) {
			Logger.warn("M", "no default magnetic sensor");
		} else {
			// Any earlier listener is unregistered first, so enabling twice never leaves two
			// listeners registered.
			if (magnetListener != null) {
				sensorManager.unregisterListener(magnetListener);
				magnetListener = null;
			}
			// monitorActive[17] turns true only after a successful registration. If either the
			// manager or the sensor is missing, the flag is left untouched.
			monitorActive[17] = false;
			if (start) {
				magnetListener = new MagneticSensorListener(this);
				if (sensorManager.registerListener(magnetListener, magnetSensor, SensorManager.SENSOR_DELAY_NORMAL))
					monitorActive[17] = true;
				else {
					Logger.error("M", "no magnetic sensor, or couldn't enable");
					magnetListener = null;
				}
			}
		}
	}

	private void restart() {
		Logger.debug("M", "RESTART");
		tidyUp();
		loadTimeouts(true, true);
		handler = new RestartTask(this);
		// Keep the old profile list and registry now, because initialize(false) replaces
		// monitorRegistry and the loop below needs both the old and the new data.
		LinkedList oldProfiles = activeProfiles;
		ContextStore oldRegistry = monitorRegistry;
		locationManager = null;
		if (initialize(false)) {
			Iterator codes = activeCodes.keySet().iterator();
			do {
				if (!codes.hasNext())
					break;
				int code = ((Integer) codes.next()).intValue();
				if (StateTable.isCondition(code)) {
					Iterator profileIds = ((List) activeCodes.get(code)).iterator();
					while (profileIds.hasNext()) {
						int profileId = ((Integer) profileIds.next()).intValue();
						// Carry activation over only for profiles present in both registries,
						// active in both, and with the same edit time. An edited profile starts
						// its activation afresh.
						if (oldRegistry.hasProfile(profileId)) {
							ContextData oldProfile = oldRegistry.getProfile(profileId);
							ContextData newProfile = monitorRegistry.getProfile(profileId);
							if (newProfile.isActive() && oldProfile.isActive() && newProfile.getEditTime() == oldProfile.getEditTime()) {
								// carry the activation state of matching contexts over from the old data
								for (int slot = 4; slot <= 6; slot++)
									if (newProfile.hasContext(slot) && oldProfile.hasContext(slot)) {
										ActivationState oldState = (ActivationState) oldProfile.getContext(slot);
										ActivationState newState = (ActivationState) newProfile.getContext(slot);
										int oldCode = oldState.getCode();
										int newCode = newState.getCode();
										if (StateTable.isCondition(newCode)) {
											if (oldCode == newCode) {
												newState.setActive(oldState.isActive());
												Logger.debug("M", "profile " + newProfile.getName() + "/stype " + slot + ": take over " + oldState.isActive() + " activation from old data");
											}
										} else
											continue;
									}

							}
						}
					}
				}
			} while (true);
			// These steps run only when initialize succeeds. The queued events are refreshed and
			// the restart is logged either way.
			applyContexts(oldRegistry);
			queryAllStatePlugins();
			stopUnusedProfiles(oldProfiles, oldRegistry);
			resetWifiFlags();
			handleChangedProfiles(monitorRegistry.getProfileIds(), oldProfiles);
		}
		refreshQueuedEvents();
		RunLog.log(this, prefs, RunResult.Restart);
		Logger.debug("M", "RESTART DONE");
	}

	private void setFileWatching(boolean start) {
		Iterator iterator = fileWatchers.iterator();
		do {
			if (!iterator.hasNext())
				break;
			FileWatcher watcher = (FileWatcher) iterator.next();
			if (start)
				watcher.startWatching();
			else
				watcher.stopWatching();
		} while (true);
	}

	/**
	 * Expires present devices whose age is strictly greater than maxAge and reports whether any
	 * expired. With maxAge = 5, age 6 expires and age 5 stays. Devices that are not present are
	 * skipped.
	 */
	private static boolean checkTimeouts(int maxAge) {
		boolean expired = false;
		Iterator iterator = btConnections.values().iterator();
		do {
			if (!iterator.hasNext())
				break;
			DeviceRecord device = (DeviceRecord) iterator.next();
			if (device.isPresent()) {
				int age = device.getAge();
				if (age > maxAge) {
					Logger.debug("M", device.getName() + ": timeout, age " + age + ">" + maxAge);
					expired = true;
					device.expire();
				}
			}
		} while (true);
		return expired;
	}

	private void clearCheckTimes(int code) {
		// A code with no recorded activations is a no-op.
		if (activationsByCode.containsKey(Integer.valueOf(code))) {
			for (Iterator iterator = ((LinkedList) activationsByCode.get(Integer.valueOf(code))).iterator(); iterator.hasNext();) {
				ActivationState state = (ActivationState) iterator.next();
				Logger.debug("M", "clear check time for code " + code);
				state.clearCheckTime();
			}
		}
	}

	/**
	 * wifiConnected marks a connected wifi network (type 1), mobileConnected a connected mobile
	 * network (type 0), wimaxConnected a connected type 6 (4G) network and ethernetConnected a
	 * connected ethernet network (type 9). A missing or disconnected network leaves all four at
	 * zero or false.
	 */
	private void recordNetworkState(boolean trigger) {
		ConnectivityManager connectivitymanager;
		NetworkInfo networkinfo;
		boolean haveWifiInfo = false;
		connectivitymanager = (ConnectivityManager) ServiceLocator.getService(this, "connectivity", "M", "hnce");
		if (connectivitymanager != null) {
			byte wifiConnected;
			byte wimaxConnected;
			boolean ethernetConnected;
			byte mobileConnected;
			try {
				networkinfo = connectivitymanager.getActiveNetworkInfo();
			} catch (Exception exception) {
				Logger.warn("M", "networkConnectEvent: getNetInfo: " + exception.toString());
				networkinfo = null;
			}
			if (networkinfo == null) {
				wifiConnected = 0;
				wimaxConnected = 0;
				mobileConnected = 0;
				ethernetConnected = false;
			} else {
				boolean connected = networkinfo.isConnected();
				int type = networkinfo.getType();
				switch (type) {
					case ConnectivityManager.TYPE_WIFI:
						Logger.debug("M", "wifi connection, major type: " + type + " connected: " + connected);
						wifiConnected = 1;
						wimaxConnected = 0;
						mobileConnected = 0;
						ethernetConnected = false;
						if (connected)
							break;
						wifiConnected = 0;
						wimaxConnected = 0;
						mobileConnected = 0;
						ethernetConnected = false;
						break;

					case ConnectivityManager.TYPE_MOBILE:
						Logger.debug("M", "mobile net connection, major type: " + type + " connected: " + connected);
						wifiConnected = 0;
						wimaxConnected = 0;
						mobileConnected = 1;
						ethernetConnected = false;
						if (connected)
							break;
						wifiConnected = 0;
						wimaxConnected = 0;
						mobileConnected = 0;
						ethernetConnected = false;
						break;

					case ConnectivityManager.TYPE_WIMAX:
						Logger.debug("M", "4G net connection, major type: " + type + " connected: " + connected);
						wifiConnected = 0;
						wimaxConnected = 1;
						mobileConnected = 0;
						ethernetConnected = false;
						if (connected)
							break;
						wifiConnected = 0;
						wimaxConnected = 0;
						mobileConnected = 0;
						ethernetConnected = false;
						break;

					case ConnectivityManager.TYPE_ETHERNET:
						Logger.debug("M", "ethernet connection, major type: " + type + " connected: " + connected);
						wifiConnected = 0;
						wimaxConnected = 0;
						mobileConnected = 0;
						ethernetConnected = false;
						if (connected)
							ethernetConnected = true;
						break;

					default:
						wifiConnected = 0;
						wimaxConnected = 0;
						mobileConnected = 0;
						ethernetConnected = false;
						break;
				}
			}
			if (isProfileTracked(110)) {
				// 4 while on 4G, else derived from the telephony network type
				int mobileType = 4;
				if (wimaxConnected == 0) {
					if (mobileConnected != 0) {
						TelephonyManager telephonymanager = (TelephonyManager) ServiceLocator.getService(this, "phone", "M", "gmnt");
						if (telephonymanager != null) {
							// Telephony network types 0, 1, 2 and 4 (unknown, GPRS, EDGE, CDMA)
							// give 1; 8, 9 and 10 (HSDPA, HSUPA, HSPA) give 3; 13 (LTE) gives 4;
							// every other type gives 2.
							switch (telephonymanager.getNetworkType()) {
								case TelephonyManager.NETWORK_TYPE_UNKNOWN:
								case TelephonyManager.NETWORK_TYPE_GPRS:
								case TelephonyManager.NETWORK_TYPE_EDGE:
								case TelephonyManager.NETWORK_TYPE_CDMA:
									mobileType = 1;
									break;

								case TelephonyManager.NETWORK_TYPE_HSDPA:
								case TelephonyManager.NETWORK_TYPE_HSUPA:
								case TelephonyManager.NETWORK_TYPE_HSPA:
									mobileType = 3;
									break;

								case TelephonyManager.NETWORK_TYPE_LTE:
									mobileType = 4;
									break;

								default:
									mobileType = 2;
									break;
							}
						} else {
							// With no telephony manager the type can't be read, so report 0 as if
							// there were no mobile data.
							mobileType = 0;
						}
					} else {
						mobileType = 0;
					}
				}
				Logger.debug("M", "record mobile data state: " + mobileType);
				setIntStateTrigger(1, mobileType, trigger);
			}
			if (isProfileTracked(161)) {
				Logger.debug("M", "record ether state: " + ethernetConnected);
				setBooleanState(39, ethernetConnected, trigger);
			}
			if (isProfileTracked(160)) {
				ArrayList arraylist;
				if (wifiConnected != 0 && wifiManager != null) {
					WifiInfo wifiinfo = wifiManager.getConnectionInfo();
					if (wifiinfo == null) {
						Logger.warn("M", "no wifi connection info");
						arraylist = null;
					} else {
						// The list order is SSID, BSSID, then the formatted IP address. A null
						// list means there is no wifi connection.
						arraylist = new ArrayList();
						arraylist.add(wifiinfo.getSSID());
						arraylist.add(wifiinfo.getBSSID());
						arraylist.add(AppUtil.formatIpAddress(wifiinfo.getIpAddress()));
						Logger.debug("M", "have wifi connection info: " + wifiinfo.getSSID());
					}
				} else {
					arraylist = null;
				}
				StringBuilder stringbuilder = (new StringBuilder()).append("record wifi connection state: ");
				if (arraylist != null) {
					haveWifiInfo = true;
				} else {
					haveWifiInfo = false;
				}
				Logger.debug("M", stringbuilder.append(haveWifiInfo).toString());
				setStateList(12, arraylist, trigger);
			}
		}
	}

	private void recordKeyboardState(boolean trigger) {
		Configuration configuration = getResources().getConfiguration();
		// Any other value leaves the keyboard state unchanged.
		if (configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
			setBooleanState(8, false, trigger);
		else
		if (configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
			setBooleanState(8, true, trigger);
	}

	private static String[] getCachedRow(int id) {
		// May return null, because rows of stateValues stay unallocated until set. id must be below
		// 40.
		return stateValues[id];
	}
	
	final void stopWifiScan(boolean redisable) {
		Logger.debug("M", "stop wifi scan");
		stopTimer(5);
		stopTimer(7);
		wifiScanState = 0;
		if (wifiLock != null) {
			try {
				wifiLock.release();
			} catch (SecurityException securityexception) {
				Logger.debugException("M", "releaseWifiLock: " + securityexception.toString(), securityexception);
			}
			// Cleared even if release threw, so the next startWifiScan creates a fresh lock.
			wifiLock = null;
		}
		if (redisable)
			redisableWifi();
		tryIdleDisable();
	}
	
	final void stopBtScan(boolean redisable) {
		Logger.debug("M", "stop BT scan");
		stopTimer(12);
		stopTimer(13);
		btScanState = 0;
		if (BluetoothHelper.isScanning())
			BluetoothHelper.stopScan(this);
		if (redisable)
			redisableBt();
		tryIdleDisable();
	}

	/**
	 * Returns true while a scan is in progress. If wifi is already scanning, nothing changes and
	 * the result is true. If the wifi state is 4 (unknown), no lock is taken and no scan is
	 * requested.
	 */
	private boolean startWifiScan(boolean enable) {
		boolean enableWifi = false;
		if (wifiManager == null) {
			Logger.error("M", ResourceStrings.getString(this, 985, new Object[0]));
		} else {
		if (wifiScanState != 0) {
			Logger.debug("M", "start wifi scan: already scanning");
		} else {
		clearCheckTimes(170);
		int wifiState = wifiManager.getWifiState();
		if (wifiState == WifiManager.WIFI_STATE_UNKNOWN) {
			Logger.debug("M", "startWifiScan: wifi state unknown, continuing anyway");
		} else {
		if (wifiLock == null)
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "Tasker.MonitorService");
		else
			Logger.warn("M", "already had wifiLock...");
		if (wifiLock == null)
			Logger.warn("M", "failed to acquire wifi lock");
		else
		if (wifiLock.isHeld())
			Logger.warn("M", "already held wifi lock");
		else {
			// Not reference counted, so the single release in stopWifiScan frees the lock however
			// often acquire ran.
			wifiLock.setReferenceCounted(false);
			wifiLock.acquire();
		}
		enableWifi = enable;
		// Only wifi state 1 (disabled) or 2 (enabling) can be switched on. Any other state goes
		// straight to a scan request.
		if (enableWifi && wifiState != WifiManager.WIFI_STATE_DISABLED && wifiState != WifiManager.WIFI_STATE_ENABLING) {
			Logger.debug("M", "skip wifi enable, not currently DISABLED or ENABLING");
			enableWifi = false;
		}
		if (enableWifi) {
			int apState;
			if (NetworkHelper.isWifiTetherSupported(this))
				apState = WifiApHelper.getApState(wifiManager);
			else
				apState = 1;
			Logger.debug("M", "wifi enable: tether state: " + apState);
			// Tether states 2 and 3 are the ones the log names as enabling or enabled.
			if (apState == 2 || apState == 3) {
				Logger.debug("M", "skip wifi enable, wifi tether enabl(ed|ing)");
				enableWifi = false;
			}
		}
		if (enableWifi) {
			boolean enabling;
			if (wifiState == WifiManager.WIFI_STATE_ENABLING)
				enabling = true;
			else
				enabling = false;
			boolean started;
			if (enabling || wifiManager.setWifiEnabled(true))
				started = true;
			else
				started = false;
			enableWifi = started;
			if (enableWifi) {
				wifiScanState = 1;
				// Set only when this call itself turned wifi on. If wifi was already enabling, the
				// flag stays as it was.
				if (!enabling)
					synchronized (wifiForcedLock) {
						wifiForcedOn = true;
					}
				wifiEnableStartMillis = System.currentTimeMillis();
				wifiEnableEndMillis = 0L;
				startTimer(5);
			} else {
				Logger.warn("M", "failed to start wifi enable process");
			}
		}
		// While wifi is still being turned on (state 1), the scan request is deferred until timer
		// 5 fires. Otherwise it is requested at once.
		if (wifiScanState != 1)
			startWifiScan();
		}
		}
		}
		return wifiScanState != 0;
	}

	private void setCalibrating(boolean start) {
		// Null slots are skipped. On start, the alarm is scheduled every time but a check is
		// started only if it isn't already running.
		for (int i = 0; i < CalendarCheck.count(); i++)
		if (calendarChecks[i] != null) {
			if (start) {
				Logger.debug("M", "startCal: " + CalendarCheck.getName(i) + ": " + start);
				scheduleCalendarAlarm(i);
				if (!calendarChecks[i].isRunning())
					calendarChecks[i].start(new CalibrationCallback(this, i), this);
			} else {
				Logger.debug("M", "stopCal: " + CalendarCheck.getName(i) + ": " + start);
				cancelCalendarAlarm(i);
				calendarChecks[i].stop();
			}
		}
	}
	
	private void resetWifiFlags() {
		// snapshot the flags between updateFlags and clearFlags, then restore them
		updateFlags("setWifiEnableFlag"); 
		boolean[] savedFlags = Arrays.copyOf(btEnabledFlags, btEnabledFlags.length);
		clearFlags("setWifiEnableFlag");
		btEnabledFlags = Arrays.copyOf(savedFlags, savedFlags.length);
	}

	private void checkMms(boolean dispatch) {
		if (!AppUtil.isAdminUser(this))
			Logger.debug("M", "skipping MMS check for non-admin user (crash workaround)");
		else {
			Uri uri;
			Cursor cursor;
			try {
				uri = Uri.parse("content://mms/inbox");
				cursor = contentResolver.query(uri, new String[]{
						"_id", "date", "sub"
				}, "read=0", null, "_id");
			} catch (Exception exception) {
				Logger.debugException("M", "query MMS inbox", exception);
				cursor = null;
			}
			if (cursor == null)
				Logger.warn("M", "checkMMS: null cursor");
			else {
				while (cursor.moveToNext()) {
					int mmsId = cursor.getInt(0);
					Cursor addrCursor;
					try {
						Uri addrUri = Uri.parse((new StringBuilder()).append("content://mms/").append(mmsId).append("/addr").toString());
						addrCursor = contentResolver.query(addrUri, new String[]{
								"address"
						}, null, null, null);
					} catch (Exception exception) {
						Logger.debugException("M", "query MMS detail", exception);
						addrCursor = null;
					}
					if (addrCursor == null) {
						Logger.warn("M", (new StringBuilder()).append("no cursor getting address for MMS ID ").append(mmsId).toString());
						continue;
					}
					// Only the first address row is used.
					if (addrCursor.moveToNext()) {
						// The MMS date column is in seconds, so it is scaled to milliseconds. For
						// example, 1000 s becomes 1,000,000 ms.
						long time = 1000L * cursor.getLong(1);
						String subject = cursor.getString(2);
						if (subject == null)
							subject = "";
						String sender = addrCursor.getString(0);
						recordMms(1, sender, subject, time);
						// lastMmsTime only grows, so a broadcast goes out at most once for each
						// newer message. Every unread message is still recorded.
						if (time > lastMmsTime) {
							lastMmsTime = time;
							if (dispatch)
								sendSmsBroadcast(this, 1, sender, subject);
						}
					} else
						Logger.debug("M", (new StringBuilder()).append("no cursor entry getting address for MMS ID ").append(mmsId).toString());
					addrCursor.close();
				}
				cursor.close();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		// Orientation is recorded only when profile code 122 is tracked.
		if (isProfileTracked(122))
			setIntStateTrigger(26, configuration.orientation, true);
		IntentDispatcher.handleConfigChange(this);
	}

	@Override
	public void onCreate() {
		boolean flag = true;
		super.onCreate();
		runningInstance = this;
		RunResult result = RunResult.StartFail;
		// The service only starts for the kid app or when autobackup.xml exists. Otherwise it
		// stops itself without initializing.
		if (Kid.isKidApp(this) || AppUtil.hasFile(this, "autobackup.xml")) {
			byte slot = 13;
			CrashReporter.install(this, "MonCreate");
			TaskerThread.register("M");
			prefs = getSharedPreferences(PrefKeys.MAIN, 0);
			Settings.init(prefs, AppUtil.getVariant(this));
			// the state and action names the checks and external calls use
			StateTable.initNames(this);
			ActionSpecs.initNames(this);
			// the installed plug-ins the stored contexts and tasks name
			PluginRegistry.initPlugins(this);
			ContextHolder.set(getBaseContext());
			resources = getResources();
			// Reset int state slots 13 to 18 to 0 without firing triggers.
			do {
				if (slot > 18)
					break;
				setIntStateTrigger(slot, 0, false);
				slot++;
			} while (true);
			loadTimeouts(true, true);
			handler = new RestartTask(this);
			lastTimeSignature = CalendarCheck.getSignature();
			clearQueuedEvents();
			NotificationHelper.createChannel(this);
			startForegroundNotification();
			setAlarmsEnabled(((PowerManager) ServiceLocator.getService(this, "power", "M", "initSS")).isScreenOn());
			// accelEnabled is false when auto start is off or the feature is restricted.
			if (!autoStartEnabled || FeatureCheck.isRestricted(this))
				flag = false;
			accelEnabled = flag;
			Logger.debug("M", "init");
			alarmManager = (AlarmManager) ServiceLocator.getService(this, "alarm", "M", "initManagers");
			wifiManager = (WifiManager) ServiceLocator.getService(this, "wifi", "M", "initManagers");
			if (alarmManager == null) {
				Logger.error("M", "no alarm manager, exiting");
				flag = false;
			} else {
				contentResolver = getContentResolver();
				if (contentResolver == null)
					Logger.warn("M", "no content resolver, can't change system settings");
				if (getPackageManager() != null)
					flag = true;
				else {
					Logger.error("M", "no package manager, exiting");
					flag = false;
				}
			}
			if (flag && initialize(true)) {
				Arrays.fill(monitorActive, false);

				checkTimeouts(5);
				SharedPreferences locationPrefs = getSharedPreferences(PrefKeys.LOCATIONS, 0);
				SharedPreferences.Editor editor = locationPrefs.edit();
				// Keys are integer ids. A non-numeric key throws NumberFormatException. Entries
				// whose id is no longer in locationMap are removed. Others are loaded only when no
				// last location is already held.
				Iterator iterator = locationPrefs.getAll().entrySet().iterator();
				do {
					if (!iterator.hasNext())
						break;
					java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
					String key = (String) entry.getKey();
					int id = (new Integer(key)).intValue();
					if (locationMap.containsKey(Integer.valueOf(id))) {
						if (!lastLocations.containsKey(Integer.valueOf(id))) {
							Location location = LocationCodec.decode((String) entry.getValue());
							if (location != null)
								lastLocations.put(Integer.valueOf(id), location);
						}
					} else
						editor.remove(key);
				} while (true);
				// Commit once, after all removals are queued.
				editor.commit();
				Logger.debug("M", "initial match checks");
				queryAllStatePlugins();
				Logger.debug("M", "initial match checks: done");
				resetWifiFlags();
				fireStateCheckEvents();
				Logger.debug("M", "onCreate: handleProfileChanges");
				handleChangedProfiles(monitorRegistry.getProfileIds(), null);
				Logger.debug("M", "reshow overlay scenes");
				IntentDispatcher.reshowOverlays(this);
				Logger.debug("M", "created");
				if (AppUtil.needsDelayedStart())
					(new Handler()).postDelayed(new DelayedStartTask(this), 12000L);
				// Stays StartFail when a manager is missing or initialize fails.
				result = RunResult.Start;
			}
			RunLog.log(this, AppUtil.getPrefs(this), result);
		} else {
			Log.d("M", "not starting, no config");
			stopServiceSafely(this);
		}
	}

	@Override
	public void onDestroy() {
		Logger.warn("M", "ondesotry");
		runningInstance = null;
		Logger.debug("M", "onDestroy");
		// eventQueue is non-null only after initialization, so profiles are released and exit
		// tasks run only if the service got that far.
		if (eventQueue != null) {
			tidyUp();
			ContextData contextdata;
			for (Iterator iterator = activeProfiles.iterator(); iterator.hasNext(); contextdata.deactivate())
				contextdata = (ContextData) iterator.next();

			executeTasks(monitorRegistry, activeProfiles, true, false);
		}
		removeCellListener();
		clearQueuedEvents();
		// true also removes the foreground notification.
		stopForeground(true);
		super.onDestroy();
		RunLog.log(this, AppUtil.getPrefs(this), RunResult.Stop);
		if (CrashLogger.hasEntries("M"))
			CrashLogger.save(this, "M");
		Logger.debug("M", "onDestroy done");
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		Logger.warn("M", "low memory reported");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleStartIntent(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Passes the start id, not the flags, on to handleStartIntent.
		return handleStartIntent(intent, startId);
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		if (AppUtil.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
			Logger.debug("M", "task removed, send dummy activity intent");
			try {
				Intent dummyactivity = new Intent(this, net.ixletro.android.tasker.DummyActivity.class);
				// Required to start an activity from a service context.
				dummyactivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(dummyactivity);
			} catch (Exception exception) {
				Logger.errorException("M", "onTaskRemoved: JB workaround", exception);
			}
		}
	}
}
