/*
 * Answers which platform level is running from Build.VERSION.SDK_INT, and wraps two view setters
 * that depend on that level.
 */
package net.ixletro.android.tasker;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.Spinner;

/**
 * Platform-level checks and the view calls that depend on them.
 */
public final class ApiCompat {

    private ApiCompat() {}

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Width in pixels, or a ViewGroup.LayoutParams constant such as -1 (match parent). */
    public static void setDropDownWidth(Spinner spinner, int width) {
        // Spinner.setDropDownWidth exists on the platform from API 16, the level
        // isJellyBeanOrLater tests.
        spinner.setDropDownWidth(width);
    }

    public static void setBackground(View view, Drawable drawable) {
        // View.setBackground likewise exists from API 16.
        view.setBackground(drawable);
    }
}
