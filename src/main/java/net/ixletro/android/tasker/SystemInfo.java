/*
 * Answers CPU questions by looking at sysfs entries, without reading their contents.
 */
package net.ixletro.android.tasker;

import java.io.File;
import java.io.FileFilter;

/**
 * CPU facts read from the kernel's sysfs.
 */
public final class SystemInfo {

    static final String CPU_DIR = "/sys/devices/system/cpu";

    private SystemInfo() {}

    /** Number of cpuN entries in sysfs, offline CPUs included. */
    public static int getCpuCount() {
        File[] cpus = new File(CPU_DIR).listFiles(new FileFilter() {
            public boolean accept(File f) {
                // Only names of "cpu" plus digits count, so cpufreq and similar entries are
                // skipped; cpu0 to cpu7 give 8.
                return f.getName().matches("cpu[0-9]+");
            }
        });
        // A missing or unreadable directory gives 0.
        return cpus == null ? 0 : cpus.length;
    }

    /** CPU frequency scaling is present: cpu0 has a governor that can be written. */
    public static boolean hasCpuControl() {
        return new File(CPU_DIR + "/cpu0/cpufreq/scaling_governor").exists();
    }
}
