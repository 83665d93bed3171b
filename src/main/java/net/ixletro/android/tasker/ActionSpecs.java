/*
 * Holds the static catalogue of built-in action definitions and the lookups built over it. A
 * static initializer walks the actionSpecs table once: it fills maps from code to table position
 * and from category to code lists, and sorts each category's codes into ones with Android settings
 * and ones without. Most getters resolve a code through getSpec and read a field or an argument
 * descriptor from the matching ActionSpec, while codes of 1000 and above share one plugin spec and
 * are named and counted through PluginRegistry. initUnavailable probes the device and fills a
 * shared set of unusable codes, which isAvailable, checkAvailability and the XML writers read;
 * initNames must run before any name lookup, since actionNames starts null. Other helpers map a
 * code and argument index to the built-in scene used as its panel, build that scene, and fill it
 * from the action's arguments.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.android.internal.telephony.ITelephony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything here is static and shared across the process. The static initializer builds the
 * catalogue once; after that the only state that changes is actionNames, the order of
 * categoryCodes and of the per-category lists, the unavailable-code set, and the three probe
 * flags.
 */
public final class ActionSpecs {
    /**
     * Its entries are handed unchanged to ResourceStrings.getStrings for argument 1 of
     * array_process (369), so each value is used as a string resource id and the order here is the
     * order of the options shown.
     */
    public static final int[] actionCodes = {333, 1629, 70, 570, 387, 947, 598, 202, 578, 1703, 1107, 687};
    public static String[] colourFilterNames = {"bw", "eblue", "egreen", "ered", "grey", "alpha"};
    /**
     * Read only through getArgCount, which indexes it directly, so the index must be 0 to 3; for
     * example getArgCount(3) returns 8 and getArgCount(4) throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] argCounts = {1, 2, 0, 8};
    public static final String[] rebootModes = {"normal", "recovery", "bootloader", "shutdown"};
    public static final String[] componentTypes = {"receiver", "activity", "service"};
    public static final String[] mediaKeyNames = {"next", "pause", "previous", "toggle", "stop", "play"};
    public static final String[] audioStreamNames = {"call", "system", "ringer", "media", "alarm", "notification"};
    public static final String[] keyNames = {"back", "call", "camera", "endcall", "menu", "volup", "voldown", "search"};
    public static final String[] dpadDirections = {"up", "down", "left", "right", "press"};
    /**
     * The option list for argument 1 of rotate_image (191). getOptionStrings returns this array
     * itself, so a caller that writes into the result changes it for every later call.
     */
    public static final String[] rotationAngles = {"45", "90", "135", "180"};
    public static String[] whiteBalanceNames = {"auto", "cloudy-daylight", "daylight", "fluorescent", "incandescent",
            "shade", "twilight", "warm-fluorescent"};
    /**
     * Labels for argument 7 of take_photo (101), in the same order and count (eight) as
     * whiteBalanceNames, so one option index picks both the label and the matching name.
     */
    public static int[] whiteBalanceStringIds = {762, 1346, 1476, 1530, 727, 48, 1768, 802};
    public static String[] flashModeNames = {"auto", "off", "on", "red-eye", "torch"};
    public static String[] focusModeNames = {"auto", "fixed", "macro", "infinity", "edof", "continuous-picture"};
    /**
     * Labels for argument 9 of take_photo, six entries in step with the six focusModeNames.
     */
    public static int[] focusModeStringIds = {762, 607, 121, 1321, R.string.pl_edof, 1455};
    /**
     * Labels for argument 8 of take_photo. At five entries it is shorter than sceneModeNames,
     * whose sixteen entries line up with sceneModeStringIdsExtra, the labels for argument 6.
     */
    public static int[] sceneModeStringIds = {762, 1102, 308, 1201, 950};
    public static String[] sceneModeNames = {"auto", "action", "barcode", "beach", "candlelight", "fireworks",
            "landscape", "night", "night-portrait", "party", "portrait", "snow", "sports", "steadyphoto", "sunset",
            "theatre"};
    public static int[] sceneModeStringIdsExtra = {762, 1227, 1794, 1680, 1179, 1726, 1232, 810, 682, 587, 1678, 1303,
            400, 1783, 931, 1211};
    public static String[] conversionNames = {"byteToKbyte", "byteToMbyte", "byteToGbyte", "datetimeToSec",
            "secToDatetime", "secToDatetimeM", "secToDatetimeL", "htmlToText", "celsToFahr", "fahrToCels",
            "centToInch", "inchToCent", "metreToFeet", "feetToMetre", "kgToPound", "poundToKg", "kmToMile", "mileToKm",
            "urlDecode", "urlEncode", "binToDec", "decToBin", "hexToDec", "decToHex", "base64encode", "base64decode",
            "toMd5", "toSha1", "toLowerCase", "toUpperCase", "toUpperCaseFirst"};
    /**
     * Read only through getColour, which indexes it directly, so an index must lie in 0 to 8.
     */
    private static final int[] colourValues = {-65536, -16711936, -16776961, -256, -16711681, -65281, -23296, -38476,
            -1};
    /**
     * Membership list for isWaitAction: the wait (30), wait_until (35) and run_action (134)
     * entries of the table.
     */
    private static final int[] waitActionCodes = {30, 35, 134};
    /**
     * Set of action codes the device cannot run. It stays null until initUnavailable builds it,
     * and while it is null isAvailable answers true for every code and checkAvailability does
     * nothing. updateThirdPartyAvailability and appendAvailableXml use it directly, so they need
     * it built first.
     */
    private static Set unavailableCodes = null;
    // spec shared by all plugin actions (codes >= 1000)
    private static final ActionSpec defaultSpec = new ActionSpec(1000, -1, 100, 4, "plugin", 5, 1459, "", 0, 1, 1,
            500, "", 0, 0, 1, 1298, "", 0, 0, 0, 850, "0:" + PluginRegistry.getCacheLifetime() + ":0", 0, 0);
    /**
     * Catalogue of every built-in action, one ActionSpec each. An entry's position is its index in
     * codeToIndex and in actionNames, so initNames must rebuild the names whenever this table
     * changes. Each code must be below 1000, because getSpec sends 1000 and above to defaultSpec.
     * Each entry's group must be a key of titleStringIds, or the static initializer fails when it
     * fetches that group's list from codesByCategory.
     */
    private static final ActionSpec[] actionSpecs = {new ActionSpec(411, 1095, 140, 0, "deprecated", 1, 1095, "s:4", 0, 0),
            new ActionSpec(151, 1095, 140, 0, "deprecated", 3, 1095, "", 0, 0, 3, 1095, "", 0, 0, 3, 1095, "", 0, 0),
            new ActionSpec(594, 1095, 140, 0, "deprecated"), new ActionSpec(876, 1095, 140, 0, "deprecated"),
            new ActionSpec(500, 1095, 140, 0, "deprecated"), new ActionSpec(510, 1095, 140, 0, "deprecated"),
            new ActionSpec(520, 1095, 140, 0, "deprecated"), new ActionSpec(777, 1095, 140, 0, "deprecated"),
            new ActionSpec(540, 1095, 140, 0, "deprecated"), new ActionSpec(530, 1095, 140, 0, "deprecated"),
            new ActionSpec(696, 1095, 140, 0, "deprecated"), new ActionSpec(557, 1095, 140, 0, "deprecated"),
            new ActionSpec(548, 1189, 10, 0, "flash", 1, 1899, "s:4", 0, 1, 3, 471, "", 0, 0),
            new ActionSpec(156, 976, 65, 0, "midi_play", 0, 1540, "", 0, 0, 0, 832, "", 0, 0, 0, 1581, "100:1000:300",
            0, 0, 1, 835, "score:3", 0, 1),
            new ActionSpec(523, 1054, 10, 0, "notification", 1, 580, "w:1", 0, 1, 1, 1899, "s:3:?", 0, 0, 4, 385, "",
            0, 0, 0, 796, "0:99", 0, 0, 3, 943, "", 0, 0, 0, 416, "1:5:3", 0, 0),
            new ActionSpec(525, 858, 10, 0, "notification_led", 1, 580, "w:1", 0, 1, 1, 1899, "s:3:?", 0, 0, 4, 385,
            "", 0, 0, 0, 796, "0:99", 0, 0, 0, 1521, "", 0, 0, 0, 1921, "1:1000:500", 0, 0, 0, 416, "1:5:3", 0, 0),
            new ActionSpec(538, 1710, 10, 0, "notification_sound", 1, 580, "w:1", 0, 1, 1, 1899, "s:3:?", 0, 0, 4, 385,
            "", 0, 0, 0, 796, "0:99", 0, 0, 1, 1414, "f:2:?", 0, 0, 0, 416, "1:5:3", 0, 0),
            new ActionSpec(536, 419, 10, 0, "notification_vibrate", 1, 580, "w:1", 0, 1, 1, 1899, "s:3:?", 0, 0, 4,
            385, "", 0, 0, 0, 796, "0:99", 0, 0, 1, 1015, "v:4:?", 0, 0, 0, 416, "1:5:3", 0, 0),
            new ActionSpec(551, 610, 10, 0, "menu", 1, 580, "w:1:?", 0, 1, 1, 1428, "b:2:?", 0, 0, 1, 1068, "sname", 0,
            0, 0, 850, "1:600:30", 0, 0, 3, 1905, "true", 0, 0),
            new ActionSpec(779, 91, 10, 0, "cancel_notification", 1, 580, "w:1:?", 0, 1, 3, 25, "", 0, 0),
            new ActionSpec(550, 1397, 10, 0, "popup", 1, 580, "w:1:?", 0, 1, 1, 1899, "s:5", 0, 1, 1, 1428, "b:2:?", 0,
            0, 1, 1068, "sname", 0, 0, 0, 850, "1:600:5", 0, 0, 3, 1905, "true", 0, 0),
            new ActionSpec(941, 1597, 10, 0, "html_popup", 1, 1654, "s:12", 0, 1, 1, 1068, "sname", 0, 0, 0, 850,
            "1:600:5", 0, 0, 3, 1905, "true", 0, 0),
            new ActionSpec(552, 5, 10, 0, "popup_task_buttons", 1, 1899, "w:5:?", 0, 1, 0, 1249, "", 0, 0, 1, 1856,
            "m:1:?", 0, 1, 1, 1856, "m:1:?", 0, 1, 1, 1856, "m:1:?", 0, 1, 1, 1428, "b:2:?", 0, 0, 1, 1068, "sname", 0,
            0, 0, 850, "1:600:10", 0, 0, 3, 1905, "true", 0, 0),
            new ActionSpec(999, 1667, 10, 0, "set_light", 1, 73, "light:1", 0, 1, 0, 606, "0:255", 0, 1),
            new ActionSpec(511, 950, 10, 1, "torch", 3, 73, "", 0, 1),
            new ActionSpec(61, 1096, 10, 0, "vibrate", 0, 1144, "1:1000:200", 0, 1),
            new ActionSpec(62, 363, 10, 0, "vibrate_pattern", 1, 1015, "v:2", 0, 0),
            new ActionSpec(566, 272, 15, 0, "set_alarm", 0, 877, "0:23", 0, 1, 0, 1610, "0:59", 0, 1, 1, 986, "t:1:?",
            0, 0, 3, 374, "", 0, 0),
            new ActionSpec(543, 813, 15, 0, "start_timer", 0, 420, "1:86400:10", 0, 1, 1, 986, "t:1:?", 0, 0, 3, 137,
            "", 0, 0),
            new ActionSpec(567, 404, 15, 4, "calendar_insert", 1, 626, "t:1:?", 0, 0, 1, 1945, "ccal:1", 1, 0, 1, 580,
            "ctit:1", 1, 0, 1, 1035, "t:3:?", 0, 0, 1, 757, "cloc:1:?", 1, 0, 3, 460, "", 0, 0, 3, 1736, "", 0, 0),
            new ActionSpec(25, 208, 15, 0, "go_home", 0, 1032, "0:20", 0, 1),
            new ActionSpec(18, 7, 15, 4, "kill_app", 2, 809, "", 0, 1, 3, 1117, "", 0, 1),
            new ActionSpec(20, 1733, 15, 4, "load_app", 2, 809, "", 0, 1, 1, 1156, "t:5:?", 0, 1, 3, 215, "", 0, 0),
            new ActionSpec(22, 1377, 15, 0, "load_last_app"),
            new ActionSpec(119, 1410, 15, 4, "open_map", 0, 1249, "", 0, 1, 1, 1671, "t:2:?", 0, 1, 1, 1036,
            "latlong:2:?", 0, 0, 0, 585, "1:23", 0, 0, 1, 1029, "w:1:?", 0, 0),
            new ActionSpec(303, 999, 20, 1, "alarm_volume", 0, 1345, "0:255", 0, 1, 3, 661, "", 0, 0, 3, 105, "", 0,
            0),
            new ActionSpec(311, 480, 20, 1, "bt_voice_volume", 0, 1345, "0:255", 0, 1, 3, 661, "", 0, 0, 3, 105, "", 0,
            0),
            new ActionSpec(309, 841, 20, 1, "dtmf_volume", 0, 1345, "0:255", 0, 1, 3, 661, "", 0, 0, 3, 105, "", 0, 0),
            new ActionSpec(177, 967, 20, 2, "haptic_feedback", 3, 73, "", 0, 1),
            new ActionSpec(306, 1566, 20, 1, "call_volume", 0, 1345, "0:255", 0, 1, 3, 661, "", 0, 0, 3, 105, "", 0,
            0),
            new ActionSpec(307, 1432, 20, 1, "music_volume", 0, 1345, "0:255", 0, 1, 3, 661, "", 0, 0, 3, 105, "", 0,
            0),
            new ActionSpec(301, 619, 20, 1, "mic_mute", 3, 73, "", 0, 1),
            new ActionSpec(259, 83, 20, 2, "notification_pulse", 3, 73, "", 0, 1),
            new ActionSpec(305, 345, 20, 1, "notification_volume", 0, 1345, "0:255", 0, 1, 3, 661, "", 0, 0, 3, 105,
            "", 0, 0),
            new ActionSpec(258, 1759, 20, 1, "system_notification_vibrate", 3, 73, "", 0, 1),
            new ActionSpec(304, 620, 20, 1, "ringer_volume", 0, 1345, "0:255", 0, 1, 3, 661, "", 0, 0, 3, 105, "", 0,
            0),
            new ActionSpec(256, 124, 20, 1, "ringer_vibrate", 3, 73, "", 0, 1),
            new ActionSpec(308, 562, 20, 1, "system_volume", 0, 1345, "0:255", 0, 1, 3, 661, "", 0, 0, 3, 105, "", 0,
            0),
            new ActionSpec(310, 1083, 20, 1, "silent_mode", 0, 1249, "", 0, 1),
            new ActionSpec(136, 770, 20, 2, "sound_effects", 3, 73, "", 0, 1),
            new ActionSpec(254, 1427, 20, 1, "speakerphone", 3, 73, "", 0, 1), new ActionSpec(200, 1475, 30, 0, null),
            new ActionSpec(236, 34, 30, 0, null), new ActionSpec(199, 1388, 30, 0, null),
            new ActionSpec(201, 438, 30, 0, null), new ActionSpec(202, 873, 30, 0, null),
            new ActionSpec(216, 1823, 30, 0, null), new ActionSpec(251, 1294, 30, 0, null),
            new ActionSpec(226, 493, 30, 0, null), new ActionSpec(218, 582, 30, 0, null),
            new ActionSpec(203, 818, 30, 0, null), new ActionSpec(198, 1426, 30, 0, null),
            new ActionSpec(959, 432, 30, 0, null), new ActionSpec(234, 1810, 30, 0, null),
            new ActionSpec(222, 1099, 30, 0, null), new ActionSpec(210, 111, 30, 0, null),
            new ActionSpec(204, 648, 30, 0, null), new ActionSpec(224, 318, 30, 0, null),
            new ActionSpec(208, 1405, 30, 0, null), new ActionSpec(227, 828, 30, 0, null),
            new ActionSpec(228, 806, 30, 0, null), new ActionSpec(956, 1920, 30, 0, null),
            new ActionSpec(958, 221, 30, 0, null), new ActionSpec(957, 1930, 30, 0, null),
            new ActionSpec(228, 806, 30, 0, null), new ActionSpec(257, 397, 30, 0, null),
            new ActionSpec(238, 1860, 30, 0, null), new ActionSpec(229, 1747, 30, 0, null),
            new ActionSpec(230, 323, 30, 0, null), new ActionSpec(220, 488, 30, 0, null),
            new ActionSpec(231, 1270, 30, 0, null), new ActionSpec(232, 1077, 30, 0, null),
            new ActionSpec(211, 1924, 30, 0, null), new ActionSpec(206, 110, 30, 0, null),
            new ActionSpec(212, 1106, 30, 0, null), new ActionSpec(214, 1897, 30, 0, null),
            new ActionSpec(808, 1290, 40, 2, "screen_brightness_auto", 3, 73, "", 0, 1),
            new ActionSpec(150, 1098, 40, 1, "keyguard", 3, 73, "", 0, 1),
            new ActionSpec(15, 1558, 40, 0, "lock", 1, 580, "w:1:?", 0, 1, 1, 1654, "c:1", 0, 0, 3, 623, "", 0, 0, 3,
            447, "", 0, 0, 3, 1793, "", 0, 0, 1, 1428, "b:2:?", 0, 0, 1, 1068, "sname", 0, 0),
            new ActionSpec(16, 1334, 40, 0, "system_lock"),
            new ActionSpec(810, 1141, 40, 2, "screen_brightness", 0, 1345, "0:255:128", 0, 1, 3, 834, "", 0, 0, 3,
            1696, "", 0, 0, 3, 467, "true", 0, 0),
            new ActionSpec(812, 112, 40, 2, "screen_timeout", 0, 1337, "0:59", 0, 1, 0, 89, "0:59", 0, 1, 0, 877,
            "0:23", 0, 1),
            new ActionSpec(822, 573, 40, 2, "accelerometer", 3, 73, "", 0, 1),
            new ActionSpec(109, 938, 40, 1, "set_wallpaper", 1, 904, "b:2:?", 0, 1),
            new ActionSpec(512, 1352, 40, 0, "status_bar", 0, 73, "", 0, 1),
            new ActionSpec(820, 129, 40, 2, "stay_on", 0, 1249, "", 0, 1), new ActionSpec(806, 844, 40, 0, "poke_display"),
            new ActionSpec(988, 278, 40, 1, "car_mode", 3, 73, "", 0, 1, 3, 208, "", 0, 0),
            new ActionSpec(989, 1242, 40, 1, "night_mode", 0, 1249, "", 0, 1),
            new ActionSpec(900, 141, 50, 0, "browse_files", 1, 406, "d:2:?", 0, 1, 1, 916, "t:1:?", 0, 1, 3, 352, "", 0,
            1),
            new ActionSpec(412, 298, 50, 4, "list_files", 1, 406, "d:2", 0, 1, 1, 916, "t:1:?", 0, 0, 3, 352, "", 0, 0,
            3, 1117, "", 0, 0, 1, 1767, "uvar:1", 0, 1),
            new ActionSpec(409, 1464, 50, 4, "make_dir", 1, 406, "d:2", 0, 1, 3, 101, "", 0, 0, 3, 1117, "", 0, 0),
            new ActionSpec(408, 962, 50, 4, "delete_dir", 1, 406, "d:2", 0, 1, 3, 9, "", 0, 0, 3, 1117, "", 0, 0),
            new ActionSpec(405, 1642, 50, 4, "copy_dir", 1, 1421, "f:2", 0, 1, 1, 606, "d:2", 0, 1, 3, 1117, "", 0, 0),
            new ActionSpec(404, 1431, 50, 4, "copy_file", 1, 1421, "f:2", 0, 1, 1, 606, "d:2", 0, 1, 3, 1117, "", 0, 0),
            new ActionSpec(406, 243, 50, 4, "delete_file", 1, 795, "f:2", 0, 1, 0, 867, "0:10:0", 0, 0, 3, 1117, "", 0,
            0),
            new ActionSpec(400, 1448, 50, 4, "move_file", 1, 1421, "f:2", 0, 1, 1, 606, "d:2", 0, 1, 3, 1117, "", 0, 0),
            new ActionSpec(102, 800, 50, 4, "view_file", 1, 795, "f:2", 0, 1, 1, 163, "mime:1:?", 0, 1),
            new ActionSpec(417, 430, 50, 4, "read_file", 1, 795, "f:2", 0, 1, 1, 1191, "uvar:1", 0, 1),
            new ActionSpec(776, 1630, 50, 4, "read_binary", 1, 795, "f:2", 0, 1, 1, 1191, "uvar:1", 0, 1),
            new ActionSpec(775, 1584, 50, 4, "write_binary", 1, 1767, "uvar:1", 0, 1, 1, 795, "f:2", 0, 1),
            new ActionSpec(415, 87, 50, 4, "read_file_part", 1, 795, "f:2", 0, 1, 1, 565, "var:1:?", 0, 1, 1, 1191,
            "uvar:1", 0, 1),
            new ActionSpec(416, 351, 50, 4, "read_file_part", 1, 795, "f:2", 0, 1, 1, 728, "var:1:?", 0, 1, 1, 1191,
            "uvar:1", 0, 1),
            new ActionSpec(410, 1514, 50, 4, "write_file", 1, 795, "f:2", 0, 1, 1, 1899, "t:5", 0, 0, 3, 1829, "", 0, 1,
            3, 1386, "true", 0, 0),
            new ActionSpec(422, 693, 50, 4, "unzip_file", 1, 795, "f:2", 0, 1, 3, 228, "", 0, 1),
            new ActionSpec(420, 428, 50, 4, "zip_file", 1, 795, "f:2", 0, 1, 3, 1570, "", 0, 1, 0, 1345, "1:9:8", 0, 1),
            new ActionSpec(434, 1220, 45, 4, "encrypt_file", 1, 795, "f:2", 1, 1, 1, 248, "k:1:?", 1, 1, 3, 1932, "", 0,
            0, 3, 905, "", 0, 0),
            new ActionSpec(435, 1695, 45, 4, "decrypt_file", 1, 795, "f:2", 1, 1, 1, 248, "k:1:?", 1, 1, 3, 1193, "", 0,
            1),
            new ActionSpec(428, 1091, 45, 4, "encrypt_file", 1, 406, "d:2", 1, 1, 1, 248, "k:1:?", 1, 1, 3, 1932, "", 0,
            0, 3, 905, "", 0, 0),
            new ActionSpec(429, 560, 45, 4, "decrypt_file", 1, 406, "d:2", 1, 1, 1, 248, "k:1:?", 1, 1, 3, 1193, "", 0,
            1),
            new ActionSpec(436, 895, 45, 4, "enter_passphrase", 1, 580, "t:3:?", 0, 0, 1, 248, "k:1:?", 1, 1, 3, 374,
            "", 0, 1, 1, 1428, "b:2:?", 0, 0, 1, 1068, "sname", 0, 0, 0, 850, "1:600:120", 0, 0, 3, 1905, "true", 0, 0),
            new ActionSpec(423, 1018, 45, 0, "set_passphrase", 1, 1298, "k:1:?", 1, 1, 1, 248, "pp:1", 1, 0),
            new ActionSpec(437, 187, 45, 0, "clear_passphrase", 1, 1298, "k:1:?", 1, 1),
            new ActionSpec(513, 1936, 55, 0, "close_system_dialogs"),
            new ActionSpec(703, 1065, 55, 4, "button", 0, 926, "", 0, 1),
            new ActionSpec(701, 1136, 55, 4, "dpad", 0, 926, "", 0, 1, 0, 821, "1:10", 0, 1),
            new ActionSpec(702, 1773, 55, 4, "type", 1, 1899, "t:2", 0, 1, 0, 821, "1:10", 0, 1),
            new ActionSpec(903, 1800, 55, 0, "get_voice", 1, 580, "w:1:?", 0, 1, 0, 1500, "", 0, 0, 0, 1806, "1:50", 0,
            0, 0, 850, "3:40:30", 0, 1), new ActionSpec(804, 1296, 55, 0, "input_method_select"),
            new ActionSpec(987, 696, 55, 0, null), new ActionSpec(904, 302, 55, 0, "voice_command"),
            new ActionSpec(443, 1609, 65, 0, "android_media_control", 0, 317, "", 0, 1, 3, 3, "true", 0, 1),
            new ActionSpec(189, 910, 52, 0, "crop_image", 0, 1341, "0:100:0", 0, 0, 0, 1539, "0:100:0", 0, 0, 0, 1507,
            "0:100:0", 0, 0, 0, 510, "0:100:0", 0, 0),
            new ActionSpec(190, 644, 52, 0, "flip_image", 0, 1624, "", 0, 1),
            new ActionSpec(193, 847, 52, 0, "resize_image", 0, 26, "", 0, 1, 0, 233, "", 0, 1),
            new ActionSpec(188, 959, 52, 0, "load_image", 4, 1755, "?", 0, 1, 0, 1396, "10:99999", 0, 0, 3, 1038, "", 0,
            0),
            new ActionSpec(185, 1937, 52, 0, "filter_image", 0, 1249, "", 0, 1, 0, 887, "1:255:200", 0, 1),
            new ActionSpec(187, 35, 52, 0, "save_image", 1, 795, "f:2", 0, 1, 0, 1473, "1:100:85", 0, 0, 3, 681, "true",
            0, 0),
            new ActionSpec(191, 1655, 52, 0, "rotate_image", 0, 1624, "", 0, 1, 0, 660, "", 0, 1),
            new ActionSpec(490, 181, 65, 0, "grab_media_button", 0, 1818, "", 0, 1),
            new ActionSpec(445, 43, 65, 4, "music_play", 1, 795, "f:2", 0, 1, 0, 120, "0:300", 0, 1, 3, 1520, "", 0, 1,
            0, 769, "0:0:3", 0, 0),
            new ActionSpec(447, 1664, 65, 4, "music_play_dir", 1, 406, "d:2", 0, 1, 3, 1370, "", 0, 1, 3, 367, "", 0, 1,
            3, 1190, "", 0, 1, 3, 441, "", 0, 0, 0, 1445, "0:60", 0, 1),
            new ActionSpec(451, 995, 65, 4, "music_forward", 0, 1918, "0:300:5", 0, 1),
            new ActionSpec(453, 264, 65, 4, "music_back", 0, 1918, "0:300:5", 0, 1),
            new ActionSpec(449, 864, 65, 4, "music_stop", 3, 525, "", 0, 1),
            new ActionSpec(171, 1851, 10, 0, "beep", 0, 123, "20:16000:8000", 0, 1, 0, 1157, "1:10000:1000", 0, 1, 0,
            179, "1:100:50", 0, 0, 0, 769, "0:0:3", 0, 0),
            new ActionSpec(172, 1236, 10, 0, "morse", 1, 1899, "t:1", 0, 1, 0, 123, "20:16000:4000", 0, 1, 0, 1310,
            "1:100:80", 0, 1, 0, 179, "1:100:50", 0, 0, 0, 769, "0:0:3", 0, 0),
            new ActionSpec(192, 1006, 65, 0, "play_ringtone", 0, 1854, "", 0, 1, 1, 105, "rtn:1:?", 0, 1, 0, 769,
            "0:0:4", 0, 0),
            new ActionSpec(101, 250, 65, 4, "take_photo", 0, 143, "", 0, 1, 1, 1526, "t:1", 0, 1, 0, 615, "", 0, 0, 3,
            370, "true", 0, 0, 3, 1331, "", 0, 0, 1, 740, "psize:1:?", 0, 1, 0, 1594, "", 0, 1, 0, 1308, "", 0, 1, 0,
            699, "", 0, 1, 0, 940, "", 0, 1),
            new ActionSpec(455, 361, 65, 4, "sound_record", 1, 795, "f:2", 0, 1, 0, 1755, "", 0, 1, 0, 1320, "0:500",
            0, 0, 0, 490, "", 0, 0, 0, 1540, "", 0, 0), new ActionSpec(657, 1498, 65, 4, "sound_record_stop"),
            new ActionSpec(457, 1772, 20, 1, "ringtone", 0, 1854, "", 0, 1, 1, 105, "rtn:1", 0, 1),
            new ActionSpec(459, 1155, 65, 0, "scan_card", 1, 795, "f:2:?", 0, 0),
            new ActionSpec(115, 445, 70, 4, "test", 0, 1854, "", 0, 1, 1, 1156, "", 0, 1, 1, 1732, "uvar:1", 0, 0),
            new ActionSpec(877, 605, 70, 4, "send_intent", 1, 1818, "t:1:?", 0, 1, 0, 390, "", 0, 0, 1, 163,
            "mime:1:?", 0, 0, 1, 1156, "t:4:?", 0, 0, 1, 138, "t:1:?", 0, 0, 1, 138, "t:1:?", 0, 0, 1, 500, "t:1:?", 0,
            1, 1, 473, "t:1:?", 0, 1, 0, 66, "", 0, 0),
            new ActionSpec(901, 664, 70, 0, "stop_fix", 0, 1755, "", 0, 1),
            new ActionSpec(902, 678, 70, 4, "get_fix", 0, 1755, "", 0, 1, 0, 850, "10:240:100", 0, 1, 3, 10, "", 0, 0,
            3, 1206, "", 0, 0),
            new ActionSpec(915, 408, 70, 5, "setcpu", 0, 1543, "", 0, 1, 1, 717, "cpug:1", 0, 1, 0, 279, "", 0, 1, 0,
            1646, "", 0, 1), new ActionSpec(332, 689, 70, 5, "gps_status", 3, 73, "", 0, 1),
            new ActionSpec(59, 1745, 70, 4, "reboot", 0, 1854, "", 0, 1),
            new ActionSpec(112, 1058, 103, 4, "run_script", 1, 1298, "r:1", 0, 1, 3, 1743, "", 0, 0, 1, 22, "t:2:?", 0,
            0),
            new ActionSpec(123, 1835, 103, 4, "run_shell", 1, 546, "t:3", 0, 1, 0, 850, "0:120", 0, 0, 3, 1117, "", 0,
            0, 1, 1943, "uvar:1:?", 0, 0, 1, 1729, "uvar:1:?", 0, 0, 1, 1732, "uvar:1:?", 0, 0),
            new ActionSpec(124, 1243, 50, 0, "remount", 0, 1789, "", 0, 1, 3, 662, "", 0, 1),
            new ActionSpec(559, 183, 70, 4, "say", 1, 1899, "s:4", 0, 1, 1, 845, "l:1", 0, 1, 0, 769, "0:0:3", 0, 0, 0,
            739, "1:10:5", 0, 0, 0, 1310, "1:10:5", 0, 0, 3, 407, "true", 0, 0, 3, 71, "", 0, 0, 3, 10, "", 0, 0),
            new ActionSpec(699, 1051, 70, 4, "say", 1, 1899, "s:4", 0, 1, 1, 845, "l:1", 0, 0, 1, 795, "d:2", 0, 1, 0,
            739, "1:10:5", 0, 0, 0, 1310, "1:10:5", 0, 0, 3, 10, "", 0, 0), new ActionSpec(697, 591, 70, 0, "shut_up"),
            new ActionSpec(100, 1060, 70, 0, "search", 1, 531, "t:1", 0, 1, 3, 1853, "", 0, 0),
            new ActionSpec(105, 52, 70, 0, "set_clipboard", 1, 1899, "t:5", 0, 1, 3, 1714, "", 0, 0),
            new ActionSpec(440, 1031, 70, 0, null, 1, 1009, "tz:1", 0, 1),
            new ActionSpec(333, 158, 80, 2, "airplane_mode", 3, 73, "", 0, 1),
            new ActionSpec(323, 247, 80, 1, "airplane_radios", 3, 1330, "", 0, 1, 3, 859, "", 0, 1, 3, 790, "", 0, 1,
            3, 1055, "", 0, 1, 3, 1160, "", 0, 1), new ActionSpec(331, 398, 80, 1, "auto_sync", 3, 73, "", 0, 1),
            new ActionSpec(294, 1330, 80, 5, "bluetooth_status", 3, 73, "", 0, 1),
            new ActionSpec(296, 1583, 90, 1, "bluetooth_sco", 3, 73, "", 0, 1),
            new ActionSpec(295, 1839, 80, 1, "bluetooth_name", 1, 1298, "t:1", 0, 1),
            new ActionSpec(252, 1744, 90, 0, "set_sms_app", 2, 809, "", 0, 1),
            new ActionSpec(104, 8, 80, 0, "view_url", 1, 1749, "t:2", 0, 1),
            new ActionSpec(125, 1088, 80, 0, "email_compose", 1, 968, "t:2:?", 0, 1, 1, 1019, "w:2:?", 0, 1, 1, 986,
            "s:5:?", 0, 0),
            new ActionSpec(118, 1739, 80, 4, "http_get", 1, 882, "t:1", 0, 1, 1, 1789, "t:2:?", 0, 0, 1, 1644, "t:3:?",
            0, 0, 1, 462, "t:2:?", 0, 0, 0, 139, "1:120:10", 0, 0, 1, 163, "mime:1:?", 0, 0, 1, 1572, "f:2:?", 0, 0, 3,
            198, "", 0, 0),
            new ActionSpec(116, 266, 80, 4, "http_post", 1, 882, "t:1", 0, 1, 1, 1789, "t:2:?", 0, 0, 1, 24, "f:3:?", 0,
            0, 1, 462, "t:2:?", 0, 0, 0, 139, "1:120:10", 0, 0, 1, 1553, "mime:1:?", 0, 0, 1, 1572, "f:2:?", 0, 0, 3,
            198, "", 0, 0), new ActionSpec(433, 1912, 80, 1, "mobile_data_direct", 3, 73, "", 0, 1),
            new ActionSpec(450, R.string.an_mobile_data_status, 130, 0, "mobile_data_apn", 3, 1781, "", 0, 1, 3, 611,
            "", 0, 0, 3, 433, "", 0, 0),
            new ActionSpec(735, 1375, 80, 1, "mobile_network_mode", 0, 1249, "", 0, 1),
            new ActionSpec(114, 1457, 80, 1, "tether_usb", 3, 73, "", 0, 1),
            new ActionSpec(425, 558, 80, 1, "wifi_status", 3, 73, "", 0, 1),
            new ActionSpec(426, 1896, 80, 0, "wifi_control", 0, 1818, "", 0, 1, 3, 84, "", 0, 0, 3, 1199, "", 0, 0),
            new ActionSpec(427, 72, 80, 2, "wifi_sleep_policy", 0, 1146, "", 0, 1),
            new ActionSpec(113, 1868, 80, 1, "tether_wifi", 3, 73, "", 0, 1),
            new ActionSpec(439, 1561, 80, 1, "wimax_status", 3, 73, "", 0, 1),
            new ActionSpec(90, 787, 90, 0, "make_phonecall", 1, 796, "pv:1:?", 1, 1, 3, 1047, "", 0, 0),
            new ActionSpec(910, 984, 90, 0, "call_log", 0, 1818, "", 0, 1),
            new ActionSpec(95, 379, 90, 1, "block_phonecalls", 1, 218, "pv:2:?", 1, 1, 3, 1603, "", 0, 0),
            new ActionSpec(97, 785, 90, 1, "divert_phonecalls", 1, 1579, "pv:2:?", 1, 1, 1, 1887, "pv:2", 1, 1, 3,
            1603, "", 0, 0),
            new ActionSpec(99, 108, 90, 0, "revert_phonecalls", 1, 796, "pv:1:?", 1, 1, 3, 1603, "", 0, 0),
            new ActionSpec(111, 891, 90, 0, "mms_compose", 1, 968, "pv:1:?", 1, 1, 1, 1019, "t:1:?", 0, 1, 1, 986,
            "s:5:?", 0, 0, 1, 708, "f:2", 0, 0),
            new ActionSpec(250, 707, 90, 0, "sms_compose", 1, 968, "pv:1:?", 1, 1, 1, 986, "s:5:?", 0, 0),
            new ActionSpec(909, 1371, 90, 0, "contacts", 0, 1854, "", 0, 1), new ActionSpec(733, 437, 90, 0, null),
            new ActionSpec(732, 1689, 90, 1, "radio_status", 3, 73, "", 0, 1),
            new ActionSpec(41, 911, 90, 4, "send_sms", 1, 796, "pv:3", 1, 1, 1, 986, "s:5", 0, 0, 3, 154, "", 0, 0),
            new ActionSpec(42, 309, 90, 4, "data_sms", 1, 796, "pv:3", 1, 1, 0, 1842, "0:65535:60000", 0, 0, 1, 1156,
            "t:5", 0, 0), new ActionSpec(734, 677, 90, 0, "silence_ringer"), new ActionSpec(731, 499, 90, 0, "take_call"),
            new ActionSpec(46, 981, 102, 4, "create_scene", 1, 1298, "sname:1", 0, 1),
            new ActionSpec(69, 1601, 102, 4, "scene_element_create", 1, 381, "sname:1", 0, 1, 0, 1854, "", 0, 0, 3,
            1819, "true", 0, 0, 1, 61, "t:20", 0, 0),
            new ActionSpec(73, 244, 102, 4, "scene_element_destroy", 1, 381, "sname:1", 0, 1, 1, 423, "sename:1", 0,
            1),
            new ActionSpec(47, 1118, 102, 0, "show_scene", 1, 1298, "sname:1", 0, 1, 0, 1529, "", 0, 1, 0, 1807,
            "0:200:100", 0, 0, 0, 75, "0:200:100", 0, 0, 0, 103, "", 0, 0, 3, 355, "true", 0, 0, 3, 10, "true", 0, 0),
            new ActionSpec(48, 1845, 102, 4, "hide_scene", 1, 1298, "sname:1", 0, 1, 0, 103, "", 0, 0),
            new ActionSpec(49, 402, 102, 4, "destroy_scene", 1, 1298, "sname:1", 0, 1),
            new ActionSpec(194, 1505, 102, 4, "test_scene", 1, 1298, "sname:1", 0, 1, 0, 1465, "", 0, 0, 1, 1732,
            "uvar:1", 0, 0),
            new ActionSpec(195, 579, 102, 4, "scene_element_test", 1, 381, "sname:1", 0, 1, 1, 423, "sename:1", 0, 1,
            0, 1465, "", 0, 0, 1, 1732, "uvar:1", 0, 0),
            new ActionSpec(60, 213, 102, 4, "scene_element_add_geomarker", 1, 381, "sname:1", 0, 1, 1, 423,
            "sename:1", 0, 1, 1, 1036, "latlong:1", 0, 0, 1, 1029, "t:1:?", 0, 0, 1, 1468, "col:1:?", 0, 0, 0, 327,
            "6:100:14", 0, 0, 0, 1328, "", 0, 0, 1, 125, "col:1:?", 0, 0, 4, 385, "", 0, 0),
            new ActionSpec(63, 1425, 102, 4, "scene_element_delete_geomarker", 1, 381, "sname:1", 0, 1, 1, 423,
            "sename:1", 0, 1, 1, 1036, "latlong:1:?", 0, 0, 1, 1029, "t:1:?", 0, 0),
            new ActionSpec(57, 395, 102, 0, "scene_element_position", 1, 381, "sname:1", 0, 1, 1, 423, "sename:1", 0,
            1, 0, 1104, "", 0, 0, 0, 1628, "", 0, 1, 0, 1165, "", 0, 1, 0, 1037, "0:5000:400", 0, 0),
            new ActionSpec(58, 1070, 102, 0, "scene_element_size", 1, 381, "sname:1", 0, 1, 1, 423, "sename:1", 0, 1,
            0, 1104, "", 0, 0, 0, 26, "", 0, 1, 0, 233, "", 0, 1, 0, 1037, "0:4000:400", 0, 0),
            new ActionSpec(67, 1477, 102, 0, "scene_element_depth", 1, 381, "sname:1", 0, 1, 1, 423, "sename:1", 0, 1,
            0, 941, "1:200:1", 0, 1),
            new ActionSpec(53, 241, 102, 4, "scene_element_web_control", 1, 381, "sname:1", 0, 1, 1, 423, "sename:1",
            0, 1, 0, 1249, "", 0, 1, 1, 887, "", 0, 1),
            new ActionSpec(64, 477, 102, 4, "scene_element_map_control", 1, 381, "sname:1", 0, 1, 1, 423, "sename:1",
            0, 1, 0, 1249, "", 0, 1, 1, 887, "latlong:1", 0, 0),
            new ActionSpec(66, 1774, 102, 0, "scene_element_image", 1, 381, "sname:1", 0, 1, 1, 423, "sename:1", 0, 1,
            4, 904, "", 0, 1),
            new ActionSpec(54, 81, 102, 0, "scene_element_text_colour", 1, 381, "sname:1", 0, 1, 1, 423, "sename:1", 0,
            1, 1, 1521, "col:1", 0, 1),
            new ActionSpec(71, 470, 102, 0, "scene_element_text_size", 1, 381, "sname:1", 0, 1, 1, 423, "sename:1", 0,
            1, 0, 327, "6:160:16", 0, 1),
            new ActionSpec(51, 15, 102, 0, "scene_element_text", 1, 381, "sname:1", 0, 1, 1, 423, "sename:1", 0, 1, 0,
            1187, "", 0, 1, 1, 1899, "t:3:?", 0, 1),
            new ActionSpec(50, 1366, 102, 0, "scene_element_value", 1, 381, "sname:1", 0, 1, 1, 423, "sename:1", 0, 1,
            0, 887, "", 0, 1),
            new ActionSpec(55, 495, 102, 0, "scene_element_background_colour", 1, 381, "sname:1", 0, 1, 1, 423,
            "sename:1", 0, 1, 1, 1521, "col:1", 0, 1, 1, 1415, "col:1", 0, 1),
            new ActionSpec(56, 274, 102, 0, "scene_element_border", 1, 381, "sname:1", 0, 1, 1, 423, "sename:1", 0, 1,
            0, 26, "0:100:1", 0, 1, 1, 1521, "col:1", 0, 1),
            new ActionSpec(65, 819, 102, 0, "scene_element_visibility", 1, 381, "sname:1", 0, 1, 1, 1266, "sename:1", 0,
            1, 3, 73, "", 0, 1, 0, 1037, "0:5000:400", 0, 0), new ActionSpec(300, 1504, 105, 8, "anchor"),
            new ActionSpec(140, 1263, 110, 0, "change_icon_set", 1, 1272, "i:1:?", 0, 1, 1, 232, "i:1", 0, 1),
            new ActionSpec(135, 1014, 105, 0, "goto", 0, 1854, "", 0, 1, 0, 796, "1:60", 0, 1, 1, 1029, "w:1", 0, 1),
            new ActionSpec(37, 296, 105, 0, "if"), new ActionSpec(43, 358, 105, 0, "else"),
            new ActionSpec(38, 1209, 105, 8, "if"),
            new ActionSpec(39, 1552, 105, 0, "for", 1, 1767, "uvar:1", 0, 1, 1, 1046, "t:1", 0, 1),
            new ActionSpec(40, 1278, 105, 8, "for"),
            new ActionSpec(126, 1365, 105, 0, "return", 1, 887, "t:1", 0, 1, 3, 227, "true", 0, 1),
            new ActionSpec(131, 1408, 103, 0, "javascript", 1, 1789, "f:1", 0, 1, 1, 1169, "jsl:3:?", 0, 0, 3, 1260,
            "true", 0, 0, 0, 850, "1:50:45", 0, 0),
            new ActionSpec(129, 1340, 103, 0, "javascriptlet", 1, 1654, "js:999", 0, 1, 1, 1169, "jsl:3:?", 0, 0, 3,
            1260, "true", 0, 0, 0, 850, "1:50:45", 0, 0),
            new ActionSpec(130, 1766, 105, 0, "run_task", 1, 1298, "m:1", 0, 1, 3, 227, "", 0, 0, 0, 416, "0:10", 0, 0,
            1, 63, "t:1:?", 0, 1, 1, 1518, "t:1:?", 0, 1, 1, 421, "uvar:1:?", 0, 0),
            new ActionSpec(159, 779, 110, 0, "toggle_profile", 1, 1298, "prof:1", 0, 1, 0, 73, "", 0, 1),
            new ActionSpec(134, 186, 110, 4, "run_action", 1, 1818, "act:2:?", 0, 1),
            new ActionSpec(152, 1765, 110, 0, "change_widget_icon", 1, 1298, "a:1", 0, 1, 4, 385, "", 0, 0),
            new ActionSpec(155, 674, 110, 0, "change_widget_text", 1, 1298, "a:1", 0, 1, 1, 1029, "t:1:?", 0, 1),
            new ActionSpec(139, 957, 110, 0, "disable_tasker"),
            new ActionSpec(138, 1329, 110, 0, "set_tasker_icon", 4, 385, "", 0, 0),
            new ActionSpec(133, 1411, 110, 4, "set_tasker_pref", 0, 73, "", 0, 1, 0, 887, "", 0, 1, 3, 887, "", 0, 1),
            new ActionSpec(137, 843, 105, 0, "stop", 3, 1443, "", 0, 0, 1, 1856, "m:1:?", 0, 1),
            new ActionSpec(30, 380, 105, 0, "wait", 0, 1611, "0:999", 0, 1, 0, 420, "0:59", 0, 1, 0, 1610, "0:59", 0,
            1, 0, 877, "0:23", 0, 1, 0, 23, "0:60", 0, 1),
            new ActionSpec(35, 909, 105, 0, "wait_until", 0, 1611, "0:999", 0, 1, 0, 420, "0:59", 0, 1, 0, 1610,
            "0:59", 0, 1, 0, 877, "0:23", 0, 1, 0, 23, "0:60", 0, 1),
            new ActionSpec(355, 78, 120, 0, "array_push", 1, 1298, "uvar:1", 0, 1, 0, 1187, "1:999999", 0, 1, 1, 887,
            "t:1", 0, 1, 3, 683, "", 0, 0),
            new ActionSpec(356, 1613, 120, 0, "array_pop", 1, 1767, "uvar:1", 0, 1, 0, 1187, "1:999999", 0, 1, 1, 1191,
            "t:1:?", 0, 1),
            new ActionSpec(369, 145, 120, 0, "array_process", 1, 1767, "uvar:1", 0, 1, 0, 1854, "", 0, 1),
            new ActionSpec(357, 172, 120, 0, "array_clear", 1, 1298, "uvar:1", 0, 1),
            new ActionSpec(549, 80, 120, 0, "clear_variable", 1, 1298, "uvar:1:?", 0, 1, 3, 1265, "", 0, 0),
            new ActionSpec(596, 642, 120, 0, "convert_variable", 1, 1298, "uvar:1", 0, 1, 0, 1660, "", 0, 1, 1, 1732,
            "uvar:1:?", 0, 0),
            new ActionSpec(890, 1168, 120, 0, "dec_variable", 1, 1298, "uvar:1", 0, 1, 0, 887, "1:60", 0, 1),
            new ActionSpec(888, 1834, 120, 0, "inc_variable", 1, 1298, "uvar:1", 0, 1, 0, 887, "1:60", 0, 1, 0, 148, "",
            0, 0),
            new ActionSpec(592, 1295, 120, 0, "join_variable", 1, 1298, "uvar:1", 0, 1, 1, 1231, "t:1", 0, 1, 3, 236,
            "", 0, 0),
            new ActionSpec(597, 980, 120, 0, "section_variable", 1, 1298, "uvar:1", 0, 1, 0, 1421, "1:100:1", 0, 1, 0,
            1792, "1:100:1", 0, 1, 3, 583, "", 0, 0, 1, 1732, "uvar:1:?", 0, 0),
            new ActionSpec(595, 557, 120, 0, "query_variable", 1, 580, "t:3:?", 0, 0, 1, 1767, "uvar:1", 0, 1, 0, 697,
            "", 0, 0, 1, 1171, "t:1:?", 0, 0, 1, 1428, "b:2:?", 0, 0, 1, 1068, "sname", 0, 0, 0, 850, "1:600:40", 0, 0,
            3, 1905, "true", 0, 0),
            new ActionSpec(598, 723, 120, 0, "search_replace_variable", 1, 1767, "uvar:1", 0, 1, 1, 1060, "t:1", 0, 1,
            3, 633, "", 0, 0, 3, 1925, "", 0, 0, 3, 439, "", 0, 0, 1, 1910, "uvar:1:?", 0, 0, 3, 820, "", 0, 0, 1, 1721,
            "t:1:?", 0, 1),
            new ActionSpec(547, 794, 120, 0, "set_variable", 1, 1298, "uvar:1", 0, 1, 1, 606, "t:3", 0, 1, 3, 256, "",
            0, 0, 3, 1829, "", 0, 0),
            new ActionSpec(590, 1873, 120, 0, "split_variable", 1, 1298, "uvar:1", 0, 1, 1, 2, "t:1:?", 0, 1, 3, 1704,
            "", 0, 0),
            new ActionSpec(545, 817, 120, 0, "set_variable_random", 1, 1298, "uvar:1", 0, 1, 0, 360, "", 0, 1, 0, 1017,
            "", 0, 1),
            new ActionSpec(558, R.string.an_android_notifier, 130, 0, "android_notifier", 1, 580, "t:1", 0, 1, 1, 986,
            "t:4", 0, 0),
            new ActionSpec(371, R.string.an_astrid, 130, 0, "astrid", 0, 317, "", 0, 1),
            new ActionSpec(555, R.string.an_beyondpod, 130, 0, "beyondpod", 0, 317, "", 0, 1),
            new ActionSpec(568, R.string.an_dailyroads, 130, 0, "dailyroads", 0, 317, "", 0, 1),
            new ActionSpec(599, R.string.an_duetoday, 130, 0, "duetoday", 0, 317, "", 0, 1),
            new ActionSpec(911, R.string.an_gentlealarm, 130, 0, "gentlealarm", 1, 1298, "w:1:?", 0, 1, 3, 73, "", 0,
            1),
            new ActionSpec(456, R.string.an_jd_data, 130, 0, "jd_data", 0, 73, "", 0, 1),
            new ActionSpec(395, R.string.an_jd_status, 130, 0, "jd_status", 3, 73, "", 0, 1),
            new ActionSpec(556, R.string.an_newsrob, 130, 0, "newsrob", 0, 317, "", 0, 1),
            new ActionSpec(643, R.string.an_officetalk, 130, 0, null, 0, 317, "", 0, 1, 0, 1313, "", 0, 1),
            new ActionSpec(442, R.string.an_sleepbot, 130, 0, "sleepbot", 0, 270, "", 0, 1, 1, 527, "t:4:?", 0, 0),
            new ActionSpec(553, R.string.an_smsbackup, 130, 0, "smsbackup"),
            new ActionSpec(444, R.string.an_teslaled, 130, 0, "teslaled", 0, 73, "", 0, 1, 0, 971, "0:100:0", 0, 0),
            new ActionSpec(458, R.string.an_widgetlocker, 130, 0, "widgetlocker", 0, 317, "", 0, 1),
            new ActionSpec(794, 797, 125, 0, "zoom_element_position", 1, 423, "zelem:1", 0, 1, 0, 1104, "", 0, 0, 0,
            1628, "", 0, 1, 0, 1165, "", 0, 1),
            new ActionSpec(795, 304, 125, 0, "zoom_element_size", 1, 423, "zelem:1", 0, 1, 0, 1104, "", 0, 0, 0, 26, "",
            0, 1, 0, 233, "", 0, 1),
            new ActionSpec(793, 508, 125, 0, "zoom_element_state", 1, 423, "zelem:1", 0, 1, 0, 1394, "1:20", 0, 1),
            new ActionSpec(761, 1590, 125, 0, "zoom_element_image", 1, 423, "zelem:1", 0, 1, 1, 489, "iuri:3:?", 0, 1),
            new ActionSpec(760, 1621, 125, 0, "zoom_element_alpha", 1, 423, "zelem:1", 0, 1, 0, 73, "0:255:255", 0, 1),
            new ActionSpec(740, 194, 125, 0, "zoom_element_text", 1, 423, "zelem:1", 0, 1, 1, 1899, "w:3", 0, 1),
            new ActionSpec(741, 114, 125, 0, "zoom_element_text_size", 1, 423, "zelem:1", 0, 1, 0, 327, "6:160:20", 0,
            1),
            new ActionSpec(742, 1040, 125, 0, "zoom_element_text_colour", 1, 423, "zelem:1", 0, 1, 1, 1521, "col:1", 0,
            1),
            new ActionSpec(762, 209, 125, 0, "zoom_element_colour", 1, 423, "zelem:1", 0, 1, 1, 1521, "col:1", 0, 1, 1,
            1415, "col:1", 0, 1),
            new ActionSpec(721, 1044, 125, 0, "zoom_element_visibility", 1, 423, "zelem:1", 0, 1, 3, 73, "", 0, 1)};
    /**
     * Category code to title string id. Its key set defines the categories: the static initializer
     * copies these keys into categoryCodes and creates empty code lists for each, so a category
     * absent here cannot hold actions. Category 100 has an entry although no table entry uses it;
     * plugin actions for it are counted and fetched through PluginRegistry instead. Category 140
     * holds the retired entries, which getActionName marks as removed.
     */
    public static final Map titleStringIds = new HashMap<>();
    /**
     * Category code to the theme attribute of its icon. There is no key 140, so
     * getCategoryIconAttr(140) fails when the missing value is unboxed.
     */
    private static final Map iconAttrIds;
    /**
     * Action code to the Android system setting key that the action changes directly. The static
     * initializer compares its size with the number of visible actions reporting hasSettings, and
     * only logs a warning when the two differ.
     */
    private static final Map settingNames;
    /**
     * Action code to the intent that opens a system settings screen; initUnavailable marks a code
     * unavailable when nothing resolves its intent. Each category-30 entry of the table has a key
     * here. The values for 251 and 257 are class names inside the settings package, not intent
     * actions, so they are turned into explicit component intents through
     * getSettingsComponentIntent.
     */
    private static final Map settingsIntentActions;
    /**
     * Volume action code to audio stream type. getStreamType reads it, and initUnavailable uses it
     * to test each stream on the device.
     */
    private static final Map streamTypeIds;
    /**
     * Built-in codes in table order; it never holds plugin codes. appendSpecXml walks it, and
     * appendAvailableXml starts from a copy of it.
     */
    private static List allActionCodes;
    /**
     * Category codes whose positions are the category indexes taken by getActionCode,
     * getActionCountInCategory, getCategoryCode and getLastCategoryIndex. It starts in HashMap key
     * order and sortCategories reorders it in place, so an index only has meaning against the
     * current order.
     */
    private static List categoryCodes;
    /**
     * Built-in code to its position in actionSpecs and actionNames. indexOfCode reads it and
     * returns -1 for a code it lacks.
     */
    private static Map codeToIndex;
    /**
     * Category code to the list of its built-in codes. The lists start in table order and are
     * re-sorted with ActionCodeComparator by sortCategories; getActionCode reads a code at a given
     * position in one of them.
     */
    private static Map codesByCategory;
    private static Map codesWithSettings;
    private static Map codesWithoutSettings;
    /**
     * Display names in step with actionSpecs, filled from resources by initNames. Until then it is
     * null, so any name lookup made earlier fails.
     */
    private static String[] actionNames;
    public static final int[] codecIds;
    /**
     * The option labels for argument 3 of sound_record (455), with the same length and order as
     * codecIds and codecKeys.
     */
    private static final String[] codecNames;
    public static final String[] codecKeys;
    public static final int[] formatIds;
    /**
     * The option labels for argument 4 of sound_record. It has five entries, as do formatIds and
     * fileExtensions, so one option index selects the id and extension at the same position.
     */
    public static final String[] formatNames;
    public static final String[] formatKeys;
    public static final String[] fileExtensions;
    public static final String[] audioSourceKeys;
    /**
     * Intent category names by index, looked up by position through getIntentCategory and by name
     * through getIntentCategoryIndex.
     */
    private static String[] intentCategories;
    /**
     * These three flags let checkAvailability run the GPS, camera and torch probes at most once
     * per process; the GPS probe sleeps for a second and toggles hardware state.
     */
    private static boolean gpsTested;
    private static boolean cameraTested;
    private static boolean torchTested;

