/*
 * Parses colour text with Color.parseColor, falling back to transparent, and prints ints as eight
 * hex digits with a leading '#'.
 */
package net.ixletro.android.tasker;

import android.graphics.Color;
import android.text.TextUtils;

/**
 * Colours to and from "#AARRGGBB" text.
 */
public final class ColorUtils {

    private ColorUtils() {}

    /**
     * "#RRGGBB", "#AARRGGBB" or a colour name. Empty or unreadable text gives transparent.
     */
    public static int toColorInt(String text) {
        if (TextUtils.isEmpty(text)) return Color.TRANSPARENT;
        try {
            // Trimming lets " #FF0000 " parse; other bad text is logged and gives transparent.
            return Color.parseColor(text.trim());
        } catch (IllegalArgumentException e) {
            Logger.debug("ColorUtils", "not a colour: " + text);
            return Color.TRANSPARENT;
        }
    }

    public static String toHexString(int color) {
        // %08X keeps the alpha byte and leading zeros: 0xFF00FF00 gives "#FF00FF00", and 0 gives
        // "#00000000".
        return String.format("#%08X", color);
    }
}
