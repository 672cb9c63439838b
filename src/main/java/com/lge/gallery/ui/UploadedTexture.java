/*
 * The base for textures whose content is a bitmap from onGetBitmap. updateContent loads it once,
 * recording its width and height and marking the texture loaded. A static counter shared by all
 * textures caps loads: resetUploadLimit starts a new count, and uploadLimitReached tells when the
 * count has run past the cap.
 */
package com.lge.gallery.ui;

import android.graphics.Bitmap;

import com.lge.gallery.gl.BasicTexture;

/**
 * Part of the GL renderer stand-in (see GLCanvasImpl): a texture whose content comes from a
 * bitmap. Loading takes the bitmap's size; no pixels reach GL. At most UPLOAD_LIMIT textures load
 * per frame; the root view asks for another frame when the limit was reached.
 */
public abstract class UploadedTexture extends BasicTexture {

    private static final int UPLOAD_LIMIT = 100;
    private static int sUploadedCount;

    /** The bitmap to show, or null when there is none (yet). */
    protected abstract Bitmap onGetBitmap();

    public static void resetUploadLimit() {
        sUploadedCount = 0;
    }

    public static boolean uploadLimitReached() {
        // This pairs with the <= test in updateContent. Loads are allowed while the count is 0 to
        // 100, so 101 loads fit before this returns true.
        return sUploadedCount > UPLOAD_LIMIT;
    }

    /** Loads the content if needed; returns whether it is loaded. */
    boolean updateContent() {
        if (!mLoaded && sUploadedCount <= UPLOAD_LIMIT) {
            Bitmap bitmap = onGetBitmap();
            // A null bitmap leaves the texture unloaded and uncounted, so it is tried again on the
            // next call.
            if (bitmap != null) {
                mWidth = bitmap.getWidth();
                mHeight = bitmap.getHeight();
                mLoaded = true;
                sUploadedCount++;
            }
        }
        return mLoaded;
    }
}
