/*
 * Three separate privilege checks. haveRoot actually runs su and inspects what it prints, isRooted
 * only looks for an su binary, and hasSystemAccess reads the app's flags and a permission. Only
 * haveRoot starts a process, so it is the slow one and blocks while su runs.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Root and system-privilege checks. Root is tested by really running "su -c id": it counts only
 * when su runs and reports uid 0; otherwise su's own output (or the exec error) is logged.
 */
public final class RootUtils {

    private static final String TAG = "RootUtils";

    private RootUtils() {}

    /** True when su runs a command as uid 0 for this app; a missing or refusing su gives false. */
    public static boolean haveRoot(Context context) {
        Process process = null;
        try {
            // stderr is merged into stdout, so the one read loop drains both and su's error
            // messages end up in the logged output.
            process = new ProcessBuilder("su", "-c", "id").redirectErrorStream(true).start();
            // nothing is typed in: su that asks for a password sees end of input
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder out = new StringBuilder();
            String line;
            // Output is read to its end before waitFor; otherwise a child blocked on a full pipe
            // would never exit.
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
            int exit = process.waitFor();
            // Example: exit 0 with output uid=0(root) gid=0(root) counts as root; a non-zero exit
            // or any other uid does not.
            boolean root = exit == 0 && out.indexOf("uid=0") != -1;
            if (!root) {
                Logger.debug(TAG, "su exit " + exit + ": " + out.toString().trim());
            }
            return root;
        } catch (Exception e) {
            // An exec failure, such as no su on the PATH, or an interrupted wait lands here and
            // counts as no root.
            Logger.debug(TAG, "su: " + e);
            return false;
        } finally {
            if (process != null) {
                // destroy runs on every path, including after an exception, so the su process is
                // not left running.
                process.destroy();
            }
        }
    }

    /** The device has an su binary on the PATH (whether or not it grants root to this app). */
    public static boolean isRooted(Context context) {
        return Binaries.exists("su");
    }

    /**
     * True for a system app, or when this app holds MODIFY_PHONE_STATE (granted only to system or
     * platform-signed apps).
     */
    public static boolean hasSystemAccess(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // Either test suffices: the FLAG_SYSTEM bit, or the permission check, which also passes
        // when the calling process holds it.
        return (info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                || context.checkCallingOrSelfPermission("android.permission.MODIFY_PHONE_STATE")
                        == PackageManager.PERMISSION_GRANTED;
    }
}
