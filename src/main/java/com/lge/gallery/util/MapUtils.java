/*
 * Validates latitude and longitude pairs.
 */
package com.lge.gallery.util;

/**
 * Helpers for map coordinates.
 */
public class MapUtils {
    private static final String TAG = "MapUtils";

    /**
     * (0, 0) is what a file without a location reports, so it counts as no location.
     */
    public static boolean isValidLocation(double latitude, double longitude) {
        // Both values zero is rejected, and so is anything out of range: (91, 10) and (10, -181)
        // fail, (-90, 180) passes, and NaN fails the range tests.
        return (latitude != 0 || longitude != 0)
                && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }
}
