package net.ixletro.android.tasker;

import android.app.UiModeManager;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MonitorService extends MyService {
    static long lastRunTime;

    // mount count per volume data string
    private static Map mountCounts = new HashMap();
    private static String lastMessage = "";
    private static long lastTimestamp = -1L;

    /**
     * Set by the UMS connect and disconnect broadcasts before a check is scheduled.
     */
    static boolean dockConnected = false;
    static volatile int currentState = -1;
    static volatile String currentKey = null;

    static private String currentCellId = "";
    static volatile private Map cachedValues = new HashMap();

    static volatile private String activeClassName = "";
    static volatile private String activePackageName = "";

    static Map bluetoothDevices = new HashMap();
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

    SharedPreferences prefs;

	private Map activeCodes;
    private LinkedList activeProfiles;
    private List cellCodeList;
    private List cellIdList;
    private List activeMonitorList;
    private long lastEventTime2;

    private String customNotificationTitle = null;

    private long lastEventTime = -2;

    private long lastBtChange = -2;
    private String currentActivity = null;
    private String currentBssid = "";
    private int counter = 0;
    /**
     * When set, the next screen-off broadcast is ignored. That broadcast clears the flag.
     */
    private boolean dimOnPending = false;
    /**
     * When set, the next screen-on broadcast is ignored. That broadcast clears the flag.
     */
    private boolean dimOffPending = false;

    /**
     * Indexed by monitor number. This method uses indices 0 to 21.
     */
    final boolean[] monitorEnabled = new boolean[22];
    ContentResolver contentResolver = null;
    MonitorRegistry monitorRegistry = null;
    private Set activeMonitorIds = null;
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
                    TaskerVariables.setValue(this, 10, ringingNumber);
                    TaskerVariables.setValue(this, 8, CalendarCheck.formatDate(this, cal));
                    TaskerVariables.setValue(this, 11, CalendarCheck.formatTime(cal));
                    
                    String contactName = ringingNumber.equals("0")
                                            ? null
                                            : FileSelectUtil.lookupContact(contentResolver, ringingNumber, "display_name");

                    // Falls back to the number when no contact name is found.
                    TaskerVariables.setValue(this, 9, TextUtils.isEmpty(contactName) ? ringingNumber : contactName);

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

            addStringIndex(action, IdentityPackages.ACTION, 426, events);
            addStringIndex(action, PomodroidoPackages.ACTION, 444, events);
            addStringIndex(action, OpenWatchPackages.ACTION, 427, events);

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
                                TaskerVariables.clearValue(this, 61);
                            else
                                TaskerVariables.setValue(this, 61, title);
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
					if (TaskerVariables.isTracked(39)) {
                        String gpsStateString =
                                TaskerVariables.readValue(this, 39);

						String existingGpsStateString = 
							TaskerVariables.getCachedValue(39);

						if (existingGpsStateString == null
                            || gpsStateString == null
							|| !existingGpsStateString.equals(gpsStateString)) {
							TaskerVariables.setCachedValue(39, gpsStateString);
							TaskerVariables.refreshValue(this, 39);
						}
					}

                } else if (action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
                    String callee = extras.getString("android.intent.extra.PHONE_NUMBER");
                    // An empty callee is stored as "x" so that the state is not empty. The idle
                    // branch resets it to "".
                    setSingleState(30,
                            TextUtils.isEmpty(callee) ? "x" : callee, true);
                } else if (action.equals(PhantomTiIntents.ACTION)) {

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
                                TaskerVariables.setTrack(this, trackName, false);
                            }
                        }
                    }

					if (cancelled)
						TaskerVariables.clearTrack(this, false);
                } else if (action.equals("com.android.music.playbackcomplete")) {
                    TaskerVariables.clearTrack(this, false);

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
                                    TaskerVariables.setTrack(this, trackName, false);
                            } else {
                                TaskerVariables.clearTrack(this, false);
                            }

                            wifiScanPending = playing;
                        } else {
                            // With no play state in the extras, the track is set only if a name
                            // was seen before, this broadcast has one, and the last known state
                            // was playing.
                            if (lastBtAddress != null
                                && trackName != null 
                                && wifiScanPending) {
                                TaskerVariables.setTrack(this, trackName, false);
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
                            TaskerVariables.clearTrack(this, false);
                        } else {
                            String trackName = extras.getString("track");
                            if (trackName == null) {
                                Logger.warn("M", "null track");
                            } else {
                                TaskerVariables.setTrack(this, trackName, false);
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
                                TaskerVariables.clearTrack(this, false);
                            } else {
                                // Resuming depends on a title stored earlier by the TRACK_CHANGED
                                // branch, because this broadcast carries none.
                                if (lastBtScanError == null) {
                                    Logger.warn("M", "unpaused without previous title");
                                }
                                else
                                    TaskerVariables.setTrack(this, lastBtScanError, false);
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
                        TaskerVariables.clearTrack(this, false);
                    } else {
                        TaskerVariables.setTrack(this, trackName, false);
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
                        TaskerVariables.clearValue(this, 100);
                    else
                        TaskerVariables.setValue(this, 100, strings[0]);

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
                        int buttonType = EventSpecs.buttonType(className);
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

                } else if (action.equals(WidgetPackages.ACTION)) {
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
                    String event1 = extras.getString("event");
                    // Missing strings become "". The arguments are ordered app, event, desc, url,
                    // in slots 0 to 3.
                    event.setStringArg(0, (app == null) ? "" : app);
                    event.setStringArg(2, (desc == null) ? "" : desc);
                    event.setStringArg(3, (url == null) ? "" : url);
                    event.setStringArg(1, (event1 == null) ? "" : event1);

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
                            value = TaskerVariables.getVariableValue(this, varName);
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
                                    ContextData context = monitorRegistry.getContextData(id.intValue());

                                    for (int i = 4; i <= 6; i++) {
                                        if (context.hasState(i)){
                                            ActivationState ass = (ActivationState)context.getState(i);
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
                            && varName.equals(TaskerVariables.builtinName(75)))
                        {
                            setSingleState(
                                29,
                                ExecuteService.getCurrentValue(),
                                false);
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

                    TaskerVariables.refreshValue(this, 87);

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
                       int v1 = extras.getInt("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1);
                       int v2 = extras.getInt("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);

                       if (v1 != v2) {

                           String streamDesc = TaskerVariables.streamName(stream);
                           if (streamDesc == null)
                               Logger.debug("M", action + ": unknown audio stream: " + stream);
                           else
                               TaskerVariables.updateVolume(this, streamDesc);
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
                        TaskerVariables.refreshValue(this, 98);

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
                        ContextData context = monitorRegistry.getContextData(monitorIndex);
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
                        // dead battery
                        if (health == 3) {
                            events.add(new EventInstance(206));
                        }
                    }

                    Logger.debug("M", "status: " + status);
                    if (status != Integer.MIN_VALUE) {
                        // battery full
                        if (status == 5) {
                            events.add(new EventInstance(205));
                        }
                    }
                } else if (action.equals("android.intent.action.PACKAGE_ADDED")) {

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

                            List conditions = PluginRegistry.findByPackage(EventKind.Condition, pluginPackageName);

                            if (conditions != null) {
                                new PackageReplacedHandler(this, conditions, pluginPackageName)
                                        .sendEmptyMessageDelayed(0, 1000L);
                            }
                        }

                    } 

                } else if (action.equals("android.intent.action.PACKAGE_REMOVED")) {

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
                            ActionSpecs.refreshPackages(pm);
                            EventSpecs.refreshPackages(pm);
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
                    } else if (BuildInfo.PRODUCT.equals("idt")) {

                        if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                            // A missing "state" extra is treated as false. The HDMI branch does
                            // the same.
                            if (extras.containsKey("state"))
                                setBooleanState(5, extras.getBoolean("state", false), true);
                            else {
                                Logger.debug("M", "airplane mode intent without state, assume 0");
                                setBooleanState(5, false, true);
                            }

                            TaskerVariables.refreshValue(this, 0);
                        } else if (action.equals("android.intent.action.HDMI_PLUGGED")) {
                            if (extras.containsKey("state"))
                                setBooleanState(37, extras.getBoolean("state", false), true);
                            else {
                                Logger.debug("M", "HDMI plugged intent without state, assume false");
                                setBooleanState(37, false, true);
                            }
                        } else if (action
                                .equals("android.media.RINGER_MODE_CHANGED")) {
                            TaskerVariables.refreshValue(this, 70);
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
                                TaskerVariables.refreshValue(this, 3);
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
                                // scr0 is true when the screen was already reported off, which
                                // marks a duplicate broadcast. In that case the sensor monitors
                                // and variable 68 are left alone, but the event, alarms, user
                                // presence and state 27 still change.
                                boolean scr0 = !isScreenOn();
                                stateCode = 210;

                                setAlarmsEnabled(false);


                                setUserPresent(false);

                                setBooleanState(27, false, true);

                                if (!scr0) {

                                    if (activeMonitorIds.contains(68)) {
                                        TaskerVariables.refreshValue(this, 68);
                                    }

                                    boolean isCharging = isCharging();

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

                            boolean scr0 = isScreenOn();
                            // dimOnPending works like dimOffPending. scr0 is read before the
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

                                    if (scr0) {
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
                                if (!scr0) {
                                    if (activeMonitorIds.contains(68))
                                        TaskerVariables.refreshValue(this, 68);

                                    TaskerAppWidgetConfigure.refreshWidgets(this);
                                }
                            }

                            dimOnPending = false;
                        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {

                            setAlarmsEnabled(true);

                            setUserPresent(true);
                            stateCode = 1000;
                        } else if (action.equals("net.ixletro.android.tasker.GESTRUM"))
                            stateCode = 3000;
                        else if (action.equals("net.ixletro.android.tasker.SHAKUM"))
                            stateCode = 3001;
                        else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                            Logger.debug("M", "******************** GOT BOOT EVENT *************************");
                            stateCode = 411;
                        } else if (action.equals(Intent.ACTION_SHUTDOWN)) {

                            Logger.debug("M", "-------------------- SHUTDOWN -------------------------");

                            // Every active profile is shut down first, then their tasks are
                            // executed and the shutdown finished. Event 413 is still returned
                            // afterwards.
                            for (ContextData context : (LinkedList<ContextData>) activeProfiles)
                                context.shutdown();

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

}
