/*
 * Spherical metadata for video, where checkValid makes is360 mirror isSpherical; loadFromCursor
 * leaves every field as it was.
 */
package com.lge.gallery.data.core.parser.common;

import android.database.Cursor;

public class SphericalVideoMetadata extends SphericalMetadata {
    private static final String TAG = "VideoMetadata";

    public boolean isSpherical = false;
    public boolean isStitched = false;

    @Override
    public void loadFromCursor(Cursor cursor) {
    }

    @Override
    public void checkValid() {
        // isStitched plays no part in the result.
        is360 = isSpherical;
    }

    @Override
    public SphericalMetadata getDefaultMetadata() {
        return new SphericalVideoMetadata();
    }

    @Override
    public String dump() {
        return "";
    }
}
