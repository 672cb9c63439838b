/*
 * Decides from a MIME type whether an image can be handed to the region decoder.
 */
package com.lge.gallery.common;

/**
 * Bitmap helpers.
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    /**
     * BitmapRegionDecoder reads JPEG, PNG and WebP.
     */
    public static boolean isSupportedByRegionDecoder(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        // A null type has already returned false, so toLowerCase never sees null; lowercasing lets
        // "IMAGE/PNG" match, and "image/jpg" is accepted alongside "image/jpeg".
        mimeType = mimeType.toLowerCase();
        return mimeType.equals("image/jpeg") || mimeType.equals("image/jpg")
                || mimeType.equals("image/png") || mimeType.equals("image/webp");
    }
}
