package net.ixletro.android.tasker;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import java.util.ArrayList;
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

public class MonitorService extends MyService {

    private static Map valueMap = new HashMap();
    private static long lastCheckTime = -1L;

    static volatile String pendingText = null;
    private static String lastText = "";

    static volatile int currentState = -1;

    static Map globalMap = new HashMap();
    private static Map btDevices = new HashMap();

    private static final Object btLock = new Object();

    private static boolean autoStartEnabled = true;

    private List cellCodeList;
    private List activeMonitorList;
    private List cellIdList;

    private long lastEventTime = -2L;

    private boolean appWatchActive = false;

    private ContentChangeObserver pendingCheck = null;
    private LinkedList actionQueue;

    final boolean[] monitorEnabled = new boolean[22];
    final boolean[] monitorActive = new boolean[22];

    SharedPreferences prefs;
    static String[][] stateValues = new String[40][];

    // state index -> code of the states to recheck when that state changes
    private static final int[] eventCodes = {-1, 110, 30, 30, 150, 100, 80, 80, 50, 10, 10, 140, 160, 105, 105, 105, 105, 105,
            105, 120, 40, 107, 145, 125, 103, 104, 122, 123, 142, 143, 40, 106, 2, 10, 175, 180, 80, 12, 185, 161};

    static Map activePluginTimes = new HashMap();

    ContentResolver cr = null;

    ContextStore contextStore = null;
    private static volatile Map cachedValues = new HashMap();

    private static volatile String activeClassName = "";
    private static volatile String activePackageName = "";

    private Resources resources;

    private Set activeEvents;
    private LinkedList activeProfiles;

    private Map activeCodes;
    private String customNotificationTitle = null;

    private boolean[] btEnabledFlags = new boolean[MonitorService.btStateLabels.length];

