package net.ixletro.android.tasker;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.RemoteViews;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MonitorService extends MyService
{
    private static Map lastKnownValues = new HashMap<>();

    private static String lastMessage = "";
    private static long lastCheckTime3 = -1L;

    static boolean dockConnected = false;
    static volatile int lastBatteryPct = -1;
    static volatile String currentKey = null;
    private static String lastCellId = "";
    static volatile int lastTelStateInt = -1;

    // event log: time in millis -> description
    private static volatile Map lastLocationValues = new HashMap<>();
    private static final Object lastLocationLock = new Object();
    private static Map activeProviders = new HashMap<>();

    private static Boolean btForcedOn = false;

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

    /**
     * One last-check time per plugin type label.
     */
    static final long[] lastCheckTimes = new long[MonitorService.pluginTypeLabels.length];

    private static LinkedList pendingEvents = new LinkedList<>();

    private static boolean autoStartEnabled = true;

    static boolean accelEnabled = true;

    private static boolean keepUserAbsent = false;

    ////////////// general calculated flags //////////////

    private int activeFeatureFlags;
    private int alarmCount;

    private Handler handler;
    private Resources res;
    SharedPreferences prefs;
    long startTime;
    private Set activeIds;
    private Map handlers;

    Map accelerometerMonitors;
    Map callFilterMonitors;

    private LinkedList activeProfiles;
    private HashMap activationsByCode;
    private List itemList;
    private List entryList;
    private List valueList;

    private long lastEventTime2;

    private String customNotificationTitle = null;
    private long lastEventTime = -2L;
    private long lastBtChange = -2L;
    private boolean appWatchActive = false;

    private String currentActivity = null;

    private Set btDevices = null;
    private Set activeKeys = null;

    Location lastLocation = null;
    int accelCounter = 0;
    private long lastUpdateTime = 0L;
    long timerTime = 0L;
    private boolean serviceStarted = false;
    private boolean serviceStopping = false;

    private boolean flagsInitialized = false;

    private WifiManager.WifiLock wifiLock = null;
    private Map cachedValues = null;

    ////////////// monitors /////////////////////

    final boolean[] monitorEnabled = new boolean[22];
    final boolean[] monitorActive = new boolean[22];

    private boolean[] btEnabledFlags = new boolean[MonitorService.stateLabels.length];

    private CalendarCheck[] calendarChecks = new CalendarCheck[CalendarCheck.count()];

    private AlarmManager alarmManager = null;
    ContentResolver contentResolver = null;

    LocationManager locationManager = null;

    /**
     * Per calendar-slot intent and time, read and written under calAlarmLock.
     */
    private PendingIntent[] calAlarmIntents = new PendingIntent[CalendarCheck.count()];
    private Object calAlarmLock = new Object();
    private long[] calAlarmTimes = new long[CalendarCheck.count()];

    private Map pendingCalls = null;
    private Map locationCache = null;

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
                        ei.setArg(0, i);
                        ei.setArg(1, eData.containsKey("name") ? eData.getString("name") : "");
                        ei.setArg(2, eData.containsKey("message") ? eData.getString("message") : "");
                        ei.setArg(3, eData.containsKey("profile") ? eData.getString("profile") : "");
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
                        
                        ei.setArg(4, alarmType);
                        eventInstances.add(ei);
                    }
                    break;
                }
            }
        }
        catch (Exception e2)
        {
            Logger.error("M", "GentleAlarm", e2);
        }
    }

    ////////////////////////////////////////////////////////////////////////

    private void handleProfileState(ContextData profile)
    {
        // location

        if (profile.has(3))
        {
            ContextProfile cx = (ContextProfile)profile.get(3);
            // Listeners are notified only when the monitor matching the profile's inside or
            // outside check is active.
            if ((monitorActive[1] && cx.checksInside()) || (monitorActive[2] && cx.checksOutside()))
                notifyLocationListeners(profile.getId());
        }

        if (profile.has(1))
        {
            ContextValue cv = (ContextValue)profile.get(1);
            cv.update(this);
        }

        if (profile.has(2))
        {
            DayCondition dt = (DayCondition)profile.get(2);
            dt.reset();
        }

        if (profile.has(0) && monitorActive[5])
        {
            ContextVars h = (ContextVars)profile.get(0);
            h.check(currentActivity, btDevices);
        }

        // state monitors which need refreshing

        Set<Integer> protate = new HashSet<Integer>();
        // Only slots 4 to 6 are examined. The set keeps a code shared by several slots from being
        // refreshed twice.
        for (int i = 4; i <= 6; i++)
        {
            if (profile.has(i))
            {
                ActivationState sca = (ActivationState)profile.get(i);
                int code = sca.getCode();
                switch (code)
                {
                case 170:
                case 4:
                case 5:
                    protate.add(sca.getCode());
                    break;
                }
            }
        }

        for (Integer pr : protate)
            updateMonitorState(pr, null, false);
    }

 	////////////////////////////////////////////////////////////////////////

 	private boolean checkHandlers(String e)
 	{
 		boolean r = false;

 		// Every handler is checked, with no early exit, so each one sees the event. The result is
 		// true if any matched.
 		for (Map.Entry h : (Set<Map.Entry>) handlers.entrySet())
 			if (((ContextVars) h.getValue()).check(e, btDevices))
 				r = true;

 		return r;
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
                ei.setArg(0, name);
                eventInstances.add(ei);

                break;
            }
        }
        // Both loops run, so an action in both lists adds two events.
        for (String k : AlarmPackages.setActions)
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
                                     ": " + CalendarCheck.formatDate(calAlarmTimes[calNum]) + " " +
                                     CalendarCheck.formatTime(this, calAlarmTimes[calNum]));

                // Re-arms the stored time. RTC_WAKEUP wakes the device when it fires.
                alarmManager.set(AlarmManager.RTC_WAKEUP, calAlarmTimes[calNum], calAlarmIntents[calNum]);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////

    private void stopLocationUpdates(String provider)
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
                    catch (Exception e2)
                    {
                        Logger.error("M", "removing " + provider + " listener: " + e2.toString());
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
        String s = EmailActions.getPrefix(action);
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

        ei.setArg(0, from);
        ei.setArg(1, subject);
        ei.setArg(2, account);

        eventInstances.add(ei);

        // Date and time are taken at receipt, not from the message.
        Calendar endCal = CalendarCheck.now();
        TaskerVariables.set(this, 33, from);
        TaskerVariables.set(this, 34, cc);
        TaskerVariables.set(this, 35, subject);

        TaskerVariables.set(this, 36, CalendarCheck.formatTime(this, endCal));
        TaskerVariables.set(this, 37, CalendarCheck.formatDate(endCal));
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

        synchronized(lastLocationValues)
        {
            // Keys are sorted under the lock, giving one "date description" line per entry in key
            // order.
            Object[] keys = lastLocationValues.keySet().toArray();
            Arrays.sort(keys, new LongKeyComparator());
            for(Object d : keys)
            {
                out.add(CalendarCheck.formatDate((Long)d) + " " + (String) lastLocationValues.get((Long)d));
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

        for (Integer tid : (Set<Integer>) pendingCalls.keySet())
        {
            // A call whose locationCache entry is nonzero is left pending unless includeAll is
            // set. Every pending call must have a locationCache entry.
            if (((Integer) locationCache.get(tid)).intValue() != 0 && !includeAll)
                ;
            else
                pp.add(tid);
        }

        if (pp.size() > 0)
        {
            out = ContextStore.createStore();

            out.setPriority(out.getPriority() + 22);

            for (int tid : pp)
            {
                // Removing from both maps means each pending call lands in only one store.
                Action A = (Action) pendingCalls.remove(tid);
                out.add(A);

                locationCache.remove(tid);
            }

            // This runs after every selected action is added, so size() is final. A code 808
            // action jumps to 0 when its first arg is 0, otherwise to the last index, e.g. index 4
            // in a 5-action store.
            for (int i = 0; i < out.size(); i++)
            {
                Action A = out.get(i);
                if (A.getCode() == 808)
                {
                    if (A.getArg(0).getInt() == 0)
                        out.setJumpTarget(i, 0);
                    else
                        out.setJumpTarget(i, out.size()-1);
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

            long msSinceLastCheck = System.currentTimeMillis() - lastEventTime2;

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
                        lastEventTime2 = System.currentTimeMillis();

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
                            bContent += sd.getLabel(res);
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
                else if (Kid.isActive(this))
                    viewIconId = getResources().getIdentifier(ContextStore.get(this).getProfile(0).getIcon().getName(), "drawable", null);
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

                int rId = AppUtil.sdkVersion() >= 16 ? R.layout.status_bar_pulldown_jb : R.layout.status_bar_pulldown_ics;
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
        if (Kid.isActive(c))
            iconName = ContextStore.get(c).getProfile(0).getIcon().getName();
        return iconName;
    }

    ////////////////////////////////////////////////////////////////////////

    public static void clearNotifyFlag()
    {
        synchronized(btForcedOn)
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

                    Logger.debug("M","nextcal: " + CalendarCheck.getName(calNum) + ": " + CalendarCheck.formatDate(tempCal, true) + " " + CalendarCheck.formatTime(this, tempCal));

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
                    AppUtil.andSelection(new String[] { "type=2", "new=1" }), null, "date DESC");
            if (cursor == null)
                Logger.warn("M", "recordOutgoingCall: null cursor from CallLog");
            else
            {
                if (cursor.moveToFirst())
                {
                    String number = cursor.getString(0);
                    long date = cursor.getLong(1);
                    TaskerVariables.set(service, 15, number);
                    TaskerVariables.set(service, 13, String.valueOf(cursor.getLong(2)));
                    TaskerVariables.set(service, 12, CalendarCheck.formatTime(service, date));
                    TaskerVariables.set(service, 16, CalendarCheck.formatDate(date));
                    String name = ContactUtils.lookupField(service.contentResolver, number, "display_name");
                    // Falls back to the number when the contact has no display name.
                    TaskerVariables.set(service, 14, !TextUtils.isEmpty(name) ? name : number);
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

    public static String getCurrentKey()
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

        for (Map.Entry cfm : (Set<Map.Entry>) callFilterMonitors.entrySet())
            ((ShakeMonitor) cfm.getValue()).setActive(false);

        activationsByCode.clear();

        Arrays.fill(btEnabledFlags, false);

        activeFeatureFlags = 0;
        alarmCount = 0;

        flagsInitialized = false;
    }

    ////////////////////////////////////////////////////////////////////////

    private void updateStaticReceiver(boolean restart)
    {
        // The receiver stays enabled while Kid is active, regardless of restart.
        if (Kid.isActive(this))
        {
            ReceiverStaticInternal.setEnabled(true);
        }
        else
        {
            if (AppUtil.useInternalToggle())
                ReceiverStaticInternal.setEnabled(restart);
            else
                ActivityResolver.setComponentEnabled(this, ReceiverStaticInternal.class.getName(), restart);
        }
    }
}
