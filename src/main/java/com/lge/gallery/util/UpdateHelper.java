/*
 * Lets a caller route each new value through update() and then ask isUpdated() whether any
 * assignment changed something.
 */
package com.lge.gallery.util;

import com.lge.gallery.common.Utils;

/**
 * Assigns new field values and remembers whether any of them differed from the old one.
 */
public class UpdateHelper {
    private static final String TAG = "UpdateHelper";

    private boolean mUpdated;

    /**
     * Returns the new value either way, so a caller writes field = helper.update(field, newValue).
     */
    public <T> T update(T original, T update) {
        if (!Utils.equals(original, update)) {
            // Once set, the flag is never cleared.
            mUpdated = true;
        }
        return update;
    }

    public boolean isUpdated() {
        return mUpdated;
    }
}
