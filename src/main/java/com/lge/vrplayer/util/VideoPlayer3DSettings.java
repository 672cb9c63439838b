package com.lge.vrplayer.util;

import android.app.Activity;
import android.content.res.TypedArray;

/**
 * Settings of the player's screens.
 */
public class VideoPlayer3DSettings {

    private VideoPlayer3DSettings() {
    }

    /**
     * The player runs stand-alone, on the platform action bar, when the activity's theme is not an
     * AppCompat theme; inside the gallery its screens use AppCompat themes and toolbars. The test is
     * the one AppCompatDelegate makes before it accepts a theme.
     */
    public static boolean isStandAlone(Activity activity) {
        TypedArray a = activity.obtainStyledAttributes(
                android.support.v7.appcompat.R.styleable.AppCompatTheme);
        boolean isAppCompat = a.hasValue(
                android.support.v7.appcompat.R.styleable.AppCompatTheme_windowActionBar);
        a.recycle();
        return !isAppCompat;
    }
}
