/*
 * Answers capability questions before tethering, data or radio actions run. Tethering support
 * comes from the framework's own string-array resources. The data and radio switches count as
 * present when the framework classes expose the methods. Nothing here calls those methods; each
 * check only looks them up, so an answer says that a method exists, not that the app may use it.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import java.lang.reflect.Method;

/**
 * Whether tethering, mobile data and radio switching can be driven on this device: tethering from
 * the framework's tethering config, the switches from the framework methods that exist (looked up
 * by reflection, as they are hidden or restricted).
 */
public final class NetworkUtils {

    private static final String TAG = "NetworkUtils";

    private NetworkUtils() {}

    /**
     * The platform's list of interface patterns that can be tethered (the framework config array
     * of that name) is not empty. Platforms whose tethering config lives outside the framework have
     * no such array: tethering is then not available to apps.
     */
    private static boolean hasTetherableInterfaces(String configName) {
        Resources sys = Resources.getSystem();
        // getIdentifier returns 0 when the system has no such array, so that case is answered
        // before getStringArray, which throws on an unknown id.
        int id = sys.getIdentifier(configName, "array", "android");
        if (id == 0) {
            Logger.debug(TAG, "no framework config " + configName);
            return false;
        }
        String[] regexs = sys.getStringArray(id);
        // An empty array, meaning no tetherable interfaces, is also a no.
        return regexs != null && regexs.length > 0;
    }

    public static boolean canTetherUsb(Context context) {
        return hasTetherableInterfaces("config_tether_usb_regexs");
    }

    public static boolean canTetherWifi(Context context) {
        return hasTetherableInterfaces("config_tether_wifi_regexs");
    }

    private static boolean hasMethod(Class cls, String name, Class[] params) {
        try {
            // getMethod sees only public methods with exactly these parameter types; a missing one
            // throws NoSuchMethodException, which answers false.
            Method m = cls.getMethod(name, params);
            return m != null;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** A mobile-data switch exists in the framework (ConnectivityManager before SDK 21, TelephonyManager after). */
    public static boolean canToggleMobileData() {
        // ConnectivityManager is tried first; a hit there skips the TelephonyManager lookup.
        return hasMethod(ConnectivityManager.class, "setMobileDataEnabled", new Class[]{boolean.class})
                || hasMethod(TelephonyManager.class, "setDataEnabled", new Class[]{boolean.class});
    }

    /** The framework offers a radio power switch (TelephonyManager.setRadio). */
    public static boolean hasRadioControl() {
        return hasMethod(TelephonyManager.class, "setRadio", new Class[]{boolean.class});
    }
}
