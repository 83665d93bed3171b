/*
 * Collects static helpers used across the app: preference files, platform and device queries,
 * setting reads, file and text conversions, array searches, text-field edits and messages to the
 * user. System services come from ServiceLocator, and every lookup treats null as unavailable.
 * Messages are logged and then toasted on the main thread through toast, whatever thread calls
 * them. Two static fields are shared: appContext, set by initContext and cleared by
 * releaseStatics, and licensed, written only by refreshLicence, which reads appContext, so
 * initContext must come first.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.text.Editable;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * General static helpers of the app: preferences, settings and device queries, conversions,
 * arrays and lists, text fields, and short messages to the user.
 */
public final class AppUtil {

    private static final String TAG = "AppUtil";

    /** getVariant values: the app itself, or an app generated from it (a kid app). */
    public static final int VARIANT_MAIN = 0;
    public static final int VARIANT_KID = 1;

    /** A start within this long after boot is delayed, so the system can settle first. */
    private static final long SETTLE_MILLIS = 120000L;

    /** Global setting holding the safe-volume state; SAFE_VOLUME_ACTIVE means the limit is on. */
    private static final String SAFE_VOLUME_STATE = "audio_safe_volume_state";
    private static final int SAFE_VOLUME_ACTIVE = 3;

    /**
     * Id of the channel that help notifications are posted on from SDK 26; the channel is created
     * again before each post.
     */
    private static final String HELP_CHANNEL = "help";
    /** Help notifications use ids from here up, plus the caller's number. */
    private static final int HELP_NOTIFICATION_BASE = 1000;

    private AppUtil() {}

    // ------------------------------------------------------------------ preferences, platform

    /** The app's main preferences (PrefKeys.MAIN). */
    public static SharedPreferences getPrefs(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so only this app can open the file.
        return context.getSharedPreferences(PrefKeys.MAIN, 0);
    }

    /** Writes the main preferences out now: at once when sync, else in the background. */
    public static void flushRecords(Context context, boolean sync) {
        // The editor carries no changes of its own. commit blocks until the write ends and reports
        // failure, which is logged, while apply returns at once with no result.
        SharedPreferences.Editor editor = getPrefs(context).edit();
        if (sync) {
            if (!editor.commit()) {
                Logger.warn(TAG, "flushRecords: commit failed");
            }
        } else {
            editor.apply();
        }
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** VARIANT_KID for an app generated from this one, else VARIANT_MAIN. */
    public static int getVariant(Context context) {
        // Kid.isKidApp decides; the two constants above are the only results.
        return Kid.isKidApp(context) ? VARIANT_KID : VARIANT_MAIN;
    }

    /** True while the system is still settling after a boot. */
    public static boolean needsDelayedStart() {
        // elapsedRealtime counts milliseconds since boot, sleep included: 90000 (1.5 minutes) is
        // below 120000, so a start at that time is delayed.
        return SystemClock.elapsedRealtime() < SETTLE_MILLIS;
    }

    /**
     * From SDK 26 manifest receivers no longer get most implicit broadcasts, so receivers are not
     * switched as components: the ones that still get theirs are switched by their own flags.
     */
    public static boolean useStaticReceivers() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** The user this process runs as is the device's system (first, admin) user. */
    public static boolean isAdminUser(Context context) {
        UserManager um = (UserManager) ServiceLocator.getService(context, Context.USER_SERVICE, TAG, "isAdminUser");
        // A missing UserManager counts as not the system user.
        return um != null && um.isSystemUser();
    }

    public static boolean isUiThread() {
        // True only on the thread that runs the main looper.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /** A service of this app with the class name is running. */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) ServiceLocator.getService(context, Context.ACTIVITY_SERVICE, TAG,
                "isServiceRunning");
        if (am == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for every running service. Both package and class must match, so
        // a class of the same name in another app is not counted.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                if (info.service.getPackageName().equals(context.getPackageName())
                        && info.service.getClassName().equals(className)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Logs the enabled state of each of this app's receivers; with reset, each is set back to its
     * manifest default. A receiver that can't be switched is logged and skipped.
     */
    public static void refreshComponents(Context context, boolean reset) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        try {
            // GET_DISABLED_COMPONENTS makes disabled receivers appear too, so each one can be
            // logged and reset.
            info = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_RECEIVERS | PackageManager.GET_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(TAG, "refreshComponents: " + e);
            return;
        }
        // An app with no receivers has a null array here, not an empty one.
        if (info.receivers == null) {
            return;
        }
        for (ActivityInfo receiver : info.receivers) {
            ComponentName component = new ComponentName(receiver.packageName, receiver.name);
            // The logged state is a PackageManager COMPONENT_ENABLED_STATE value, where 0 means
            // the manifest default.
            Logger.debug(TAG, "receiver " + receiver.name + " state " + pm.getComponentEnabledSetting(component));
            if (reset) {
                try {
                    // DONT_KILL_APP keeps this app running while its component states change; a
                    // failure on one receiver is logged, and the loop goes on.
                    pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                            PackageManager.DONT_KILL_APP);
                } catch (Exception e) {
                    Logger.warn(TAG, "refreshComponents: " + receiver.name + ": " + e);
                }
            }
        }
    }

