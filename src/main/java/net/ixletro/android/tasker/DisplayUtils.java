/*
 * Converts dp to whole pixels using the system resources' density, rounding to the nearest pixel:
 * 10 dp at density 2.75 is 27.5, which rounds to 28.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Screen unit conversions, using the system display metrics.
 */
public final class DisplayUtils {

    private DisplayUtils() {}

    public static int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics()));
    }
}
