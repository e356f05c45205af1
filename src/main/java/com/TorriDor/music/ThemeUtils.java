package com.TorriDor.music;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and themes from the current theme's attributes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme resource an attribute refers to, 0 when the attribute is unset. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour (the default colour of its state list). */
    public static int getTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            ColorStateList colors = a.getColorStateList(0);
            return colors != null ? colors.getDefaultColor() : Color.BLACK;
        } finally {
            a.recycle();
        }
    }

    /** The colour with its alpha scaled by the theme's disabledAlpha (0.5 when unset). */
    public static int getInactiveColor(Context context, int color) {
        float alpha = 0.5f;
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                && value.type == TypedValue.TYPE_FLOAT)
            alpha = value.getFloat();
        int newAlpha = Math.round(Color.alpha(color) * alpha);
        return (color & 0x00FFFFFF) | (newAlpha << 24);
    }

    /** The colour an attribute gives in the theme, 0 when unset. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
