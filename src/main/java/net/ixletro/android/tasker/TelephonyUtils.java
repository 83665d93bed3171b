/*
 * Fetches the phone service through ServiceLocator, then takes the hidden ITelephony object from
 * it by reflection. A failure at either step gives null.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.telephony.TelephonyManager;
import com.android.internal.telephony.ITelephony;
import java.lang.reflect.Method;

/**
 * Gets the framework's hidden telephony interface from the TelephonyManager (by reflection, since
 * it is not in the public SDK).
 */
public final class TelephonyUtils {

    private TelephonyUtils() {}

    /** Null when there is no phone service or the framework won't hand the interface out. */
    public static ITelephony getITelephony(Context context) {
        TelephonyManager tm = (TelephonyManager) ServiceLocator.getService(context, Context.TELEPHONY_SERVICE,
                "TelephonyUtils", "getITelephony");
        if (tm == null) {
            return null;
        }
        try {
            Method m = TelephonyManager.class.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            // The cast sits inside the try, so a result of another type throws ClassCastException,
            // which is caught and gives null.
            return (ITelephony) m.invoke(tm);
        } catch (Exception e) {
            Logger.debug("TelephonyUtils", "getITelephony: " + e);
            return null;
        }
    }
}
