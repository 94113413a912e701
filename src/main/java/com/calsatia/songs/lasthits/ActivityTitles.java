package com.calsatia.songs.lasthits;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the activity at index in activity_000_classes, or the app's label for an index
     * outside it.
     */
    public static String get(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            try {
                return packageManager.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + classNames[index]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
