package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import java.io.File;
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
	private static Map stateCache = new HashMap();
	private static String lastMessage = "";
	private static long lastCheckTime3 = -1;
	private static volatile Map cachedValues = new HashMap();
	static Map lastLocations = new HashMap(); 
	private static Map activeProviders = new HashMap();
	private static Boolean enabledLock = false, btForcedOn = false;

	// BT
	static Map bluetoothDevices = new HashMap();
	private static Map codeMap = new HashMap();
	
	static String [][] stateValues = new String [40][];
	private static String lastBtScanError = null;

	static boolean inhibitIdle = true;
	private static Pattern cellPattern = null;

	/**
	 * The first entry has zero alpha, so it is fully transparent.
	 */
	private static final int colorPalette [] = {
		0x00000000, 0xff000000, 0xff666666,
		0xffaaaaaa, 0xffffffff, 0xffcc0000,
		0xffff8800, 0xff669900, 0xff0099cc,
		0xff777777
	};

	private static final String stateLabels[] = {
		"WIFI-EN", "BT-EN",
		"BT-PAIR", "BT-LE-PAIR",
		"BT-UNKNOWN", "BT-LE-UNKNOWN",
		"APP-SERV", "APP-FORE"};


	private static final Object btLock = new Object();


	SharedPreferences prefs;
	private Handler handler;
	ContextStore monitorRegistry = null;  // this is the registry
    long lastAlarmTime, lastCheckTime2
        , btScanStartTime, btScanEndTime
    ;
    private String customNotificationTitle = null;
    private long lastEventTime = -2;
	private boolean appWatchActive = false;
    private String currentActivity = null;	

    private Set activeEvents;
    private Set activeIds;

    private Map monitorsById;
    private Map handlers;
    private Map locationMap;
    Map btStateMap;
    Map accelerometerMonitors;
    Map callFilterMap;
    private Map cachedMonitorStates;
    private Map activeCodes;

    private List fileTasks; // list of FileTasks
    private LinkedList activeProfiles; // profiles that are active, in order of begin

    private HashMap activationsByCode;

    private Map timerMap;
    private LinkedList eventQueue2;
    private LinkedList actionQueue;
    private Set activeMonitorIds = null;

    private Map pendingCalls = null;
    private Map locationCache = null;
    private List cellIdList;
    private List activeMonitorList;
    private List cellCodeList;
    LinkedList eventQueue;

    private long lastEventTime2;
    long fakeEventTime = 0;

    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener = null;
    private StateWatcher primaryWatcher = null;
    private StateWatcher secondaryWatcher = null;
    private boolean clipboardEnabled = false;
    private PendingIntent alarmIntent = null;
    private BroadcastReceiver stateReceiver = null;
    private Map lookupCache = null;
    int checkCounter = 0;
    private BroadcastReceiver eventReceiver = null;
    private Handler workHandler = null;
    int btScanState = 0;
    Handler mainHandler = null;

    final boolean[] monitorActive = new boolean[22];

    // bt state monitoring
    private boolean[] btEnabledFlags = new boolean[MonitorService.stateLabels.length];
    private CalendarCheck[] calendarChecks = new CalendarCheck[CalendarCheck.count()];

    private SensorEventListener accelListener = null, btSensorListener = null;
    private SensorEventListener lightListener = null;

    private ActivityManager activityManager = null;
    LocationManager locationManager = null;
    WifiManager wifiManager = null;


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
		synchronized (enabledLock) {
			return enabledLock;
		}
	}

	private static boolean isBtForcedOn() {
		synchronized (btForcedOn) {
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

    			Bundle actionBundle = (Bundle)AppUtil.getExtra("BroadcastDecode",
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
    												// An "app:" argument is split on commas; the first
    												// part and the second part go to setAppArg.
    												String [] parts = v.split(",");
    												action.setAppArg(ci-1, parts[0], parts[1], "-");
    											} else if (v.startsWith("icn:")) {
    												Logger.warn("BroadcastDecode", "unhandled arg type: icon");
    												result = false;
    												break;
    											} else
    												action.setStringArg(ci-1, v);
    										} else if (c == Integer.class)
    											action.setIntArg(ci-1, (Integer)o);
    										else if (c == Boolean.class)
    											action.setBooleanArg(ci-1, (Boolean)o);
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
    	// A profile already in activeProfiles, matched by id, cannot be activated again.
    	return c.isActive() && c.isEnabled() && !wasTriggeredRecently(c) && !containsProfile(c, activeProfiles);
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
			monitorsById = new HashMap();
			handlers = new HashMap();
    		locationMap = new HashMap();
			btStateMap = new HashMap();
			activationsByCode = new HashMap();
			timerMap = new HashMap();
			activeMonitorIds = new HashSet();
			fileTasks = new ArrayList();
			accelerometerMonitors = new HashMap();
			callFilterMap = new HashMap();
			activeProfiles = new LinkedList();
			activeIds = new HashSet();
			cachedMonitorStates = new HashMap();
			activeCodes = new HashMap();
			eventQueue2 = new LinkedList();
			actionQueue = new LinkedList();
			activeEvents = new HashSet();
            // These containers are only created when checkDistance is set; otherwise they keep
            // their earlier values, which may be null.
            if (checkDistance) {
            	pendingCalls = new HashMap();
    			locationCache = new HashMap();
    			cellIdList = new ArrayList();
    			activeMonitorList = new ArrayList();
    			cellCodeList = new ArrayList();
    			eventQueue = new LinkedList();
            }


            // events
			Logger.debug("M", "scan data");
			indexMonitoredEvents();
			lastEventTime2 = 0;
			
			pruneExpiredActive();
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
				// with no manager, pruneInactivePending is skipped.
				if (locationMap.size() > 0) {
					locationManager = (LocationManager)ServiceLocator.getService(this, Context.LOCATION_SERVICE, "M", "init");
					if (locationManager == null)
			            Logger.warn("M", ResourceStrings.get(this, 1400, new Object[0]));
					else
						pruneInactivePending();

				Logger.debug("M", "got locs");
				}
            } catch (Exception e) {
            	Logger.warn("M", "init: exception from loc setup: "+e.toString());
            }


            // sensor and bluetooth stuff
			Logger.debug("M", "sensor");
            setupSensors();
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
			if (c.hasName() && !activeSet.contains(c.getName()))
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
			setStateList(28, AppUtil.toList(activeSet), true);
		} catch (StackOverflowError soe) {
			Logger.error("M", "recordProfilesActive: caught infinite recursion recording active profiles");
		}
	}

	private void registerReceivers() {
        IntentFilter f = new IntentFilter();

        if (TaskerVariables.isMonitored(58)) {
			Logger.debug("M", "need monitor playing track");
			if (ActivityResolver.isInstalled(getPackageManager(), "mobi.beyondpod")) {
				Logger.debug("M", "add beyondpod listener");
				f.addAction("mobi.beyondpod.action.PLAYBACK_STATUS");
			}
			if (ActivityResolver.isInstalled(getPackageManager(), "com.maxmpz.audioplayer")) {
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

        if (TaskerVariables.isMonitored(39))
            f.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

        if (TaskerVariables.isMonitored(87)) {
            f.addAction(UiModeManager.ACTION_ENTER_CAR_MODE);
            f.addAction(UiModeManager.ACTION_EXIT_CAR_MODE);
            f.addAction(UiModeManager.ACTION_ENTER_DESK_MODE);
            f.addAction(UiModeManager.ACTION_EXIT_DESK_MODE);
        }

		if (TaskerVariables.isMonitored(61)) {
    		// Actions already present in activeEvents are not added a second time.
    		if (!activeEvents.contains("net.ixletro.android.tasker.NNORUM"))
    			f.addAction("net.ixletro.android.tasker.NNORUM");
		}

		if (TaskerVariables.isMonitored(100)) {
    		if (!activeEvents.contains("net.ixletro.android.tasker.NWINNY"))
    			f.addAction("net.ixletro.android.tasker.NWINNY");
		}

		if (TaskerVariables.isSmsMonitored()) {
    		if (!activeEvents.contains("net.ixletro.android.tasker.SMSUM")) {
    			f.addAction("net.ixletro.android.tasker.SMSUM");
    			// Telephony.Sms.Intents is only available from API 19.
    			if (AppUtil.getSdkInt() >= 19)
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
		if (TaskerVariables.isMonitored(76)) {

    		TelephonyManager tm = (TelephonyManager)ServiceLocator.getService(this, Context.TELEPHONY_SERVICE, "M", "checkTelChange");

    		if (tm != null) {
    			String op = tm.getNetworkOperatorName();
    			// The variable is only written when the operator name has changed.
    			if (!op.equals(TaskerVariables.getValue(this, 76)))
    				TaskerVariables.setValue(this, 76, op);
    		}
		}
		
	}

	private void updateEnabledIds() {
		Set <Integer> enabledIds = new HashSet();
		Set is = monitorRegistry.getIds();
		Iterator ii = is.iterator();
		while (ii.hasNext()) {
			int id = (Integer)ii.next();
			ContextData c = monitorRegistry.getContext(id);
			// Only enabled profiles that ask for a recheck are passed on.
			if (c.isEnabled() && c.needsRecheck())
				enabledIds.add(id);
		}
		handleChangedProfiles(enabledIds, null);

	}

	private void removeCellListener() {
		if (alarmIntent != null) {
	    	Logger.debug("M", "unregister cell workaround listener");
	        LocationManager lm = getLocationManager();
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
		Iterator <Integer> ii = monitorRegistry.getIds().iterator();
		while (ii.hasNext()) {
			int id = ii.next();
			ContextData c = monitorRegistry.getContext(id);
			int ne = c.getItemCount();
			for (int ei = 0; ei < ne; ei++) {
				if (c.getItemType(ei) == 7)  {
					EventInstance event = (EventInstance)c.getItem(ei);
					int eventCode = event.getCode();
					// Only events in category 30 have a file to watch.
					if (EventSpecs.getCategory(eventCode) != 30)
						continue;
					String path = event.getArg(0).getText();
					File f;
					// Relative paths resolve against the storage directory. If there is no storage
					// directory, or the file does not exist now, no watcher is made.
					if (path.startsWith(File.separator))
						f = new File(path);
					else {
						File altTop = AppUtil.getStorageDir();
						if (altTop != null)
							f = new File(altTop, path);
						else
							f = null;
					}
					if ((f != null) && f.exists())
						fileTasks.add(new FileWatcher(this, f.toString(), eventCode, FileWatcher.getEventMask(eventCode, f.isDirectory()), id));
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
		if (stateReceiver != null) {
			unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
	}

	private void unregisterEventReceiver() {
		if (eventReceiver != null) {
			unregisterReceiver(eventReceiver);
			eventReceiver = null;
		}
	}

	private void tryIdleDisable() {
		// Timer 8 starts only if idle is not inhibited, nothing is pending and timer 4 was
		// actually stopped.
		if (!inhibitIdle && !hasActiveRequests() && stopTimer(4))
			startTimer(8);
	}

	final void redisableWifi() {
		synchronized (enabledLock) {
			if (enabledLock) {
				if (wifiManager != null) {
					// WifiManager states: 4 is UNKNOWN, 0 DISABLING, 1 DISABLED. A failed
					// supplicant ping is only logged, not treated as a reason to stop.
					int wifiState = wifiManager.getWifiState();
					if (wifiState == 4)
						Logger.debug("M", "redisable wifi: wifi in unknown state, continuing anyway");
					else if (!wifiManager.pingSupplicant())
						Logger.debug("M", "wifi near: re-disable wifi, supplicant not responding, continuing anyway");

					if (wifiState != 0 && wifiState != 1) {
						if (wifiManager.setWifiEnabled(false))
							Logger.debug("M", "re-disabled wifi");
						else
							Logger.error("M", "failed to re-disable wifi");
					} else
						Logger.debug("M", "redisable wifi: wifi disabl(ing|ed) already, pull out!");
				}
				// Cleared even when wifiManager is null or the disable fails, so only one attempt
				// is made.
				enabledLock = false;
			}
		}
	}

	final void redisableBt() {
		synchronized (btForcedOn) {
			if (btForcedOn) {
				BluetoothAdapter adapter = BluetoothUtil.getAdapter(this);
				if (adapter != null) {
					int state = adapter.getState();
					// Using BluetoothAdapter states: disable is skipped when BT is already
					// TURNING_OFF (13) or OFF (10).
					if (state != 13 && state != 10) {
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
		BluetoothAdapter adapter = BluetoothUtil.getAdapter(this);
		if (adapter == null)
			Logger.warn("M", ResourceStrings.get(this, 132, new Object[0]));
		else if (btScanState != 0)
			Logger.debug("M", "start BT scan: already scanning");
		else {
			clearCheckTimes(4);
			int state = adapter.getState();
			// Using BluetoothAdapter states: enabling is only attempted from OFF (10) or
			// TURNING_ON (11). Otherwise the scan goes ahead with the adapter as it is.
			if (enableBt && state != 10 && state != 11) {
				Logger.debug("M", "skip BT enable, not currently OFF or TURNING ON");
				enableBt = false;
			}
			if (enableBt) {
				boolean turningOn = (state == 11);
				if (turningOn || adapter.enable()) {
					// State 1 means waiting for BT to come on; discovery is deferred to the timer
					// path instead of starting here.
					btScanState = 1;
					// btForcedOn is set only when this call switched BT on. If BT was already
					// turning on, redisableBt will leave it on afterwards.
					if (!turningOn) {
						synchronized (btForcedOn) {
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
				beginBtDiscovery();
		}
		// True when a scan or enable is in progress after this call.
		return btScanState != 0;
	}


}
