/*
 * Only defines ImageData, which holds an offset and a length into a byte array so that a slice of
 * a buffer can stand for one encoded image.
 */
package com.lge.gallery.data.cache;

/**
 * Holds the encoded image data kept by the {@link ImageCacheService}.
 */
public class ImageDataPool {
    private static final String TAG = "ImageDataPool";

    /**
     * A range of a byte array holding an encoded image.
     */
    public static class ImageData {
        public byte[] mData;
        public int mOffset;
        public int mLength;

        public ImageData(byte[] data, int offset, int length) {
            mData = data;
            mOffset = offset;
            mLength = length;
        }
    }
}
