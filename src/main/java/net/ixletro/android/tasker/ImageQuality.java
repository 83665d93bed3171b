package net.ixletro.android.tasker;

import android.graphics.Bitmap;

/**
 * How many bytes a drawn pixel takes: Low drops alpha and colour depth to save memory.
 */
public enum ImageQuality {
    Low(Bitmap.Config.RGB_565), High(Bitmap.Config.ARGB_8888);

    /**
     * Below this heap limit (bytes) images are drawn at Low quality.
     */
    private static final long LOW_MEMORY = 64L * 1024 * 1024;

    private final Bitmap.Config config;

    ImageQuality(Bitmap.Config config) {
        this.config = config;
    }

    public Bitmap.Config getConfig() { return config; }

    /**
     * The quality this process can afford, from its heap limit.
     */
    public static ImageQuality getQuality() {
        return Runtime.getRuntime().maxMemory() < LOW_MEMORY ? Low : High;
    }
}
