package net.ixletro.android.tasker;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.internal.telephony.ITelephony;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MonitorService extends MyService
{
    private static Map globalMap = new HashMap<>();

    private static String lastText = "";

    private static long lastCheckTime3 = -1L;
    static boolean dockConnected = false;
    static volatile String currentKey = null; // last cell id reported to watchers

    private static String currentCellId = "";

    static volatile int currentState2 = -1;

    private static Map codeMap = new HashMap<>();

    private static final int[] monitorColor =
    {
        0, -16777216, -10066330, -5592406, -1, -3407872,
        -30720, -10053376, -16737844, -8947849
    };

    static String stateValues[][] = new String[40][];

    /**
     * The array is sized by pluginTypeLabels, which must have at least 14 entries because
     * loadTimeouts writes up to index 13.
     */
    static final long lastCheckTimes[] = new long[MonitorService.pluginTypeLabels.length];

    private static boolean autoStartEnabled = true;

    SharedPreferences prefs;

    private Map activeCodes;
    private HashMap activationsByCode; // activation states indexed by code

    private List trackedList;
    private List pendingList;

    private long lastEventTime2;
    private long lastEventTime = -2L;
    private long lastBtChange = -2L;

    private boolean appWatchActive = false;

    private String currentActivity = null;
    private String currentBssid = "";

    private long lastStateTime = 0L;

    private SensorEventListener firstSensorListener = null;
    private SensorEventListener secondSensorListener = null;
    private SensorEventListener thirdSensorListener = null;

    ContentResolver contentResolver = null;
    LocationManager locationManager = null;
    WifiManager wifiManager = null;

    ContextStore monitorRegistry = null;

    /**
     * Holds, per action code, an action carrying the value read before the change. Each entry is
     * added together with its count in locationCache.
     */
    private Map pendingCalls = null;
    private Map locationCache = null; // usage counts of saved settings, indexed by code

    // stores the current value of each setting the actions are about to change;
    // a setting already stored only gets its usage count raised
    private void saveSettings(BundleVarStore bv)
    {
        for (int i = 0; i < bv.getActionCount(); i++)
        {
            Action action = bv.getAction(i);

            int code = action.getCode();

            if (ActionCodes.isSystemSetting(code))
            {
                final int keyCode = action.getCode();
                // Only the first action to touch a code captures its current value, so the stored
                // entry keeps the value from before any change. Later actions with the same code
                // only raise the usage count in locationCache.
                if (!pendingCalls.containsKey(keyCode))
                {
                    Action actionToRun = new Action(keyCode);

                    if (keyCode == 812)
                    {
                        final int curval = Utils.getSettingValue(contentResolver, keyCode);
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

                            pendingCalls.put(keyCode, actionToRun);

                            locationCache.put(keyCode, 1);
                        }
                    }
                    else
                    {
                        final int argType = actionToRun.getArgType(0);

                        switch (argType)
                        {
                        case 0:
                            {
                                final int curval = Utils.getSettingValue(contentResolver, keyCode);
                                if (curval != -1)
                                {
                                    actionToRun.setArg(0, curval);

                                    pendingCalls.put(keyCode, actionToRun);

                                    locationCache.put(keyCode, 1);
                                }
                                break;
                            }
                        case 3:
                            {
                                boolean curval;
                                try
                                {
                                    int x = Utils.getSettingValue(contentResolver, keyCode);
                                    // A missing value (-1) is sent down the same exception path,
                                    // so it is logged and nothing is stored.
                                    if (x == -1)
                                        throw new android.provider.Settings.SettingNotFoundException("no setting for action code " + keyCode);
                                    // Any nonzero setting counts as true.
                                    curval = x != 0;
                                    actionToRun.setArg(0, curval);

                                    pendingCalls.put(keyCode, actionToRun);

                                    locationCache.put(keyCode, 1);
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

                        // This copy runs after the action was put into pendingCalls. The map holds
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
                    // This relies on pendingCalls and locationCache getting their entries
                    // together, as every put in this method does, so a stored code always has a
                    // count here.
                    final int usages = (Integer) locationCache.get(keyCode);
                    locationCache.put(keyCode, usages + 1);
                }
            }
            else if (ActionCodes.isPseudoSetting(code))
            {
                final int keyCode = action.getCode();
                if (!pendingCalls.containsKey(keyCode))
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
                            Logger.error("M", Strings.get(this, 985, new Object[0]));
                        else
                        {
                            if (keyCode == 425)
                            {
                                final int wifiState = wifiManager.getWifiState();
                                // When the state is unknown, nothing is stored for this code.
                                if (wifiState == 4) // WifiManager.WIFI_STATE_UNKNOWN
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
                                final boolean ready = Utils.findMatch(umsRegex, NetworkHelper.getTetherableInterfaces(this)) != -1;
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
                            Logger.error("M", Strings.get(this, 1947, new Object[0]));
                        break;
                    case 254:
                    case 256:
                    case 258:
                    case 296:
                    case 301:
                        {
                            AudioManager audioManager = (AudioManager) SystemServices.get(this, "audio", "M", "savePsuedoSetting");
                            if (audioManager == null)
                            {
                                Logger.error("M", Strings.get(this, 451, new Object[0]));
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
                                Logger.error("M", Strings.get(this, 152, new Object[0]));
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
                            final int stream = ActionCodes.getAudioStream(keyCode);
                            AudioManager audioManager = (AudioManager) SystemServices.get(this, "audio", "M", "saveVol");
                            if (audioManager == null)
                            {
                                Logger.error("M", Strings.get(this, 451, new Object[0]));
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
                            AudioManager audioManager = (AudioManager) SystemServices.get(this, "audio", "M", "saveSilent");
                            if (audioManager == null)
                            {
                                Logger.error("M", Strings.get(this, 451, new Object[0]));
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
                                manager = (LocationManager) SystemServices.get(this, "location", "M", "savePsuedoSetting");
                            else
                                manager = locationManager;

                            if (manager == null)
                                Logger.error("M", Strings.get(this, 1400, new Object[0]));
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
                            final ConnectivityManager connManager = (ConnectivityManager) SystemServices.get(this, "connectivity", "M", "savePseudoSetting");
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
                            String defaultTitle = TitleLookup.getDefaultTitle(this, ActionCodes.getSoundType(arg));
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
                        final int currentPrefNet = Utils.getSettingInt(getContentResolver(), "preferred_network_mode");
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
                            int currentModeType = ((UiModeManager) SystemServices.get(this, "uimode", "M", "savePseudoSetting")).getCurrentModeType();

                            actionToRun = new Action(keyCode);
                            actionToRun.setArg(0, currentModeType == 3); // car mode
                            // Arg 1 is copied from the triggering action, not read from the
                            // system.
                            actionToRun.setArg(1, action.getBoolArg(1).getValue());
                        }
                        break;
                    case 989:
                        {
                            UiModeManager uiModeManager = (UiModeManager) SystemServices.get(this, "uimode", "M", "savePsuedoSetting");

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
                        pendingCalls.put(keyCode, actionToRun);
                        locationCache.put(keyCode, 1);
                    }
                }
                else
                {
                    final int usages = (Integer) locationCache.get(keyCode);
                    locationCache.put(keyCode, usages + 1);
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
            if (locationCache.containsKey(keyCode))
            {
                final int usages = ((Integer) locationCache.get(keyCode)).intValue();
                locationCache.put(keyCode, usages - 1);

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
        for (Integer code : (Set<Integer>) cs.getCodes())
        {
            final int intCode = code;
            // Codes not already present in monitorRegistry are skipped. Only existing contexts are
            // merged into.
            if (monitorRegistry.hasContext(intCode))
            {
                final ContextData cd = cs.getContext(intCode);
                monitorRegistry.getContext(intCode).merge(cd);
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

        executeTasks(profileRunList, duringClear, excluded);
    }


    // indexes the activation states of the context whose code matches
    private void indexContextsByCode(ContextData cd, int matchCode)
    {
        // Only state slots 4 to 6, inclusive, are checked.
        for (int s = 4; s <= 6; s++)
        {
            if (cd.hasState(s) && ((ActivationState) cd.getState(s)).getCode() == matchCode)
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
                lockList.add((ActivationState) cd.getState(s));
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
                    cd.hasProfileId() ? cd.getProfileId() : -1, null, vars);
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
            if (isProfileTracked(7) && Utils.indexOf(7, stateList) == -1)
                applyContexts(TelephonyHelper.getCellContexts(this));

            if (isProfileTracked(100))
                setBooleanState(5, Utils.getSettingValue(contentResolver, 333) != 0, false);

            if (isProfileTracked(123))
                setBooleanState(27, autoStartEnabled, false);

            if (isProfileTracked(2))
            {
                final boolean btOn = BluetoothHelper.getAdapter(this).getState() == BluetoothAdapter.STATE_ON;
                setBooleanState(32, btOn, false);
            }

            if (isProfileTracked(122))
            {
                final boolean svolEnabled = Utils.isSvolEnabled(this);
                setBooleanState(26, svolEnabled, false);
            }

            if (isProfileTracked(40))
            {
                final TelephonyManager telephonyManager = (TelephonyManager) SystemServices.get(this, "phone", "M", "rms");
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

            if (isProfileTracked(120) && Utils.indexOf(120, stateList) == -1)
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


    public static boolean isEnabled(Context c) { return Utils.getPrefs(c).getBoolean("enabled", true); }


    private boolean recordCellLocation(Object cl)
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
                if (ChangeNotifier.isWatched(17))
                {
                    if (currentKey != null && currentKey.equals(key))
                    {
                        currentKey = key;
                    }
                    else
                    {
                        currentKey = key;
                        ChangeNotifier.notifyChange(this, 17);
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
}
