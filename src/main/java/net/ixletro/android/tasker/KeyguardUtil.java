/*
 * Wraps the keyguard service. isAvailable looks it up and stores it in a static field, and
 * isLocked reads that field, so it returns false until a lookup has succeeded.
 */
package net.ixletro.android.tasker;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Keyguard state. isAvailable fetches the keyguard service and keeps it for isLocked, so call
 * isAvailable first.
 */
public final class KeyguardUtil {

    private static KeyguardManager keyguardManager;

    private KeyguardUtil() {}

    public static boolean isAvailable(Context context) {
        // Each call replaces the stored manager, so a later failed lookup makes isLocked return
        // false again.
        keyguardManager = (KeyguardManager) ServiceLocator.getService(context, Context.KEYGUARD_SERVICE,
                "KeyguardUtil", "isAvailable");
        return keyguardManager != null;
    }

    /** False when isAvailable has not found the service. */
    public static boolean isLocked() {
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }
}
