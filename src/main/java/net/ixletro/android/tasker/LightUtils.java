/*
 * Checks for kernel LED entries by listing the LED folder. The context argument is not used.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import java.io.File;

/**
 * The device's kernel-controlled lights (LEDs under /sys/class/leds).
 */
public final class LightUtils {

    static final String LEDS_DIR = "/sys/class/leds";

    private LightUtils() {}

    /** At least one light is listed; a folder that can't be read counts as none. */
    public static boolean isSupported(Context context) {
        // list returns null when the folder is missing or can't be read.
        String[] names = new File(LEDS_DIR).list();
        return names != null && names.length > 0;
    }
}
