/*
 * An immutable value holding text size, colour and box size, plus a defined flag. toBundle and
 * fromBundle convert it to and from a Bundle keyed "size", "col", "w" and "h".
 */
package net.ixletro.android.tasker;

import android.os.Bundle;

/**
 * Text size, colour and the size of the box text is shown in. A format made with no arguments is
 * undefined: it stands for "not set yet".
 */
public class TextFormat {

    private final boolean defined;
    private final int textSize;
    private final int textColor;
    private final int width;
    private final int height;

    public TextFormat() {
        // All numbers are zero and defined is false.
        this(false, 0, 0, 0, 0);
    }

    public TextFormat(int textSize, int textColor, int width, int height) {
        this(true, textSize, textColor, width, height);
    }

    private TextFormat(boolean defined, int textSize, int textColor, int width, int height) {
        this.defined = defined;
        this.textSize = textSize;
        this.textColor = textColor;
        this.width = width;
        this.height = height;
    }

    public final boolean isDefined() { return defined; }

    public final int getTextSize() { return textSize; }

    public final int getTextColor() { return textColor; }

    public final int getWidth() { return width; }

    public final int getHeight() { return height; }

    public final Bundle toBundle() {
        Bundle b = new Bundle();
        // An undefined format writes an empty bundle, which fromBundle turns back into an
        // undefined one because "size" is missing.
        if (defined) {
            b.putInt("size", textSize);
            b.putInt("col", textColor);
            b.putInt("w", width);
            b.putInt("h", height);
        }
        return b;
    }

    /**
     * A null or empty bundle gives an undefined format.
     */
    public static TextFormat fromBundle(Bundle b) {
        if (b == null || !b.containsKey("size")) return new TextFormat();
        // Only "size" is checked; a missing "col", "w" or "h" reads as 0, Bundle.getInt's default.
        return new TextFormat(b.getInt("size"), b.getInt("col"), b.getInt("w"), b.getInt("h"));
    }
}
