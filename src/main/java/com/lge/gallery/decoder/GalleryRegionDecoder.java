/*
 * Wraps a BitmapRegionDecoder, passing its size through and turning runtime failures of region
 * decoding into a null bitmap.
 */
package com.lge.gallery.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.util.Log;

/**
 * Decodes rectangles of a large image through {@link BitmapRegionDecoder}.
 */
public class GalleryRegionDecoder {
    private static final String TAG = "GalleryRegionDecoder";

    private final BitmapRegionDecoder mDecoder;

    public GalleryRegionDecoder(BitmapRegionDecoder decoder) {
        mDecoder = decoder;
    }

    public int getWidth() {
        return mDecoder.getWidth();
    }

    public int getHeight() {
        return mDecoder.getHeight();
    }

    /**
     * Null when the region cannot be decoded.
     */
    public Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
        // BitmapRegionDecoder throws IllegalArgumentException for a rectangle outside the image.
        // That and any other runtime error is logged with the rectangle and returned as null, so
        // callers must check for null.
        try {
            return mDecoder.decodeRegion(rect, options);
        } catch (RuntimeException e) {
            Log.w(TAG, "decodeRegion failed: " + rect, e);
            return null;
        }
    }
}