    /**
     * Registers (on) or unregisters (off) the app's always-on receiver as the receiver of media
     * button presses.
     */
    @SuppressWarnings("deprecation")
    public static void setAppMonitor(Context context, boolean on) {
        AudioManager am = (AudioManager) ServiceLocator.getService(context, Context.AUDIO_SERVICE, TAG, "setAppMonitor");
        if (am == null) {
            return;
        }
        ComponentName receiver = new ComponentName(context, ReceiverStaticAlwaysOn.class);
        if (on) {
            // Registering and unregistering name the same component, so off undoes on.
            am.registerMediaButtonEventReceiver(receiver);
        } else {
            am.unregisterMediaButtonEventReceiver(receiver);
        }
    }

    // ------------------------------------------------------------------ settings, device

    /**
     * The int value of the system setting that an action code changes (ActionSpecs.getSettingName),
     * or -1 when the code has no setting or the value can't be read.
     */
    public static int getSettingInt(ContentResolver cr, int actionCode) {
        String name = ActionSpecs.getSettingName(actionCode);
        // Codes with no setting name are logged and give -1 without touching the resolver.
        if (name == null) {
            Logger.warn(TAG, "no setting for action code " + actionCode);
            return -1;
        }
        return getSettingInt(cr, name);
    }

    /**
     * A setting's int value, from Settings.System (which forwards the keys moved elsewhere) or else
     * Settings.Global; -1 when it is not there or the system won't let it be read.
     */
    public static int getSettingInt(ContentResolver cr, String name) {
        try {
            // Without a default, Settings.System.getInt throws SettingNotFoundException when the
            // key is missing or not a number. That exception, and any other failure after it is
            // logged, falls through to the global table.
            return Settings.System.getInt(cr, name);
        } catch (Settings.SettingNotFoundException e) {
            // not a system setting: try the global table below
        } catch (Exception e) {
            Logger.warn(TAG, "read system setting " + name + ": " + e);
        }
        // The global table is read only when GlobalSettings.isSupported(); a stored -1 can't be
        // told apart from a missing setting.
        if (GlobalSettings.isSupported()) {
            try {
                return Settings.Global.getInt(cr, name);
            } catch (Settings.SettingNotFoundException e) {
                Logger.debug(TAG, "no setting " + name);
            } catch (Exception e) {
                Logger.warn(TAG, "read global setting " + name + ": " + e);
            }
        }
        return -1;
    }

    /** A Settings.System int, -1 when it is not set. */
    public static int getSystemSettingInt(ContentResolver cr, String name) {
        // The form with a default also returns -1 for a value that isn't a number, and never
        // throws for a missing key.
        return Settings.System.getInt(cr, name, -1);
    }

    /** The headphone safe-volume limit is active. */
    public static boolean isSvolEnabled(Context context) {
        // An unreadable state gives -1, so the limit counts as off.
        return getSettingInt(context.getContentResolver(), SAFE_VOLUME_STATE) == SAFE_VOLUME_ACTIVE;
    }

    public static boolean hasSensor(Context context, int type) {
        SensorManager sm = (SensorManager) ServiceLocator.getService(context, Context.SENSOR_SERVICE, TAG, "hasSensor");
        // True only when the service exists and has a default sensor of that type.
        return sm != null && sm.getDefaultSensor(type) != null;
    }

