package com.quavafen.zainuddin.mz;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute holds, such as R.attr.colorPrimary; -1 when the theme has none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        return value.data;
    }

    /**
     * The style a theme attribute names, such as R.attr.toolbar_theme; 0 when the theme has none.
     */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The text colour of a theme style, the colour its toolbar draws with.
     */
    public static int resolveTheme(Context context, int themeRes) {
        TypedArray values = context.obtainStyledAttributes(themeRes, new int[] {android.R.attr.textColorPrimary});
        try {
            return values.getColor(0, 0xFFFFFFFF);
        } finally {
            values.recycle();
        }
    }

    /**
     * The colour of active controls for a theme's text colour: the colour, opaque.
     */
    public static int getPrimaryColor(int themeColor) {
        return themeColor | 0xFF000000;
    }

    /**
     * The colour of inactive controls: the primary colour, dimmed as secondary text is.
     */
    public static int getSecondaryColor(int themeColor, int primaryColor) {
        return (primaryColor & 0x00FFFFFF) | 0x8A000000;
    }
}
