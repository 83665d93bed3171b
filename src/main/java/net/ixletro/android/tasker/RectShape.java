/*
 * Keeps a fill colour and an outline colour and paints them into a new bitmap of the requested
 * size. The whole area is filled first, then the outline is stroked over its edges at a width
 * scaled by screen density.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A rectangle filled with one colour and outlined with another.
 */
public class RectShape extends ShapeSpec {

    public static final int DEFAULT_FILL = 0xFF808080;
    public static final int DEFAULT_STROKE = 0xFF000000;

    /**
     * Outline width in dp.
     */
    private static final int STROKE_DP = 2;

    /**
     * A new shape draws with the two public defaults until the setters change them.
     */
    private int fillColor = DEFAULT_FILL;
    private int strokeColor = DEFAULT_STROKE;

    public RectShape() {
        super(ShapeType.Rect);
    }

    public final int getFillColor() { return fillColor; }

    public final void setFillColor(int color) { fillColor = color; }

    public final int getStrokeColor() { return strokeColor; }

    public final void setStrokeColor(int color) { strokeColor = color; }

    /**
     * Draws the rectangle at the given size; null when the size is empty or memory runs out.
     */
    public final Bitmap render(Context context, int width, int height, ImageQuality quality) {
        // createBitmap rejects a zero or negative size, so null is returned before it is called.
        if (width <= 0 || height <= 0) return null;
        Bitmap bitmap;
        try {
            // The bitmap config comes from quality; running out of memory here gives null instead
            // of ending the app.
            bitmap = Bitmap.createBitmap(width, height, quality.getConfig());
        } catch (OutOfMemoryError e) {
            Logger.error("RectShape", "render " + width + "x" + height + ": out of memory");
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        // The fill is drawn before the outline so the outline paints over the fill's edge.
        canvas.drawRect(0, 0, width, height, paint);
        // Example: density 1.5 gives 3 px; density 0.375 gives 0.75, raised to 1 so the outline
        // never vanishes.
        float stroke = Math.max(1f, STROKE_DP * context.getResources().getDisplayMetrics().density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(strokeColor);
        // The outline is drawn inside the bitmap: its centre line is half a width in from the edge.
        float half = stroke / 2f;
        // With a 3 px stroke on a 100 x 50 bitmap, the rectangle runs from 1.5 to 98.5 across and
        // 1.5 to 48.5 down, so the whole stroke width stays visible.
        canvas.drawRect(half, half, width - half, height - half, paint);
        return bitmap;
    }

    /**
     * A rectangle has no named choices of its own.
     */
    public static String[] getOptionNames(Resources res) {
        return null;
    }
}
