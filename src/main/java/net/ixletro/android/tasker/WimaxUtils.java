/*
 * Looks up the WiMAX manager under the service name "WiMax" on each call, so isSupported and
 * getState each do their own lookup. Failures are logged and turned into null or STATE_UNKNOWN,
 * and no exception reaches the caller.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import java.lang.reflect.Method;

/**
 * WiMAX radio access. The WiMAX service is not in the public SDK: it is looked up by its service
 * name and its state read by reflection; devices without it give "not supported".
 */
public final class WimaxUtils {

    /** System service name of the WiMAX manager on devices that have one. */
    private static final String WIMAX_SERVICE = "WiMax";

    /** getState value of an unknown state (no service, or the call failed). */
    public static final int STATE_UNKNOWN = -1;

    private WimaxUtils() {}

    private static Object getManager(Context context) {
        try {
            // A throw from getSystemService is logged and read as no manager.
            return context.getSystemService(WIMAX_SERVICE);
        } catch (Exception e) {
            Logger.debug("WimaxUtils", "get service: " + e);
            return null;
        }
    }

    public static boolean isSupported(Context context) {
        return getManager(context) != null;
    }

    /** The manager's getWimaxState() value (3 is enabled), or STATE_UNKNOWN. */
    public static int getState(Context context) {
        Object manager = getManager(context);
        if (manager != null) {
            try {
                Method m = manager.getClass().getMethod("getWimaxState");
                // A failed lookup, invoke or Integer cast all go to the catch; a null result
                // throws on unboxing and is caught as well.
                return ((Integer) m.invoke(manager)).intValue();
            } catch (Exception e) {
                Logger.debug("WimaxUtils", "getWimaxState: " + e);
            }
        }
        // Reached when there is no manager or the reflective call failed.
        return STATE_UNKNOWN;
    }
}
