package com.ixlevan.makasarradios;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it shows no ad and leaves the ad container
 * empty and hidden.
 */
public class AdLoader {

    /** Loads the content ad into the container: here, empties the container and hides it. */
    public static void load(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** Lets the next load fetch a new ad; the stand-in keeps none. */
    public static void refresh() {
    }
}
