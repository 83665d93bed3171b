/*
 * Keeps a lock code in the main preferences and a process-wide unlocked flag, which isLocked
 * combines. lockIcon turns an item's lock marks into an icon attribute. The two dialogs read a
 * password-style entry and, on OK, either check it against the stored code or store it as the new
 * code. The flag is static, so one correct entry opens every locked item until clearUnlock runs or
 * the process ends.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

/**
 * The user's lock on locked projects, profiles, tasks and scenes: a code kept in the main
 * preferences, and whether it has been entered in this session. A locked item can be opened
 * only after the code was entered (makeUnlockDialog); clearUnlock locks again.
 */
public final class LockManager {

    /** Main preferences: the lock code ("" = none set). */
    static final String PREF_CODE = "lockCode";

    /** Main preferences: lock everything, not only the items marked locked. */
    static final String PREF_GLOBAL = "lockAll";

    /** Told when the right code was entered. */
    public interface Listener {
        void onUnlocked();
    }

    /**
     * Shared by all callers and never saved, so it starts false in each new process.
     */
    private static boolean unlocked = false;

    private LockManager() {}

    public static boolean isLockSet(Context context) {
        // An empty stored code counts as no lock, which is why the set-code dialog ignores an
        // empty entry.
        return AppUtil.getPrefs(context).getString(PREF_CODE, "").length() > 0;
    }

    public static boolean isUnlocked() {
        return unlocked;
    }

    public static void clearUnlock() {
        unlocked = false;
    }

    /** A lock code is set and hasn't been entered in this session. */
    public static boolean isLocked(Context context) {
        return isLockSet(context) && !unlocked;
    }

    public static boolean isGlobalLock(Context context) {
        return AppUtil.getPrefs(context).getBoolean(PREF_GLOBAL, false);
    }

    /**
     * The icon attribute for an item's lock state: none (0) for an unlocked item or when no code
     * is set, else the open padlock once the code was entered, the closed one before.
     */
    public static int lockIcon(boolean locked, boolean global, boolean lockSet, boolean isUnlocked) {
        // Example: an item not marked locked, under a global lock, with a code set but not yet
        // entered, gives iconLocked. With no code set every item gives 0, whatever its marks.
        if (!(locked || global) || !lockSet)
            return 0;
        return isUnlocked ? R.attr.iconUnlocked : R.attr.iconLocked;
    }

    /** Asks for the lock code; the right one unlocks the session and tells the listener. */
    public static Dialogs makeUnlockDialog(final Context context, final Listener listener) {
        final EditText entry = new EditText(context);
        // The password variation hides the typed characters.
        entry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return Dialogs.create(context, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel or dismiss does nothing; only OK checks the code.
                if (which != DialogInterface.BUTTON_POSITIVE)
                    return;
                // The comparison is exact: no trimming, and case matters.
                if (checkCode(context, entry.getText().toString())) {
                    if (listener != null)
                        listener.onUnlocked();
                } else
                    AppUtil.showError(context, R.string.wrong_lock_code);
            }
        }, R.string.unlock_title, null, android.R.string.ok, android.R.string.cancel, -1, 0).setView(entry);
    }

    /**
     * Asks for the lock code to set, for locking while none is set; a code that isn't empty is
     * kept and the listener told. An empty one sets nothing (nothing could be unlocked by it).
     */
    public static Dialogs makeSetCodeDialog(final Context context, final Listener listener) {
        final EditText entry = new EditText(context);
        entry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return Dialogs.create(context, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String code = entry.getText().toString();
                if (which != DialogInterface.BUTTON_POSITIVE || code.length() == 0)
                    return;
                // commit writes synchronously, so isLockSet already sees the new code when the
                // listener runs. Setting a code leaves the unlocked flag as it was.
                AppUtil.getPrefs(context).edit().putString(PREF_CODE, code).commit();
                if (listener != null)
                    listener.onUnlocked();
            }
        }, R.string.set_lock_code_title, null, android.R.string.ok, android.R.string.cancel, -1, 0).setView(entry);
    }

    /** Unlocks the session when the code matches the one set; false (still locked) otherwise. */
    static boolean checkCode(Context context, String code) {
        if (AppUtil.getPrefs(context).getString(PREF_CODE, "").equals(code))
            unlocked = true;
        return unlocked;
    }
}
