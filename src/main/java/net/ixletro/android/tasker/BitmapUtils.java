/*
 * Creates a bitmap of the requested size in the configured ImageQuality format, stretches the
 * drawable over it and draws it. It returns null instead of failing when there is nothing to draw
 * or memory runs out.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Drawing drawables into bitmaps.
 */
public final class BitmapUtils {

    private BitmapUtils() {}

    /**
     * Draws the drawable stretched over a width x height bitmap. Null when there is no drawable,
     * the size is empty or memory runs out; label names the caller in the log.
     */
    public static Bitmap render(Context context, Drawable drawable, int width, int height, String label) {
        if (drawable == null || width <= 0 || height <= 0) {
            Logger.debug("BitmapUtils", label + ": nothing to render");
            return null;
        }
        Bitmap bitmap;
        try {
            // The config comes from the global image quality setting, so the memory one call needs
            // depends on it; an OutOfMemoryError is caught and logged together with the size.
            bitmap = Bitmap.createBitmap(width, height, ImageQuality.getQuality().getConfig());
        } catch (OutOfMemoryError e) {
            Logger.error("BitmapUtils", label + ": out of memory at " + width + "x" + height);
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        // Setting the bounds to the whole bitmap is what stretches the drawable, and this also
        // changes the bounds of the caller's drawable object.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
