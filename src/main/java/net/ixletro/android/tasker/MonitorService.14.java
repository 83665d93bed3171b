package net.ixletro.android.tasker;
import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MonitorService extends MyService {
	static long lastCheckTime, lastWifiScanTime;
	static volatile int currentState = -1, currentState2 = -1;
	static volatile String currentKey = null;
	static String[][] stateValues = new String[40][];
	static final long[] lastCheckTimes = new long[pluginTypeLabels.length];
	static Map activePluginTimes = new HashMap();
	private static boolean autoStartEnabled = true;
	static boolean accelEnabled = true;
	private static Map valueMap = new HashMap();
	private static String lastMessage = "";
	private static String currentCellId = "";
	private static volatile Map cachedValues = new HashMap();
	private static final Object stateLock = new Object();
	private static volatile String activeClassName = "", activePackageName = "";
	static Map lastLocations = new HashMap();
	private static Map activeProviders = new HashMap();
	private static Boolean enabledLock = false;
	private static Map codeMap = new HashMap();
	private static boolean wifiScanPending = false;
	private Sensor magnetSensor = null;
	private CalendarCheck[] calendarChecks = new CalendarCheck[CalendarCheck.getCount()];
	private String cellId = null, customNotificationTitle = null;
	private boolean[] btEnabledFlags = new boolean[stateLabels.length];
	private boolean appWatchActive = false;
	private SensorEventListener gyroListener = null;
	SensorManager sensorManager = null;
	private ContentChangeObserver callLogObserver = null;
	private long lastEventTime = -2, lastMmsTime = -2;
	LinkedList eventQueue;
	private ClipboardManager.OnPrimaryClipChangedListener clipListener = null;
	SharedPreferences prefs;
	private AlarmManager alarmManager = null;
	ContentResolver contentResolver = null;
	LocationManager locationManager = null;
	WifiManager wifiManager = null;
	private Handler handler;
	ContextStore monitorRegistry = null;
	Map locationMap;
	private String currentBssid = "";
	private WifiManager.WifiLock wifiLock = null;
	int wifiScanState = 0;
	int btScanCount = 0, btScanState = 0;
	long lastAlarmTime, btScanStartTime, btScanEndTime;
	final boolean[] monitorActive = new boolean[22];
	private Set btDevices = null;
	private LinkedList activeProfiles;
	private List fileTasks;
	private Set activeKeys = null;
	private int counter = 0;
	Location lastLocation = null;
	int accelCounter = 0;
	private long lastUpdateTime, lastStateTime = 0;
	private Resources resources;
	private Map activeCodes;
	private HashMap activationsByCode;
	private List activeMonitorList, cellIdList;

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
					stopStateMonitor();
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
					// watchers still in fileTasks.
					fileTasks.clear();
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
					MyAccessibilityService.setMonitorFlags(0);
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

	private void setMagneticMonitor(boolean flag) {
		if (sensorManager == null)
			Logger.warn("M", "no sensor manager");
		else if (magnetSensor == null) {
			Logger.warn("M", "no default magnetic sensor");
		} else {
			// Any earlier listener is unregistered first, so enabling twice never leaves two
			// listeners registered.
			if (gyroListener != null) {
				sensorManager.unregisterListener(gyroListener);
				gyroListener = null;
			}
			// monitorActive[17] turns true only after a successful registration. If either the
			// manager or the sensor is missing, the flag is left untouched.
			monitorActive[17] = false;
			if (flag) {
				gyroListener = new MagneticSensorListener(this);
				// Rate 3 is SensorManager.SENSOR_DELAY_NORMAL.
				if (sensorManager.registerListener(gyroListener, magnetSensor, 3))
					monitorActive[17] = true;
				else {
					Logger.error("M", "no magnetic sensor, or couldn't enable");
					gyroListener = null;
				}
			}
		}
	}

	private void restart() {
		Logger.debug("M", "RESTART");
		clearPendingState();
		loadTimeouts(true, true);
		handler = new RestartTask(this);
		// Keep the old profile list and registry now, because initialize(false) replaces
		// monitorRegistry and the loop below needs both the old and the new data.
		LinkedList linkedlist = activeProfiles;
		ContextStore contextstore = monitorRegistry;
		locationManager = null;
		if (initialize(false)) {
			Iterator iterator = activeCodes.keySet().iterator();
			do {
				if (!iterator.hasNext())
					break;
				int i = ((Integer) iterator.next()).intValue();
				if (StateTable.isStateCode(i)) {
					Iterator iterator1 = ((List) activeCodes.get(i)).iterator();
					while (iterator1.hasNext()) {
						int j = ((Integer) iterator1.next()).intValue();
						// Carry activation over only for profiles present in both registries,
						// active in both, and with the same edit time. An edited profile starts
						// its activation afresh.
						if (contextstore.hasProfile(j)) {
							ContextData contextdata = contextstore.getProfile(j);
							ContextData contextdata1 = monitorRegistry.getProfile(j);
							if (contextdata1.isActive() && contextdata.isActive() && contextdata1.getEditTime() == contextdata.getEditTime()) {
								// carry the activation state of matching contexts over from the old data
								for (int k = 4; k <= 6; k++)
									if (contextdata1.hasContext(k) && contextdata.hasContext(k)) {
										ActivationState activationstate = (ActivationState) contextdata.getContext(k);
										ActivationState activationstate1 = (ActivationState) contextdata1.getContext(k);
										int l = activationstate.getCode();
										int i1 = activationstate1.getCode();
										if (StateTable.isStateCode(i1)) {
											if (l == i1) {
												activationstate1.setActivation(activationstate.getActivation());
												Logger.debug("M", "profile " + contextdata1.getName() + "/stype " + k + ": take over " + activationstate.getActivation() + " activation from old data");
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
			applyContexts(contextstore);
			queryAllStatePlugins();
			stopUnusedProfiles(linkedlist, contextstore);
			resetWifiFlags();
			handleChangedProfiles(monitorRegistry.getProfileIds(), linkedlist);
		}
		refreshQueuedEvents();
		RunResult runresult = RunResult.Restart;
		SharedPreferences sharedpreferences = prefs;
		RunLog.log(this, sharedpreferences, runresult);
		Logger.debug("M", "RESTART DONE");
	}

	private void setFileWatching(boolean flag) {
		Iterator iterator = fileTasks.iterator();
		do {
			if (!iterator.hasNext())
				break;
			FileWatcher filewatcher = (FileWatcher) iterator.next();
			if (flag)
				filewatcher.startWatching();
			else
				filewatcher.stopWatching();
		} while (true);
	}

	/**
	 * Expires present devices whose age is strictly greater than i and reports whether any
	 * expired. With i = 5, age 6 expires and age 5 stays. Devices that are not present are
	 * skipped.
	 */
	private static boolean checkTimeouts(int i) {
		boolean flag = false;
		Iterator iterator = codeMap.values().iterator();
		do {
			if (!iterator.hasNext())
				break;
			DeviceRecord devicerecord = (DeviceRecord) iterator.next();
			if (devicerecord.isPresent()) {
				int j = devicerecord.getAge();
				if (j > i) {
					Logger.debug("M", devicerecord.getName() + ": timeout, age " + j + ">" + i);
					flag = true;
					devicerecord.expire();
				}
			}
		} while (true);
		return flag;
	}

	private void clearCheckTimes(int i) {
		// A code with no recorded activations is a no-op.
		if (activationsByCode.containsKey(Integer.valueOf(i))) {
			for (Iterator iterator = ((LinkedList) activationsByCode.get(Integer.valueOf(i))).iterator(); iterator.hasNext();) {
				ActivationState activationstate = (ActivationState) iterator.next();
				Logger.debug("M", "clear check time for code " + i);
				activationstate.clearCheckTime();
			}
		}
	}

	/**
	 * byte0 marks a connected wifi network (type 1), byte2 a connected mobile network (type 0),
	 * byte1 a connected type 6 network and flag3 a connected ethernet network (type 9). A missing
	 * or disconnected network leaves all four at zero or false.
	 */
	private void recordNetworkState(boolean flag) {
		ConnectivityManager connectivitymanager;
		NetworkInfo networkinfo;
		boolean flag1 = false;
		connectivitymanager = (ConnectivityManager) ServiceLocator.getSystemService(this, "connectivity", "M", "hnce");
		if (connectivitymanager != null) {
			byte byte0;
			byte byte1;
			boolean flag3;
			byte byte2;
			try {
				networkinfo = connectivitymanager.getActiveNetworkInfo();
			} catch (Exception exception) {
				Logger.warn("M", "networkConnectEvent: getNetInfo: " + exception.toString());
				networkinfo = null;
			}
			if (networkinfo == null) {
				byte0 = 0;
				byte1 = 0;
				byte2 = 0;
				flag3 = false;
			} else {
				boolean flag2 = networkinfo.isConnected();
				int i = networkinfo.getType();
				switch (i) {
					case 1:
						Logger.debug("M", "wifi connection, major type: " + i + " connected: " + flag2);
						byte0 = 1;
						byte1 = 0;
						byte2 = 0;
						flag3 = false;
						if (flag2)
							break;
						byte0 = 0;
						byte1 = 0;
						byte2 = 0;
						flag3 = false;
						break;

					case 0:
						Logger.debug("M", "mobile net connection, major type: " + i + " connected: " + flag2);
						byte0 = 0;
						byte1 = 0;
						byte2 = 1;
						flag3 = false;
						if (flag2)
							break;
						byte0 = 0;
						byte1 = 0;
						byte2 = 0;
						flag3 = false;
						break;

					case 6:
						Logger.debug("M", "4G net connection, major type: " + i + " connected: " + flag2);
						byte0 = 0;
						byte1 = 1;
						byte2 = 0;
						flag3 = false;
						if (flag2)
							break;
						byte0 = 0;
						byte1 = 0;
						byte2 = 0;
						flag3 = false;
						break;

					case 9:
						Logger.debug("M", "ethernet connection, major type: " + i + " connected: " + flag2);
						byte0 = 0;
						byte1 = 0;
						byte2 = 0;
						flag3 = false;
						if (flag2)
							flag3 = true;
						break;

					default:
						byte0 = 0;
						byte1 = 0;
						byte2 = 0;
						flag3 = false;
						break;
				}
			}
			if (isProfileTracked(110)) {
				// 4 while on 4G, else derived from the telephony network type
				int mobileType = 4;
				if (byte1 == 0) {
					if (byte2 != 0) {
						TelephonyManager telephonymanager = (TelephonyManager) ServiceLocator.getSystemService(this, "phone", "M", "gmnt");
						if (telephonymanager != null) {
							// Telephony network types 0, 1, 2 and 4 (unknown, GPRS, EDGE, CDMA)
							// give 1; 8, 9 and 10 (HSDPA, HSUPA, HSPA) give 3; 13 (LTE) gives 4;
							// every other type gives 2.
							switch (telephonymanager.getNetworkType()) {
								case 0:
								case 1:
								case 2:
								case 4:
									mobileType = 1;
									break;

								case 8:
								case 9:
								case 10:
									mobileType = 3;
									break;

								case 13:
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
				setIntStateTrigger(1, mobileType, flag);
			}
			if (isProfileTracked(161)) {
				Logger.debug("M", "record ether state: " + flag3);
				setBooleanState(39, flag3, flag);
			}
			if (isProfileTracked(160)) {
				ArrayList arraylist;
				if (byte0 != 0 && wifiManager != null) {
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
					flag1 = true;
				} else {
					flag1 = false;
				}
				Logger.debug("M", stringbuilder.append(flag1).toString());
				setStateList(12, arraylist, flag);
			}
		}
	}

	private void recordKeyboardState(boolean flag) {
		Configuration configuration = getResources().getConfiguration();
		// 2 is HARDKEYBOARDHIDDEN_YES and 1 is HARDKEYBOARDHIDDEN_NO. Any other value leaves the
		// keyboard state unchanged.
		if (configuration.hardKeyboardHidden == 2)
			setBooleanState(8, false, flag);
		else
		if (configuration.hardKeyboardHidden == 1)
			setBooleanState(8, true, flag);
	}

	private static String[] getCachedRow(int i) {
		// May return null, because rows of stateValues stay unallocated until set. i must be below
		// 40.
		return stateValues[i];
	}
	
	final void stopWifiScan(boolean flag) {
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
		if (flag)
			redisableWifi();
		tryIdleDisable();
	}
	
	final void stopBtScan(boolean flag) {
		Logger.debug("M", "stop BT scan");
		stopTimer(12);
		stopTimer(13);
		btScanState = 0;
		if (BluetoothHelper.isScanning())
			BluetoothHelper.stopScan(this);
		if (flag)
			redisableBluetooth();
		tryIdleDisable();
	}

	/**
	 * Returns true while a scan is in progress. If wifi is already scanning, nothing changes and
	 * the result is true. If the wifi state is 4 (unknown), no lock is taken and no scan is
	 * requested.
	 */
	private boolean startWifiScan(boolean flag) {
		boolean flag1 = false;
		if (wifiManager == null) {
			Logger.error("M", ResourceStrings.getString(this, 985, new Object[0]));
		} else {
		if (wifiScanState != 0) {
			Logger.debug("M", "start wifi scan: already scanning");
		} else {
		clearCheckTimes(170);
		int i = wifiManager.getWifiState();
		if (i == 4) {
			Logger.debug("M", "startWifiScan: wifi state unknown, continuing anyway");
		} else {
		if (wifiLock == null)
			wifiLock = wifiManager.createWifiLock(2, "Tasker.MonitorService");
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
		flag1 = flag;
		// Only wifi state 1 (disabled) or 2 (enabling) can be switched on. Any other state goes
		// straight to a scan request.
		if (flag1 && i != 1 && i != 2) {
			Logger.debug("M", "skip wifi enable, not currently DISABLED or ENABLING");
			flag1 = false;
		}
		if (flag1) {
			int j;
			if (TetherCheck.isSupported(this))
				j = TetherUtil.getWifiApState(wifiManager);
			else
				j = 1;
			Logger.debug("M", "wifi enable: tether state: " + j);
			// Tether states 2 and 3 are the ones the log names as enabling or enabled.
			if (j == 2 || j == 3) {
				Logger.debug("M", "skip wifi enable, wifi tether enabl(ed|ing)");
				flag1 = false;
			}
		}
		if (flag1) {
			boolean flag2;
			if (i == 2)
				flag2 = true;
			else
				flag2 = false;
			boolean flag3;
			if (flag2 || wifiManager.setWifiEnabled(true))
				flag3 = true;
			else
				flag3 = false;
			flag1 = flag3;
			if (flag1) {
				wifiScanState = 1;
				// Set only when this call itself turned wifi on. If wifi was already enabling, the
				// flag stays as it was.
				if (!flag2)
					synchronized (enabledLock) {
						enabledLock = true;
					}
				lastCheckTime = System.currentTimeMillis();
				lastWifiScanTime = 0L;
				startTimer(5);
			} else {
				Logger.warn("M", "failed to start wifi enable process");
			}
		}
		// While wifi is still being turned on (state 1), the scan request is deferred until timer
		// 5 fires. Otherwise it is requested at once.
		if (wifiScanState != 1)
			requestWifiScan();
		}
		}
		}
		return wifiScanState != 0;
	}

	private void setCalibrating(boolean flag) {
		// Null slots are skipped. On start, the alarm is scheduled every time but a check is
		// started only if it isn't already running.
		for (int i = 0; i < CalendarCheck.getCount(); i++)
		if (calendarChecks[i] != null) {
			if (flag) {
				Logger.debug("M", "startCal: " + CalendarCheck.getName(i) + ": " + flag);
				scheduleCalendarAlarm(i);
				if (!calendarChecks[i].isRunning())
					calendarChecks[i].start(new CalibrationCallback(this, i), this);
			} else {
				Logger.debug("M", "stopCal: " + CalendarCheck.getName(i) + ": " + flag);
				cancelCalendarAlarm(i);
				calendarChecks[i].stop();
			}
		}
	}
	
	private void resetWifiFlags() {
		// snapshot the flags between updateFlags and clearFlags, then restore them
		updateFlags("setWifiEnableFlag"); 
		boolean[] aflag = btEnabledFlags;
		int i = aflag.length;
		boolean[] aflag1 = Arrays.copyOf(aflag, i);
		clearFlags("setWifiEnableFlag");
		btEnabledFlags = Arrays.copyOf(aflag1, i);
	}

	private void checkMms(boolean flag) {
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
					int i = cursor.getInt(0);
					Cursor cursor1;
					try {
						Uri uri1 = Uri.parse((new StringBuilder()).append("content://mms/").append(i).append("/addr").toString());
						cursor1 = contentResolver.query(uri1, new String[]{
								"address"
						}, null, null, null);
					} catch (Exception exception1) {
						Logger.debugException("M", "query MMS detail", exception1);
						cursor1 = null;
					}
					if (cursor1 == null) {
						Logger.warn("M", (new StringBuilder()).append("no cursor getting address for MMS ID ").append(i).toString());
						continue;
					}
					// Only the first address row is used.
					if (cursor1.moveToNext()) {
						// The MMS date column is in seconds, so it is scaled to milliseconds. For
						// example, 1000 s becomes 1,000,000 ms.
						long l1 = 1000L * cursor.getLong(1);
						String s = cursor.getString(2);
						if (s == null)
							s = "";
						String s1 = cursor1.getString(0);
						recordMms(1, s1, s, l1);
						// lastMmsTime only grows, so a broadcast goes out at most once for each
						// newer message. Every unread message is still recorded.
						if (l1 > lastMmsTime) {
							lastMmsTime = l1;
							if (flag)
								sendSmsBroadcast(this, 1, s1, s);
						}
					} else
						Logger.debug("M", (new StringBuilder()).append("no cursor entry getting address for MMS ID ").append(i).toString());
					cursor1.close();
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
		RunResult runresult = RunResult.StartFail;
		// The service only starts for the kid app or when autobackup.xml exists. Otherwise it
		// stops itself without initializing.
		if (Kid.isKidApp(this) || AppUtil.hasFile(this, "autobackup.xml")) {
			byte byte0 = 13;
			CrashReporter.install(this, "MonCreate");
			TaskerThread.register("M");
			prefs = getSharedPreferences(PrefKeys.MAIN, 0);
			Settings.init(prefs, AppUtil.getVariant(this));
			ContextHolder.set(getBaseContext());
			resources = getResources();
			// Reset int state slots 13 to 18 to 0 without firing triggers.
			do {
				if (byte0 > 18)
					break;
				setIntStateTrigger(byte0, 0, false);
				byte0++;
			} while (true);
			loadTimeouts(true, true);
			handler = new RestartTask(this);
			lastMessage = CalendarCheck.getSummary();
			clearQueuedEvents();
			startForegroundNotification();
			setAlarmsEnabled(((PowerManager) ServiceLocator.getSystemService(this, "power", "M", "initSS")).isScreenOn());
			// accelEnabled is false when auto start is off or the feature is restricted.
			if (!autoStartEnabled || FeatureCheck.isRestricted(this))
				flag = false;
			accelEnabled = flag;
			Logger.debug("M", "init");
			alarmManager = (AlarmManager) ServiceLocator.getSystemService(this, "alarm", "M", "initManagers");
			wifiManager = (WifiManager) ServiceLocator.getSystemService(this, "wifi", "M", "initManagers");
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
				SharedPreferences sharedpreferences = getSharedPreferences(PrefKeys.LOCATIONS, 0);
				SharedPreferences.Editor editor = sharedpreferences.edit();
				// Keys are integer ids. A non-numeric key throws NumberFormatException. Entries
				// whose id is no longer in locationMap are removed. Others are loaded only when no
				// last location is already held.
				Iterator iterator = sharedpreferences.getAll().entrySet().iterator();
				do {
					if (!iterator.hasNext())
						break;
					java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
					String s = (String) entry.getKey();
					int j = (new Integer(s)).intValue();
					if (locationMap.containsKey(Integer.valueOf(j))) {
						if (!lastLocations.containsKey(Integer.valueOf(j))) {
							Location location = ContextProfile.parseLocation((String) entry.getValue());
							if (location != null)
								lastLocations.put(Integer.valueOf(j), location);
						}
					} else
						editor.remove(s);
				} while (true);
				// Commit once, after all removals are queued.
				editor.commit();
				Logger.debug("M", "initial match checks");
				queryAllStatePlugins();
				Logger.debug("M", "initial match checks: done");
				resetWifiFlags();
				refreshPluginStates();
				Logger.debug("M", "onCreate: handleProfileChanges");
				handleChangedProfiles(monitorRegistry.getProfileIds(), null);
				Logger.debug("M", "reshow overlay scenes");
				IntentDispatcher.reshowOverlays(this);
				Logger.debug("M", "created");
				if (AppUtil.needsDelayedStart())
					(new Handler()).postDelayed(new DelayedStartTask(this), 12000L);
				// Stays StartFail unless a manager is missing or initialize fails.
				runresult = RunResult.Start;
			}
			RunLog.log(this, AppUtil.getPrefs(this), runresult);
		} else {
			Log.d("M", "not starting, no config");
			stopServiceSafely(this);
		}
	}

	@Override
	public void onDestroy() {
		Logger.warn("M", "ondesotry");
		Logger.debug("M", "onDestroy");
		// eventQueue is non-null only after initialization, so profiles are released and exit
		// tasks run only if the service got that far.
		if (eventQueue != null) {
			clearPendingState();
			ContextData contextdata;
			for (Iterator iterator = activeProfiles.iterator(); iterator.hasNext(); contextdata.release())
				contextdata = (ContextData) iterator.next();

			executeTasks(monitorRegistry, activeProfiles, true, false);
		}
		removeCellListener();
		clearQueuedEvents();
		// true also removes the foreground notification.
		stopForeground(true);
		super.onDestroy();
		RunResult runresult = RunResult.Stop;
		RunLog.log(this, AppUtil.getPrefs(this), runresult);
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
	public void onStart(Intent intent, int i) {
		handleStartIntent(intent, i);
	}

	@Override
	public int onStartCommand(Intent intent, int i, int j) {
		// Passes the start id j, not the flags, on to handleStartIntent.
		return handleStartIntent(intent, j);
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		if (AppUtil.getSdkVersion() >= 16) {
			Logger.debug("M", "task removed, send dummy activity intent");
			try {
				Intent dummyactivity = new Intent(this, net.ixletro.android.tasker.DummyActivity.class);
				// 0x10000000 is FLAG_ACTIVITY_NEW_TASK, required to start an activity from a
				// service context.
				dummyactivity.addFlags(0x10000000);
				startActivity(dummyactivity);
			} catch (Exception exception) {
				Logger.errorException("M", "onTaskRemoved: JB workaround", exception);
			}
		}
	}
}
