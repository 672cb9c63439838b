/*
 * Thin reader over an Intent that returns typed extras with fallbacks. Each getter checks hasExtra
 * first and returns its default when the key is absent. The defaults are -1 for ints, null for
 * strings, false for booleans, or the value the caller passes.
 */
package com.lge.vrplayer;

import android.content.Intent;
import android.net.Uri;

public class IntentData {
    private Intent mIntent;

    public IntentData(Intent intent) {
        // A non-null intent is required, since every getter dereferences it.
        mIntent = intent;
    }

    public Uri getData() {
        return mIntent.getData();
    }

    public int getIntExtra(String key) {
        int value = -1;
        if (mIntent.hasExtra(key)) {
            // hasExtra is true even when the stored value has another type; getIntExtra then
            // returns the default as well.
            value = mIntent.getIntExtra(key, -1);
        }
        return value;
    }

    public int getIntExtra(String key, int defaultVal) {
        int value = defaultVal;
        if (mIntent.hasExtra(key)) {
            value = mIntent.getIntExtra(key, defaultVal);
        }
        return value;
    }

    public String getStringExtra(String key) {
        String value = null;
        if (mIntent.hasExtra(key)) {
            value = mIntent.getStringExtra(key);
        }
        return value;
    }

    public boolean getBooleanExtra(String key) {
        boolean value = false;
        if (mIntent.hasExtra(key)) {
            value = mIntent.getBooleanExtra(key, false);
        }
        return value;
    }

    public boolean getBooleanExtra(String key, boolean defaultVal) {
        boolean value = defaultVal;
        if (mIntent.hasExtra(key)) {
            value = mIntent.getBooleanExtra(key, defaultVal);
        }
        return value;
    }

    public long getLongExtra(String key, long defaultVal) {
        long value = defaultVal;
        if (mIntent.hasExtra(key)) {
            value = mIntent.getLongExtra(key, defaultVal);
        }
        return value;
    }
}
