/*
 * Thin wrappers over android.util.Log that turn a null message into "null", plus a small in-memory
 * store of error lines. error(tag, msg) and errorException append "tag: msg" to the store, which
 * is capped near STORED_MAX and switched on or off by configure. takeStoredLog returns the stored
 * lines with the SDK version on top, until clearStoredLog empties them. The dump helpers write a
 * Bundle's or an Intent's contents at debug level.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * The app's log: every call writes one line to android.util.Log under the caller's tag.
 */
public final class Logger {

    /** Tag whose loggable level decides whether bulk debug dumps are made. */
    private static final String APP_TAG = "ixletro";

    private Logger() {}

    public static void debug(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" rather than passing null to
        // Log.
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg, Throwable t) {
        Log.d(tag, String.valueOf(msg), t);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg, Throwable t) {
        Log.i(tag, String.valueOf(msg), t);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg, Throwable t) {
        Log.i(tag, String.valueOf(msg), t);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w(tag, String.valueOf(msg), t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        // Only this overload and errorException feed the stored log; error with a Throwable goes
        // to the system log only.
        store(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void debugException(String tag, String msg, Throwable t) {
        Log.d(tag, msg + ": " + t, t);
    }

    public static void logException(String tag, String msg, Throwable t) {
        Log.w(tag, msg + ": " + t, t);
    }

    public static void errorException(String tag, String msg, Throwable t) {
        Log.e(tag, msg + ": " + t, t);
        // The stored line carries the throwable's toString but not its stack trace.
        store(tag, msg + ": " + t);
    }

    /** Errors kept for the user, shown by the main screen at its next start. */
    private static final StringBuilder stored = new StringBuilder();

    /** The stored log keeps at most this many characters; later errors are dropped. */
    private static final int STORED_MAX = 4000;

    /** Whether errors are kept (main preference "lErr", default on; see configure). */
    private static boolean storeErrors = true;

    /**
     * Defaults to the running device's version; setSdkVersion can replace it.
     */
    private static int sdkVersion = android.os.Build.VERSION.SDK_INT;

    /** The platform version named at the top of the stored log. */
    public static void setSdkVersion(int version) {
        sdkVersion = version;
    }

    /** Reads the log settings from the main preferences. */
    public static void configure(android.content.SharedPreferences prefs) {
        storeErrors = prefs.getBoolean("lErr", true);
    }

    private static synchronized void store(String tag, String msg) {
        // The cap is checked before appending, so one entry may carry the text past it. At 3990
        // characters a 50-character line still goes in, making 4040, and every later one is
        // dropped until clearStoredLog.
        if (storeErrors && stored.length() < STORED_MAX)
            stored.append(tag).append(": ").append(msg).append('\n');
    }

    /** The errors kept since the last clearStoredLog, "" when none. */
    public static synchronized String takeStoredLog() {
        // Reading doesn't empty the store; the same errors come back until clearStoredLog.
        return stored.length() == 0 ? "" : "SDK " + sdkVersion + "\n" + stored;
    }

    public static synchronized void clearStoredLog() {
        stored.setLength(0);
    }

    public static boolean isDebugEnabled() {
        // True only when the system's log level for the app tag allows debug output.
        return Log.isLoggable(APP_TAG, Log.DEBUG);
    }

    /** Logs each key of the bundle with its value and the value's class; a null bundle is logged as such. */
    public static void logBundle(String label, Bundle bundle) {
        if (bundle == null) {
            Log.d(label, "null bundle");
            return;
        }
        Log.d(label, "bundle, " + bundle.size() + " keys");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // The value's simple class name tells an Integer 5 apart from the String "5".
            Log.d(label, "  " + key + " = " + value + (value == null ? "" : " (" + value.getClass().getSimpleName() + ")"));
        }
    }

    /** Logs the intent's action, data, component, flags and extras. */
    public static void dumpIntent(String label, Intent intent) {
        if (intent == null) {
            Log.d(label, "null intent");
            return;
        }
        Log.d(label, "intent: " + intent.toUri(0));
        logBundle(label, intent.getExtras());
    }
}
