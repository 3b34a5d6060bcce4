package com.ixlevan.makasarradios;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names a station for the share text. A station is known by the string resource its manifest entry
 * takes its label from (the app's label for a context that isn't a station).
 */
public class StationInfo {

    /** The id of the station the context shows. */
    public static int getStationId(Context context) {
        if (context instanceof Activity) {
            try {
                int labelRes = context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).labelRes;
                if (labelRes != 0)
                    return labelRes;
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label.
            }
        }
        return context.getApplicationInfo().labelRes;
    }

    /** The display name of the station with that id; the app's name for an unknown id. */
    public static String getName(Context context, int id) {
        if (id > 0)
            return context.getString(id);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
