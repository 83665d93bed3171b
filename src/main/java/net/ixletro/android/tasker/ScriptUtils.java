/*
 * Gets a JavaScript action's script text and tests a script for calls to dialog functions. An
 * inline-script action gives its argument 0 unchanged. A file action has variables replaced in
 * argument 0 and the resolved file read whole as UTF-8, and every failure on the way turns into
 * null.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Bundle;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.util.regex.Pattern;

/**
 * Reads the script of a JavaScript action and looks into it.
 */
public final class ScriptUtils {

    /** Action code of an inline script (argument 0 is the code). */
    private static final int CODE_SCRIPTLET = 129;
    /** Action code of a script file (argument 0 is the file path). */
    private static final int CODE_SCRIPT_FILE = 131;

    /** A call of one of the JavaScript dialog functions. */
    private static final Pattern DIALOG_CALL = Pattern.compile("\\b(alert|confirm|prompt)\\s*\\(");

    private ScriptUtils() {}

    /**
     * The script text of a JavaScript action: argument 0 of a scriptlet, or the contents of the file
     * named by argument 0 (variables replaced with vars; relative paths are under external
     * storage). Null when the file can't be read or the action is not a script.
     */
    public static String getScriptFromAction(Context context, Action action, Bundle vars) {
        int code = action.getCode();
        // Inline scripts get no variable replacement; the stored text is returned as it is.
        if (code == CODE_SCRIPTLET) {
            return action.getArg(0).getText();
        }
        if (code != CODE_SCRIPT_FILE) {
            return null;
        }
        // Variable replacement may give null, which ends in null just as an unreadable file does.
        String path = TaskerVariables.replaceVars(context, action.getArg(0).getText(), false, vars);
        if (path == null) {
            return null;
        }
        // Only a path that starts with the separator is absolute: "scripts/a.js" resolves under
        // external storage, while "/sdcard/a.js" is used as it is.
        File file = path.startsWith(File.separator) ? new File(path) : new File(AppUtil.getExternalStorageDir(), path);
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // The bytes are gathered first and decoded once, so a multibyte character split across
            // two 4096-byte reads comes out whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger.warn("ScriptUtils", "read script " + file + ": " + e);
            return null;
        } finally {
            // A failed close is only logged at debug level and does not replace the result already
            // chosen.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.debug("ScriptUtils", "close " + file + ": " + e);
                }
            }
        }
    }

    /** True when the script calls alert, confirm or prompt; false for no script. */
    public static boolean scriptHasDialogs(String script) {
        // The word boundary and optional spaces make "alert (x)" and "window.alert(" match but not
        // "myalert("; text inside comments or strings counts too.
        return script != null && DIALOG_CALL.matcher(script).find();
    }
}