    static {
        // Each key put here both names a category and, through the loop below, gets its code
        // lists. The values are the string resource ids that getTitleForCode resolves.
        titleStringIds.put(10, 881);
        titleStringIds.put(15, 703);
        titleStringIds.put(20, 773);
        titleStringIds.put(30, 1233);
        titleStringIds.put(40, 0);
        titleStringIds.put(45, 1186);
        titleStringIds.put(50, 1814);
        titleStringIds.put(52, 1715);
        titleStringIds.put(55, 1008);
        titleStringIds.put(65, 694);
        titleStringIds.put(70, 312);
        titleStringIds.put(80, 1222);
        titleStringIds.put(90, 286);
        titleStringIds.put(100, 56);
        titleStringIds.put(102, 1002);
        titleStringIds.put(103, 1255);
        titleStringIds.put(105, 1130);
        titleStringIds.put(110, 567);
        titleStringIds.put(120, 1373);
        titleStringIds.put(125, 98);
        titleStringIds.put(130, 54);
        titleStringIds.put(140, R.string.blank);
        // Icon attribute per category, read by getCategoryIconAttr; category 140 is left out here.
        iconAttrIds = new HashMap<>();
        iconAttrIds.put(10, R.attr.iconAlert);
        iconAttrIds.put(15, R.attr.iconContextApp);
        iconAttrIds.put(20, R.attr.iconAudio);
        iconAttrIds.put(30, R.attr.iconProperties);
        iconAttrIds.put(40, R.attr.iconDisplay);
        iconAttrIds.put(45, R.attr.iconLocked);
        iconAttrIds.put(50, R.attr.iconDir);
        iconAttrIds.put(52, R.attr.iconCrop);
        iconAttrIds.put(55, R.attr.iconMouse);
        iconAttrIds.put(65, R.attr.iconCamera);
        iconAttrIds.put(70, R.attr.iconHelp);
        iconAttrIds.put(80, R.attr.iconNetwork);
        iconAttrIds.put(90, R.attr.iconPhone);
        iconAttrIds.put(100, R.attr.iconPlugin);
        iconAttrIds.put(102, R.attr.iconPicture);
        iconAttrIds.put(103, R.attr.iconScript);
        iconAttrIds.put(105, R.attr.iconTask);
        iconAttrIds.put(110, R.attr.iconAction);
        iconAttrIds.put(120, R.attr.iconVariable);
        iconAttrIds.put(125, R.attr.iconAppZoom);
        iconAttrIds.put(130, R.attr.iconThirdParty);
        // Codes of the direct-setting actions paired with the system setting keys they write.
        // getSettingName returns null for any other code.
        settingNames = new HashMap<>();
        settingNames.put(808, "screen_brightness_mode");
        settingNames.put(810, "screen_brightness");
        settingNames.put(333, "airplane_mode_on");
        settingNames.put(822, "accelerometer_rotation");
        settingNames.put(136, "sound_effects_enabled");
        settingNames.put(177, "haptic_feedback_enabled");
        settingNames.put(812, "screen_off_timeout");
        settingNames.put(820, "stay_on_while_plugged_in");
        settingNames.put(427, "wifi_sleep_policy");
        settingNames.put(259, "notification_light_pulse");
        // Settings screens probed one by one in initUnavailable. The code for each entry is also
        // its key in the unavailable set.
        settingsIntentActions = new HashMap<>();
        settingsIntentActions.put(200, "android.settings.SETTINGS");
        settingsIntentActions.put(236, "android.settings.ACCESSIBILITY_SETTINGS");
        settingsIntentActions.put(199, "android.settings.ADD_ACCOUNT_SETTINGS");
        settingsIntentActions.put(201, "android.settings.AIRPLANE_MODE_SETTINGS");
        settingsIntentActions.put(202, "android.settings.APN_SETTINGS");
        settingsIntentActions.put(216, "android.settings.APPLICATION_SETTINGS");
        // This entry and 257 hold component class names, not intent actions. initUnavailable
        // builds explicit intents for exactly these two keys.
        settingsIntentActions.put(251, "com.android.settings.BatteryInfo");
        settingsIntentActions.put(205, "android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
        settingsIntentActions.put(198, "android.settings.DEVICE_INFO_SETTINGS");
        settingsIntentActions.put(959, "android.settings.DREAM_SETTINGS");
        settingsIntentActions.put(218, "android.settings.BLUETOOTH_SETTINGS");
        settingsIntentActions.put(220, "android.settings.DATA_ROAMING_SETTINGS");
        settingsIntentActions.put(203, "android.settings.DATE_SETTINGS");
        settingsIntentActions.put(222, "android.settings.DISPLAY_SETTINGS");
        settingsIntentActions.put(210, "android.settings.INPUT_METHOD_SETTINGS");
        settingsIntentActions.put(204, "android.settings.INTERNAL_STORAGE_SETTINGS");
        settingsIntentActions.put(224, "android.settings.LOCALE_SETTINGS");
        settingsIntentActions.put(208, "android.settings.LOCATION_SOURCE_SETTINGS");
        settingsIntentActions.put(226, "android.settings.MANAGE_APPLICATIONS_SETTINGS");
        settingsIntentActions.put(227, "android.settings.MEMORY_CARD_SETTINGS");
        settingsIntentActions.put(228, "android.settings.NETWORK_OPERATOR_SETTINGS");
        settingsIntentActions.put(956, "android.settings.NFC_SETTINGS");
        settingsIntentActions.put(958, "android.settings.NFC_PAYMENT_SETTINGS");
        settingsIntentActions.put(957, "android.settings.NFCSHARING_SETTINGS");
        settingsIntentActions.put(257, "com.android.settings.fuelgauge.PowerUsageSummary");
        settingsIntentActions.put(238, "android.settings.PRIVACY_SETTINGS");
        settingsIntentActions.put(229, "android.settings.QUICK_LAUNCH_SETTINGS");
        settingsIntentActions.put(231, "android.search.action.SEARCH_SETTINGS");
        settingsIntentActions.put(230, "android.settings.SECURITY_SETTINGS");
        settingsIntentActions.put(232, "android.settings.SOUND_SETTINGS");
        settingsIntentActions.put(211, "android.settings.SYNC_SETTINGS");
        settingsIntentActions.put(234, "android.settings.USER_DICTIONARY_SETTINGS");
        settingsIntentActions.put(212, "android.settings.WIFI_IP_SETTINGS");
        settingsIntentActions.put(206, "android.settings.WIFI_SETTINGS");
        settingsIntentActions.put(214, "android.settings.WIRELESS_SETTINGS");
        // Stream type for each volume action. getStreamType returns these values, or -1 for any
        // other code.
        streamTypeIds = new HashMap<>();
        streamTypeIds.put(307, AudioManager.STREAM_MUSIC);
        streamTypeIds.put(304, AudioManager.STREAM_RING);
        streamTypeIds.put(308, AudioManager.STREAM_SYSTEM);
        streamTypeIds.put(306, AudioManager.STREAM_VOICE_CALL);
        streamTypeIds.put(309, AudioManager.STREAM_DTMF);
        streamTypeIds.put(305, AudioManager.STREAM_NOTIFICATION);
        streamTypeIds.put(303, AudioManager.STREAM_ALARM);
        // This code is given stream number 6 as a literal rather than through an AudioManager
        // constant, and initUnavailable still tests it with getStreamVolume like the others.
        streamTypeIds.put(311, 6);
        // Fresh empty collections, filled next from titleStringIds and the table; actionNames
        // stays null until initNames.
        allActionCodes = new ArrayList<>();
        categoryCodes = new ArrayList<>();
        codeToIndex = new HashMap<>();
        codesByCategory = new HashMap<>();
        codesWithSettings = new HashMap<>();
        codesWithoutSettings = new HashMap<>();
        actionNames = null;
        // Creates the three per-category lists for every category before walking the table, so the
        // loop below can append to a group's list without a null check. The HashMap iteration
        // order here fixes the initial order of categoryCodes.
        for (Integer category : (Set<Integer>) titleStringIds.keySet()) {
            categoryCodes.add(category);
            codesByCategory.put(category, new ArrayList<>());
            codesWithSettings.put(category, new ArrayList<>());
            codesWithoutSettings.put(category, new ArrayList<>());
        }
        // Counts only setting actions that are not hidden, for the comparison with settingNames
        // after the loop.
        int settingCount = 0;
        // Single pass over the table: it records each code's position, appends the code to the
        // flat list and to its category list, and files it under with-settings or without-settings
        // for that category.
        for (int index = 0; index < actionSpecs.length; index++) {
            ActionSpec spec = actionSpecs[index];
            codeToIndex.put(spec.code, index);
            allActionCodes.add(Integer.valueOf(spec.code));
            ((List) codesByCategory.get(spec.group)).add(Integer.valueOf(spec.code));
            // hasSettings chooses the list. A hidden setting action still goes into
            // codesWithSettings but is not counted.
            if (spec.hasSettings()) {
                if (!spec.isHidden()) {
                    settingCount++;
                }
                ((List) codesWithSettings.get(spec.group)).add(Integer.valueOf(spec.code));
            } else {
                ((List) codesWithoutSettings.get(spec.group)).add(Integer.valueOf(spec.code));
            }
        }
        // Only a warning is logged, and initialization carries on with whatever settingNames
        // holds. With the ten keys defined above, exactly ten visible setting actions give no
        // warning.
        if (settingCount != settingNames.size()) {
            Logger.warn("ActionSpecs", "fewer android setting strings defined than settings action codes");
        }
        // Three codecs, each with its id, label and key at the same position of the three arrays.
        codecIds = new int[]{1, 2, 3};
        codecNames = new String[]{"AMR Narrowband", "AMR Wideband", "AAC"};
        codecKeys = new String[]{"amrn", "amrw", "aac"};
        // formatIds, formatNames and fileExtensions line up by position across five entries, so
        // the option index chosen from formatNames selects the id and the extension at that index.
        formatIds = new int[]{2, 1, 3, 4, 3};
        formatNames = new String[]{"MP4", "3GPP", "AMR Narrowband", "AMR Wideband", "AMR Narrowband"};
        formatKeys = new String[]{"mp4", "3gpp", "amrn", "amrw"};
        fileExtensions = new String[]{"mp4", "3gp", "amr", "awb", "amr"};
        audioSourceKeys = new String[]{"def", "mic", "callout", "callin", "call"};
        // Position 0 holds null, so getIntentCategory(0) returns null and the named categories
        // start at position 1.
        intentCategories = new String[]{null, "android.intent.category.DEFAULT",
                "android.intent.category.ALTERNATIVE", "android.intent.category.BROWSABLE",
                "android.intent.category.CAR_DOCK", "android.intent.category.DESK_DOCK",
                "android.intent.category.HOME", "android.intent.category.INFO", "android.intent.category.LAUNCHER",
                "android.intent.category.PREFERENCE", "android.intent.category.SELECTED_ALTERNATIVE",
                "android.intent.category.TAB", "android.intent.category.TEST"};
        // The probe flags start false; checkAvailability sets each one after its probe has run
        // once.
        gpsTested = false;
        cameraTested = false;
        torchTested = false;
    }

    public static boolean isConditionalStart(int code) {
        // True for the two codes that open a block, 39 (help name "for") and 37 (help name "if").
        return code == 39 || code == 37;
    }

    public static boolean isPopupPanel(int code) {
        // A code counts as a popup panel when getPopupPanelIndex finds a scene argument for it.
        // For example 550 gives 3, so the result is true; 61 gives -1, so it is false.
        return getPopupPanelIndex(code) != -1;
    }

    public static boolean isSceneLifecycleAction(int code) {
        // The five scene codes that act on a whole scene (46 create, 47 show, 48 hide, 49 destroy,
        // 194 test, per their help names) rather than on one element. isSceneElementAction
        // excludes exactly these.
        return code == 48 || code == 47 || code == 49 || code == 46 || code == 194;
    }

    public static boolean isSceneElementAction(int code) {
        // Any other code in category 102 counts as an element action. The code must be known,
        // since getActionCategory resolves it through getSpec.
        return getActionCategory(code) == 102 && !isSceneLifecycleAction(code);
    }

    // index of the scene argument for actions that show a built-in scene, or -1
    public static int getPopupPanelIndex(int code) {
        // index starts at 6 because cases 15 and 552 break without assigning it, so both return 6.
        // Each other listed code sets its own index, and every unlisted code gets -1. These code
        // and index pairs must stay the same as those in getPanelName, buildOptionSettings and
        // createOptionView, which test the same combinations.
        int index = 6;
        switch (code) {
            case 15:
            case 552:
                break;
            case 436:
                index = 4;
                break;
            case 550:
                index = 3;
                break;
            case 551:
                index = 2;
                break;
            case 595:
                index = 5;
                break;
            case 941:
                index = 1;
                break;
            default:
                index = -1;
                break;
        }
        return index;
    }

    public static boolean isArrayAction(int code) {
        // Push (355), pop (356) and clear (357); array_process (369) is not included.
        return code == 355 || code == 356 || code == 357;
    }

    public static boolean isNotificationAction(int code) {
        // Exactly the four notification codes: plain, LED, sound and vibrate, per their help names
        // in the table.
        boolean result;
        switch (code) {
            case 523:
            case 525:
            case 536:
            case 538:
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    public static boolean isExtendedIndex(int value) {
        // Inclusive range check: 11, 12 and 13 pass, while 10 and 14 do not.
        return value >= 11 && value <= 13;
    }

    private static int indexOfCode(int code) {
        // Returns -1 both before the map exists and for a code that is absent. getActionName
        // checks for -1; getSpec uses the result directly as an array index, so it needs a known
        // code.
        if (codeToIndex == null) {
            return -1;
        }
        Integer index = (Integer) codeToIndex.get(Integer.valueOf(code));
        return index == null ? -1 : index.intValue();
    }

    public static int getParamType(int code, int index) {
        // Delegates to the spec; for codes of 1000 and above this reads the shared plugin spec.
        return getSpec(code).getParamType(index);
    }

    public static int getActionCode(int categoryIndex, int position, int unused) {
        // categoryIndex is a position in categoryCodes, not a category code. For the plugin
        // category 100, position is forwarded to PluginRegistry; otherwise it picks from that
        // category's code list, whose order sortCategories may have changed. The third parameter
        // is not read.
        int category = (Integer) categoryCodes.get(categoryIndex);
        return category == 100 ? PluginRegistry.getCodeByIndex(EventKind.Action, position)
                : ((Integer) ((List) codesByCategory.get(Integer.valueOf(category))).get(position)).intValue();
    }

    public static int getInputType(TextInputKind kind) {
        // Builds an Android input type for a text field from the requested kind. This starting
        // value is what any kind without its own case returns.
        int inputType = 524289;
        switch (kind) {
            // No break here: PassCode sets 2 and falls into the CapWords case, which ORs in
            // 0x2000. So PassCode yields 8194, while CapWords yields 524289 | 0x2000 = 532481; the
            // named kinds below replace the value outright.
            case PassCode:
                inputType = 2;
            case CapWords:
                inputType |= 0x2000;
                break;
            case CapLetters:
                inputType = 528385;
                break;
            case NumericDecimal:
                inputType = 12290;
                break;
            case NumericInteger:
                inputType = 4098;
                break;
            case Password:
                inputType = 524417;
                break;
            case PhoneNumber:
                inputType = 3;
                break;
            default:
                break;
        }
        return inputType;
    }

    public static Intent createSetAlarmIntent(int hour, int minutes, String message, boolean showUi) {
        // Builds the platform SET_ALARM intent. The message extra is added only when the message
        // is non-empty, and SKIP_UI is the inverse of showUi. initUnavailable calls this with zero
        // time, no message and showUi false, only to see whether any activity resolves it.
        Intent intent = new Intent("android.intent.action.SET_ALARM");
        intent.putExtra("android.intent.extra.alarm.HOUR", hour);
        intent.putExtra("android.intent.extra.alarm.MINUTES", minutes);
        if (!TextUtils.isEmpty(message)) {
            intent.putExtra("android.intent.extra.alarm.MESSAGE", message);
        }
        intent.putExtra("android.intent.extra.alarm.SKIP_UI", !showUi);
        return intent;
    }

    public static String getPluginName(long id) {
        // Group name for one plugin instance; isPlugin recognises names built here by their
        // "Plugin" prefix.
        return "Plugin" + id;
    }

    public static String getGroupName(Context context, Action action, Bundle bundle, int id) {
        // Picks the name of the group an action runs in from its code, or returns null when the
        // action has no group. Plugin codes use the caller's id; panel scenes use the fixed "Scene
        // Group " names; shell and non-dialog JavaScript actions use per-id names; and several
        // codes share fixed names such as "Proxy Group".
        int code = action.getCode();
        String name;
        if (isPluginCode(code)) {
            name = getPluginName(id);
        } else {
            switch (code) {
                case 15:
                    name = getLockGroupName();
                    break;
                case 47:
                    // Show scene (47): argument 0 is the scene name with variables replaced from
                    // the bundle. When argument 6 is true, getSceneGroupName returns null, so the
                    // scene gets no shared group.
                    name = getSceneGroupName(
                            TaskerVariables.substituteVars(context, action.getStringArg(0).getValue(), bundle),
                            action.getBoolArg(6).getValue());
                    break;
                case 101:
                case 134:
                case 810:
                    name = "Proxy Group";
                    break;
                case 123:
                    name = getShellName(id);
                    break;
                case 129:
                case 131:
                    // JavaScript actions (129, 131) go to the shared proxy group when their script
                    // contains dialogs. Otherwise each gets its own JSI group built from the id.
                    if (ScriptUtils.scriptHasDialogs(ScriptUtils.getScriptFromAction(context, action, bundle))) {
                        name = "Proxy Group";
                        break;
                    }
                    Logger.debug("ActionSpecs", "non-proxy");
                    name = getJsiName(id);
                    break;
                case 436:
                    name = getEnterKeyGroupName();
                    break;
                case 550:
                    name = getPopupGroupName();
                    break;
                case 551:
                    name = getMenuGroupName();
                    break;
                case 552:
                    name = getTaskButtonsGroupName();
                    break;
                case 559:
                case 699:
                    name = "Speech Group";
                    break;
                case 595:
                    name = getVariableQueryGroupName();
                    break;
                case 902:
                    name = "Fix Group";
                    break;
                case 903:
                    name = "Voice Group";
                    break;
                case 941:
                    name = getHtmlPopupGroupName();
                    break;
                default:
                    name = null;
                    break;
            }
        }
        return name;
    }

    public static String getTitleForCode(Resources resources, int category) {
        // The parameter is a category code, not an action code. An unknown category fails when the
        // missing map value is unboxed.
        return ResourceStrings.getString(resources, ((Integer) titleStringIds.get(Integer.valueOf(category))).intValue(),
                new Object[0]);
    }

    public static String getParamDescription(Resources resources, int code, int index) {
        // Looks up the label resource of argument index in the code's spec and resolves it to a
        // string.
        return ResourceStrings.getString(resources, getSpec(code).getArgLabelRes(index), new Object[0]);
    }

    public static String getSceneGroupName(String sceneName, boolean separate) {
        // When not separate, the scene shares a group named after it, for example "Clock" gives
        // "Scene Group Clock". When separate, the result is null.
        return !separate ? "Scene Group " + sceneName : null;
    }

    public static final Map getSettingsIntentActions() {
        // Returns the live map rather than a copy, so a caller's changes affect initUnavailable
        // and every later lookup.
        return settingsIntentActions;
    }

    public static SceneSettings buildOptionSettings(Resources resources, int code, int index, Scene scene) {
        // Builds the settings for the built-in scene used as a panel, only for the same code and
        // index pairs as getPanelName; any other pair returns null. Enter Key (436) and Variable
        // Query (595) both use the text entry settings.
        SceneSettings result = null;
        SceneSettings settings;
        switch (code) {
            case 15:
                if (index == 6) {
                    settings = SceneFactory.lockSettings(resources, scene);
                    break;
                }
                settings = null;
                break;
            case 436:
                if (index == 4) {
                    settings = SceneFactory.textEntrySettings(resources, scene);
                    break;
                }
                settings = null;
                break;
            case 550:
                if (index == 3) {
                    settings = SceneFactory.popupSettings(resources, scene);
                    break;
                }
                settings = null;
                break;
            case 551:
                if (index == 2) {
                    settings = SceneFactory.menuSettings(resources, scene);
                    break;
                }
                settings = null;
                break;
            case 552:
                if (index == 6) {
                    settings = SceneFactory.taskButtonsSettings(resources, scene);
                    break;
                }
                settings = null;
                break;
            case 595:
                if (index == 5) {
                    settings = SceneFactory.textEntrySettings(resources, scene);
                    break;
                }
                settings = null;
                break;
            case 941:
                if (index == 1) {
                    settings = SceneFactory.htmlPopupSettings(resources, scene);
                    break;
                }
                settings = null;
                break;
            default:
                settings = null;
                break;
        }
        if (settings != null) {
            // Prefixes the panel settings title with the action's display name, so initNames must
            // have run.
            settings.title = BundleUtil.joinTitle(getActionName(code), settings.title);
            result = settings;
        }
        return result;
    }

    public static Scene createOptionView(Context context, int code, int index) {
        // Creates a fresh built-in scene for the panel argument of a code, using the same code and
        // index pairs as getPanelName, or returns null. The menu is built in the standard style
        // with -1 as the last argument, while createNamedView passes 3 for the icon-grid menu.
        Scene scene = null;
        switch (code) {
            case 15:
                if (index == 6) {
                    scene = SceneFactory.createLock(context);
                }
                break;
            case 436:
                if (index == 4) {
                    scene = SceneFactory.createEnterKey(context);
                }
                break;
            case 550:
                if (index == 3) {
                    scene = SceneFactory.createPopup(context);
                }
                break;
            case 551:
                if (index == 2) {
                    scene = SceneFactory.createMenu(context, SceneStyle.Standard, -1);
                }
                break;
            case 552:
                if (index == 6) {
                    scene = SceneFactory.createTaskButtons(context);
                }
                break;
            case 595:
                if (index == 5) {
                    scene = SceneFactory.createVariableQuery(context, true);
                }
                break;
            case 941:
                if (index == 1) {
                    scene = SceneFactory.createHtmlPopup();
                }
                break;
            default:
                break;
        }
        return scene;
    }

    public static Scene createNamedView(Context context, String name) {
        // Maps a scene name to the factory that builds that scene. The two menu names give the two
        // menu styles, and any unmatched name gives null; name must not be null.
        return name.equals(SceneFactory.getIconGridMenuName()) ? SceneFactory.createMenu(context, SceneStyle.IconGrid, 3)
                : name.equals(SceneFactory.getListMenuName()) ? SceneFactory.createMenu(context, SceneStyle.Standard, -1)
                : name.equals("Lock") ? SceneFactory.createLock(context)
                : name.equals("Popup") ? SceneFactory.createPopup(context)
                : name.equals("HTML Popup") ? SceneFactory.createHtmlPopup()
                : name.equals("Popup Task Buttons") ? SceneFactory.createTaskButtons(context)
                : name.equals("Variable Query") ? SceneFactory.createVariableQuery(context, true)
                : name.equals("Enter Key") ? SceneFactory.createEnterKey(context) : null;
    }

    public static void initNames(Context context) {
        // Allocates a fresh array on each call and resolves every entry's name resource through
        // the context. It must run before getActionName, getCodeForName, getSortedActionNames,
        // findMatchingNames and writeFeatures.
        actionNames = new String[actionSpecs.length];
        for (int index = 0; index < actionSpecs.length; index++) {
            actionNames[index] = ResourceStrings.getContextString(context, actionSpecs[index].getNameRes(), new Object[0]);
        }
    }

    public static synchronized void checkAvailability(Context context, int code) {
        // Runs a lazy probe for one code. It does nothing until initUnavailable has built the set,
        // and nothing for a code already marked. The tethering, WiMAX, mobile data and status bar
        // probes repeat on each call while they pass. The torch, GPS and camera probes run once
        // per process, because their flags are set after the first attempt whatever its result.
        if (unavailableCodes != null && !unavailableCodes.contains(code)) {
            if (code == 114) {
                if (!NetworkUtils.canTetherUsb(context)) {
                    unavailableCodes.add(114);
                }
            } else if (code == 113) {
                if (!NetworkUtils.canTetherWifi(context)) {
                    unavailableCodes.add(113);
                }
            } else if (code == 439) {
                if (!WimaxUtils.isSupported(context)) {
                    unavailableCodes.add(439);
                }
            } else if (code == 433) {
                if (!NetworkUtils.canToggleMobileData()) {
                    unavailableCodes.add(433);
                }
            } else if (code == 512) {
                if (!StatusBarUtils.canExpand(context)) {
                    unavailableCodes.add(512);
                }
            } else if (code == 511) {
                // hasTorch runs at most once; a device that passed once is not checked again.
                if (!torchTested) {
                    if (!CameraUtils.hasTorch(context)) {
                        unavailableCodes.add(511);
                    }
                    torchTested = true;
                }
            } else if (code == 332) {
                if (!gpsTested) {
                    // testGpsToggle sends two broadcasts and blocks the caller for about a second,
                    // which is why its flag limits it to one run.
                    if (!testGpsToggle(context)) {
                        unavailableCodes.add(332);
                    }
                    gpsTested = true;
                }
            } else if (code == 101 && !cameraTested) {
                if (!CameraUtils.hasCamera()) {
                    unavailableCodes.add(101);
                }
                cameraTested = true;
            }
        }
    }

    public static void writeFeatures(Context context, ExtraConfig writer, boolean full, List list) {
        // Writes the feature list for built-in actions under the "ah" prefix from actionNames and
        // actionSpecs together, then adds plugin actions. actionNames must be filled first.
        BaseState.populate(context, writer, FeatureKind.FeatureAction, actionNames, "ah", actionSpecs, full, list);
        PluginRegistry.searchPlugins(context, writer, EventKind.Action, FeatureKind.FeatureActionPlugin, list);
    }

    public static void configureScene(Context context, ContextStore store, Scene scene, Action action, int index,
            Bundle bundle) {
        // The code and index must name a panel: getPanelName returns null otherwise, and the
        // equals calls below would throw.
        String panelName = getPanelName(action.getCode(), index);
        // True when the given scene is the built-in panel of that name. Only the Popup, Variable
        // Query and Enter Key branches pass it on. The Menu branch passes true to setSceneTitle
        // itself, because menu scenes carry the list or icon-grid menu name rather than "Menu".
        boolean sameScene = scene.getName().equals(panelName);
        if (panelName.equals("Menu")) {
            // Menu arguments: 0 is the title and 1 the background image, both with variables
            // replaced from the bundle.
            String title = ExecuteService.getArgWithVariables(context, 0, action, bundle);
            String background = ExecuteService.getArgWithVariables(context, 1, action, bundle);
            List items = action.getMenuItems();
            MenuElement menu = (MenuElement) scene.getElement("Menu");
            int useList = 0;
            int useGrid = 0;
            // The list menu scene gets the list layout and the icon-grid scene gets the grid
            // layout. Any other scene is laid out as a list only when its item layout has both an
            // Index and a Label element, and as a grid otherwise.
            if (scene.getName().equals(SceneFactory.getListMenuName())) {
                useList = 1;
            } else if (!scene.getName().equals(SceneFactory.getIconGridMenuName())) {
                Scene itemLayout = menu.getItemLayout();
                if (itemLayout.hasElement("Index") && itemLayout.hasElement("Label")) {
                    useList = 1;
                } else {
                    useGrid = 1;
                }
            } else {
                useGrid = 1;
            }
            setSceneTitle(scene, true, title, menu);
            // When the action holds no items, the scene's own items are copied onto the action, so
            // later runs see them. Otherwise the action's items replace the scene's.
            if (items == null) {
                items = menu.getItems();
                action.setMenuItems(items);
            } else {
                menu.setItems(items);
            }
            if (useGrid != 0) {
                // Recomputes the layout for the item count; the choice above sets exactly one of
                // the two flags.
                SceneFactory.layoutGrid(scene, items.size());
            } else if (useList != 0) {
                SceneFactory.layoutList(scene, items.size());
            }
            scene.setBackgroundImage(background);
            // Both orientations are refreshed, so the new layout holds whichever way the device is
            // turned.
            scene.updateLayout(Orientation.Land);
            scene.updateLayout(Orientation.Port);
        } else if (panelName.equals("Popup")) {
            // Popup arguments: 0 title, 1 text, 2 background. The text element is the content that
            // setSceneTitle may extend over the title area when the title is empty.
            String title = ExecuteService.getArgWithVariables(context, 0, action, bundle);
            String text = ExecuteService.getArgWithVariables(context, 1, action, bundle);
            String background = ExecuteService.getArgWithVariables(context, 2, action, bundle);
            setSceneTitle(scene, sameScene, title, scene.getElement("Text1"));
            scene.setElementText("Text1", text);
            scene.setBackgroundImage(background);
        } else if (panelName.equals("HTML Popup")) {
            String content = ExecuteService.getArgWithVariables(context, 0, action, bundle);
            WebElement web = (WebElement) scene.getElement("Web1");
            Element titleElement = scene.getElement("Title");
            Element footer = scene.getElement("Footer");
            // Only when the scene has both a title and a footer is the web element stretched
            // between them, per orientation: its top goes to the title's bottom and its height
            // runs to the footer. Example: title bottom 60 and footer top 400 give y 60 and height
            // 340.
            if (footer != null && titleElement != null) {
                // Covers the first two Orientation values, the same ones setSceneTitle walks.
                for (int i = 0; i < 2; i++) {
                    Orientation orientation = Orientation.values()[i];
                    web.setY(orientation, titleElement.getBottom(orientation));
                    web.setHeight(orientation, footer.getY(orientation) - web.getY(orientation));
                }
            }
            // The content from argument 0 is set in Direct mode, and then the element is
            // activated.
            web.setMode(WebMode.Direct);
            web.setContent(content);
            web.setActive(true);
        } else if (panelName.equals("Lock")) {
            // Lock arguments: 0 title, 2 whether the cancel button shows, 4 whether to hide the
            // title, 5 background image.
            String title = ExecuteService.getArgWithVariables(context, 0, action, bundle);
            boolean showCancel = action.getBoolArg(2).getValue();
            boolean hideTitle = action.getBoolArg(4).getValue();
            scene.setBackgroundImage(ExecuteService.getArgWithVariables(context, 5, action, bundle));
            Element cancelButton = scene.getElement("CancelButton");
            if (cancelButton != null) {
                cancelButton.setVisible(showCancel);
            }
            if (hideTitle) {
                Element titleElement = scene.getElement("Title");
                if (titleElement != null) {
                    titleElement.setVisible(false);
                }
            }
            // The title element is fetched again as text. An empty title hides it even when
            // argument 4 was false. A visible header is then hidden if the title is empty or
            // missing, but a header that was already hidden is never shown again.
            TextElement titleText = (TextElement) scene.getElement("Title");
            boolean hasTitle;
            if (titleText != null) {
                if (TextUtils.isEmpty(title)) {
                    titleText.setVisible(false);
                    hasTitle = false;
                } else {
                    titleText.setText(title);
                    hasTitle = true;
                }
            } else {
                hasTitle = false;
            }
            Element header = scene.getElement("Header");
            if (header != null && header.isVisible()) {
                header.setVisible(hasTitle);
            }
        } else if (panelName.equals("Variable Query")) {
            String title = ExecuteService.getArgWithVariables(context, 0, action, bundle);
            // Argument 2 is an ordinal of TextInputKind, so it must lie within the enum's range.
            TextInputKind inputKind = TextInputKind.values()[action.getIntArg(2).getValue()];
            String defaultText = ExecuteService.getArgWithVariables(context, 3, action, bundle);
            String background = ExecuteService.getArgWithVariables(context, 4, action, bundle);
            TextEditElement edit = (TextEditElement) scene.getElement("TextEdit1");
            if (edit != null) {
                setSceneTitle(scene, sameScene, title, edit);
                edit.setInputKind(inputKind);
                // A non-empty default text is placed in the field and selected in full.
                if (defaultText.length() > 0) {
                    edit.setText(defaultText);
                    edit.selectAll();
                }
            }
            scene.setBackgroundImage(background);
        } else if (panelName.equals("Enter Key")) {
            // Enter Key arguments: 0 title, 2 the parameter flag, 3 background.
            String title = ExecuteService.getArgWithVariables(context, 0, action, bundle);
            ExecuteService.getArgWithVariables(context, 1, action, bundle);
            boolean setParam = action.getBoolArg(2).getValue();
            String background = ExecuteService.getArgWithVariables(context, 3, action, bundle);
            setSceneTitle(scene, sameScene, title, (TextEditElement) scene.getElement("TextEdit1"));
            // When the flag is set, the scene variable %bpar is set to "1".
            if (setParam) {
                scene.setVariable("%bpar", "1");
            }
            scene.setBackgroundImage(background);
        } else if (panelName.equals("Popup Task Buttons")) {
            // Task Buttons arguments: 0 text, 1 display mode, 2 to 4 task names, 5 background.
            String text = ExecuteService.getArgWithVariables(context, 0, action, bundle);
            int mode = action.getIntArg(1).getValue();
            String task1 = ExecuteService.getArgWithVariables(context, 2, action, bundle);
            String task2 = ExecuteService.getArgWithVariables(context, 3, action, bundle);
            String task3 = ExecuteService.getArgWithVariables(context, 4, action, bundle);
            String background = ExecuteService.getArgWithVariables(context, 5, action, bundle);
            scene.setElementText("Text1", text);
            List tasks = new ArrayList<>();
            // Blank names are dropped, so the list holds up to three names in argument order with
            // no gaps; for example "", "A", "B" give [A, B].
            if (task1.length() > 0) {
                tasks.add(task1);
            }
            if (task2.length() > 0) {
                tasks.add(task2);
            }
            if (task3.length() > 0) {
                tasks.add(task3);
            }
            ButtonElement[] buttons = {(ButtonElement) scene.getElement("Button1"),
                    (ButtonElement) scene.getElement("Button2"), (ButtonElement) scene.getElement("Button3")};
            // If any of the three buttons is missing, the method returns at once, so no button is
            // changed and the background is not set.
            for (ButtonElement button : buttons) {
                if (button == null) {
                    return;
                }
            }
            boolean[] shown = new boolean[3];
            // Chooses which buttons show from the task count. With one task only the first shows,
            // widened to end where the third ends: x 10 and third-button right 470 give width 460.
            // With three tasks all show as laid out, and with none all are hidden.
            switch (tasks.size()) {
                case 1:
                    shown[0] = true;
                    buttons[0].setWidth(buttons[2].getRight() - buttons[0].getX());
                    break;
                case 2:
                    {
                        // Two tasks use the first and third buttons, split at the middle of the
                        // second. With margin 10 (the first button's x), second x 110 and width
                        // 100, middle is 160 and the first width is 140. The third then starts at
                        // 170 and, in a scene 480 wide, gets width 300, leaving a gap of twice the
                        // margin.
                        int margin = buttons[0].getX();
                        int middle = buttons[1].getX() + buttons[1].getWidth() / 2;
                        shown[0] = true;
                        buttons[0].setWidth(middle - margin * 2);
                        shown[2] = true;
                        buttons[2].setX(middle + margin);
                        buttons[2].setWidth(scene.getWidth() - buttons[2].getX() - margin);
                        break;
                    }
                case 3:
                    Arrays.fill(shown, true);
                    break;
                default:
                    break;
            }
            // taskIndex advances only on shown buttons. With two tasks, button 0 takes task 0,
            // button 1 is skipped and button 2 takes task 1.
            int taskIndex = 0;
            int buttonIndex = 0;
            while (buttonIndex < shown.length) {
                int nextTaskIndex;
                if (shown[buttonIndex]) {
                    nextTaskIndex = taskIndex + 1;
                    String taskName = (String) tasks.get(taskIndex);
                    // A name with no matching task in the store leaves that button's text and
                    // image as they were, but the button is still made visible.
                    if (store.hasTask(taskName)) {
                        int showIcon;
                        // The mode decides content: 0 shows the icon only, 1 the label only, and 2
                        // both, with the icon on the left. Any value above 2 shows only the label.
                        if (mode != 0 && mode != 2) {
                            showIcon = 0;
                        } else {
                            showIcon = 1;
                        }
                        int showLabel;
                        if (mode > 0) {
                            showLabel = 1;
                        } else {
                            showLabel = 0;
                        }
                        if (showIcon != 0) {
                            ImageRef icon = store.getTaskIcon(taskName);
                            if (icon != null) {
                                // The icon is set only when the store holds one for the task.
                                buttons[buttonIndex].setImage(6, icon);
                            }
                        }
                        // The task name is always set as the text, even when icon-only mode hides
                        // it next.
                        buttons[buttonIndex].setText(taskName);
                        if (showLabel == 0) {
                            buttons[buttonIndex].hideText();
                        }
                        if (showIcon != 0 && showLabel != 0) {
                            buttons[buttonIndex].setIconAlignment(IconAlignment.Left);
                        }
                    }
                } else {
                    nextTaskIndex = taskIndex;
                }
                // Buttons not chosen above are hidden, and chosen ones are made visible.
                buttons[buttonIndex].setVisible(shown[buttonIndex]);
                buttonIndex++;
                taskIndex = nextTaskIndex;
            }
            scene.setBackgroundImage(background);
        }
    }

    public static synchronized void initUnavailable(Context context, boolean force) {
        // Builds the set only once unless force is true. A forced call discards every earlier
        // result, including codes that checkAvailability added, and probes again. It is
        // synchronized with isAvailable and checkAvailability, which use the same set.
        if (unavailableCodes == null || force) {
            unavailableCodes = new HashSet<>();
            int sdkVersion = BundleUtil.getSdkVersion();
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                // Each settings screen counts as unavailable when no activity resolves its intent.
                // Codes 251 and 257 are probed through explicit component intents built from their
                // class names.
                for (Map.Entry entry : (Set<Map.Entry>) settingsIntentActions.entrySet()) {
                    int code = (Integer) entry.getKey();
                    if (BundleUtil.isEmpty((Collection) packageManager.queryIntentActivities(code != 251 && code != 257
                            ? new Intent((String) entry.getValue(), null)
                            : getSettingsComponentIntent((String) entry.getValue()), 0))) {
                        unavailableCodes.add(entry.getKey());
                    }
                }
                // The network mode code (735) needs a broadcast receiver for this internal
                // telephony action.
                if (BundleUtil.isEmpty((Collection) packageManager.queryBroadcastReceivers(
                        new Intent("com.android.internal.telephony.MODIFY_NETWORK_MODE"), 0))) {
                    unavailableCodes.add(735);
                }
                // scan_card (459) needs a receiver for the scan intent.
                if (BundleUtil.isEmpty((Collection) packageManager.queryBroadcastReceivers(BundleUtil.getScanIntent(), 0))) {
                    unavailableCodes.add(459);
                }
                // set_alarm (566), start_timer (543) and get_voice (903) each need an activity
                // that handles their platform intent.
                if (BundleUtil.isEmpty((Collection) packageManager.queryIntentActivities(
                        createSetAlarmIntent(0, 0, null, false), 0))) {
                    unavailableCodes.add(566);
                }
                if (BundleUtil.isEmpty((Collection) packageManager.queryIntentActivities(
                        new Intent("android.intent.action.SET_TIMER"), 0))) {
                    unavailableCodes.add(543);
                }
                if (BundleUtil.isEmpty((Collection) packageManager.queryIntentActivities(
                        new Intent("android.speech.action.RECOGNIZE_SPEECH"), 0))) {
                    unavailableCodes.add(903);
                }
                // The third-party APN entry (450) needs an activity for this change request
                // action.
                if (BundleUtil.isEmpty((Collection) packageManager.queryIntentActivities(
                        new Intent("com.google.code.apndroid.intent.action.CHANGE_REQUEST"), 0))) {
                    unavailableCodes.add(450);
                }
                // Without the companion package installed, every code in category 125 is marked at
                // once from codesByCategory.
                if (!PackageUtils.isInstalled(packageManager, "net.ixletro.android.zoom")) {
                    for (Integer zoomCode : (List<Integer>) codesByCategory.get(125)) {
                        unavailableCodes.add(zoomCode);
                    }
                }
                // Packages are only inspected when a PackageManager exists; without one, none of
                // the intent probes above run and those codes stay available.
                updateThirdPartyAvailability(packageManager);
            }
            // The remaining probes run even without a PackageManager. Without Bluetooth support,
            // both Bluetooth codes are marked.
            if (!BluetoothHelper.isSupported(context)) {
                unavailableCodes.add(294);
                unavailableCodes.add(296);
            }
            // midi_play (156) needs a USB manager.
            if (USBHandler.getManager(context) == null) {
                unavailableCodes.add(156);
            }
            // set_sms_app (252) is marked below KitKat.
            if (sdkVersion < Build.VERSION_CODES.KITKAT) {
                unavailableCodes.add(252);
            }
            // From Jelly Bean MR1 on, the four codes of getRestrictedCodes are marked: stay_on,
            // wifi_sleep_policy, airplane_mode and airplane_radios.
            if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                for (int code : getRestrictedCodes()) {
                    unavailableCodes.add(code);
                }
            }
            // system_notification_vibrate (258) is marked from Jelly Bean on.
            if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                unavailableCodes.add(258);
            }
            // A device with no camera loses take_photo (101) and torch (511).
            if (Camera.getNumberOfCameras() <= 0) {
                unavailableCodes.add(101);
                unavailableCodes.add(511);
            }
            // These two codes are added on every device whatever the probes find, and so are 151
            // and 806 further down.
            unavailableCodes.add(22);
            unavailableCodes.add(511);
            // Without a location service, get_fix (902) and gps_status (332) are marked.
            if (ServiceLocator.getService(context, "location", "ActionSpecs", "initUnavail") == null) {
                unavailableCodes.add(902);
                unavailableCodes.add(332);
            }
            AudioManager manager = (AudioManager) ServiceLocator.getService(context, "audio", "ActionSpecs",
                    "initUnavail");
            // Each volume code is tested by reading its stream volume. A missing audio service
            // marks all of them, while a stream the device rejects with IllegalArgumentException
            // marks just that code.
            for (Integer code : (Set<Integer>) streamTypeIds.keySet()) {
                if (manager == null) {
                    unavailableCodes.add(code);
                    continue;
                }
                try {
                    manager.getStreamVolume((Integer) streamTypeIds.get(code));
                } catch (IllegalArgumentException e) {
                    unavailableCodes.add(code);
                }
            }
            unavailableCodes.add(151);
            // Without a vibrator, vibrate, vibrate_pattern, system_notification_vibrate and
            // notification_vibrate are marked.
            if (!BundleUtil.hasVibrator(context)) {
                unavailableCodes.add(61);
                unavailableCodes.add(62);
                unavailableCodes.add(258);
                unavailableCodes.add(536);
            }
            // Without root, the button, dpad, type, setcpu, reboot and remount codes are marked.
            // reboot (59) is marked again below when the reboot binary is missing, and setcpu when
            // CPU control is absent.
            if (!RootUtils.haveRoot(context)) {
                Logger.debug("ActionSpecs", "no root");
                unavailableCodes.add(701);
                unavailableCodes.add(703);
                unavailableCodes.add(702);
                unavailableCodes.add(915);
                unavailableCodes.add(59);
                unavailableCodes.add(124);
            }
            if (!LightUtils.isSupported(context)) {
                unavailableCodes.add(999);
            }
            if (!SystemInfo.hasCpuControl()) {
                unavailableCodes.add(915);
            }
            if (!Binaries.exists("reboot")) {
                unavailableCodes.add(59);
            }
            BundleUtil.updateDeviceInfo();
            // Both SMS sending codes need a default SmsManager.
            if (SmsManager.getDefault() == null) {
                unavailableCodes.add(42);
                unavailableCodes.add(41);
            }
            // The internal telephony interface gates 733 and silence_ringer (734), and 734 also
            // needs system access. radio_status (732) is marked only when all three ways to
            // control the radio are missing.
            ITelephony telephony = TelephonyUtils.getITelephony(context);
            if (telephony == null) {
                unavailableCodes.add(733);
                unavailableCodes.add(734);
            }
            if (!RootUtils.hasSystemAccess(context)) {
                unavailableCodes.add(734);
            }
            if (telephony == null && !NetworkUtils.hasRadioControl() && !RootUtils.hasSystemAccess(context)) {
                unavailableCodes.add(732);
            }
            unavailableCodes.add(806);
        }
    }

