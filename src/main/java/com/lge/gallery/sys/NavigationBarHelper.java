/*
 * Reads the platform's navigation_bar_height dimension by name at run time and returns it in
 * pixels.
 */
package com.lge.gallery.sys;

import android.content.Context;
import android.content.res.Resources;

/**
 * Reads the system navigation bar's size.
 */
public class NavigationBarHelper {
    private static final String TAG = "NavigationBarHelper";

    /**
     * The height of the navigation bar, 0 when the system has none.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when the resource does not exist, and the next line turns that
        // into a height of 0.
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
