/*
 * Reads the scaling governor and the current frequency of one CPU from its cpufreq folder under
 * SystemInfo.CPU_DIR. Each value is the trimmed first line of a file, and a file that can't be
 * read gives null or -1.
 */
package net.ixletro.android.tasker;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads a CPU's frequency-scaling values from sysfs.
 */
public final class CpuUtil {

    private CpuUtil() {}

    /**
     * The reader is closed in finally on every path, including after a failed read; an error on
     * close is only logged and doesn't change the returned value.
     */
    private static String readCpuFile(int cpu, String name) {
        String path = SystemInfo.CPU_DIR + "/cpu" + cpu + "/cpufreq/" + name;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String line = reader.readLine();
            return line == null ? null : line.trim();
        } catch (IOException e) {
            Logger.debug("CpuUtil", "read " + path + ": " + e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.debug("CpuUtil", "close " + path + ": " + e);
                }
            }
        }
    }

    /** The scaling governor's name, or null when it can't be read. */
    public static String getGovernor(int cpu) {
        return readCpuFile(cpu, "scaling_governor");
    }

    /** Current frequency in kHz, or -1 when it can't be read. */
    public static int getFrequency(int cpu) {
        String value = readCpuFile(cpu, "scaling_cur_freq");
        if (value != null) {
            try {
                // A value that isn't a number, such as an empty line, is logged and falls through
                // to -1.
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Logger.debug("CpuUtil", "bad frequency: " + value);
            }
        }
        return -1;
    }
}
