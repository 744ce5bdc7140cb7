/*
 * Helpers that read colours and resources out of a Context's theme. Wrap a context in
 * getThemedContext first to read values from another theme.
 */
package com.welbera.terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public class ThemeUtils {

    /** The resource a theme attribute points to; 0 when unset. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows attribute references through to the final resource. A failed
        // resolve returns 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context themed) {
        return textColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /**
     * Falls back to activeColor when the theme has no textColorSecondary, so inactive items then
     * look active.
     */
    public static int getInactiveColor(Context themed, int activeColor) {
        return textColor(themed, android.R.attr.textColorSecondary, activeColor);
    }

    private static int textColor(Context themed, int attr, int fallback) {
        // Asks for one attribute, so its value sits at index 0. fallback is returned when the
        // attribute is not set.
        TypedArray array = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            // A TypedArray must be recycled after use; finally does this even when getColor
            // throws.
            array.recycle();
        }
    }

    /** The colour a theme attribute resolves to. */
    public static int getAttrColor(Context context, int attr) {
        // Falls back to 0, which is fully transparent, when the attribute is not set.
        return textColor(context, attr, 0);
    }
}
