package com.ixlevan.makasarradios;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of a theme, for the controls drawn on the toolbar. */
public class ThemeUtils {

    /** The resource a theme attribute of the context refers to, or 0 when it is unset. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    /** The context with the given theme laid over its own. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour, readable on the theme's background. */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's accent colour, or baseColor when the theme has none. */
    public static int getHighlightColor(Context themed, int baseColor) {
        return getColor(themed, R.attr.colorAccent, baseColor);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray array = themed.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
