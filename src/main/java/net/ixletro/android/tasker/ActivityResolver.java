/*
 * Wraps PackageManager lookups in static helpers that turn NameNotFoundException into null or
 * false, so callers test the result instead of catching. Installation checks go through
 * PackageUtils. Labels fall back to the package name. Data strings of the form "package:name" are
 * split into the bare name before any lookup. setComponentEnabled changes only this app's own
 * components.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import java.util.List;

/**
 * Looks up packages, applications and components through the PackageManager, and switches the
 * app's own components on and off. Lookups of things that are not there give null or false.
 */
public final class ActivityResolver {

    private static final String PACKAGE_SCHEME = "package:";

    private ActivityResolver() {}

    public static boolean isPackageInstalled(PackageManager pm, String packageName) {
        return PackageUtils.isInstalled(pm, packageName);
    }

    public static boolean hasPackageVersion(PackageManager pm, String packageName, int minVersion) {
        return PackageUtils.isInstalledMinVersion(pm, packageName, minVersion);
    }

    /** Installed and enabled. */
    public static boolean isAvailable(PackageManager pm, String packageName) {
        ApplicationInfo info = getApplicationInfo(pm, packageName);
        // An installed but disabled app counts as unavailable.
        return info != null && info.enabled;
    }

    public static boolean isAnyPackageInstalled(PackageManager pm, String[] packageNames) {
        return getInstalledPackageIndex(pm, packageNames) != -1;
    }

    /** Index of the first installed package in the array, or -1. */
    public static int getInstalledPackageIndex(PackageManager pm, String[] packageNames) {
        if (packageNames != null) {
            // Packages are checked in array order, so when several are installed the lowest index
            // wins; a null array gives -1.
            for (int i = 0; i < packageNames.length; i++) {
                if (isPackageInstalled(pm, packageNames[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static ApplicationInfo getApplicationInfo(PackageManager pm, String packageName) {
        // A null manager or a null name gives null without any lookup.
        if (pm == null || packageName == null) {
            return null;
        }
        try {
            // Flags 0 asks only for the base ApplicationInfo.
            return pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static ActivityInfo getActivityInfo(PackageManager pm, ComponentName component) {
        try {
            // A component that isn't installed gives null.
            return pm.getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static ActivityInfo getReceiverInfo(PackageManager pm, ComponentName component) {
        try {
            return pm.getReceiverInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isDebuggable(PackageManager pm, String packageName) {
        ApplicationInfo info = getApplicationInfo(pm, packageName);
        // Tests FLAG_DEBUGGABLE in the application flags; a missing package counts as not
        // debuggable.
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** True when the package's manifest asks for installLocation internalOnly (the default). */
    public static boolean isInternalOnly(PackageManager pm, String packageName) {
        PackageInfo info = PackageUtils.getPackageInfo(pm, packageName);
        // A missing package gives false.
        return info != null && info.installLocation == PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY;
    }

    /** The package's label, or the package name itself when it has none or is not installed. */
    public static String appLabel(PackageManager pm, String packageName) {
        ApplicationInfo info = getApplicationInfo(pm, packageName);
        if (info == null) {
            return packageName;
        }
        CharSequence label = pm.getApplicationLabel(info);
        // A null label also falls back to the package name.
        return label == null ? packageName : label.toString();
    }

    /** The package name in a "package:name" data string, or null when it has no such prefix. */
    public static String packageFromData(String dataString) {
        if (dataString == null || !dataString.startsWith(PACKAGE_SCHEME)) {
            return null;
        }
        // Only the prefix is stripped: "package:a.b" gives "a.b", and "package:" alone gives an
        // empty name.
        return dataString.substring(PACKAGE_SCHEME.length());
    }

    /** Label of the package in a "package:name" data string; the data string when it names none. */
    public static String labelFromData(PackageManager pm, String dataString) {
        String packageName = packageFromData(dataString);
        // Text without the prefix, or null, is returned unchanged.
        return packageName == null ? dataString : appLabel(pm, packageName);
    }

    /** Activities that answer the home intent. */
    public static List<ResolveInfo> getHomeActivities(PackageManager pm) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Flags 0 adds no MATCH_DEFAULT_ONLY filter to the query.
        return pm.queryIntentActivities(intent, 0);
    }

    /** This app's label. */
    public static String getAppName(Context context) {
        // The label is loaded through the app's own PackageManager, which resolves a string
        // resource when the label is one.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** This app's icon resource id, 0 if it has none. */
    public static int getAppIcon(Context context) {
        return context.getApplicationInfo().icon;
    }

    /** Enables or disables one of this app's components, without killing the app. */
    public static void setComponentEnabled(Context context, String className, boolean enabled) {
        // The ComponentName pairs this app's package with className. DONT_KILL_APP keeps the
        // running process alive across the change.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, className),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
