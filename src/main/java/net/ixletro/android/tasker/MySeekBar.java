/*
 * Extends SeekBar so a scene slider can start from an offset minimum, stand upright, and paint its
 * current value over the thumb. The bar itself still runs from 0 to getMax. myMin only shifts what
 * getValue returns and what onDraw prints. Text size is always indicatorPx times scale, and both
 * setters recompute it, so they can be called in either order. Every setter invalidates so the
 * next draw shows the change.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.SeekBar;

/**
 * A seek bar that can stand upright (Orientation.Port) and can draw its value, the bar position
 * plus its minimum, above the thumb.
 */
public class MySeekBar extends SeekBar {

    /**
     * Two entries, horizontal then vertical, indexed by the orientation's position.
     */
    private static final int[] orientationLabelIds = { R.string.scene_slider_horizontal, R.string.scene_slider_vertical };

    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double scale = 1.0;
    private int indicatorPx;
    private int myMin;
    private boolean showValues;

    public MySeekBar(Context context) {
        super(context);
        indicatorPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Land is a horizontal bar; Port turns it a quarter turn so the minimum is at the bottom.
     */
    public final void setOrientation(Orientation orientation) {
        // Rotation is a drawing transform only, so layout still measures and places the bar as if
        // it were horizontal.
        setRotation(orientation == Orientation.Port ? 270f : 0f);
    }

    public final void setScale(double scale) {
        this.scale = scale;
        // Recomputed from the stored pixel size. For example, 20 px at scale 1.5 gives 30 px text.
        indicatorPaint.setTextSize((float) (indicatorPx * scale));
        invalidate();
    }

    /**
     * The value the bar's position 0 stands for.
     */
    public final void setMyMin(int min) {
        myMin = min;
        invalidate();
    }

    /**
     * Pixels at scale 1; the shown size follows the scale.
     */
    public final void setIndicatorTextSize(int px) {
        indicatorPx = px;
        indicatorPaint.setTextSize((float) (px * scale));
        invalidate();
    }

    public final void setShowValues(boolean show) {
        showValues = show;
        invalidate();
    }

    /**
     * The value shown: bar position plus minimum.
     */
    public final int getValue() { return getProgress() + myMin; }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With a max of 0 the thumb position below would divide by zero, so no text is drawn then.
        if (showValues && getMax() > 0) {
            int left = getPaddingLeft();
            int span = getWidth() - left - getPaddingRight();
            // The thumb x is the padded track's start plus the progress fraction of its span.
            // Padding 10 on each side, width 220, max 100 and progress 25 put the text at 10 + 200
            // * 0.25 = 60.
            float x = left + span * (float) getProgress() / getMax();
            // Using the text size as the baseline y keeps the digits inside the top band of the
            // view.
            canvas.drawText(String.valueOf(getValue()), x, indicatorPaint.getTextSize(), indicatorPaint);
        }
    }

    /**
     * The orientation labels, in Orientation order.
     */
    public static String[] getOptionNames(Resources res) {
        return ResourceStrings.getStrings(res, orientationLabelIds);
    }
}
