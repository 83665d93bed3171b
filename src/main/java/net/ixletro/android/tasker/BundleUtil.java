/*
 * Collects small static helpers for the spec tables and plugin code. The array, list and SDK
 * helpers only forward to AppUtil. The rest build intents (media scan, settings widget toggle),
 * log intent flags outside a mask, check for a vibrator, join titles and pull the variables bundle
 * out of a plugin result.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import java.util.Collection;
import java.util.List;

/**
 * Helpers of the spec tables and the plugin code: lookups in arrays and lists, device checks,
 * and the intents and bundles they build or read. The array and list jobs are AppUtil's.
 */
public final class BundleUtil {

    /** Extra of a plugin's result bundle that holds the variables it returns. */
    public static final String EXTRA_VARIABLES = "net.ixletro.android.tasker.extras.VARIABLES";

    private BundleUtil() {}

    public static boolean isEmpty(Collection c) {
        return AppUtil.isEmpty(c);
    }

    public static int indexOfString(String value, String[] array) {
        return AppUtil.indexOf(value, array);
    }

    public static int indexOfInt(int value, int[] array) {
        return AppUtil.indexOf(value, array);
    }

    public static String[] concat(String[][] arrays) {
        return AppUtil.concat(arrays);
    }

    /** The names that contain the text, ignoring case. */
    public static List filterMatching(String[] names, String text) {
        return AppUtil.findMatching(names, text);
    }

    public static int getSdkVersion() {
        return AppUtil.getSdkVersion();
    }

    public static boolean hasVibrator(Context context) {
        // A missing vibrator service counts as no vibrator.
        Vibrator vibrator = (Vibrator) ServiceLocator.getService(context, Context.VIBRATOR_SERVICE, "BundleUtil",
                "hasVibrator");
        return vibrator != null && vibrator.hasVibrator();
    }

    /** Logs the device facts the availability checks depend on. */
    public static void updateDeviceInfo() {
        Logger.debug("BundleUtil", "device: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.PRODUCT
                + "), SDK " + Build.VERSION.SDK_INT);
    }

    /** The broadcast that asks the media scanner to scan a file (here: the external storage root). */
    @SuppressWarnings("deprecation")
    public static Intent getScanIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        java.io.File root = AppUtil.getExternalStorageDir();
        intent.setData(root != null ? Uri.fromFile(root) : Uri.parse("file://"));
        return intent;
    }

    /**
     * The broadcast to the system settings' power widget that toggles a setting; the caller puts
     * the setting's number in the data (3 is GPS).
     */
    public static Intent getGpsToggleIntent() {
        Intent intent = new Intent();
        // The settings app's widget provider is targeted by explicit class name; nothing here
        // checks that this component exists on the device.
        intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        return intent;
    }

    /** Logs the flags of the intent that are outside the allowed mask. */
    public static void checkIntentFlags(Intent intent, int allowedMask) {
        // Example: flags 0x10000001 with mask 0x10000000 leave 0x1 as extra, which is logged; the
        // intent itself is never changed.
        int extra = intent.getFlags() & ~allowedMask;
        if (extra != 0) {
            Logger.warn("BundleUtil", "intent has flags outside 0x" + Integer.toHexString(allowedMask) + ": 0x"
                    + Integer.toHexString(extra));
        }
    }

    /** Action name and title as one title, "name: title"; just the name when the title is empty. */
    public static String joinTitle(String name, String title) {
        // Example: ("Flash", "") gives "Flash", and ("Flash", "On") gives "Flash: On"; a null
        // title is treated as empty.
        return (title == null || title.length() == 0) ? name : name + ": " + title;
    }

    /** The variables bundle inside a plugin's result bundle (EXTRA_VARIABLES), or null. */
    public static Bundle getVarsBundle(Bundle bundle) {
        // A null bundle, or one without the key, gives null.
        return bundle == null ? null : bundle.getBundle(EXTRA_VARIABLES);
    }
}