    private List filterActiveStates(Set set) {
        List ret = new ArrayList();
        for (int pi = 0; pi < activeProfiles.size(); pi++) {
            ContextData cdActive = (ContextData) activeProfiles.get(pi);
            int vid = cdActive.getVarSetId(0);
            if (vid != -1) {
                // The store is duplicated and a fresh store is filled, so the profile's own var
                // store is left unchanged. Profiles without an entry var set add nothing, so the
                // result can be shorter than activeProfiles.
                BundleVarStore varStore = contextStore.getVarStore(vid).duplicate();
                BundleVarStore activeVarStore = ContextStore.newVarStore();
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
            ContextData cd = contextStore.getProfile(id);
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
                int vid = cdPotential.getVarSetId(0);
                if (vid != -1) {
                    BundleVarStore varStore = contextStore.getVarStore(vid);
                    varStore.setPriority(cdPotential.getPriority() + 0);
                    if (cdPotential.restoresSettings())
                        saveSettings(contextStore.getVarStore(vid));
                    if (cdPotential.passesProfileId())
                        varStore.setProfileId(cdPotential.getId());
                    varsToPublish.add(varStore);
                }
                if (!cdPotential.hasVarSet(1) && cdPotential.changesStoreState()) {
                    contextStore.setChanged(false);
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
            if (cdTrash.conditionsHold() && cdTrash.isEnabled())
                continue;
            if (cdTrash.restoresSettings()) {
                int vid = cdTrash.getVarSetId(0);
                if (vid != -1)
                    releaseSettings(cs.getVarStore(vid), actions);
            }
            ids.remove(i);
            if (parameterList != null)
                parameterList.add(cdTrash.getId());
            Logger.debug("M", "profile -> inactive: " + cdTrash.getName());
            RunLog.logProfile(this, prefs, RunLogEvent.Inactive, cdTrash);
            if (cdTrash.hasVarSet(1)) {
                BundleVarStore _vars = cs.getVarStore(cdTrash.getVarSetId(1));
                // The priority offsets separate the three kinds of var store a profile produces:
                // entry +0, exit +11, active-state copy +22. A profile of priority 5 gives 5, 16
                // and 27.
                _vars.setPriority(cdTrash.getPriority() + 11);
                if (cdTrash.passesProfileId())
                    _vars.setProfileId(cdTrash.getId());
                varsToPublish.add(_vars);
                if (cdTrash.changesStoreState() && !withVars) {
                    contextStore.setChanged(true);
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
        String contactName = TextUtils.isEmpty(sender) ? null : FileSelectUtil.lookupContactField(cr, sender, "display_name");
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
            ContextData activeData = contextStore.getProfile(pid);
            if (!activeData.isEnabled())
                continue;
            // Only context slots 4 to 6 can hold plugin states.
            for (int stateId = 4; stateId <= 6; stateId++) {
                if (activeData.hasState(stateId)) {
                    ActivationState activationState = (ActivationState) activeData.getContext(stateId);
                    if (activationState.getCode() == stateCode) {
                        Logger.debug("M", "queryPluginsWith: pid " + pid);
                        ReconProvider rp = activationState.getProvider(0);
                        Intent queryIntent = PluginRegistry.getPluginIntent(this, EventKind.Condition, activationState.getCode(), rp.getBundle());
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
        Logger.debug("M", "checkStartStop: " + monitorNames[monId] + ": needMonitor: " + monitorEnabled[monId] + " want when off: " + readTriStatePref(prefKey, defValIfKeyAbsent, plugged) + "  plugged: " + plugged);
        // When plugged in, a stopped monitor starts if its preference wants it. When unplugged, a
        // running monitor stops if its preference does not want it while off. Monitors that are
        // not needed are never touched.
        if (plugged) {
            if (!monitorActive[monId] && readTriStatePref(prefKey, defValIfKeyAbsent, true))
                startMonitor(monId);
        } else if (monitorActive[monId] && !readTriStatePref(prefKey, defValIfKeyAbsent, false))
            stopMonitor(monId);
    }

    private void recordMms(int policy, String sender, String message, long time) {
        if (isProfileTracked(147)) {
            String dateStr = null;
            try {
                Calendar cal = CalendarCheck.fromMillis(time);
                if (cal != null)
                    dateStr = CalendarCheck.toDateString(cal);
                Logger.debug("M", "record mms from " + sender + " date " + (dateStr != null ? dateStr : "unknown"));
            } catch (Exception e) {
                Logger.logException("M", "getDateString", e);
            }
            // The three lists are appended together, so the same index refers to one message
            // across all of them. The date is only logged, never stored.
            cellIdList.add(sender);
            activeMonitorList.add(message);
            cellCodeList.add(String.valueOf(policy));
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
        int priorityIndex = instance.getPriorityIndex();
        // The priority index must lie within the resource array, or the lookup throws.
        int priority = resources.getIntArray(R.array.event_priority_values)[priorityIndex];
        IntentFilter filter = new IntentFilter();
        for (String action : EventSpecs.getIntentActions(instance)) {
            if (action == null)
                continue;
            filter.addAction(action);
            // From SDK 19 on, the internal SMS action also listens for the system SMS_RECEIVED
            // broadcast.
            if (AppUtil.sdkVersion() >= 19 && action.equals("net.ixletro.android.tasker.SMSUM"))
                filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        }
        filter.setPriority(priority);
        String dataScheme = EventSpecs.getEventTag(eventCode);
        if (dataScheme != null)
            filter.addDataScheme(dataScheme);
        registerDynamicReceiver(filter, ordered, profileId);
    }

    private void setStateFlag(int stateId, boolean trigger) {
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
    private void matchStates(int requested, int[] exceptThese, boolean trigger) {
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
            if (btDevices.containsKey(bd.getKey()))
                ((DeviceRecord) btDevices.get(bd.getKey())).invalidate();
            btDevices.put(bd.getKey(), bd);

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

        ContextData cd = contextStore.getProfile(pid);
        if (cd.isEnabled()) {
            EventInstance _instance = new EventInstance(599);

            String action = intent.getAction();
            if (action == null)
                action = "";
            _instance.setStringArg(0, action);

            if (!AppUtil.isEmpty(intent.getCategories())) {
                int ci = 0;
                for (Iterator iter = intent.getCategories().iterator(); iter.hasNext(); ) {
                    String cs = (String) iter.next();
                    int code = ActionSpecs.indexOfIntentCategory(cs);
                    // An unknown category is recorded as 0. Only the first two categories fill int
                    // args 1 and 2; any further ones are counted but dropped.
                    if (code == -1)
                        code = 0;
                    if (ci < 2)
                        _instance.setIntArg(ci + 1, code);
                    ci++;
                }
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
            if (cond.matches(_instance, this, cr)) {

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
                cond.clearRuntime();
            }
        }
    }

    private void attachPluginExtras(Intent queryPluging, ReconProvider rp, String pluginName) {
        if (rp.hasBundle()) {
            // The key is removed from the stored bundle itself, not from a copy, before the query
            // extras are built.
            rp.getBundle().remove("net.ixletro.android.tasker.RELEVANT_VARIABLES");
            Bundle relevantVars = rp.buildExtras(this, pluginName, null);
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
        ContextData infoCD = (profileId == -1) ? null : contextStore.getProfile(profileId);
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

        actionQueue.add(receiver);
    }
}
