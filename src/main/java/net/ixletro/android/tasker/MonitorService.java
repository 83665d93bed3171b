package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import java.util.ArrayList;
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

	static long lastCheckTime;
	static long recheckTime;

	private static Map sharedValues = new HashMap();
	private static String lastMessage = "";
	private static long lastCheckTime3 = -1L;

	static boolean dockConnected = false;

	static volatile int currentState = -1;
	static volatile String currentKey = null;
	private static String currentCellId = "";
	static volatile int currentState2 = -1;

	private static volatile Map cachedValues = new HashMap();
	private static final Object stateLock = new Object();
	private static volatile String activeClassName = "";
	private static volatile String activePackageName = "";

	static Map lastLocations = new HashMap();

	private static Map activeProviders = new HashMap();

	private static Boolean enabledLock = false;

	static Map lastPluginValues = new HashMap();

	static Map decayingTimers = new HashMap();

	private static Boolean btForcedOn = false;
	static Map bluetoothDevices = new HashMap();

	private static Map codeMap = new HashMap();

	private static final int[] colorPalette = new int[] {
		0, -16777216, -10066330, -5592406, -1, -3407872, -30720, -10053376, -16737844,
		-8947849
	};

	static String [][] stateValues = new String[40][];

	private static String lastBtScanError = null;
	private static String lastBtAddress = null;
	private static boolean wifiScanPending = false;

	private static final int [] eventCodes =		{-1, 110, 30, 30, 150,
													 100, 80, 80, 50, 10,
													 10, 140, 160, 105, 105,
													 105, 105, 105, 105, 120,
													  40, 107, 145, 125, 103,
													 104, 122, 123, 142, 143,
													  40, 106, 2, 10, 175,
													 180, 80, 12, 185, 161};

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

	// indexed like pluginTypeLabels; the timeout entries hold durations in ms
	static final long [] lastCheckTimes = new long[pluginTypeLabels.length];
	static Map activePluginTimes = new HashMap();

	private static final String [] sensorTypeNames = new String [] {
		"ACC", "LOC-GPS", "LOC-NET", "WIFI", "TIME",
		"APP", "CAL", "FOBS", "MBUT", "CLOG",
		"PSTATE", "ACCESS", "PROX", "LIGHT", "SMS",
		"SHAKE", "PRESSURE", "MAGNET", "CLIP", "TEMP",
		"BT", "HUMIDITY"
	};

	private static final String [] stateLabels = new String [] {
		"WIFI-EN",
		"BT-EN",
		"BT-PAIR",
		"BT-LE-PAIR",
		"BT-UNKNOWN",
		"BT-LE-UNKNOWN",
		"APP-SERV",
		"APP-FORE"
	};

	private static final Object btLock = new Object();

	private static LinkedList pendingEvents = new LinkedList();

	private static boolean autoStartEnabled = true;

	static boolean accelEnabled = true;

	private static boolean keepUserAbsent = false;

	private static long lastRecheckTime = 0;

	private static Pattern cellPattern = null;

	private int activeFeatureFlags;
	private int alarmCount;
	long lastAlarmTime;
	private Handler handler;
	private Resources resources;
	SharedPreferences prefs;
	long wifiScanResultTime;
	long btScanStartTime;
	long btScanResultTime;
	private Set activeEvents;
	LinkedList eventQueue;
	long lastCellTime;
	long accelSampleInterval;
	private Set monitoredIds;
	private Map monitorsById;
	private Map profilesByCode;
	private Map conditionsByCode;
	Map locationMap;
	Map accelConditions;
	Map accelEvents;
	private Map cachedMonitorStates;
	private Map activeCodes;
	private List fileTasks;
	private LinkedList eventQueue2;
	private Map activeStates;
	private HashMap activationsByCode;
	private LinkedList activeProfiles;
	private LinkedList recentEvents;
	private List cellIdList;
	private List activeMonitorList;
	private List cellCodeList;
	private long lastCheckTime2;
	private String lastEventText = null;
	private long lastSmsTime = -2L;
	private long lastBtChange = -2L;
	private boolean appWatchActive = false;
	private String currentActivity = null;
	private String currentBssid = "";
	private Set btDevices = null;
	private Set activeKeys = null;
	private int pendingChecks = 0;
	Location lastLocation = null;
	int accelCounter = 0;
	private long lastStateTime = 0L;
	long callTime = 0L;
	private ClipboardManager.OnPrimaryClipChangedListener clipListener = null;
	private ContentChangeObserver pendingCheck = null;
	private ContentChangeObserver callLogObserver = null;
	PhoneStateListenerCommon phoneListener = null;
	private boolean clipboardEnabled = false;
	private PendingIntent alarmIntent = null;
	private boolean flagsInitialized = false;
	private boolean dimOnPending = false;
	private boolean btPaused = false;
	private BroadcastReceiver dockReceiver = null;
	int wifiScanState = 0;
	private WifiManager.WifiLock wifiLock = null;
	int btScanCount = 0;
	private Map gattConnections = null;
	int btScanState = 0;
	private BroadcastReceiver stateReceiver = null;
	private Handler btHandler = null;
	int monitorCount = 0;
	private int [] eventPriorities = new int[] {5, 1, 2, 3, 20};
	final boolean[] monitorEnabled = new boolean[22];
	final boolean[] monitorRequested = new boolean[22];
	private boolean[] stateFlags = new boolean[stateLabels.length];
	private CalendarCheck [] calendarChecks = new CalendarCheck[CalendarCheck.count()];
	private SensorEventListener accelListener = null;
	private SensorEventListener proxListener = null;
	private SensorEventListener lightListener = null;
	Handler handler2 = null;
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
	private PendingIntent [] calAlarmIntents = new PendingIntent[CalendarCheck.count()];
	private Object calAlarmLock = new Object();
	private long [] calAlarmTimes = new long[CalendarCheck.count()];
	private PendingIntent absentAlarmIntent = null;
	private Object absentLock = new Object();
	private Map pendingCalls = null;
	private Map btStateMap = null;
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
		if (cachedMonitorStates.containsKey(307)) {
			List ids = (List)cachedMonitorStates.get(307);
			for (Iterator i = ids.iterator(); i.hasNext();) {
				int id = (Integer)i.next();
				ContextData data = monitorRegistry.getContextById(id);
				if (data.isActive()) {
					EventInstance event = (EventInstance)data.getEvent(7);
					event.setHandled(true);
					if (checkInstantActivation(data, new EventInstance(307), null))
						activePluginTimes.put(id, System.currentTimeMillis());
					event.finish();
				}
			}
		}
	}

	private void checkSmsInbox(boolean dispatch) {

		Cursor cursor = null;
		long previousSmsTime = lastSmsTime;
		Logger.info("M", "update: " + dispatch + " lastSeenTime: " + getLastEventId());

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

				Logger.info("M", "THIS STAMP: "+stamp+" THIS TIME: "+getLastEventId());

				if (stamp > lastSmsTime) {
					lastSmsTime = stamp;
					if (dispatch && (AppUtil.getSdkInt() < 19)) {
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

		checkHandlers(currentActivity);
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
						if (time > lastCheckTime3) {
							sendBroadcast(new Intent("net.ixletro.android.tasker.MCALLMYUM").putExtra("num", myNumber));
							lastCheckTime3 = time;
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
				needAccel = (accelConditions.size() > 0) || (accelEvents.size() > 0) || monitorEnabled[0] || monitorEnabled[15],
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
					sensorManager = (SensorManager)ServiceUtil.getService(this, Context.SENSOR_SERVICE, "M", "css");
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

				Logger.info("M", "got sense");
			}
		}
		catch (Exception e) {
			Logger.error("M", "init: exception from accel setup: " + e.toString());
		}
	}

	final void checkMessages(boolean dispatch) {

		Logger.info("M", "----------- CHECK MS (UPD: " + dispatch + ") ------------- ");

		cellIdList.clear();
		activeMonitorList.clear();
		cellCodeList.clear();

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
			if (!(locationMap.containsKey(id) && monitorRegistry.getContextById(id).isActive()))
				badKeys.add(id);
		}

		for (Iterator i = badKeys.iterator(); i.hasNext();)
			lastLocations.remove(i.next());
	}

	static void adjustWifiTimeout(MonitorService service) {
		long adjust = 0L;
		long current = lastCheckTimes[7];
		long min = service.prefs.getLong("wip", 10L) * 1000L;
		long max = service.getMaxWifiTimeout();
		Logger.info("M", "adjustWifiTimeout: cur: " + current + "ms min: " + min + "ms max: " + max + "ms");
		if (service.wifiScanResultTime == -1L) {
			Logger.info("M", "didn't get scan result, add 2000ms");
			adjust = 2000L;
		} else {
			long sinceResult = System.currentTimeMillis() - service.wifiScanResultTime;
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
			if (pendingCheck == null) {
				pendingCheck = new ContentChangeObserver(getApplicationContext(), "SmsObserver", 10L, new SmsContentHandler(this));
				Logger.info("M", "register SMS observer: uri: content://sms");
				contentResolver.registerContentObserver(Uri.parse("content://mms-sms"), false, pendingCheck);
			} else
				Logger.warn("M", "smsObserver already started");
		} else {
			if (pendingCheck != null) {
				pendingCheck.unregister();
				contentResolver.unregisterContentObserver(pendingCheck);
				pendingCheck = null;
			}
		}

	}

	private void purgeActivePluginTimes() {

		Set purgeableIds = new HashSet();

		Set keys = activePluginTimes.keySet();
		for (Iterator i = keys.iterator(); i.hasNext();) {

			int key = (Integer)i.next();
			if (!monitorRegistry.hasContext(key)) {
				purgeableIds.add(key);
				continue;
			} else {
				long lastTime = (Long)activePluginTimes.get(key);
				if (lastTime > System.currentTimeMillis()) {
					if (monitorRegistry.getContextById(key).isRunning()) {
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
		service.setBtScanning(false);
		service.recheckMonitors(4, (int[]) null, true);
		service.onBtScanFinished();
		long current = lastCheckTimes[13];
		long min = service.prefs.getLong("bttp", 15L) * 1000L;
		long max = service.getMaxBtTimeout();
		Logger.info("M", "adjustBTTimeout: cur: " + current + "ms min: " + min + "ms max: " + max + "ms");
		if (service.btScanResultTime == -1L) {
			Logger.info("M", "didn't get scan result, add 2000ms");
			adjust = 2000L;
		} else {
			long sinceResult = System.currentTimeMillis() - service.btScanResultTime;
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

}