    public static void updateThirdPartyAvailability(PackageManager manager) {
        // Marks or clears each third-party code by whether its package is installed, so the method
        // can run again after packages change to refresh just these entries. unavailableCodes must
        // already exist. The LED code (444) accepts either of two package names.
        if (!PackageUtils.isInstalled(manager, "com.teslacoilsw.flashlight")
                && !PackageUtils.isInstalled(manager, "com.teslacoilsw.flashlightDonate")) {
            unavailableCodes.add(444);
        } else {
            unavailableCodes.remove(444);
        }
        // Both codes 456 and 395 depend on the same pair of packages.
        if (!PackageUtils.isInstalled(manager, "com.latedroid.juicedefender")
                && !PackageUtils.isInstalled(manager, "com.latedroid.juicedefender.beta")) {
            unavailableCodes.add(456);
            unavailableCodes.add(395);
        } else {
            unavailableCodes.remove(395);
            unavailableCodes.remove(456);
        }
        // Code 911 needs one of three packages installed at a version of at least 75, as
        // PackageUtils reads it.
        if (!PackageUtils.isInstalledMinVersion(manager, "com.mobitobi.android.gentlealarm", 75)
                && !PackageUtils.isInstalledMinVersion(manager, "com.mobitobi.android.gentlealarmbeta", 75)
                && !PackageUtils.isInstalledMinVersion(manager, "com.mobitobi.android.gentlealarmtrial", 75)) {
            unavailableCodes.add(911);
        } else {
            unavailableCodes.remove(911);
        }
        // packages and codes are parallel arrays: the package at position i decides the code at
        // position i, so for example the second package decides 442.
        String[] packages = {"com.teslacoilsw.widgetlocker", "com.lslk.sleepbot", "org.damazio.notifier",
                "mobi.beyondpod", "ocs.android.pro", "com.timsu.astrid", "com.grazerss", "com.zegoggles.smssync",
                "com.lakeridge.DueToday", "com.dailyroads.v"};
        int[] codes = {458, 442, 558, 555, 643, 371, 556, 553, 599, 568};
        int index = 0;
        for (String packageName : packages) {
            if (!PackageUtils.isInstalled(manager, packageName)) {
                unavailableCodes.add(codes[index]);
            } else {
                unavailableCodes.remove(codes[index]);
            }
            index++;
        }
    }

