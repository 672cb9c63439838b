package com.lge.gallery.data.util;

/**
 * A pool of reusable bitmaps of one size, holding at most capacity of them.
 */
public class BitmapPool {
    private static final String TAG = "BitmapPool";

    private final int mWidth;
    private final int mHeight;
    private final int mCapacity;

    public BitmapPool(int width, int height, int capacity) {
        mWidth = width;
        mHeight = height;
        mCapacity = capacity;
    }
}
