/*
 * An immutable record that pairs a decoded bitmap with its grid cell and sample level, as produced
 * by TileProvider.getTile and read back through the getters.
 */
package com.lge.gallery.vr.viewer.data;

import android.graphics.Bitmap;

/**
 * One decoded tile of a panorama. The offsets are tile indices (column, and row counted from the
 * top of the image), and the level is the sample size it was decoded at. The bitmap stays
 * unrecycled, because it is uploaded again after every pause.
 */
public class Tile {
    /**
     * Shared with the provider, not copied; BitmapTileProvider may pass its whole source bitmap
     * here.
     */
    private final Bitmap mBitmap;
    private final int mHorizontalOffset;
    private final int mVerticalOffset;
    private final int mLevel;

    /**
     * width and height are the bitmap's own size; the bitmap is what gets uploaded.
     */
    public Tile(Bitmap bitmap, int x, int y, int width, int height, int level) {
        mBitmap = bitmap;
        mHorizontalOffset = x;
        mVerticalOffset = y;
        mLevel = level;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getHorizontalOffset() {
        return mHorizontalOffset;
    }

    public int getVerticalOffset() {
        return mVerticalOffset;
    }

    public int getLevel() {
        return mLevel;
    }
}