    public static void appendSpecXml(Resources resources, boolean verbose, StringBuilder builder) {
        // Writes an XML description of every built-in action to builder. Each action gets a header
        // with its code, name, argument count and category title, then one arg entry per argument
        // closed with </action>, or a self-closing tag when it has no arguments. Plugin codes are
        // left out, and names come from actionNames, so initNames must have run.
        for (Integer code : (List<Integer>) allActionCodes) {
            int paramCount = getSpec(code.intValue()).getArgCount();
            int category = getActionCategory(code.intValue());
            EventSpecs.appendEventHeader(builder, "action", code.intValue(), getActionName(code.intValue()), paramCount,
                    getTitleForCode(resources, category));
            if (paramCount > 0) {
                builder.append(">");
                for (int index = 0; index < paramCount; index++) {
                    // Flag 0 arguments are written as "option" when the code has fixed choices and
                    // as "valueOrVariable" otherwise; every other flag uses its kind name from
                    // ArgTypes.
                    int flag = getParamFlag(code.intValue(), index);
                    String kindName = ArgTypes.typeName(flag);
                    String[] options = null;
                    String typeName;
                    if (flag == 0) {
                        // action is passed as null, so argument 1 of set_tasker_pref (133) reports
                        // no options here.
                        options = getOptionStrings(resources, code.intValue(), index, null);
                        typeName = options != null ? "option" : "valueOrVariable";
                    } else {
                        typeName = kindName;
                    }
                    String description = getParamDescription(resources, code.intValue(), index);
                    // An argument is marked required only when its flag is 1 or 4 and ArgTypes
                    // does not find its spec string optional; any other flag is never required.
                    EventSpecs.appendArg(builder, index, description, kindName, typeName, options,
                            flag == 1 && !isParamOptional(code.intValue(), index)
                                    || flag == 4 && !ArgTypes.isOptional(getParamValue(code.intValue(), index)),
                            getParamPrivacy(code.intValue(), index));
                }
                builder.append("\n</action>\n");
                continue;
            }
            builder.append("/>\n");
        }
    }

