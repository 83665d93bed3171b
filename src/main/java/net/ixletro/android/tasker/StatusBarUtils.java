/*
 * Both conditions must hold: ServiceLocator has to find the "statusbar" service, and the caller or
 * this app must hold EXPAND_STATUS_BAR.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the app can expand and collapse the status bar.
 */
public final class StatusBarUtils {

    private StatusBarUtils() {}

    /** The status bar service exists and this app holds EXPAND_STATUS_BAR. */
    public static boolean canExpand(Context context) {
        Object statusBar = ServiceLocator.getService(context, "statusbar", "StatusBarUtils", "canExpand");
        return statusBar != null
                && context.checkCallingOrSelfPermission("android.permission.EXPAND_STATUS_BAR")
                        == PackageManager.PERMISSION_GRANTED;
    }
}
