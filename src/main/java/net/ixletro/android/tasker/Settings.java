package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

/**
 * The app's own settings (not android.provider.Settings): holds the main preferences once the
 * monitor has started and answers questions about them.
 */
public final class Settings {
    /**
     * The main-preference keys the set-preference action (133) may change: the values the monitor
     * reads from PrefKeys.MAIN.
     */
    private static final String[] PREF_NAMES = {
            "acMSr", "accMR", "accMax", "acrmd", "btpiod", "bttp", "cust_notification", "enabled", "gupt",
            "guped", "ipn", "lfdd", "lperiod", "luped", "mFn", "mtit", "sbl", "sows", "wakeForLoc", "wfpiod",
            "wip", "workForLoc"};

    /** Boolean key: whether other apps may run tasks by broadcast. */
    private static final String EXTERNAL_ACCESS = "extAccess";

    private static SharedPreferences prefs;

    private Settings() {
    }

    /**
     * Called once by the monitor when it starts, with the main preferences and the app variant
     * (which no setting here depends on).
     */
    public static void init(SharedPreferences mainPrefs, int appVariant) {
        prefs = mainPrefs;
    }

    /**
     * Off unless the user has switched it on. Reads the main preferences, also before init.
     */
    public static boolean isExternalAccessEnabled(Context context) {
        SharedPreferences p = prefs != null ? prefs : context.getSharedPreferences(PrefKeys.MAIN, 0);
        return p.getBoolean(EXTERNAL_ACCESS, false);
    }

    public static String[] getPrefNames(Resources res) {
        return PREF_NAMES.clone();
    }
}
