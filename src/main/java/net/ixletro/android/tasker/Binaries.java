/*
 * Walks the PATH directories in order and returns the first regular, executable file with the
 * given name; exists is the public yes/no form of this search.
 */
package net.ixletro.android.tasker;

import java.io.File;

/**
 * Finds executables on the system PATH.
 */
public final class Binaries {

    private Binaries() {}

    /** The executable file called name in one of the PATH directories, or null. */
    private static File find(String name) {
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                // Empty entries, as from two separators in a row, are skipped.
                if (dir.length() == 0) {
                    continue;
                }
                File f = new File(dir, name);
                if (f.isFile() && f.canExecute()) {
                    return f;
                }
            }
        }
        return null;
    }

    public static boolean exists(String name) {
        return find(name) != null;
    }
}
