package com.quavafen.zainuddin.mz;

import android.content.Context;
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
}
