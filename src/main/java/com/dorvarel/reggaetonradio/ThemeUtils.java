package com.dorvarel.reggaetonradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Gives the resource id that the current theme assigns to attr, or 0 when it assigns none.
     */
    public static int resolveThemeResId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A theme is dark when its primary text colour is light.
     */
    public static boolean isDarkTheme(final Context context, final int themeResId) {
        final TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.textColorPrimary});
        final int textColor = a.getColor(0, Color.BLACK);
        a.recycle();
        return isLight(textColor);
    }

    public static int getDefaultTextColor(final boolean darkTheme) {
        return darkTheme ? Color.WHITE : 0xDE000000;
    }

    /**
     * Blends an accent that would vanish on the theme's background halfway to white (dark
     * themes) or black (light themes); a readable accent is returned as it is.
     */
    public static int adjustAccentColor(final boolean darkTheme, final int color) {
        if (darkTheme == isLight(color)) {
            return color;
        }
        final int target = darkTheme ? 255 : 0;
        return Color.argb(Color.alpha(color), (Color.red(color) + target) / 2,
                          (Color.green(color) + target) / 2, (Color.blue(color) + target) / 2);
    }

    private static boolean isLight(final int color) {
        return ((0.299 * Color.red(color)) + (0.587 * Color.green(color)) + (0.114 * Color.blue(color))) > 127;
    }
}
