/*
 * Builds each path from the CPU number and a cpufreq file name under /sys/devices/system/cpu,
 * reads the first line of the file, and turns a failure into null, or into -1 for the numeric
 * limits.
 */
package net.ixletro.android.tasker;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/** Reads a CPU's frequency governor and frequency limits from sysfs. */
final class CpuHelper {

	private CpuHelper() {
	}

	/**
	 * Only the first line is read and trimmed; an empty file gives null, and a read error is
	 * logged and also gives null.
	 */
	private static String read(int cpu, String name) {
		String path = "/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/" + name;
		try (BufferedReader in = new BufferedReader(new FileReader(path))) {
			String line = in.readLine();
			return line == null ? null : line.trim();
		} catch (IOException e) {
			Logger.debug("M", "read " + path + ": " + e.toString());
			return null;
		}
	}

	/**
	 * Both a missing value and one that isn't a plain decimal integer give -1.
	 */
	private static int readInt(int cpu, String name) {
		String s = read(cpu, name);
		if (s == null)
			return -1;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The governor's name, or null when it can't be read. */
	static String getGovernor(int cpu) {
		return read(cpu, "scaling_governor");
	}

	/** The minimum scaling frequency in kHz, or -1. */
	static int getMinFreq(int cpu) {
		return readInt(cpu, "scaling_min_freq");
	}

	/** The maximum scaling frequency in kHz, or -1. */
	static int getMaxFreq(int cpu) {
		return readInt(cpu, "scaling_max_freq");
	}
}
