package com.mivorio.dev842139.app994095;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads the colours the audio pages tint their controls with from the app theme.
 */
public class ThemeUtils {

    private static final int[] TEXT_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    /** The resource a theme attribute points to, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** {textColorPrimary, textColorSecondary} of a theme; the getters below recycle it. */
    public static TypedArray getThemedAttributes(Context context, int themeRes) {
        return context.obtainStyledAttributes(themeRes, TEXT_COLORS);
    }

    public static int getPrimaryColor(TypedArray colors) {
        int color = colors.getColor(0, 0);
        colors.recycle();
        return color;
    }

    public static int getSecondaryTextColor(TypedArray colors, int fallback) {
        int color = colors.getColor(1, fallback);
        colors.recycle();
        return color;
    }

    /** The colour a theme attribute gives, or 0 when the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }
}
