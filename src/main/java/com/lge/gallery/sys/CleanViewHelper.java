/*
 * Holds static helpers that edit a view's system UI flags; showNavigationBar brings the navigation
 * bar back by clearing the hide and sticky immersive bits while keeping every other flag as it
 * was.
 */
package com.lge.gallery.sys;

import android.view.View;

/**
 * Shows and hides the system bars over a full-screen view.
 */
public class CleanViewHelper {
    private static final String TAG = "CleanViewHelper";

    /**
     * Clears the flags that hide the navigation bar.
     */
    public static void showNavigationBar(View view) {
        // A null view is ignored instead of failing.
        if (view == null) {
            return;
        }
        view.setSystemUiVisibility(view.getSystemUiVisibility()
                & ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
    }
}
