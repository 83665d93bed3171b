/*
 * Keeps three maps keyed by the caller's name: the live wake lock, whether it is the full kind,
 * and a timestamped list of events. All three are read and changed under the class lock. Every
 * acquire, release and failure appends to the name's list; save appends that list to a file and
 * clears it, so the next save writes only what happened since. A name may switch between the
 * partial and full kinds, which replaces its lock.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wake locks by name, with a record of what was done with each, so that the record of a component
 * can be written out (save) when it goes away for later diagnosis. A name holds one reference-
 * counted lock: each acquire needs its own release.
 */
public final class CrashLogger {

    private static final String TAG = "CrashLogger";

    /** File in the app's files folder that save appends to. */
    static final String SAVE_FILE = "locks.log";

    private static final Map<String, PowerManager.WakeLock> locks = new HashMap<String, PowerManager.WakeLock>();
    private static final Map<String, Boolean> fullLocks = new HashMap<String, Boolean>();
    private static final Map<String, List<String>> entries = new HashMap<String, List<String>>();

    private CrashLogger() {}

    /**
     * Callers hold the class lock. Each entry starts with SystemClock.elapsedRealtime,
     * milliseconds since boot, so entries keep their order across sleep and wall-clock changes.
     */
    private static void record(String name, String what) {
        List<String> list = entries.get(name);
        if (list == null) {
            list = new ArrayList<String>();
            entries.put(name, list);
        }
        list.add(SystemClock.elapsedRealtime() + " " + what);
    }

    @SuppressWarnings("deprecation")
    private static synchronized void acquire(Context context, String name, boolean full) {
        PowerManager.WakeLock lock = locks.get(name);
        // A new lock is made when the name has none, or when the kind held differs from the kind
        // asked for.
        if (lock == null || Boolean.TRUE.equals(fullLocks.get(name)) != full) {
            PowerManager pm = (PowerManager) ServiceLocator.getService(context, Context.POWER_SERVICE, TAG, "acquire");
            // Without the power service nothing is acquired, so a matching release later only
            // records that the name was not held.
            if (pm == null) {
                record(name, "acquire failed: no power service");
                return;
            }
            if (lock != null) {
                // Switching kinds drops every pending acquire of the old lock. Two partial
                // acquires followed by acquireFull release the old lock twice, and the single full
                // acquire then needs just one release.
                while (lock.isHeld()) {
                    lock.release();
                }
            }
            int flags = full
                    ? PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    : PowerManager.PARTIAL_WAKE_LOCK;
            lock = pm.newWakeLock(flags, name);
            // Reference counting makes n acquires need n releases before the lock is let go.
            lock.setReferenceCounted(true);
            locks.put(name, lock);
            fullLocks.put(name, Boolean.valueOf(full));
        }
        lock.acquire();
        record(name, full ? "acquire full" : "acquire");
    }

    /** Takes a partial (CPU) wake lock under the name. */
    public static void acquire(Context context, String name) {
        acquire(context, name, false);
    }

    public static void acquirePartial(Context context, String name) {
        acquire(context, name, false);
    }

    /** Takes a wake lock that also turns the screen on and keeps it bright. */
    public static void acquireFull(Context context, String name) {
        acquire(context, name, true);
    }

    /** Releases one acquire of the name; a name not held is only recorded. */
    public static synchronized void release(Context context, String name) {
        PowerManager.WakeLock lock = locks.get(name);
        // A release beyond the acquires, or for an unknown name, is only recorded and never calls
        // release on a lock that isn't held.
        if (lock == null || !lock.isHeld()) {
            record(name, "release, not held");
            return;
        }
        lock.release();
        record(name, "release");
    }

    public static synchronized boolean isHeld(String name) {
        PowerManager.WakeLock lock = locks.get(name);
        return lock != null && lock.isHeld();
    }

    /** The name's lock was taken with acquireFull. */
    public static synchronized boolean isFull(String name) {
        // A full lock that has since been released counts as not full.
        return isHeld(name) && Boolean.TRUE.equals(fullLocks.get(name));
    }

    /** Something has been recorded for the name since the last save. */
    public static synchronized boolean hasEntries(String name) {
        List<String> list = entries.get(name);
        return list != null && !list.isEmpty();
    }

    /** Appends the name's record to the save file, with whether its lock is still held, and clears it. */
    public static synchronized void save(Context context, String name) {
        List<String> list = entries.get(name);
        if (list == null || list.isEmpty()) {
            return;
        }
        File file = new File(context.getFilesDir(), SAVE_FILE);
        FileWriter writer = null;
        try {
            // Opened for appending, so the earlier saves of all names stay in the file.
            writer = new FileWriter(file, true);
            for (String line : list) {
                writer.write(name + " " + line + "\n");
            }
            writer.write(name + " held at save: " + isHeld(name) + "\n");
            // The list is cleared only after every line is written; on a write error the entries
            // remain for the next save.
            list.clear();
        } catch (IOException e) {
            Logger.warn(TAG, "save " + file + ": " + e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Logger.debug(TAG, "close " + file + ": " + e);
                }
            }
        }
    }
}
