package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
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
    private static Map globalMap = new HashMap<>();

    private static String lastMessage = "";

    static boolean dockConnected = false;

    private static String currentCellId = "";
    private static long lastRecheckTime = 0L;
    private static Pattern cellPattern = null;

    private int activeFeatureFlags;

    SharedPreferences prefs;
    private Map monitorsById, btStateMap, timerMap;
    Map locationMap;
    Map accelerometerMonitors;
    Map shakeMonitors;
    private Map handlers;
    private Map cachedMonitorStates;
    private Map activeCodes;
    private List cellCodeList;

    private Set activeIds;

    private String customNotificationTitle = null;
    private long lastTimestamp = -2L;
    private Set activeKeys = null;

    private boolean appWatchActive = false;
    // most recently started activity
    private String currentActivity = null;
    private String currentBssid = "";
    private int counter = 0;

    private Set btDevices = null;
    private PendingIntent pendingIntent = null;

    private ClipboardManager.OnPrimaryClipChangedListener clipListener = null;
    private MonitorComponent primaryMonitor = null;
    private MonitorComponent secondaryMonitor = null;
    private boolean statusFlag = false;

    final boolean[] monitorActive = new boolean[22];
    private boolean[] btEnabledFlags = new boolean[MonitorService.stateLabels.length];

    // event queue
    private long lastEventTime2;
    LinkedList eventQueue;
    private LinkedList dynamicUserReceivers;

    private CalendarCheck[] calendarChecks = new CalendarCheck[CalendarCheck.getCount()];

    PhoneStateListenerCommon phoneListener = null;

    private ActivityManager activityManager = null;
    ContextStore monitorRegistry = null;
    private Set activeMonitorIds = null;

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
                                    if (profile.hasSubContext(type)) {
                                        ActivationState as = (ActivationState) profile
                                                .getSubContext(type);
                                        if (as.getStateCode() == 105) {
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
        Set dynamicReceiverCodes = EventSpecs.getHiddenEventCodes();

        // Each event code takes one of three routes: 599 gets a receiver per profile, filter-based
        // codes and code 7 get an event filter per profile, and all others are collected for
        // setReceiverEnabled below.
        for (Object entry : cachedMonitorStates.entrySet()) {
            Map.Entry<Integer, List<Integer>> e = (Map.Entry) entry;
            int stateCode = e.getKey();

            if (stateCode == 599) {

                List ids = e.getValue();
                for (int j = 0; j < ids.size(); j++) {
                    int pid = (Integer) ids.get(j);
                    EventInstance ei = (EventInstance) monitorRegistry.getProfile(pid)
                            .getSubContext(7);
                    String action = TaskerVariables.getValue(this, ei.getStringArg(0).getText());
                    int c1 = ei.getIntArg(1).getInt();
                    int c2 = ei.getIntArg(2).getInt();
                    String s1 = TaskerVariables
                            .getValue(this, ei.getStringArg(3).getText());
                    String s2 = TaskerVariables
                            .getValue(this, ei.getStringArg(4).getText());

                    IntentFilter filter = new IntentFilter();
                    // Empty values are left out of the filter. A blank category or scheme field
                    // therefore narrows nothing.
                    if (!TextUtils.isEmpty(action)) {
                        filter.addAction(action);
                    }
                    String ca1 = ActionSpecs.getCategory(c1);
                    if (!TextUtils.isEmpty(ca1)) {
                        filter.addCategory(ca1);
                    }
                    String ca2 = ActionSpecs.getCategory(c2);
                    if (!TextUtils.isEmpty(ca2)) {
                        filter.addCategory(ca2);
                    }
                    if (!TextUtils.isEmpty(s1)) {
                        filter.addDataScheme(s1);
                    }
                    if (!TextUtils.isEmpty(s2)) {
                        filter.addDataScheme(s2);
                    }

                    // The event's priority carries over to the filter and sets its place among
                    // ordered-broadcast receivers.
                    filter.setPriority(ei.getPriority());

                    ReceiverDynamicUser dynamicReceiver = new ReceiverDynamicUser(
                            ei.getLabel(), monitorRegistry.getProfile(pid));
                    registerReceiver(dynamicReceiver, filter);
                    dynamicUserReceivers.add(dynamicReceiver);

                    Logger.debug("M", "userIntentregister: pid: " + pid
                            + " a: " + action + " c1: " + ca1 + " c2: " + ca2
                            + " s: " + s1 + " t: " + s2);

                }

            } else if (EventSpecs.usesEventFilter(stateCode) || stateCode == 7) {
                codesWithEventFilters.add(stateCode);

                List pList = e.getValue();

                for (int j = 0; j < pList.size(); j++) {
                    int pid = (Integer) pList.get(j);

                    EventInstance currentEvent = (EventInstance) monitorRegistry
                            .getProfile(pid).getSubContext(7);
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

        if (codesWithEventFilters.contains(216)) {
            boolean enable = codesWithEventFilters.contains(Integer.valueOf(216));
            ActivityResolver.setComponentEnabled(this, LongPressSearch.class.getName(),
                    enable);
        }

        // code 6 is also needed when a monitored variable depends on it
        dynamicReceiverCodes.add(6);
        // A needed calendar-index variable switches code 6 on, unless code 6 is already served by
        // an event filter.
        for (int id : (Set<Integer>) TaskerVariables.getNeededVars()) {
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
        TelephonyManager tm = (TelephonyManager) ServiceLocator.getSystemService(this,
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
            TaskerVariables.resetNeededVars();
            Set ri = TaskerAppWidgetConfigure.collectVars(this, true);
            monitorRegistry.scanForVars(this, ri, true, false);
        } catch (Exception e) {
            Logger.error("M", "init: exception from scanForVars: "
                    + e.toString());
        }

        Logger.debug("M", "rescan done");
        boolean dyn = false;

        StringBuilder dvsb = new StringBuilder();
        for (Integer i : (Set<Integer>) TaskerVariables.getNeededVars()) {
            int dvi = i;
            if (TaskerVariables.isCalendarIndex(dvi))
                dyn = true;

            if (dvsb.length() > 0)
                dvsb.append(" ");
            dvsb.append(TaskerVariables.getVarName(dvi));

        }

        Logger.debug("M", "needed monitor vars: " + dvsb.toString());

        if (rescanNeededVars) {
            Logger.debug("M", "handle variable dependent receivers");
            // Code 6 is only ever enabled here, never disabled.
            if (dyn)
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
                    monitorsById.put(profileId, (ContextValue) profile
                            .getSubContextAt(typeIndex));
                    break;

                case 0:
                    ContextVars em = (ContextVars) profile
                            .getSubContextAt(typeIndex);
                    handlers.put(profileId, em);

                    // package name -> activity class names
                    for (int i = 0; i < em.size(); i++) {
                        String varName = em.getPackage(i);
                        Set timerList;
                        // Maps package name to activity class names across all profiles. Entries
                        // from different profiles for the same package merge into one set.
                        if (timerMap.containsKey(varName))
                            timerList = (Set) timerMap.get(varName);
                        else {
                            timerList = new HashSet();
                            timerMap.put(varName, timerList);
                        }
                        timerList.add(em.getActivity(i));
                    }

                    break;

                case 4:
                case 5:
                case 6:
                    ActivationState as = (ActivationState) profile
                            .getSubContextAt(typeIndex);
                    int stateCode = as.getStateCode();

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
                        for (String actionVar : as.getAction().getVarNames()) {
                            if (TaskerVariables.isMonitorVar(actionVar)) {
                                activeMonitorIds.add(TaskerVariables
                                        .getMonitorVarId(actionVar));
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
                    if (!cachedMonitorStates.containsKey(contextEventCode)) {
                        cl = new ArrayList();
                        cachedMonitorStates.put(contextEventCode, cl);
                    } else
                        cl = (List) cachedMonitorStates.get(contextEventCode);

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
                        if (TaskerVariables.isMonitorVar(s)) {
                            activeMonitorIds.add(TaskerVariables.getMonitorVarId(s));
                        }
                    }

                    break;

                case 3:
                    locationMap.put(profileId, (ContextProfile) profile
                            .getSubContextAt(typeIndex));
                    break;

                case 2:
                    btStateMap.put(profileId, (DayCondition) profile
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
                        // A value of 0 is REASON_UNKNOWN. Only foreground processes with that
                        // reason are considered, excluding "system", names containing "Service"
                        // and this app's own package.
                        int importance = p.importanceReasonCode;
                        String pname = p.processName;

                        if (p.pkgList == null) {
                            Logger.debug("M", p.processName + ": empty package list");
                            continue;
                        }

                        if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                && importance == 0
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
                                            .getSystemService(this,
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

                                    Set possibleActivities = (Set) timerMap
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
                                        // package maps several classes.
                                        if (matchedClass == null) {
                                            boolean matchedPkg = false;

                                            for (ComponentName topc : tasks) {
                                                String tp = topc
                                                        .getPackageName();
                                                if (tp.equals(pkg)) {
                                                    matchedPkg = true;
                                                    break;
                                                }
                                            }
                                            if (matchedPkg) {
                                                matchedClass = (String) possibleActivities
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
            btDevices = null;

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
        Set lastDevices;
        boolean eventReady = false;

        if (btDevices == null)
            lastDevices = new HashSet();
        else
            lastDevices = btDevices;

        btDevices = new HashSet();

        List<ActivityManager.RunningServiceInfo> appList = activityManager
                .getRunningServices(99);

        for (ActivityManager.RunningServiceInfo p : appList) {
            String pname = p.service.getPackageName();
            String cls = p.service.getClassName();

            if (p.started) {
                btDevices.add(pname);
                Logger.debug("M", pname + " restarting: " + p.restarting
                        + " started " + p.started + " act " + p.activeSince);

                if (!lastDevices.contains(pname)) {
                    Logger.debug("M", "new service: " + pname + " / " + cls);
                    eventReady = true;
                }

            }

        }

        // a service that was running before and no longer is also counts as a change
        if (!eventReady) {
            for (String s : (Set<String>) lastDevices) {
                if (!btDevices.contains(s)) {
                    Logger.debug("M", "lost service: " + s);
                    eventReady = true;
                    break;
                }
            }
        }

        return eventReady;
    }

}
