/*
 * Holds the fixed table of built-in condition descriptors and answers lookups on them by numeric
 * code, by group and by display name. The static initializer turns stateSpecs into specsById for
 * code lookup, stateIds in table order, and childIdsByGroup lists keyed by the group ids of
 * labelResIds, which also fill mapIds. Codes of 1000 and up belong to plugin conditions: getSpec
 * hands them the shared pluginSpec, and name and group queries defer to PluginRegistry. stateNames
 * stays null until initNames is given a Context, and loadStateDetails later reorders mapIds and
 * stateIds for display. computeUnavailable records the codes a device cannot support, and
 * isAvailable then reports them.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StateTable {
    /**
     * Codes of built-in states the device can't support. It is null until computeUnavailable first
     * runs, and isAvailable treats null as everything available. Both the rebuild and the reads
     * are synchronized on the class.
     */
    private static Set unavailableStates = null;
    /**
     * Built-in codes, first in stateSpecs order. loadStateDetails sorts them with StateComparator,
     * and writeXml and writeXmlStubs emit them in whatever order they hold at that point.
     */
    private static List stateIds = new ArrayList();
    /**
     * Group ids, one per key of labelResIds. Their initial order is whatever HashMap key iteration
     * gives, so display positions mean something only after loadStateDetails orders them. getIdAt,
     * getValueAt and getValueCount index into this list.
     */
    private static List mapIds = new ArrayList();
    /**
     * Maps a group id to the built-in codes in that group, in stateSpecs order. Group 50 keeps an
     * empty list because no stateSpecs entry uses it; getValueAt and getValueCount send that group
     * to PluginRegistry instead.
     */
    private static Map childIdsByGroup = new HashMap();
    /**
     * Descriptor for code 165 with its argument list, kept outside stateSpecs. The stateSpecs
     * entry for code 165 is built without extra values, and that entry is the one specsById and
     * getSpec return.
     */
    public static final StateDescriptor variableValueSpec = new StateDescriptor(165, 1942, 80, null, null, "variable_value",
            Integer.valueOf(1), Integer.valueOf(1298), "var:1",
            Integer.valueOf(0), Integer.valueOf(1),
            Integer.valueOf(0), Integer.valueOf(1599), "",
            Integer.valueOf(0), Integer.valueOf(1),
            Integer.valueOf(1), Integer.valueOf(887), "t:3",
            Integer.valueOf(0), Integer.valueOf(1));
    /**
     * Maps a group id to a label string resource number, read by getLabel. Its key set also
     * defines which groups exist, and every descriptor's group must be one of these keys.
     */
    public static final Map labelResIds;
    /**
     * Maps a group id to the theme attribute of its icon. It holds the same ten group ids as
     * labelResIds.
     */
    private static final Map iconAttrs;
    /**
     * Shared descriptor that getSpec returns for every code of 1000 and up, so all plugin
     * conditions report the same argument kinds, labels and privacy levels. It sits in group 50
     * and has no start or stop action.
     */
    private static final StateDescriptor pluginSpec = new StateDescriptor(1000, -1,
            50, null, null, "plugin",
            Integer.valueOf(5), Integer.valueOf(1459), "",
            Integer.valueOf(0), Integer.valueOf(1),
            Integer.valueOf(1), Integer.valueOf(500), "",
            Integer.valueOf(0), Integer.valueOf(0),
            Integer.valueOf(1), Integer.valueOf(1298), "",
            Integer.valueOf(0), Integer.valueOf(0));
    /**
     * Built-in descriptors. Their array order is also the order of stateNames, and getNameFor,
     * getIdForName and getSortedNames rely on matching indexes between the two.
     */
    private static final StateDescriptor[] stateSpecs;
    /**
     * Maps a code to its descriptor for built-ins only; plugin codes are absent. Lookups that read
     * it directly need a built-in code: getActionFor, getStopActionFor, getValueMax and
     * getValueFlags.
     */
    private static Map specsById;
    /**
     * Localized names parallel to stateSpecs; null until initNames runs.
     */
    private static String[] stateNames;
    public static final int[] fixedStateIds;
    static {
        labelResIds = new HashMap();
        labelResIds.put(Integer.valueOf(10), Integer.valueOf(703));
        labelResIds.put(Integer.valueOf(15), Integer.valueOf(0));
        labelResIds.put(Integer.valueOf(20), Integer.valueOf(1563));
        labelResIds.put(Integer.valueOf(30), Integer.valueOf(1222));
        labelResIds.put(Integer.valueOf(40), Integer.valueOf(286));
        labelResIds.put(Integer.valueOf(50), Integer.valueOf(56));
        labelResIds.put(Integer.valueOf(60), Integer.valueOf(293));
        labelResIds.put(Integer.valueOf(70), Integer.valueOf(1131));
        labelResIds.put(Integer.valueOf(75), Integer.valueOf(567));
        labelResIds.put(Integer.valueOf(80), Integer.valueOf(1373));
        iconAttrs = new HashMap();
        iconAttrs.put(Integer.valueOf(10), Integer.valueOf(R.attr.iconContextApp));
        iconAttrs.put(Integer.valueOf(15), Integer.valueOf(R.attr.iconDisplay));
        iconAttrs.put(Integer.valueOf(20), Integer.valueOf(R.attr.iconComputer));
        iconAttrs.put(Integer.valueOf(70), Integer.valueOf(R.attr.iconSensor));
        iconAttrs.put(Integer.valueOf(40), Integer.valueOf(R.attr.iconPhone));
        iconAttrs.put(Integer.valueOf(60), Integer.valueOf(R.attr.iconBattery));
        iconAttrs.put(Integer.valueOf(80), Integer.valueOf(R.attr.iconVariable));
        iconAttrs.put(Integer.valueOf(30), Integer.valueOf(R.attr.iconNetwork));
        iconAttrs.put(Integer.valueOf(50), Integer.valueOf(R.attr.iconPlugin));
        iconAttrs.put(Integer.valueOf(75), Integer.valueOf(R.attr.iconAction));
        fixedStateIds = new int[]{5, 147, 3, 160, 170, 7, 40, 107, 142, 143, 165};
        // Each entry gives a code, a description resource, a group, start and stop actions and a
        // name key that may be null. The extra values that follow always have a count that is a
        // multiple of five, and entries with no extras pass none.
        stateSpecs = new StateDescriptor[]{
            new StateDescriptor(100, 743, 30, "android.intent.action.AIRPLANE_MODE", "android.intent.action.AIRPLANE_MODE", null),
            new StateDescriptor(12, 1197, 20, "android.intent.action.HDMI_PLUGGED", "android.intent.action.HDMI_PLUGGED", null),
            new StateDescriptor(140, 1684, 60, "android.intent.action.BATTERY_CHANGED", "android.intent.action.BATTERY_CHANGED", "battery_level",
                        Integer.valueOf(0), Integer.valueOf(1421), "0:100",
                        Integer.valueOf(0), Integer.valueOf(1),
                        Integer.valueOf(0), Integer.valueOf(606), "0:100",
                        Integer.valueOf(0), Integer.valueOf(1)),
            new StateDescriptor(3, 1892, 30, null, null, "bt_connect",
                        Integer.valueOf(1), Integer.valueOf(1298), "btn:1:?",
                        Integer.valueOf(1), Integer.valueOf(1),
                        Integer.valueOf(1), Integer.valueOf(1671), "bta:1:?",
                        Integer.valueOf(1), Integer.valueOf(0)),
            new StateDescriptor(2, 1361, 30, "android.bluetooth.adapter.action.STATE_CHANGED", "android.bluetooth.adapter.action.STATE_CHANGED", "bt_status",
                        Integer.valueOf(0), Integer.valueOf(1313), "",
                        Integer.valueOf(0), Integer.valueOf(1)),
            new StateDescriptor(4, 764, 30, null, null, "bt_near",
                        Integer.valueOf(1), Integer.valueOf(1298), "btn:1:?",
                        Integer.valueOf(1), Integer.valueOf(1),
                        Integer.valueOf(1), Integer.valueOf(1671), "bta:1:?",
                        Integer.valueOf(1), Integer.valueOf(0),
                        Integer.valueOf(0), Integer.valueOf(860), "",
                        Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(3), Integer.valueOf(1913), "",
                        Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(3), Integer.valueOf(391), "",
                        Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(3), Integer.valueOf(426), "",
                        Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(3), Integer.valueOf(1275), "",
                        Integer.valueOf(0), Integer.valueOf(0)),
            new StateDescriptor(5, 1588, 10, null, null, "calendar_entry",
                        Integer.valueOf(1), Integer.valueOf(580), "ctit:1:?",
                        Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(1), Integer.valueOf(757), "cloc:1:?",
                        Integer.valueOf(1), Integer.valueOf(0),
                        Integer.valueOf(1), Integer.valueOf(1035), "t:1:?",
                        Integer.valueOf(1), Integer.valueOf(0),
                        Integer.valueOf(0), Integer.valueOf(460), "",
                        Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(1), Integer.valueOf(1945), "ccal:2:?",
                        Integer.valueOf(1), Integer.valueOf(0)),
            new StateDescriptor(7, 331, 40, null, null, "cells_near",
                        Integer.valueOf(1), Integer.valueOf(1195), "t:8",
                        Integer.valueOf(1), Integer.valueOf(0),
                        Integer.valueOf(1), Integer.valueOf(1335), "t:4:?",
                        Integer.valueOf(1), Integer.valueOf(0)),
            new StateDescriptor(80, 1268, 20, "android.intent.action.DOCK_EVENT", "android.intent.action.DOCK_EVENT", "docked",
                        Integer.valueOf(0), Integer.valueOf(1854), "",
                        Integer.valueOf(0), Integer.valueOf(1)),
            new StateDescriptor(30, 1728, 20, "android.intent.action.HEADSET_PLUG", "android.intent.action.HEADSET_PLUG", "headset",
                        Integer.valueOf(0), Integer.valueOf(1854), "",
                        Integer.valueOf(0), Integer.valueOf(1)),
            new StateDescriptor(40, 1248, 40, "android.intent.action.PHONE_STATE", "android.intent.action.PHONE_STATE", "call",
                        Integer.valueOf(0), Integer.valueOf(671), "",
                        Integer.valueOf(0), Integer.valueOf(1),
                        Integer.valueOf(1), Integer.valueOf(796), "p:3:?",
                        Integer.valueOf(1), Integer.valueOf(1)),
            new StateDescriptor(50, 1241, 20, "android.intent.action.CONFIGURATION_CHANGED", "android.intent.action.CONFIGURATION_CHANGED", "keyboard_out"),
            new StateDescriptor(185, 1907, 70, null, null, "humidity",
                        Integer.valueOf(0), Integer.valueOf(1421), "0:100",
                        Integer.valueOf(0), Integer.valueOf(1),
                        Integer.valueOf(0), Integer.valueOf(606), "0:100",
                        Integer.valueOf(0), Integer.valueOf(1)),
            new StateDescriptor(103, 1180, 70, null, null, "light_level",
                        Integer.valueOf(0), Integer.valueOf(1421), "0:100",
                        Integer.valueOf(0), Integer.valueOf(1),
                        Integer.valueOf(0), Integer.valueOf(606), "0:100",
                        Integer.valueOf(0), Integer.valueOf(1)),
            new StateDescriptor(106, 252, 70, null, null, "magnetic_field",
                        Integer.valueOf(0), Integer.valueOf(1705), "",
                        Integer.valueOf(0), Integer.valueOf(1),
                        Integer.valueOf(0), Integer.valueOf(1421), "0:1000",
                        Integer.valueOf(0), Integer.valueOf(1),
                        Integer.valueOf(0), Integer.valueOf(606), "0:1000",
                        Integer.valueOf(0), Integer.valueOf(1)),
            new StateDescriptor(120, 613, 70, null, null, "orientation",
                        Integer.valueOf(0), Integer.valueOf(951), "",
                        Integer.valueOf(0), Integer.valueOf(1)),
            new StateDescriptor(122, 1271, 15, null, null, "display_orientation",
                        Integer.valueOf(0), Integer.valueOf(951), "",
                        Integer.valueOf(0), Integer.valueOf(1)),
            new StateDescriptor(104, 415, 70, null, null, "pressure",
                        Integer.valueOf(0), Integer.valueOf(1421), "0:2000",
                        Integer.valueOf(0), Integer.valueOf(1),
                        Integer.valueOf(0), Integer.valueOf(606), "0:2000",
                        Integer.valueOf(0), Integer.valueOf(1)),
            new StateDescriptor(125, 319, 70, null, null, "proximity"),
            new StateDescriptor(180, 1079, 70, null, null, "temperature",
                        Integer.valueOf(0), Integer.valueOf(1421), "0:50",
                        Integer.valueOf(0), Integer.valueOf(1),
                        Integer.valueOf(0), Integer.valueOf(606), "0:50",
                        Integer.valueOf(0), Integer.valueOf(1)),
            new StateDescriptor(105, 505, 20, "android.intent.action.MEDIA_BUTTON", "android.intent.action.MEDIA_BUTTON", "media_button",
                        Integer.valueOf(0), Integer.valueOf(926), "",
                        Integer.valueOf(0), Integer.valueOf(1),
                        Integer.valueOf(3), Integer.valueOf(1875), "",
                        Integer.valueOf(0), Integer.valueOf(1),
                        Integer.valueOf(3), Integer.valueOf(326), "",
                        Integer.valueOf(0), Integer.valueOf(1),
                        Integer.valueOf(3), Integer.valueOf(1659), "",
                        Integer.valueOf(0), Integer.valueOf(1)),
            new StateDescriptor(107, 596, 40, null, null, "missed_call",
                        Integer.valueOf(1), Integer.valueOf(465), "p:3:?",
                        Integer.valueOf(1), Integer.valueOf(1)),
            new StateDescriptor(110, 388, 30, "android.net.conn.CONNECTIVITY_CHANGE", "android.net.conn.CONNECTIVITY_CHANGE", "mobile_connect",
                        Integer.valueOf(3), Integer.valueOf(483), "",
                        Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(3), Integer.valueOf(1525), "",
                        Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(3), Integer.valueOf(1722), "",
                        Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(3), Integer.valueOf(925), "",
                        Integer.valueOf(0), Integer.valueOf(0)),
            new StateDescriptor(123, 95, 15, null, null, "display_state",
                        Integer.valueOf(0), Integer.valueOf(951), "",
                        Integer.valueOf(0), Integer.valueOf(1)),
            new StateDescriptor(175, 1882, 15, "android.intent.action.DREAMING_STARTED", "android.intent.action.DREAMING_STOPPED", "dreaming"),
            new StateDescriptor(142, 1319, 75, null, null, "profile_active",
                        Integer.valueOf(1), Integer.valueOf(1298), "prof:1",
                        Integer.valueOf(0), Integer.valueOf(1)),
            new StateDescriptor(143, 478, 75, null, null, "task_running",
                        Integer.valueOf(1), Integer.valueOf(1298), "m:1",
                        Integer.valueOf(0), Integer.valueOf(1)),
            new StateDescriptor(10, 1658, 60, "android.intent.action.ACTION_POWER_CONNECTED", "android.intent.action.ACTION_POWER_DISCONNECTED", "power",
                        Integer.valueOf(0), Integer.valueOf(1755), "",
                        Integer.valueOf(0), Integer.valueOf(1)),
            new StateDescriptor(145, 1478, 40, null, null, "signal_strength",
                        Integer.valueOf(0), Integer.valueOf(1421), "0:8",
                        Integer.valueOf(0), Integer.valueOf(1),
                        Integer.valueOf(0), Integer.valueOf(606), "0:8",
                        Integer.valueOf(0), Integer.valueOf(1)),
            new StateDescriptor(147, 459, 10, null, null, "unread_ms",
                        Integer.valueOf(0), Integer.valueOf(1854), "",
                        Integer.valueOf(0), Integer.valueOf(1),
                        Integer.valueOf(1), Integer.valueOf(21), "sms:2:?",
                        Integer.valueOf(1), Integer.valueOf(1),
                        Integer.valueOf(1), Integer.valueOf(61), "t:2:?",
                        Integer.valueOf(0), Integer.valueOf(0)),
            new StateDescriptor(150, 1223, 20, "android.intent.action.UMS_CONNECTED", "android.intent.action.UMS_DISCONNECTED", "usb_connect",
                        Integer.valueOf(0), Integer.valueOf(473), "",
                        Integer.valueOf(0), Integer.valueOf(1)),
            new StateDescriptor(165, 1942, 80, null, null, "variable_value"),
            new StateDescriptor(161, 1122, 30, "android.net.conn.CONNECTIVITY_CHANGE", "android.net.conn.CONNECTIVITY_CHANGE", "ethernet_connect"),
            new StateDescriptor(160, 1226, 30, "android.net.conn.CONNECTIVITY_CHANGE", "android.net.conn.CONNECTIVITY_CHANGE", "wifi_connect",
                        Integer.valueOf(1), Integer.valueOf(334), "ssid:1:?",
                        Integer.valueOf(1), Integer.valueOf(0),
                        Integer.valueOf(1), Integer.valueOf(1569), "mac:1:?",
                        Integer.valueOf(1), Integer.valueOf(0),
                        Integer.valueOf(1), Integer.valueOf(320), "t:1:?",
                        Integer.valueOf(1), Integer.valueOf(0)),
            new StateDescriptor(170, 1137, 30, null, null, "wifi_near",
                        Integer.valueOf(1), Integer.valueOf(334), "ssid:1:?",
                        Integer.valueOf(1), Integer.valueOf(0),
                        Integer.valueOf(1), Integer.valueOf(1569), "mac:1:?",
                        Integer.valueOf(1), Integer.valueOf(0),
                        Integer.valueOf(1), Integer.valueOf(1555), "let:1:?",
                        Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0), Integer.valueOf(1111), "0:9",
                        Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0), Integer.valueOf(635), "0:14:?",
                        Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(3), Integer.valueOf(1413), "",
                        Integer.valueOf(0), Integer.valueOf(0))
        };
        specsById = new HashMap();

        // build the ID list for group selection
        for (Integer groupInt : (Set<Integer>) labelResIds.keySet()) {
            // Each group gets an empty child list here, so the loop below can append without
            // checking. This loop must therefore run before that one.
            mapIds.add(groupInt);
            childIdsByGroup.put(groupInt, new ArrayList());
        }

        // populate stateIds, specsById and childIdsByGroup
        for (int i = 0; i < stateSpecs.length; i++) {
            // A descriptor whose group is not a labelResIds key would make the child-list get
            // return null and fail class initialization with a NullPointerException. A repeated
            // code would be listed twice in stateIds but kept once in specsById, where the later
            // entry wins.
            StateDescriptor spec = stateSpecs[i];
            stateIds.add(Integer.valueOf(spec.code));
            specsById.put(Integer.valueOf(spec.code), spec);

            // add the state ID to its group's list
            ((List) childIdsByGroup.get(Integer.valueOf(spec.group))).add(Integer.valueOf(spec.code));
        }
        // Names need a Context for their resources, so they are left for initNames rather than
        // built here.
        stateNames = null;
    }

    /**
     * Counts groups, not states; with the ten label keys this is 10.
     */
    public static int getCount() {
        return mapIds.size();
    }

    /**
     * Gives the argument kind through ArgTypes.getKind. Plugin codes read pluginSpec's arguments.
     */
    public static int getVariableType(int stateId, int evalInd) {
        return ArgTypes.getKind(getSpec(stateId).getArg(evalInd));
    }

    /**
     * Built-in names are tried first, through their index in stateNames, which points straight
     * into stateSpecs; plugin condition names come next. A built-in match wins over a plugin with
     * the same name. The result is -1 for a null name or for a name found in neither place.
     */
    public static int getIdForName(String name) {
        int id = -1;
        if (name != null) {
            int ind = AppUtil.indexOf(name, stateNames);
            if (ind != -1) {
                id = stateSpecs[ind].code;
            } else if (PluginRegistry.hasPluginName(EventKind.Condition, name)) {
                id = PluginRegistry.nameToCode(EventKind.Condition, name);
            }
        }
        return id;
    }

    /**
     * Returns the start broadcast action of a built-in state, or null where its descriptor has
     * none. A plugin or unknown code finds no descriptor and throws. For code 10 this is the
     * power-connected action, while getStopActionFor gives the disconnected one.
     */
    public static String getActionFor(int code) {
        return ((StateDescriptor) specsById.get(Integer.valueOf(code))).getStartAction();
    }

    /**
     * id is a group id, not a state code; for example, 30 resolves resource 1222. An id missing
     * from labelResIds throws on unboxing.
     */
    public static String getLabel(Resources res, int id) {
        return ResourceStrings.getString(res, ((Integer) labelResIds.get(Integer.valueOf(id))).intValue(), new Object[0]);
    }

    public static String getValueLabel(Resources res, int stateId, int evalInd) {
        return ResourceStrings.getString(res, getSpec(stateId).getArgLabelRes(evalInd), new Object[0]);
    }

    /**
     * Only argument 2 of state 106 has a special case: a raw value equal to that argument's max
     * shows the string of resource 1495 instead of a number. Every other value is plain decimal,
     * so 37 gives "37". getValueMax runs for every call, so stateId must be a built-in code even
     * when the special case does not apply.
     */
    public static String getValueText(Resources res, int stateId, int evalInd, int rawValue) {
        int max = getValueMax(stateId, evalInd);
        String ret;
        if (stateId == 106 && evalInd == 2 && rawValue == max)
            ret = ResourceStrings.getString(res, 1495, new Object[0]);
        else
            ret = Integer.toString(rawValue);
        return ret;
    }

    /**
     * Fills stateNames in stateSpecs order from each descriptor's name resource. It must run
     * before any name lookup, because those lookups read stateNames directly.
     */
    public static void initNames(Context context) {
        stateNames = new String[stateSpecs.length];
        for (int i = 0; i < stateSpecs.length; i++)
            stateNames[i] = ResourceStrings.getString(context, stateSpecs[i].getNameRes(), new Object[0]);
    }

    public static void populateSpecs(Context context, ExtraConfig config, boolean privacySpoof, List toFix)
    {
        // stateNames is passed as it stands, which is null before initNames. The plugin search
        // runs afterwards, and both steps add to the same toFix list.
        BaseState.populate(context, config, FeatureKind.FeatureState, stateNames, "sh", stateSpecs, privacySpoof, toFix);
        PluginRegistry.searchPlugins(context, config, EventKind.Condition, FeatureKind.FeatureStatePlugin, toFix);
    }

    /**
     * Rebuilds the set only when it is still null or refresh is true; otherwise the call does
     * nothing. A fresh set replaces the old one, so each rebuild starts empty. Because this method
     * and isAvailable are both synchronized, readers never see a half-filled set.
     */
    public static synchronized void computeUnavailable(Context context, boolean refresh) {
        boolean hasCalendars = false;
        if (unavailableStates == null || refresh) {
            unavailableStates = new HashSet();

            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                // Calendar state 5 stays available if any one calendar source is found. Without a
                // PackageManager, hasCalendars stays false, so 5 is marked unavailable and the
                // messaging and dream checks are skipped.
                for (int i = 0; i < CalendarCheck.count(); i++) {
                    if (CalendarCheck.isSourceAvailable(pm, i)) {
                        hasCalendars = true;
                    }
                }

                if (!AppUtil.hasMessagingSupport(pm)) {
                    unavailableStates.add(147);
                }

                {
                    // If no service answers the dream service action with the default category,
                    // state 175 is dropped. 175 is also dropped below on SDK levels before
                    // JELLY_BEAN_MR1, and the set keeps it only once.
                    Intent filterIntent = new Intent("android.service.dreams.DreamService");
                    filterIntent.addCategory("android.intent.category.DEFAULT");
                    List list = pm.queryIntentServices(filterIntent, 0);
                    if (AppUtil.isEmpty((Collection) list)) {
                        unavailableStates.add(175);
                    }
                }
            }

            // A single Bluetooth support check removes all three of states 3, 2 and 4.
            if (!BluetoothHelper.isSupported(context)) {
                unavailableStates.add(3);
                unavailableStates.add(2);
                unavailableStates.add(4);
            }


            if (AppUtil.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                unavailableStates.add(175);
            }

            if (!hasCalendars) {
                unavailableStates.add(5);
            }

            // Each sensor-backed state is tied to one sensor type: 120 to the accelerometer, 125
            // to proximity, 103 to light, 104 to pressure, 180 to ambient temperature, 185 to
            // relative humidity and 106 to the magnetic field.
            if (!AppUtil.hasSensor(context, Sensor.TYPE_ACCELEROMETER)) {
                unavailableStates.add(120);
            }
            if (!AppUtil.hasSensor(context, Sensor.TYPE_PROXIMITY)) {
                unavailableStates.add(125);
            }
            if (!AppUtil.hasSensor(context, Sensor.TYPE_LIGHT)) {
                unavailableStates.add(103);
            }
            if (!AppUtil.hasSensor(context, Sensor.TYPE_PRESSURE)) {
                unavailableStates.add(104);
            }
            if (!AppUtil.hasSensor(context, Sensor.TYPE_AMBIENT_TEMPERATURE)) {
                unavailableStates.add(180);
            }
            if (!AppUtil.hasSensor(context, Sensor.TYPE_RELATIVE_HUMIDITY)) {
                unavailableStates.add(185);
            }
            if (!AppUtil.hasSensor(context, Sensor.TYPE_MAGNETIC_FIELD)) {
                unavailableStates.add(106);
            }

            // Without the phone service, states 40, 7 and 145 go. Without the wifi service only
            // 170 is dropped, and 160 stays.
            if (ServiceLocator.getService(context, "phone", "StateSpecs", "initUnavail") == null) {
                unavailableStates.add(40);
                unavailableStates.add(7);
                unavailableStates.add(145);
            }

            if (ServiceLocator.getService(context, "wifi", "StateSpecs", "initUnavail") == null) {
                unavailableStates.add(170);
            }
        }
    }

    /**
     * Writes one element per built-in state in the current stateIds order; plugin conditions are
     * not included. The header is left open, so each element either gets ">" with one arg entry
     * per argument and a closing tag, or "/>" when there are no arguments.
     */
    public static void writeXml(Resources res, boolean plain, StringBuilder xml) {
        int sid;
        Integer sidInt;
        for (Iterator it = StateTable.stateIds.iterator(); it.hasNext();) {
            sidInt = (Integer) it.next();
            sid = sidInt.intValue();
            StateDescriptor spec = getSpec(sid);
            int n = spec.getArgCount();
            EventSpecs.appendEventHeader(xml, "state", sid, getNameFor(sid), n, null);
            if (n > 0) {
                String[] options;
                xml.append(">");
                for (int i = 0; i < n; i++) {
                    String typeName;
                    // A kind 0 argument is written as "option" when getValueOptions finds a list
                    // and as "valueOrVariable" otherwise. Other kinds keep the name from
                    // ArgTypes.typeName.
                    int v = getValueKind(sidInt.intValue(), i);
                    String kindName = ArgTypes.typeName(v);
                    typeName = kindName;
                    if (v == 0) {
                        options = getValueOptions(res, sidInt.intValue(), i);
                        typeName = options != null ? "option" : "valueOrVariable";
                    } else {
                        options = null;
                    }
                    String name = StateTable.getValueLabel(res, sidInt.intValue(), i);
                    // The flag is true for a kind 0 argument that isn't optional or a kind 1
                    // argument that isn't limited. Any other kind always passes false.
                    EventSpecs.appendArg(xml, i, name, kindName, typeName, options,
                            ((v == 0 && !isValueOptional(sid, i)) || (v == 1 && !isValueLimited(sid, i))),
                            getValueSpec(sid, i));
                }
                xml.append("\n</state>\n");
            }
            else {
                xml.append("/>\n");
            }
        }
    }

    /**
     * Writes a self-closed stub for every built-in code in stateIds order, then for every plugin
     * condition code. Only plugin codes, 1000 and up, get a name; built-ins pass null.
     */
    public static void writeXmlStubs(StringBuilder xml) {
        Integer sidInt;

        // A copy is built so that adding plugin codes leaves the shared stateIds list unchanged.
        List l = new ArrayList();

        l.addAll(stateIds);

        for (int i = 0; i < PluginRegistry.getPluginCount(EventKind.Condition); i++) {
            l.add(Integer.valueOf(PluginRegistry.getCodeByIndex(EventKind.Condition, i)));
        }

        for (Iterator it = l.iterator(); it.hasNext();) {
            sidInt = (Integer) it.next();

            EventSpecs.appendEventOpen(xml,
                    "state",
                    sidInt.intValue(),
                    isCondition(sidInt.intValue()) ? getNameFor(sidInt.intValue()) : null);

            xml.append("/>\n");
        }
    }

    /**
     * Returns a new sorted list of built-in names, leaving out those whose group is 90. The
     * counter i keeps each name paired with its descriptor, which works only because stateNames
     * follows stateSpecs order. initNames must have run first.
     */
    public static List getSortedNames() {
        List names = new ArrayList();
        int i = 0;
        for (String name : stateNames) {
            if (stateSpecs[i].group != 90)
                names.add(name);
            ++i;
        }
        Collections.sort(names);
        return names;
    }

    public static List getNamesMatching(String match) {
        // Matches across the built-in names followed by the plugin condition names.
        return AppUtil.findMatching(AppUtil.concat(new String[][]{stateNames, PluginRegistry.getPluginNames(EventKind.Condition)}), match);
    }

    /**
     * Orders the groups in mapIds through CategoryOrder with labelResIds and sorts stateIds with
     * StateComparator. Both shared lists change in place, so later getIdAt calls and XML output
     * follow the new order.
     */
    public static void loadStateDetails(Context context) {
        CategoryOrder.orderCategories(context, 85, 90, mapIds, labelResIds);
        Collections.sort(stateIds, new StateComparator());
    }

    /**
     * True only for built-in codes, because plugin codes are not in specsById.
     */
    public static boolean isKnownState(int id) {
        return specsById.containsKey(Integer.valueOf(id));
    }

    public static boolean isValueLimited(int stateId, int evalInd) {
        // Answers from ArgTypes.isOptional on the argument; writeXml uses it for kind 1 arguments.
        return ArgTypes.isOptional(getSpec(stateId).getArg(evalInd));
    }

    /**
     * Returns display options for one state argument, or null when it has none. The first matching
     * branch wins and sets either opts directly or resId, the index of a string array resource. -1
     * marks resId as unset because 0 is a real index, used by state 5. For example, state 40 gives
     * three strings for any argument, while state 150 with evalInd 1 matches no branch and returns
     * null.
     */
    public static String[] getValueOptions(Resources res, int id, int evalInd) {
        int resId = -1;
        String[] opts = null;

        if (id == 150 && evalInd == 0)
            opts = USBHandler.getLabels(res);
        else if (id == 40)
            opts = ResourceStrings.getStrings(res, new int[] { 1057, 1760, 1495 });
        else if (id == 80)
            resId = 48;
        else if (id == 4)
            opts = BluetoothHelper.getLabels(res);
        else if (id == 122)
            resId = 11;
        else if (id == 123 || id == 2)
            opts = ResourceStrings.getStrings(res, new int[] { 1102, 308 });
        else if (id == 106 && evalInd == 0)
            opts = ResourceStrings.getStrings(res, new int[] { 487 });
        else if (id == 10)
            resId = 21;
        else if (id == 120)
            resId = 87;
        else if (id == 30)
            resId = 30;
        else if (id == 5)
            resId = 0;
        else if (id == 105)
            resId = 72;
        else if (id == 147)
            resId = 37;
        else if (id == 165 && evalInd == 1)
            resId = 84;

        // resId is read only when no branch filled opts directly.
        if (opts == null) {
            if (resId != -1) {
                opts = ResourceStrings.getStringArray(res, resId);
            }
        }

        return opts;
    }

    /**
     * Returns the stop broadcast action of a built-in state; a plugin or unknown code throws.
     */
    public static String getStopActionFor(int code) {
        return ((StateDescriptor) specsById.get(Integer.valueOf(code))).getStopAction();
    }

    public static boolean isValueOptional(int stateId, int evalInd) {
        // True when ArgTypes.isOptional calls the argument optional; writeXml uses it for kind 0
        // arguments.
        return ArgTypes.isOptional(getSpec(stateId).getArg(evalInd));
    }

    /**
     * Codes of 1000 and up are plugin conditions, the same boundary that getSpec and getNameFor
     * use.
     */
    public static boolean isCondition(int code) {
        return code >= 1000;
    }

    public static String getValueName(int stateId, int evalInd) {
        return ArgTypes.getName(getSpec(stateId).getArg(evalInd));
    }

    /**
     * A built-in code is found by a linear scan of stateSpecs and returns the name at the same
     * index. The result is null when no descriptor matches or when initNames has not run. Codes of
     * 1000 and up ask PluginRegistry.
     */
    public static String getNameFor(int code) {
        String name;
        if (code < 1000) {
            name = null;

            for (int i = 0; i < stateSpecs.length; i++) {
                if (stateSpecs[i].code == code) {
                    name = stateNames[i];
                    break;
                }
            }
        } else {
            name = PluginRegistry.getPluginNameByCode(EventKind.Condition, code);
        }
        return name;
    }

    public static int getValueMax(int id, int index) {
        // Reads specsById directly, so unlike getSpec it has no plugin fallback; a plugin or
        // unknown code throws.
        StateDescriptor spec = (StateDescriptor) specsById.get(Integer.valueOf(id));
        return ArgTypes.getMax(spec.getArg(index));
    }

    public static int getValueFlags(int id, int index) {
        // Like getValueMax, this needs a built-in code.
        StateDescriptor spec = (StateDescriptor) specsById.get(Integer.valueOf(id));
        return ArgTypes.getFlags(spec.getArg(index));
    }

    // plugin states (code 1000 and up) all share the plugin spec
    public static StateDescriptor getSpec(int code) {
        // An unknown code below 1000 returns null.
        return code < 1000 ? (StateDescriptor) specsById.get(Integer.valueOf(code)) : pluginSpec;
    }

    public static String getSpecName(int stateId) {
        return getSpec(stateId).getName();
    }

    public static boolean isValueBounded(int id, int index) {
        // A max of at most 1000 counts as bounded. State 104, and arguments 1 and 2 of state 106,
        // are bounded whatever their max. getValueMax runs first, so the code must be built-in.
        return getValueMax(id, index) <= 1000 || id == 104 || (id == 106 && (index == 1 || index == 2));
    }

    public static synchronized boolean isAvailable(int code) {
        // Before computeUnavailable runs, every code counts as available, plugin codes included.
        return unavailableStates == null || !unavailableStates.contains(Integer.valueOf(code));
    }

    public static int getValueKind(int stateId, int evalInd) {
        return getSpec(stateId).getArgKind(evalInd);
    }

    public static int getIdAt(int n) {
        // Maps a display position to a group id; n must be below getCount.
        return ((Integer) mapIds.get(n)).intValue();
    }

    public static int getValueAt(int groupInd, int ind) {
        // Turns a group position and an index within that group into a state code. Group 50
        // indexes plugin conditions; other groups read childIdsByGroup. For example, if position 0
        // holds group 30, ind 0 gives 100, the first group 30 entry in stateSpecs.
        int groupId = ((Integer) mapIds.get(groupInd)).intValue();
        if (groupId == 50)
            return PluginRegistry.getCodeByIndex(EventKind.Condition, ind);
        else
            return ((Integer) ((List) childIdsByGroup.get(Integer.valueOf(groupId))).get(ind)).intValue();
    }

    public static int getValueCount(int groupInd) {
        // Group 50 counts plugin conditions; every other group counts its built-in child list.
        int groupId = ((Integer) mapIds.get(groupInd)).intValue();
        if (groupId == 50)
            return PluginRegistry.getPluginCount(EventKind.Condition);
        else
            return ((List) childIdsByGroup.get(Integer.valueOf(groupId))).size();
    }

    public static PrivacyLevel getValueSpec(int id, int i) {
        // Goes through getSpec, so plugin codes get pluginSpec's privacy levels.
        return getSpec(id).getArgPrivacy(i);
    }

    public static int getIconAttr(int t) {
        // t is a group id; an unlisted group throws on unboxing.
        return ((Integer) iconAttrs.get(Integer.valueOf(t))).intValue();
    }
}