    /** The device can send and receive SMS. */
    public static boolean hasMessagingSupport(PackageManager pm) {
        // FEATURE_TELEPHONY_MESSAGING exists from SDK 33; on older releases only the general
        // telephony feature can be tested.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING)
                : pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** A connected network, of the ConnectivityManager type given, or of any type for -1. */
    @SuppressWarnings("deprecation")
    public static boolean hasNetwork(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) ServiceLocator.getService(context,
                Context.CONNECTIVITY_SERVICE, TAG, "hasNetwork");
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With type -1 any connected network counts; with ConnectivityManager.TYPE_WIFI, only a
        // connected Wi-Fi network that is the active one counts.
        return info != null && info.isConnected() && (type == -1 || info.getType() == type);
    }

    /** The input method now selected, or null. */
    public static InputMethodInfo getCurrentInputMethodInfo(Context context) {
        // The secure setting holds the id of the default input method, which is matched against
        // the installed ones. The result is null when the setting is unset, when nothing matches,
        // or when the manager is missing.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        InputMethodManager imm = (InputMethodManager) ServiceLocator.getService(context,
                Context.INPUT_METHOD_SERVICE, TAG, "getCurrentInputMethodInfo");
        if (id == null || imm == null) {
            return null;
        }
        for (InputMethodInfo info : imm.getInputMethodList()) {
            if (id.equals(info.getId())) {
                return info;
            }
        }
        return null;
    }

    /** Charge in percent from the extras of a battery-changed broadcast; -1 without a level. */
    public static int getBatteryPercent(Bundle extras) {
        if (extras == null) {
            return -1;
        }
        int level = extras.getInt("level", -1);
        int scale = extras.getInt("scale", -1);
        if (level < 0) {
            return -1;
        }
        // Example: level 50 of scale 200 gives 25; with no positive scale, the level is taken as a
        // percentage already.
        return scale > 0 ? level * 100 / scale : level;
    }

    /** Dotted form of an IPv4 address as WifiInfo gives it (lowest byte first). */
    public static String formatIpAddress(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
    }

    /** WLAN channel of a frequency in MHz (2.4, 5 and 6 GHz bands), -1 for any other frequency. */
    public static int frequencyToChannel(int freq) {
        if (freq == 2484) {
            return 14;
        }
        if (freq >= 2412 && freq <= 2472) {
            // 2437 MHz gives (2437 - 2407) / 5 = 6; 2484 (channel 14) is handled apart because it
            // does not follow the 5 MHz step from 2407.
            return (freq - 2407) / 5;
        }
        if (freq >= 5000 && freq <= 5900) {
            // 5180 gives 36; in the 6 GHz band, channels count from 5950, so 5955 gives 1.
            return (freq - 5000) / 5;
        }
        if (freq >= 5955 && freq <= 7115) {
            return (freq - 5950) / 5;
        }
        return -1;
    }

    // ------------------------------------------------------------------ files

    /** hasFile: a file of that name is in the app's files folder. */
    public static boolean hasFile(Context context, String name) {
        return new File(context.getFilesDir(), name).exists();
    }

    /** The external storage root, or null when it is not mounted. */
    @SuppressWarnings("deprecation")
    public static File getExternalStorageDir() {
        String state = Environment.getExternalStorageState();
        // A read-only mount still counts, since the folder can be read.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return Environment.getExternalStorageDirectory();
        }
        return null;
    }

    /** The path as shown to the user: relative to external storage when under it, else absolute. */
    public static String getDisplayPath(File file) {
        String path = file.getAbsolutePath();
        File ext = getExternalStorageDir();
        if (ext != null) {
            // The separator is added so that only paths inside the root match:
            // "/storage/emulated/0/Tasker/a.xml" becomes "Tasker/a.xml", and the root itself stays
            // absolute.
            String root = ext.getAbsolutePath() + File.separator;
            if (path.startsWith(root)) {
                return path.substring(root.length());
            }
        }
        return path;
    }

    /**
     * Title of a mounted volume (dataString is the mount's URI): the first line of the title file
     * titleFile at the volume's root, else the mount folder's name.
     */
    public static String mountTitle(String dataString, String titleFile) {
        String path = dataString == null ? null : Uri.parse(dataString).getPath();
        if (path == null) {
            // A null string gives null, and a URI without a path gives the string itself.
            return dataString;
        }
        File mount = new File(path);
        File title = new File(mount, titleFile);
        if (title.isFile()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(title));
                String line = reader.readLine();
                // A blank first line falls back to the folder name; the finally block closes the
                // reader on every path, including the early return.
                if (line != null && line.trim().length() > 0) {
                    return line.trim();
                }
            } catch (IOException e) {
                Logger.debug(TAG, "read " + title + ": " + e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Logger.debug(TAG, "close " + title + ": " + e);
                    }
                }
            }
        }
        return mount.getName();
    }

    // ------------------------------------------------------------------ extras, bundles

    /**
     * The value under key if it has the type given, else null. A missing key is logged only when
     * required; a value of another type is always logged.
     */
    public static Object getTypedExtra(String tag, Bundle extras, String key, Class type, boolean required) {
        // Null extras count as a missing key.
        Object value = extras == null ? null : extras.get(key);
        if (value == null) {
            if (required) {
                Logger.warn(tag, "missing extra " + key);
            }
            return null;
        }
        // isInstance accepts subclasses; asking for Integer where a Long is stored gives null and
        // a warning.
        if (!type.isInstance(value)) {
            Logger.warn(tag, "extra " + key + ": expected " + type.getSimpleName() + ", got "
                    + value.getClass().getSimpleName());
            return null;
        }
        return value;
    }

    // ------------------------------------------------------------------ numbers, text

    /** The number in the text, or null when the text is not a whole number. */
    public static Integer toInteger(String text) {
        if (text == null) {
            return null;
        }
        try {
            // A number out of int range, blank text or surrounding spaces also give null.
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The number in the text, 0 when the text is not a whole number. */
    public static int parseInt(String text) {
        Integer value = toInteger(text);
        // The result 0 can't be told apart from text that really holds 0.
        return value == null ? 0 : value.intValue();
    }

    /** A non-negative hash of the name, small enough to add a code base to without overflow. */
    public static int nameHash(String name) {
        // The mask keeps the low 30 bits, so the result is at most 1073741823, and a base up to
        // 1073741824 can be added without passing Integer.MAX_VALUE.
        return name.hashCode() & 0x3fffffff;
    }

    /** String.format in the default locale; without args the format is returned as is. */
    public static String format(String format, Object[] args) {
        // Without args the text is not parsed, so a lone "%" in it comes back unchanged instead of
        // throwing.
        return (args == null || args.length == 0) ? format : String.format(format, args);
    }

    /** The clauses joined with AND, each in brackets. */
    public static String buildWhereClause(String[] clauses) {
        StringBuilder sb = new StringBuilder();
        for (String clause : clauses) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            // ["a=1", "b=2"] gives "(a=1) AND (b=2)", and an empty array gives "".
            sb.append('(').append(clause).append(')');
        }
        return sb.toString();
    }

    /** Entries as text, separated by sep. Null entries give "null"; no array gives "". */
    public static String join(Object[] items, String sep) {
        return items == null ? "" : join(Arrays.asList(items), sep);
    }

    public static String join(Collection items, String sep) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (Iterator it = items.iterator(); it.hasNext();) {
                sb.append(it.next());
                // The separator goes only between entries: ("a", null) with "," gives "a,null".
                if (it.hasNext()) {
                    sb.append(sep);
                }
            }
        }
        return sb.toString();
    }

    /** The names separated by single spaces. */
    public static String serializeList(List names) {
        return join(names, " ");
    }

    // ------------------------------------------------------------------ arrays, lists

    public static boolean isEmpty(Collection c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static int indexOf(String value, String[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                // The comparison allows nulls, so a null value finds the first null entry.
                if (array[i] == null ? value == null : array[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static int indexOf(int value, int[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] == value) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Index of the first entry that the regular expression matches as a whole, or -1. */
    public static int findMatch(String regex, String[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                // String.matches needs the whole entry to match, so "ab" does not match "abc";
                // null entries are skipped.
                if (array[i] != null && array[i].matches(regex)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The arrays one after the other in one array; null arrays add nothing. */
    public static String[] concat(String[][] arrays) {
        List<String> all = new ArrayList<String>();
        // The outer array must not be null; only null inner arrays are skipped.
        for (String[] array : arrays) {
            if (array != null) {
                all.addAll(Arrays.asList(array));
            }
        }
        // Sizing the target array to the list keeps the entries in the order of the arrays given.
        return all.toArray(new String[all.size()]);
    }

    private static boolean containsIgnoreCase(String name, String text) {
        // A null name never matches; a null text is treated as "" and so matches every non-null
        // name. Lowercasing uses the default locale.
        return name != null && name.toLowerCase(Locale.getDefault()).contains(
                text == null ? "" : text.toLowerCase(Locale.getDefault()));
    }

    /** Positions of the names that contain the text, ignoring case. */
    public static List<Integer> search(String[] names, String text) {
        List<Integer> found = new ArrayList<Integer>();
        for (int i = 0; i < names.length; i++) {
            if (containsIgnoreCase(names[i], text)) {
                found.add(Integer.valueOf(i));
            }
        }
        return found;
    }

    /** The names that contain the text, ignoring case, in array order. */
    public static List<String> findMatching(String[] names, String text) {
        List<String> found = new ArrayList<String>();
        for (String name : names) {
            if (containsIgnoreCase(name, text)) {
                found.add(name);
            }
        }
        return found;
    }

    public static boolean[] copyOf(boolean[] array) {
        // Arrays.copyOf makes a new array of the same length, so changes to the copy leave the
        // original alone; null stays null.
        return array == null ? null : Arrays.copyOf(array, array.length);
    }

    public static ArrayList toArrayList(Collection c) {
        // A new list of the collection's entries in iteration order; a null collection throws.
        return new ArrayList(c);
    }

    /** Each entry as text (null stays null). */
    public static String[] toStringArray(Collection c) {
        String[] out = new String[c.size()];
        int i = 0;
        for (Object o : c) {
            // The collection's iteration order sets the order of the array.
            out[i++] = o == null ? null : o.toString();
        }
        return out;
    }

    /** Sorts in place; a comparator that fails is logged under tag and caller, and the list left as it is. */
    public static void sort(List list, Comparator comparator, String tag, String caller) {
        try {
            // Collections.sort sorts a copy and writes back only after it finishes, so an
            // exception, such as one from a comparator breaking its contract, leaves the list
            // unchanged.
            Collections.sort(list, comparator);
        } catch (RuntimeException e) {
            Logger.warn(tag, caller + ": sort failed: " + e);
        }
    }

    // ------------------------------------------------------------------ text fields

    /** Replaces the selection with the text (inserts at the cursor when nothing is selected). */
    public static void insertAtCursor(EditText editText, String text) {
        Editable editable = editText.getText();
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        // A negative start or end means the field has no selection, so the text goes at the end.
        if (start < 0 || end < 0) {
            editable.append(text);
            return;
        }
        // min and max put a backwards selection (start after end) in order.
        editable.replace(Math.min(start, end), Math.max(start, end), text);
    }

    public static void moveCursorToEnd(EditText editText) {
        // Places the cursor after the last character, with nothing selected.
        editText.setSelection(editText.getText().length());
    }

    /** The view's text as a String, "" when it has none. */
    public static String getText(android.widget.TextView view) {
        CharSequence text = view.getText();
        // toString also turns styled text into plain text.
        return text == null ? "" : text.toString();
    }

    /** Lets the user edit the field, or makes it read-only (still selectable). */
    public static void setEditable(EditText editText, boolean editable) {
        // The four calls together stop focus, the cursor and long-press editing; true restores all
        // four.
        editText.setFocusable(editable);
        editText.setFocusableInTouchMode(editable);
        editText.setCursorVisible(editable);
        editText.setLongClickable(editable);
    }

    /** Sets the text of the activity's TextView viewId to string strId. */
    public static void setLabel(Activity activity, int viewId, int strId) {
        ((android.widget.TextView) activity.findViewById(viewId)).setText(ResourceStrings.get(activity, strId));
    }

    public static void vibrate(Context context, long millis) {
        android.os.Vibrator vibrator = (android.os.Vibrator) ServiceLocator.getService(context,
                Context.VIBRATOR_SERVICE, TAG, "vibrate");
        if (vibrator != null) {
            // A missing vibrator service means nothing happens.
            vibrator.vibrate(millis);
        }
    }

    /** The number with the given count of decimals, in the locale-independent form "1.50". */
    public static String formatFloat(float value, int decimals) {
        // Locale.US always gives a dot as the decimal separator: formatFloat(1.5f, 2) gives "1.50"
        // whatever the device's language.
        return String.format(java.util.Locale.US, "%." + decimals + "f", value);
    }

    /** A spinner adapter over string array number arrayId (or its R id). */
    public static android.widget.ArrayAdapter makeAdapter(Context context, int arrayId) {
        android.widget.ArrayAdapter adapter = new android.widget.ArrayAdapter(context,
                android.R.layout.simple_spinner_item, ResourceStrings.getArray(context, arrayId));
        // The closed spinner uses simple_spinner_item, and its open list uses the drop-down
        // layout.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    // ------------------------------------------------------------------ messages to the user

    /** Shows a toast from any thread (it is posted to the main thread). */
    static void toast(final Context context, final String text, final int duration) {
        // Posting runs the toast on the main thread even when called from that thread, after the
        // work already running there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }

    /** Shows string number id (with args) briefly. */
    public static void showMessage(Context context, int id, Object... args) {
        // Each message is logged as info before it is shown.
        String text = ResourceStrings.getString(context, id, args);
        Logger.info(TAG, text);
        toast(context, text, Toast.LENGTH_SHORT);
    }

    /** Shows "title: text" for the Toast duration given (Toast.LENGTH_SHORT or LENGTH_LONG). */
    public static void showMessage(Context context, String title, String text, int duration) {
        Logger.info(TAG, title + ": " + text);
        toast(context, title + ": " + text, duration);
    }

    public static void showWarning(Context context, int id, Object... args) {
        String text = ResourceStrings.getString(context, id, args);
        Logger.warn(TAG, text);
        // Warnings stay on screen for the long toast time, unlike the short showMessage.
        toast(context, text, Toast.LENGTH_LONG);
    }

    /** Always false, so a check can return or keep its result (didit = showError(...)). */
    public static boolean showError(Context context, int id, Object... args) {
        String text = ResourceStrings.getString(context, id, args);
        Logger.error(TAG, text);
        toast(context, text, Toast.LENGTH_LONG);
        return false;
    }

    /**
     * Posts a notification with string number titleId as title and textId as text. number tells
     * the help notifications apart: a later one with the same number replaces the earlier.
     */
    public static void showHelpNotification(Context context, int titleId, int textId, int number) {
        NotificationManager nm = (NotificationManager) ServiceLocator.getService(context,
                Context.NOTIFICATION_SERVICE, TAG, "showHelpNotification");
        if (nm == null) {
            return;
        }
        String title = ResourceStrings.getString(context, titleId, null);
        String text = ResourceStrings.getString(context, textId, null);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists keeps the one channel, so calling this before
            // every post is enough to have it on SDK 26 and later.
            nm.createNotificationChannel(new NotificationChannel(HELP_CHANNEL,
                    context.getString(R.string.utils_help_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, HELP_CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = ActivityResolver.getAppIcon(context);
        // Without an app icon (0) the system info icon is used, and the big-text style shows the
        // whole text when the notification is expanded.
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true);
        // Ids are 1000 plus number: number 3 posts under 1003 and replaces an earlier number-3
        // notification.
        nm.notify(HELP_NOTIFICATION_BASE + number, builder.build());
    }

    /** Shows string number id (with args) for the long toast time. */
    public static void showLongMessage(Context context, int id, Object... args) {
        String text = ResourceStrings.getString(context, id, args);
        Logger.info(TAG, text);
        toast(context, text, Toast.LENGTH_LONG);
    }

    // ------------------------------------------------------------------ main screen's helpers

    /** The application context, kept from the main screen's start until releaseStatics. */
    private static Context appContext;

    /** Whether the licence was validated online, as read by the last refreshLicence. */
    private static boolean licensed = false;

    public static void initContext(Context context) {
        // Only the application context is kept, so the static field holds no activity.
        appContext = context.getApplicationContext();
    }

    static Context getAppContext() {
        return appContext;
    }

    /** Drops what initContext kept, when the main screen goes away. */
    public static void releaseStatics() {
        // Clearing the field makes getAppContext return null, and refreshLicence reports
        // unlicensed until initContext runs again.
        appContext = null;
    }

    /** The preferences file of the app's own state (install date, screen state), PrefKeys.STATE. */
    public static SharedPreferences getStatePrefs(Context context) {
        return context.getSharedPreferences(PrefKeys.STATE, 0);
    }

    /** Reads again whether the licence server has validated the key (a validation date is stored). */
    public static void refreshLicence() {
        // False until initContext has run, and whenever the validation date key is absent.
        licensed = appContext != null && getStatePrefs(appContext).contains(PrefKeys.VALIDATED_DATE);
    }

    public static boolean isLicensed() {
        return licensed;
    }

    /** The values sorted ascending, or descending when reverse is set. */
    public static Long[] toLongArray(Collection values, boolean reverse) {
        // Every value must be a Long, or toArray throws ArrayStoreException, and nulls make the
        // sort throw. The list view writes through to the array, so {3, 1, 2} reversed gives [3,
        // 2, 1].
        Long[] result = (Long[]) values.toArray(new Long[values.size()]);
        Arrays.sort(result);
        if (reverse)
            Collections.reverse(Arrays.asList(result));
        return result;
    }

    /** The names as one line: "a, b, c". */
    public static String joinList(String[] names) {
        return join(names, ", ");
    }

    /** The name with the characters that file systems refuse replaced by '_'. */
    public static String safeFileName(String name) {
        // Replaces backslash, slash, colon, star, question mark, quote, angle brackets and bar:
        // "a/b:c" gives "a_b_c".
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** EXTERNAL for a directory on external storage, INTERNAL otherwise. */
    public static StorageLocation locationFor(String dir) {
        File ext = getExternalStorageDir();
        // Decided by whether the text of dir starts with the mounted root's path; unmounted
        // storage always gives INTERNAL.
        return ext != null && dir.startsWith(ext.toString()) ? StorageLocation.EXTERNAL : StorageLocation.INTERNAL;
    }

    /**
     * The app's folder on external storage, where exports, backups and the crash log go. It is
     * named even when the storage isn't mounted; exists() tells whether it can be used.
     */
    public static File transferDir() {
        // Built from the storage root without checking its state, unlike getExternalStorageDir.
        return new File(Environment.getExternalStorageDirectory(), "Tasker");
    }

    /** A folder for short-lived files: the app's cache, or the system's temporary folder. */
    public static File tempDir() {
        // Before initContext, the JVM's temporary folder is used.
        return appContext != null ? appContext.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The screen width in pixels (unit -1), or in dp for any other unit. */
    public static int screenWidth(Context context, int unit) {
        android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // dp is pixels divided by density: 1080 pixels at density 3 gives 360.
        return unit == -1 ? dm.widthPixels : (int) (dm.widthPixels / dm.density);
    }

    /** Scrolls the list so that row position sits in the middle of it. */
    public static void scrollToCentre(android.widget.ListView lv, int position) {
        android.view.View row = lv.getChildAt(0);
        // The first visible row's height is taken as every row's height, and an empty list counts
        // 0. Example: a 1000-pixel list with 100-pixel rows puts the row 450 pixels from the top.
        int rowHeight = row == null ? 0 : row.getHeight();
        lv.setSelectionFromTop(position, Math.max(0, (lv.getHeight() - rowHeight) / 2));
    }

    /** Starts the activity; false (and a log line) when nothing handles the intent. */
    public static boolean startActivitySafely(Context context, android.content.Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (android.content.ActivityNotFoundException e) {
            // Only ActivityNotFoundException is caught; other failures reach the caller.
            Logger.warn(TAG, "startActivitySafely: no activity for " + intent);
            return false;
        }
    }

    /** Removes the monitor's status bar notification (its id is Integer.MAX_VALUE). */
    public static void clearMonitorNotification(Context context) {
        NotificationManager nm = (NotificationManager) ServiceLocator.getService(context,
                Context.NOTIFICATION_SERVICE, TAG, "clearMonitorNotification");
        if (nm != null)
            nm.cancel(Integer.MAX_VALUE);
    }

    /** The file's text, null when it can't be read. */
    public static String readFile(File file) {
        try {
            // The whole file is read into memory and decoded as UTF-8.
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (IOException e) {
            Logger.warn(TAG, "readFile: " + file + ": " + e);
            return null;
        }
    }

    /** Writes (or appends) the text to the file; false on failure. */
    public static boolean writeFile(String text, File file, boolean append) {
        // try-with-resources closes the writer on every path; append false replaces the file's
        // contents.
        try (java.io.Writer w = new java.io.OutputStreamWriter(new java.io.FileOutputStream(file, append), "UTF-8")) {
            w.write(text);
            return true;
        } catch (IOException e) {
            Logger.warn(TAG, "writeFile: " + file + ": " + e);
            return false;
        }
    }

    /** True for a path naming a file that isn't there. */
    public static boolean isMissingFile(String path) {
        // A null path counts as not missing.
        return path != null && !new File(path).exists();
    }
}
