package com.TorriDor.music;

import android.content.Context;
import android.content.res.Resources;

/** Titles of the app's activities, as shown to the user. */
public final class AppLabels {

    private AppLabels() {
    }

    /**
     * The string "<class>_activity_title" of the class at that index of activity_000_classes;
     * the application label for -1 or an index outside the array.
     */
    public static String getActivityTitle(Context context, int index) {
        Resources resources = context.getResources();
        String[] classes = resources.getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            int id = resources.getIdentifier(classes[index] + "_activity_title", "string",
                    context.getPackageName());
            if (id != 0)
                return resources.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