    public static void appendAvailableXml(StringBuilder builder) {
        // Lists each usable code: built-ins in table order, then plugins in registry order,
        // skipping codes in unavailableCodes, which must be built first. Only plugin entries carry
        // a name.
        List codes = new ArrayList<>();
        codes.addAll(allActionCodes);
        for (int index = 0; index < PluginRegistry.getPluginCount(EventKind.Action); index++) {
            codes.add(Integer.valueOf(PluginRegistry.getCodeByIndex(EventKind.Action, index)));
        }
        for (Integer code : (List<Integer>) codes) {
            if (!unavailableCodes.contains(code)) {
                EventSpecs.appendEventOpen(builder, "action", code.intValue(),
                        isPluginCode(code.intValue()) ? getActionName(code.intValue()) : null);
                builder.append("/>\n");
            }
        }
    }

    public static void addFileTestActions(List list, String path) {
        // Builds five switched-off test actions (code 115) on one path. The test type at each
        // position is paired with the variable name at the same position, so type 2 goes with
        // %FNAME.
        int[] testTypes = {0, 1, 2, 3, 4};
        String[] variables = {"%FDIR", "%FMODS", "%FNAME", "%FSIZE", "%FTYPE"};
        for (int index = 0; index < testTypes.length; index++) {
            Action action = new Action(115);
            // Argument 1 holds the path, 0 the test type and 2 the variable name.
            action.setArg(1, path);
            action.setArg(0, testTypes[index]);
            action.setArg(2, variables[index]);
            action.setOn(false);
            list.add(action);
        }
    }

