/*
 * Wraps PackageManager lookups so callers get null, false or -1 for a missing package instead of
 * an exception. Every public check goes through getPackageInfo, which returns null for a null
 * manager, a null name or NameNotFoundException.
 */
package net.ixletro.android.tasker;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Installed-package checks through the PackageManager.
 */
public final class PackageUtils {

    private PackageUtils() {}

    /** Null when the package is not installed (or the manager can't see it). */
    static PackageInfo getPackageInfo(PackageManager pm, String packageName) {
        if (pm == null || packageName == null) {
            return null;
        }
        try {
            // Flags 0 ask only for basic info; the version code is all that is read from it.
            return pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isInstalled(PackageManager pm, String packageName) {
        return getPackageInfo(pm, packageName) != null;
    }

    /** True when the package is installed with a version code of at least minVersion. */
    public static boolean isInstalledMinVersion(PackageManager pm, String packageName, int minVersion) {
        PackageInfo info = getPackageInfo(pm, packageName);
        // getLongVersionCode puts the major version in the high 32 bits above the version code;
        // with no major version, version code 120 compares as 120 against minVersion.
        return info != null && info.getLongVersionCode() >= minVersion;
    }

    /** The version code of the package, -1 when it is not installed. */
    public static int getPackageVersion(PackageManager pm, String packageName) {
        PackageInfo info = getPackageInfo(pm, packageName);
        // Narrowing to int keeps only the low 32 bits, which hold the plain version code.
        return info == null ? -1 : (int) info.getLongVersionCode();
    }

    /** This app's own version code, -1 when unknown. */
    public static int getVersionCode(android.content.Context context) {
        // Looks up this app's own package through its context's manager.
        return getPackageVersion(context.getPackageManager(), context.getPackageName());
    }
}
