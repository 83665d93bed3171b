/*
 * The static half holds the main preferences handed over by init and answers questions about them,
 * reading the preferences itself before init. migratePrefs moves old state keys out of the main
 * preferences. The activity half builds its screen in code: one CheckBox per SWITCHES row, each
 * committing its key at once and OR-ing the row's flags into the static changes. A text field for
 * BACKUPS_KEPT is only checked and saved in onBackPressed. Creating a screen resets changes, so
 * getChanges reports only the latest screen.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * The app's own settings (not android.provider.Settings): holds the main preferences once the
 * monitor has started and answers questions about them. It is also the settings screen that
 * Main's menu opens: a switch per setting, saved when flipped, and the number of backups kept,
 * saved when Back closes the screen (with RESULT_OK).
 */
public class Settings extends MyActivity {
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

    /**
     * Null until init runs. isExternalAccessEnabled reads the preferences directly while it is.
     */
    private static SharedPreferences prefs;


    /**
     * Called once by the monitor when it starts, with the main preferences and the app variant
     * (which no setting here depends on).
     */
    public static void init(SharedPreferences mainPrefs, int appVariant) {
        // Only the preferences are kept; appVariant is not stored.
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
        // A copy, so callers cannot change the array itself.
        return PREF_NAMES.clone();
    }

    /** Boolean key: the simpler beginner mode of the main screen (one project, no variables tab). */
    static final String BEGINNER_MODE = "beginnerMode";

    /**
     * Keys of the app's own state that older versions kept in the main preferences; they live in
     * the state preferences (AppUtil.getStatePrefs).
     */
    private static final String[] STATE_KEYS = { "sp", "spt", "ent", "lastVT", "dscl", "dsclk", "lvs" };

    /** What the last settings screen changed, as Main's bit flags (0x1 profile list ... 0x200 all lists). */
    private static int changes = 0;

    public static boolean isBeginnerMode(SharedPreferences prefs) {
        return prefs.getBoolean(BEGINNER_MODE, false);
    }

    public static int getChanges() {
        return changes;
    }

    /** Beginner mode was switched: the screen's options menu (which differs in beginner mode) is rebuilt. */
    public static void applyBeginnerChange(MyActivity activity) {
        activity.invalidateOptionsMenu();
    }

    /** Moves state keys an older version left in the main preferences into the state preferences. */
    public static void migratePrefs(SharedPreferences mainPrefs, SharedPreferences statePrefs) {
        SharedPreferences.Editor from = mainPrefs.edit(), to = statePrefs.edit();
        for (String key : STATE_KEYS) {
            // getAll gives the value whatever its type, and the branches below keep that type.
            Object value = mainPrefs.getAll().get(key);
            if (value == null)
                continue;
            // A value already in the state preferences wins, but the old one is still removed from
            // the main preferences below. For example, main "sp"=5 with no "sp" in the state
            // preferences is copied as the int 5.
            if (!statePrefs.contains(key)) {
                // Any type other than Boolean, Integer or Long, a Float for instance, is written
                // as its text.
                if (value instanceof Boolean)
                    to.putBoolean(key, (Boolean) value);
                else if (value instanceof Integer)
                    to.putInt(key, (Integer) value);
                else if (value instanceof Long)
                    to.putLong(key, (Long) value);
                else
                    to.putString(key, value.toString());
            }
            from.remove(key);
        }
        // The state preferences are committed before the keys are removed from the main ones.
        to.commit();
        from.commit();
    }

    /**
     * The switches of the settings screen: key, default, label, and the change flags Main acts on
     * (0x20|0x100 beginner change and page rebuild, 2 monitor restart, 4 logger set up again,
     * 0x200 lists redrawn).
     */
    private static final Object[][] SWITCHES = {
            { BEGINNER_MODE, false, R.string.pref_beginner, 0x20 | 0x100 },
            { "anm", true, R.string.pref_animations, 0 },
            { "sHapt", true, R.string.pref_haptic, 0x200 },
            { "lPEna", true, R.string.pref_confirm_delete, 0 },
            { "lPdta", true, R.string.pref_confirm_remove, 0 },
            { "lErr", true, R.string.pref_errors, 4 },
            { RunLog.PREF_ENABLED, true, R.string.pref_run_log, 0 },
            { EXTERNAL_ACCESS, false, R.string.pref_external, 2 } };

    /** Int key: how many automatic backups are kept (0: none made); a change prunes them (0x40). */
    static final String BACKUPS_KEPT = "lph";

    private android.widget.EditText backupsKept;

    /**
     * The settings screen: a switch per entry of SWITCHES and the number of backups kept. Back
     * closes it with RESULT_OK; getChanges then tells Main what changed. A number of backups that
     * isn't a whole number of 0 or more is refused with a message and the screen stays.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new screen starts counting from nothing.
        changes = 0;
        final SharedPreferences p = AppUtil.getPrefs(this);
        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        for (final Object[] sw : SWITCHES) {
            android.widget.CheckBox box = new android.widget.CheckBox(this);
            box.setText((Integer) sw[2]);
            box.setTag(sw[0]);
            // Shows the stored value, or the row's default when the key was never set.
            box.setChecked(p.getBoolean((String) sw[0], (Boolean) sw[1]));
            box.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(android.widget.CompoundButton b, boolean on) {
                    // Saved at once, and the row's flags are OR-ed in. Flipping beginner mode and
                    // then external access gives 0x20|0x100|2 = 0x122. Flipping a switch back does
                    // not remove its flag.
                    p.edit().putBoolean((String) sw[0], on).commit();
                    changes |= (Integer) sw[3];
                }
            });
            root.addView(box);
        }
        android.widget.TextView label = new android.widget.TextView(this);
        label.setText(R.string.pref_backups);
        root.addView(label);
        backupsKept = new android.widget.EditText(this);
        backupsKept.setTag(BACKUPS_KEPT);
        // Shows 0 when the key was never set.
        backupsKept.setText(String.valueOf(p.getInt(BACKUPS_KEPT, 0)));
        root.addView(backupsKept);
        setContentView(root);
        setResult(RESULT_OK);
    }

    @Override
    public void onBackPressed() {
        SharedPreferences p = AppUtil.getPrefs(this);
        int kept;
        try {
            // Spaces around the number are trimmed, so " 3 " is 3. Text that is not an int becomes
            // -1 and is refused along with negative numbers.
            kept = Integer.parseInt(backupsKept.getText().toString().trim());
        } catch (NumberFormatException e) {
            kept = -1;
        }
        if (kept < 0) {
            AppUtil.showError(this, R.string.pref_backups_bad);
            // Returning before super.onBackPressed keeps the screen open so the value can be
            // corrected.
            return;
        }
        // Only a changed value is written and sets 0x40, so leaving 0 as 0 adds nothing.
        if (kept != p.getInt(BACKUPS_KEPT, 0)) {
            p.edit().putInt(BACKUPS_KEPT, kept).commit();
            changes |= 0x40;
        }
        super.onBackPressed();
    }
}
