/*
 * Builds the starting TextFormat for new list elements, choosing the text colour from the device's
 * current night-mode setting.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.Color;

/**
 * The text format new list elements start with.
 */
public final class ElementDefaults {

    private static final int TEXT_SP = 18;
    private static final int WIDTH = 150;
    private static final int HEIGHT = 48;

    private ElementDefaults() {}

    /**
     * 18sp text, white on a dark theme and black on a light one, in a 150 x 48 box.
     */
    public static TextFormat getDefault(Context context) {
        // Masks uiMode down to its night bits; any value other than yes, including undefined,
        // gives black text.
        int night = context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        int color = night == android.content.res.Configuration.UI_MODE_NIGHT_YES ? Color.WHITE : Color.BLACK;
        return new TextFormat(TEXT_SP, color, WIDTH, HEIGHT);
    }
}
