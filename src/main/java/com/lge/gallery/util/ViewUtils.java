/*
 * Reports whether an activity's current configuration is landscape; a null activity counts as not
 * landscape.
 */
package com.lge.gallery.util;

import android.app.Activity;
import android.content.res.Configuration;

public class ViewUtils {

    public static boolean isLandscape(Activity act) {
        if (act != null &&
                act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        }
        return false;
    }

}
