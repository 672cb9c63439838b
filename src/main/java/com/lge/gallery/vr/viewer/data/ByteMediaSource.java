package com.lge.gallery.vr.viewer.data;

import android.annotation.TargetApi;
import android.media.MediaDataSource;

import java.io.IOException;

/**
 * Serves media from a byte array held in memory. MediaDataSource needs API 23.
 */
@TargetApi(23)
public class ByteMediaSource extends MediaDataSource {

    private byte[] mByteSource;

    public ByteMediaSource(byte[] src) {
        mByteSource = src;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // Reads are cut at the end of the array: length 100, position 90 and size 20 give 10
        // bytes. Size 0 gives 0, and a position at or past the end gives -1.
        int ret = (size == 0) ? 0 : ((position >= getSize()) ? -1
                : (((int) position + size > getSize()) ? (int) (getSize() - position) : size));
        if (size != 0 && position < getSize()) {
            System.arraycopy(mByteSource, (int) position, buffer, offset, ret);
        }
        return ret;
    }

    @Override
    public long getSize() throws IOException {
        return mByteSource.length;
    }

    @Override
    public void close() throws IOException {

    }
}
