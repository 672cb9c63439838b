/*
 * Takes a bitmap size and a capacity, but its constructor stores nothing.
 */
package com.lge.gallery.data.util;

/**
 * A pool of reusable bitmaps of one size, holding at most capacity of them. Nothing takes
 * bitmaps from it yet, so it keeps none.
 */
public class BitmapPool {
    private static final String TAG = "BitmapPool";

    public BitmapPool(int width, int height, int capacity) {
    }
}