    // without a title, the title area is given to the content element
    private static void setSceneTitle(Scene scene, boolean sameScene, String title, Element content) {
        // index is shared by the two loops below, which are alternatives, so whichever runs starts
        // from 0.
        int index = 0;
        Element titleElement = scene.getElement("Title");
        Element header = scene.getElement("Header");
        boolean empty = TextUtils.isEmpty(title);
        // A null or empty title hides a header that is visible. A hidden header is never shown
        // again here.
        if (header != null && header.isVisible()) {
            header.setVisible(!empty);
        }
        if (titleElement != null) {
            // A null title leaves the current title text as it is, while an empty one clears it.
            if (title != null) {
                scene.setElementText("Title", title);
            }
            // The title area is handed over only when this is the built-in scene, a content
            // element was given, and the title is empty.
            if (sameScene && content != null && empty) {
                Element footer = scene.getElement("Footer");
                // With a footer taller than 4 dp, the title shrinks to the footer's height, or to
                // half of it when the title is not taller, and the content moves up and grows by
                // the difference. Example: title 60 and footer 40 give a shift of 20, so the title
                // becomes 40 high and the content starts 20 higher and is 20 taller. Title 30 and
                // footer 40 halve the footer to 20 and shift by 10.
                if (footer != null && footer.getCurrentHeight() > DisplayUtils.dpToPx(4)) {
                    for (; index < 2; index++) {
                        Orientation orientation = Orientation.values()[index];
                        int titleHeight = titleElement.getHeight(orientation);
                        int footerHeight = footer.getHeight(orientation);
                        if (titleHeight <= footerHeight) {
                            footerHeight /= 2;
                        }
                        int shift = titleHeight - footerHeight;
                        titleElement.setHeight(orientation, footerHeight);
                        content.setY(orientation, content.getY(orientation) - shift);
                        content.setHeight(orientation, content.getHeight(orientation) + shift);
                    }
                } else {
                    // Otherwise the content moves up by half the title height in each orientation.
                    // A text edit keeps its height, and any other element grows by the same
                    // amount.
                    for (; index < 2; index++) {
                        Orientation orientation = Orientation.values()[index];
                        int shift = titleElement.getHeight(orientation) / 2;
                        content.setY(orientation, content.getY(orientation) - shift);
                        if (content.getType() != ElementType.TEXTEDIT) {
                            content.setHeight(orientation, shift + content.getHeight(orientation));
                        }
                    }
                }
            }
        }
    }

