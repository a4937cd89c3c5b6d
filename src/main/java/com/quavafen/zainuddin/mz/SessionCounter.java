package com.quavafen.zainuddin.mz;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Finds a screen among the sections of the parent screen (R.array.activity_000_sections) and
 * names it by its activity title.
 */
public final class SessionCounter {

    private SessionCounter() {
    }

    public static int getSessionIndex(Context context) {
        return getSessionIndex(context, context.getClass().getName());
    }

    /**
     * The index of the screen class among the sections; -1 when it is not one.
     */
    public static int getSessionIndex(Context context, String activityClassName) {
        String[] sections = context.getResources().getStringArray(R.array.activity_000_sections);
        return Arrays.asList(sections).indexOf(activityClassName);
    }

    /**
     * The title of the section at index, or the app name when there is none.
     */
    public static String getSessionLabel(Context context, int index) {
        String[] sections = context.getResources().getStringArray(R.array.activity_000_sections);
        if (index >= 0 && index < sections.length) {
            PackageManager packageManager = context.getPackageManager();
            try {
                return packageManager.getActivityInfo(new ComponentName(context.getPackageName(), sections[index]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls through to the app name.
            }
        }
        return context.getString(R.string.app_name);
    }
}