    public static boolean isKnownAction(int code) {
        // True only for codes in the built-in table; plugin codes give false.
        return codeToIndex.containsKey(code);
    }

    public static boolean isPanelNameFor(String name, int code, int index) {
        // For the menu code (551), both menu scene names match whatever the index. For other codes
        // the single name from getPanelName is compared, and a null name matches nothing.
        boolean found = false;
        for (String panelName : getPanelNames(code, index)) {
            if (panelName != null && panelName.equals(name)) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static boolean isMaxTime(Action action) {
        // True only when the first three int arguments are literal values, not variables, of 59,
        // 59 and 23 in that order; a variable in any of them gives false.
        return !action.getIntArg(0).isVariable() && !action.getIntArg(1).isVariable()
                && !action.getIntArg(2).isVariable() && action.getIntArg(0).getValue() == 59
                && action.getIntArg(1).getValue() == 59 && action.getIntArg(2).getValue() == 23;
    }

    public static boolean hasAppFirstArg(Action action, int index) {
        // True when the action has arguments and the first one is of type 2; index is not read.
        return action.getArgCount() > 0 && action.getArgType(0) == 2;
    }

    public static long[] parseVibratePattern(String pattern) {
        // Parses a comma-separated list of whole numbers after removing spaces, or returns null.
        // The first value may be zero or negative, but every later value must be positive: "0,
        // 200, 100" gives [0, 200, 100], and "200,0" gives null. A part that is not an int, such
        // as the single empty part of an empty string, throws inside the try and also gives null.
        long[] invalid = null;
        String[] parts = pattern.replace(" ", "").split(",");
        long[] values = new long[parts.length];
        int index = 0;
        try {
            for (; index < parts.length; index++) {
                values[index] = new Integer(parts[index]).intValue();
                if (values[index] <= 0L && index > 0) {
                    return invalid;
                }
            }
            return values;
        } catch (Exception e) {}
        return invalid;
    }

    public static String[] getOptionStrings(Resources resources, int code, int index, Action action) {
        // Returns the fixed choices for argument index of code, or null when that argument takes
        // free input. Choices come from arrays in this class, from string resource ids resolved by
        // ResourceStrings.getStrings, from helpers of other classes, or from a string array
        // resource chosen through arrayId at the end. action may be null, as appendSpecXml passes
        // it; only argument 1 of code 133 reads it.
        int cpuIndex = 0;
        int usePrefNames = 1;
        String[] options;
        // Element types offered for argument 1 of scene_element_create (69).
        if (code == 69 && index == 1) {
            options = ResourceStrings.getStrings(resources, Element.getTypeStringIds());
        } else {
            int arrayId;
            // midi_play lists channels for argument 0 and instruments for argument 1; its other
            // arguments have none.
            if (code == 156) {
                if (index == 0) {
                    options = MidiDevices.getChannelNames(resources);
                    arrayId = -1;
                } else if (index == 1) {
                    options = MidiDevices.getInstrumentNames(resources);
                    arrayId = -1;
                } else {
                    options = null;
                    arrayId = -1;
                }
            } else {
                if (code == 369 && index == 1) {
                    // actionCodes is passed here as ids for ResourceStrings.getStrings.
                    return ResourceStrings.getStrings(resources, actionCodes);
                }
                if (code == 185 && index == 0) {
                    return ResourceStrings.getStrings(resources, new int[]{1235, 422, 19, 1163, 1888, 109});
                }
                if (code == 51 && index == 2) {
                    return TextElement.getTextModeNames(resources);
                }
                // sound_record returns codecNames and formatNames directly for arguments 3 and 4,
                // while argument 1 uses a string array resource.
                if (code == 455) {
                    if (index == 3) {
                        return codecNames;
                    }
                    if (index == 4) {
                        return formatNames;
                    }
                    if (index == 1) {
                        arrayId = 62;
                        options = null;
                    } else {
                        options = null;
                        arrayId = -1;
                    }
                } else if (code == 190) {
                    if (index == 0) {
                        return ResourceStrings.getStrings(resources, new int[]{1034, 1423});
                    }
                    options = null;
                    arrayId = -1;
                } else if (code == 191) {
                    if (index == 0) {
                        return ResourceStrings.getStrings(resources, new int[]{1916, 1138});
                    }
                    if (index == 1) {
                        return rotationAngles;
                    }
                    options = null;
                    arrayId = -1;
                } else {
                    if (code == 910 && index == 0) {
                        return ResourceStrings.getStrings(resources, new int[]{1374, 1483, 1706, 542, 394, 1771, 362});
                    }
                    // take_photo: argument 0 uses a resource array, and arguments 2 and 6 to 9 use
                    // id tables. Arguments 6 and 8 both list scene modes, but from different
                    // tables.
                    if (code == 101) {
                        if (index == 0) {
                            arrayId = 16;
                            options = null;
                        } else {
                            if (index == 2) {
                                return ResourceStrings.getStrings(resources, new int[]{1731, 519, 1735});
                            }
                            if (index == 6) {
                                return ResourceStrings.getStrings(resources, sceneModeStringIdsExtra);
                            }
                            if (index == 8) {
                                return ResourceStrings.getStrings(resources, sceneModeStringIds);
                            }
                            if (index == 9) {
                                return ResourceStrings.getStrings(resources, focusModeStringIds);
                            }
                            if (index == 7) {
                                return ResourceStrings.getStrings(resources, whiteBalanceStringIds);
                            }
                            options = null;
                            arrayId = -1;
                        }
                    } else {
                        if (code == 552 && index == 1) {
                            return ResourceStrings.getStrings(resources, new int[]{385, 1899, 1600});
                        }
                        // Argument 1 of set_tasker_pref has named choices only when argument 0 of
                        // the given action lies between 14 and 19 inclusive. With no action, or
                        // any other value, the result is null.
                        if (code == 133 && index == 1) {
                            if (action != null) {
                                int pref = action.getIntArg(0).getValue();
                                if (pref < 14 || pref > 19) {
                                    usePrefNames = 0;
                                }
                            } else {
                                usePrefNames = 0;
                            }
                            if (usePrefNames != 0) {
                                return Settings.getPrefNames(resources);
                            }
                            return null;
                        }
                        // Integer, Long, Float and String Preference are left out: their value has no
                        // argument (arg 1 picks the preference, arg 2 is on/off).
                        if (code == 133 && index == 0) {
                            // Sixteen labels for argument 0, resolved in this order, so an
                            // option's position is its stored value.
                            return ResourceStrings.getStrings(resources,
                                    new int[]{1824, 621, 235, 511, 342, 1848, 1775, 1864, 935, 1309, 1080, 592, 1326,
                                    1666, 556, 1663});
                        }
                        if (code == 135 && index == 0) {
                            arrayId = 24;
                            options = null;
                        } else if (code == 820) {
                            arrayId = 17;
                            options = null;
                        } else if (code == 53 && index == 2) {
                            options = WebElement.getControlNames(resources);
                            arrayId = -1;
                        } else if (code == 64 && index == 2) {
                            options = ImageElement.getControlNames(resources);
                            arrayId = -1;
                        } else if (code == 989) {
                            arrayId = 22;
                            options = null;
                        } else if (code == 443) {
                            arrayId = 92;
                            options = null;
                        } else if (code == 735) {
                            arrayId = 82;
                            options = null;
                        } else if (code == 310) {
                            arrayId = 70;
                            options = null;
                        } else if (code == 877) {
                            if (index == 8) {
                                arrayId = 64;
                                options = null;
                            } else {
                                arrayId = 55;
                                options = null;
                            }
                        } else if (code == 525 && index == 4) {
                            arrayId = 28;
                            options = null;
                        } else if (code == 159) {
                            arrayId = 73;
                            options = null;
                        } else if (code == 444 && index == 0) {
                            arrayId = 73;
                            options = null;
                        } else if (code == 902 && index == 0 || code == 901 && index == 0) {
                            arrayId = 5;
                            options = null;
                        } else if (code == 555) {
                            arrayId = 9;
                            options = null;
                        } else if (code == 555) {
                            arrayId = 9;
                            options = null;
                        } else if (code == 568) {
                            arrayId = 36;
                            options = null;
                        } else if (code == 701 && index == 0) {
                            arrayId = 79;
                            options = null;
                        } else if (code == 703) {
                            arrayId = 42;
                            options = null;
                        } else if ((code == 794 || code == 795) && index == 1) {
                            arrayId = 32;
                            options = null;
                        } else if ((code == 57 || code == 58) && index == 2) {
                            arrayId = 32;
                            options = null;
                        } else if (code == 643 && index == 0) {
                            arrayId = 38;
                            options = null;
                        } else if (code == 643 && index == 1) {
                            arrayId = 19;
                            options = null;
                        } else if (code == 371) {
                            arrayId = 39;
                            options = null;
                        } else if (code == 490) {
                            arrayId = 10;
                            options = null;
                        } else if (code == 442 && index == 0) {
                            arrayId = 41;
                            options = null;
                        } else if (code == 124) {
                            options = new String[]{"/system"};
                            arrayId = -1;
                        } else if (code == 915) {
                            // CPU indexes as text counting up from 0; four CPUs give "0", "1",
                            // "2", "3".
                            if (index == 0) {
                                int cpuCount = SystemInfo.getCpuCount();
                                options = new String[cpuCount];
                                for (; cpuIndex < cpuCount; cpuIndex++) {
                                    options[cpuIndex] = String.valueOf(cpuIndex);
                                }
                                arrayId = -1;
                            } else {
                                options = null;
                                arrayId = -1;
                            }
                        } else if (code == 458) {
                            arrayId = 75;
                            options = null;
                        } else if (code == 903 && index == 1) {
                            arrayId = 49;
                            options = null;
                        } else if (code == 59) {
                            arrayId = 85;
                            options = null;
                        } else if (code == 456) {
                            arrayId = 80;
                            options = null;
                        } else if (code == 556) {
                            arrayId = 35;
                            options = null;
                        } else if (code == 599) {
                            arrayId = 67;
                            options = null;
                        } else if (code == 559 && index == 2 || code == 445 && index == 3 || code == 171 && index == 3
                                || code == 172 && index == 4) {
                            arrayId = 1;
                            options = null;
                        } else if (code == 47 && index == 1) {
                            options = Scene.getDisplayAsNames(resources);
                            arrayId = -1;
                        } else if (code == 47 && index == 4) {
                            options = Scene.getAnimationNames(resources);
                            arrayId = -1;
                        } else if (code == 48 && index == 1) {
                            options = Scene.getAnimationNames(resources);
                            arrayId = -1;
                        } else if (code == 192 && index == 2) {
                            arrayId = 1;
                            options = null;
                        } else if (code == 192 && index == 0) {
                            arrayId = 18;
                            options = null;
                        } else if (code == 195 && index == 2) {
                            options = Element.getElementTestNames(resources);
                            arrayId = -1;
                        } else if (code == 194 && index == 1) {
                            options = Scene.getTestNames(resources);
                            arrayId = -1;
                        } else if (code == 457) {
                            arrayId = 18;
                            options = null;
                        } else if (code == 115) {
                            arrayId = 59;
                            options = null;
                        } else if (code == 595 && index == 2) {
                            arrayId = 27;
                            options = null;
                        } else if (code == 426) {
                            arrayId = 50;
                            options = null;
                        } else if (code == 427) {
                            arrayId = 47;
                            options = null;
                        } else if (code == 909) {
                            arrayId = 57;
                            options = null;
                        } else if (code == 512) {
                            arrayId = 25;
                            options = null;
                        } else if (code == 596) {
                            arrayId = 88;
                            options = null;
                        } else if (code == 119 && index == 0) {
                            arrayId = 15;
                            options = null;
                        } else {
                            options = null;
                            arrayId = -1;
                        }
                    }
                }
            }
            // Reached only when no branch returned early. An arrayId of -1 leaves the result null;
            // any other id is loaded as a string array resource.
            if (options == null) {
                if (arrayId != -1) {
                    if (arrayId != 92) {
                        options = ResourceStrings.getStringArray(resources, arrayId);
                    } else {
                        options = ResourceStrings.getStringArray(resources, arrayId);
                    }
                } else {
                    options = null;
                }
            }
        }
        return options;
    }

    public static int getLastCategoryIndex() {
        // Highest valid category index; it is -1 when there are no categories.
        return categoryCodes.size() - 1;
    }

    public static int getActionCategory(int code) {
        // Category of a code; plugin codes report the group of the shared plugin spec.
        return getSpec(code).group;
    }

    public static int getParamKind(int code, int index) {
        // ArgTypes derives the kind from the argument's spec string.
        return ArgTypes.getKind(getParamValue(code, index));
    }

    public static int getCodeForName(String name) {
        // Searches the built-in display names first and the plugin names second; a null or unknown
        // name gives -1. Built-in names come from actionNames, so initNames must have run.
        int code = -1;
        if (name != null) {
            int index = BundleUtil.indexOfString(name, actionNames);
            if (index != -1) {
                code = actionSpecs[index].code;
            } else if (PluginRegistry.hasPluginName(EventKind.Action, name)) {
                code = PluginRegistry.nameToCode(EventKind.Action, name);
            }
        }
        return code;
    }

    public static void sortCategories(Context context) {
        // Reorders categoryCodes in place through CategoryOrder, which also receives the title
        // ids, and then sorts each category's code list. Category indexes taken before this call
        // no longer line up afterwards.
        CategoryOrder.orderCategories(context, 130, 140, categoryCodes, titleStringIds);
        for (List list : (Collection<List>) codesByCategory.values()) {
            Collections.sort(list, new ActionCodeComparator());
        }
    }

    public static boolean isModeSetParam(Action action, int index) {
        // Checks argument 0 whatever index is: its type must be 1 and its spec name "m".
        return action.getArgCount() > 0 && action.getArgType(0) == 1 && getParamName(action.getCode(), 0).equals("m");
    }

    public static int getStreamType(int code) {
        // -1 for any code that is not a volume action.
        return streamTypeIds.containsKey(Integer.valueOf(code))
                ? ((Integer) streamTypeIds.get(Integer.valueOf(code))).intValue() : -1;
    }

    public static int getIntentCategoryIndex(String category) {
        return BundleUtil.indexOfString(category, intentCategories);
    }

    public static boolean isParamOptional(int code, int index) {
        return ArgTypes.isOptional(getParamValue(code, index));
    }

    // toggles GPS twice to find out whether the toggle broadcast has any effect
    private static boolean testGpsToggle(Context context) {
        // A missing location service makes the result false without sending any broadcast.
        LocationManager manager = (LocationManager) ServiceLocator.getService(context, "location", "ActionSpecs",
                "testGPS");
        Intent intent = BundleUtil.getGpsToggleIntent();
        intent.setData(Uri.parse("3"));
        boolean canToggle;
        if (manager != null) {
            // The provider state is read before and after the first broadcast, and a change shows
            // that the toggle works.
            boolean providerEnabled = manager.isProviderEnabled("gps");
            try {
                context.sendBroadcast(intent);
            } catch (Exception e) {
                Logger.debugException("ActionSpecs", "testGPS", e);
            }
            try {
                // Blocks the calling thread for one second between the broadcast and the re-read.
                // An interrupt is only logged, so the re-read happens early.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                Logger.debugException("ActionSpecs", "testGPS", e);
            }
            if (providerEnabled != manager.isProviderEnabled("gps")) {
                Logger.debug("ActionSpecs", "value changed, we can toggle GPS");
                canToggle = true;
            } else {
                canToggle = false;
            }
            // A second broadcast is sent whatever the outcome, so a working toggle returns GPS to
            // its starting state.
            try {
                context.sendBroadcast(intent);
            } catch (Exception e) {
                Logger.debugException("ActionSpecs", "testGPS", e);
            }
        } else {
            canToggle = false;
        }
        return canToggle;
    }

    public static int[] getRestrictedCodes() {
        // A new array on each call, holding the four codes that initUnavailable marks from Jelly
        // Bean MR1 on.
        return new int[]{820, 427, 333, 323};
    }

    public static Intent getSettingsComponentIntent(String className) {
        // Explicit component in the system settings package, used for the settings screens named
        // by class, codes 251 and 257.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.android.settings", className));
        return intent;
    }

    public static String getMenuGroupName() {
        // Each fixed panel group name is "Scene Group " plus the panel's scene name.
        // getSceneGroupName builds the same form for a shown scene, so showing the built-in scene
        // by name lands in the same group.
        return new StringBuilder("Scene Group ").append("Menu").toString();
    }

    public static String getParamName(int code, int index) {
        return ArgTypes.getName(getParamValue(code, index));
    }

    public static boolean hasHiddenFlag(int code) {
        return getSpec(code).isHidden();
    }

    public static int getParamMin(int code, int index) {
        return ArgTypes.getMin(getParamValue(code, index));
    }

    public static String getPopupGroupName() {
        return new StringBuilder("Scene Group ").append("Popup").toString();
    }

    public static boolean isSceneOnly(int code) {
        return getSpec(code).isSceneOnly();
    }

    public static boolean isPlugin(String name) {
        // Matches names made by getPluginName, and also any other name that starts with "Plugin".
        return name.startsWith("Plugin");
    }

    public static int getParamMax(int code, int index) {
        return ArgTypes.getMax(getParamValue(code, index));
    }

    public static String getHtmlPopupGroupName() {
        return new StringBuilder("Scene Group ").append("HTML Popup").toString();
    }

    public static boolean hasSettings(int code) {
        return getSpec(code).hasSettings();
    }

    /**
     * Settings the monitor saves before the action runs and restores afterwards itself (volumes
     * and toggles), as opposed to the Android system settings of hasSettings.
     */
    public static boolean isPseudoSetting(int code) {
        return getSpec(code).isPseudoSetting();
    }

    public static boolean isPanelName(String name) {
        // Compares name with fixed panel names, so name must not be null.
        return name.equals("Menu") || name.equals("Popup") || name.equals("HTML Popup")
                || name.equals("Variable Query") || name.equals("Enter Key") || name.equals("Popup Task Buttons");
    }

    public static String getTaskButtonsGroupName() {
        return new StringBuilder("Scene Group ").append("Popup Task Buttons").toString();
    }

    public static List findMatchingNames(String text) {
        // Joins the built-in and plugin names and filters them by text through BundleUtil; the
        // built-in names need initNames first.
        return BundleUtil.filterMatching(BundleUtil.concat(new String[][]{actionNames,
                PluginRegistry.getPluginNames(EventKind.Action)}), text);
    }

    public static ActionSpec getSpec(int code) {
        // Codes of 1000 and above share defaultSpec. A code below 1000 must be in the table, since
        // an unknown one gives index -1 and the array access throws.
        return code < 1000 ? actionSpecs[indexOfCode(code)] : defaultSpec;
    }

    public static boolean isParamTrue(int code, int index) {
        // True when the argument's spec string is exactly "true", as in the last entries of
        // several popup and scene actions.
        return getParamValue(code, index).equals("true");
    }

    public static int getParamStep(int code, int index) {
        return ArgTypes.getStep(getParamValue(code, index));
    }

    public static String getEnterKeyGroupName() {
        return new StringBuilder("Scene Group ").append("Enter Key").toString();
    }

    public static String getSettingName(int code) {
        // null for codes without a system setting.
        return (String) settingNames.get(code);
    }

    public static int getParamFlag(int code, int index) {
        // Kind flag of one argument from the spec; appendSpecXml treats flags 0, 1 and 4
        // differently.
        return getSpec(code).getArgKind(index);
    }

    public static String getVariableQueryGroupName() {
        return new StringBuilder("Scene Group ").append("Variable Query").toString();
    }

    public static boolean isSettingCategory(int code) {
        // Category 140 holds the retired entries: getActionName prefixes them with "[REMOVED] "
        // and getSortedActionNames leaves them out.
        return getActionCategory(code) == 140;
    }

    public static int getParamCount(int code) {
        // Argument count from the spec; all plugin codes share the plugin spec's count.
        return getSpec(code).getArgCount();
    }

    public static int getActionCountInCategory(int categoryIndex, int unused) {
        // Takes a category index, not a code. The plugin category counts registered plugins, and
        // every other category counts its code list; the second parameter is not read.
        int category = (Integer) categoryCodes.get(categoryIndex);
        return category == 100 ? PluginRegistry.getPluginCount(EventKind.Action)
                : ((List) codesByCategory.get(Integer.valueOf(category))).size();
    }

    public static String getLockGroupName() {
        return new StringBuilder("Scene Group ").append("Lock").toString();
    }

    public static int getCategoryCode(int categoryIndex) {
        // Category code at a position in the current order, the inverse of getCategoryIndex.
        return (Integer) categoryCodes.get(categoryIndex);
    }

    /**
     * Units: beep argument 1 is "ms" and its argument 2 is "%", start_timer (543) argument 0 is
     * "s", and morse arguments 2 and 3 are "%". All others give null.
     */
    public static String getParamUnit(int code, int index) {
        // Traced: (171, 2) matches the first test and gives "%"; (171, 1) returns "ms"; (171, 0)
        // returns null. (172, 2) and (172, 3) pass both early returns and reach "%". Any other
        // code returns null from the code != 172 test.
        String unit = null;
        if (code == 171 && index == 2) {
            unit = "%";
        } else if (code == 543 && index == 0) {
            unit = "s";
        } else {
            if (code == 171) {
                if (index == 1) {
                    return "ms";
                }
                if (index != 2) {
                    return unit;
                }
            } else if (code != 172 || index != 3 && index != 2) {
                return unit;
            }
            unit = "%";
        }
        return unit;
    }

    public static List getSortedActionNames() {
        // Names of all entries except category 140, sorted in natural String order, which puts
        // upper case before lower case; this needs initNames first.
        List names = new ArrayList<>();
        int index = 0;
        for (String name : actionNames) {
            if (actionSpecs[index].group != 140) {
                names.add(name);
            }
            index++;
        }
        Collections.sort(names);
        return names;
    }

    public static int getCategoryIndex(int category) {
        // Current position of a category code in categoryCodes, or -1 when it is absent.
        return categoryCodes.indexOf(category);
    }

    public static int getParamDefaultValue(int code, int index) {
        // 100 for beep (171) arguments 0 and 1 and for morse (172) argument 1; 1 for everything
        // else.
        int value = 1;
        if (code == 171) {
            if (index == 1 || index == 0) {
                value = 100;
            }
        } else if (code == 172 && index == 1) {
            value = 100;
        }
        return value;
    }

    public static List getZoomActionCodes() {
        // Live list of the category 125 codes, sorted along with the others by sortCategories.
        return (List) codesByCategory.get(125);
    }

    public static boolean requiresPermission(int code) {
        // Tests bit 4 of the spec's flags.
        return (getSpec(code).flags & 4) != 0;
    }

    public static boolean isSpecialParam(int code, int index) {
        // Marks arguments that need special handling: the beep and morse arguments that
        // getParamDefaultValue also covers, plugin argument 3, argument 3 of code 65,
        // start_timer's seconds, any panel argument, argument 5 of the element position and size
        // codes, and any argument whose spec maximum exceeds 1000.
        return code == 172 && index == 1 || code == 171 && (index == 0 || index == 1) || isPluginCode(code) && index == 3
                || code == 65 && index == 3 || code == 543 && index == 0 || isPopupPanelParam(code, index)
                || code == 58 && index == 5 || code == 57 && index == 5 || getParamMax(code, index) > 1000;
    }

    public static String getHelpName(int code) {
        return getSpec(code).getName();
    }

    public static boolean isValidChoice(int value, int mode) {
        // Mode 1 accepts only 0, mode 2 accepts only 1, and any other mode accepts every value; so
        // (1, 1) is false and (0, 7) is true.
        boolean valid = true;
        if (mode == 1) {
            if (value != 0) {
                valid = false;
            }
        } else if (mode == 2 && value != 1) {
            valid = false;
        }
        return valid;
    }

    public static boolean isPluginCode(int code) {
        return code >= 1000;
    }

    public static boolean isRequiredParam(int code, int index) {
        // Required: argument 0 of each setting action except airplane_radios (323), argument 2 of
        // code 65, and argument 5 of the element position and size codes (57, 58). && binds
        // tighter than ||, so the index == 0 test belongs to the first group only.
        return code != 323 && getSpec(code).hasSettings() && index == 0 || code == 65 && index == 2
                || code == 58 && index == 5 || code == 57 && index == 5;
    }

    public static int getIconCode(int code, int index) {
        return code == 65 && index == 2 ? 63 : 73;
    }

    public static String getActionName(int code) {
        // Built-ins read actionNames, so initNames must have run. An unknown code gives
        // "[UNKNOWN]", and a category 140 code gets a "[REMOVED] " prefix. Codes of 1000 and above
        // are named by PluginRegistry.
        String name;
        if (code < 1000) {
            int index = indexOfCode(code);
            if (index == -1) {
                name = "[UNKNOWN]";
            } else {
                name = actionNames[index];
                if (isSettingCategory(code)) {
                    name = "[REMOVED] " + name;
                }
            }
        } else {
            name = PluginRegistry.getPluginNameByCode(EventKind.Action, code);
        }
        return name;
    }

    public static int getCategoryIconAttr(int category) {
        // Unboxes the map value, so the category must have an icon entry, which 140 lacks.
        return (Integer) iconAttrIds.get(category);
    }

    public static boolean isPopupPanelParam(int code, int index) {
        // getPopupPanelIndex gives -1 for codes without a panel, so for them only index -1
        // matches. For example (550, 3) is true and (550, 2) is false.
        return getPopupPanelIndex(code) == index;
    }

    public static String getIntentCategory(int index) {
        return intentCategories[index];
    }

    public static String[] getPanelNames(int code, int index) {
        // The menu (551) can use either menu scene, so both names come back whatever the index.
        // Other codes give a one-element array that may hold null.
        return code == 551 ? new String[]{SceneFactory.getIconGridMenuName(), SceneFactory.getListMenuName()}
                : new String[]{getPanelName(code, index)};
    }

    public static int getColour(int index) {
        // Direct index into colourValues, so only 0 to 8 are valid.
        return colourValues[index];
    }

    public static String getPanelName(int code, int index) {
        // Name of the built-in scene used by a panel argument, or null for any other code and
        // index; the pairs match getPopupPanelIndex.
        switch (code) {
            case 15:
                if (index == 6) {
                    return "Lock";
                }
                break;
            case 436:
                if (index == 4) {
                    return "Enter Key";
                }
                break;
            case 550:
                if (index == 3) {
                    return "Popup";
                }
                break;
            case 551:
                if (index == 2) {
                    return "Menu";
                }
                break;
            case 552:
                if (index == 6) {
                    return "Popup Task Buttons";
                }
                break;
            case 595:
                if (index == 5) {
                    return "Variable Query";
                }
                break;
            case 941:
                if (index == 1) {
                    return "HTML Popup";
                }
                break;
            default:
                break;
        }
        return null;
    }

    public static int getBitForIndex(int index) {
        // Maps 0, 1 and 2 to 4, 2 and 1, from high bit to low, so index 1 gives 2. A fresh array
        // is built on each call, and any other index throws.
        return (new int[]{4, 2, 1})[index];
    }

    public static PrivacyLevel getParamPrivacy(int code, int index) {
        return getSpec(code).getArgPrivacy(index);
    }

    private static String getParamValue(int code, int index) {
        // Raw spec string of one argument; the ArgTypes helpers above read the min, max, step,
        // name, kind and optional flag out of it.
        return getSpec(code).getArg(index);
    }

    public static boolean isWaitAction(int code) {
        // True only for the three codes in waitActionCodes.
        return BundleUtil.indexOfInt(code, waitActionCodes) != -1;
    }

    public static synchronized boolean isAvailable(int code) {
        // Before initUnavailable has run, every code counts as available.
        return unavailableCodes == null || !unavailableCodes.contains(code);
    }

    public static String getShellName(int id) {
        // Group name for one shell action (123), built from the caller's id.
        return "Shell" + id;
    }

    public static String getJsiName(int id) {
        // Group name for a JavaScript action whose script has no dialogs, built from the caller's
        // id.
        return "JSI" + id;
    }

    public static final int getArgCount(int index) {
        // Returns the count at index 0 to 3 of argCounts.
        return argCounts[index];
    }

    public static boolean isUserSelectable(int code) {
        // The listed codes give false and all others true. Among them are the lock, SMS, call,
        // shell, script, file copy, move and delete, root input, CPU and HTML popup codes.
        boolean selectable;
        switch (code) {
            case 15:
            case 16:
            case 18:
            case 41:
            case 42:
            case 53:
            case 59:
            case 90:
            case 95:
            case 97:
            case 112:
            case 116:
            case 118:
            case 123:
            case 124:
            case 129:
            case 131:
            case 150:
            case 151:
            case 333:
            case 400:
            case 404:
            case 405:
            case 406:
            case 408:
            case 409:
            case 701:
            case 702:
            case 703:
            case 731:
            case 732:
            case 733:
            case 734:
            case 877:
            case 915:
            case 941:
                selectable = false;
                break;
            default:
                selectable = true;
                break;
        }
        return selectable;
    }
}
