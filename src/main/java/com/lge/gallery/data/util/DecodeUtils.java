/*
 * Decodes in-memory images in two passes: a bounds pass reads the size, a power-of-two sample size
 * is chosen against a target, then the pixels are decoded. For the length of the decode, a cancel
 * of the job is turned into BitmapFactory's cancel request. A second helper wraps a
 * BitmapRegionDecoder over the same kind of byte range.
 */
package com.lge.gallery.data.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.BitmapRegionDecoder;
import android.util.Log;

import com.lge.gallery.decoder.GalleryRegionDecoder;
import com.lge.gallery.util.ThreadPool.CancelListener;
import com.lge.gallery.util.ThreadPool.JobContext;

import java.io.IOException;

/**
 * Decodes encoded images held in memory, cancellable through the job's context.
 */
public class DecodeUtils {
    private static final String TAG = "DecodeUtils";

    public static Bitmap requestDecode(JobContext jc, byte[] bytes, Options options,
            int targetSize) {
        // Uses the whole array; a null array throws here on bytes.length.
        return requestDecode(jc, bytes, 0, bytes.length, options, targetSize);
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps the longer side at least
     * targetSize pixels. Null when the data cannot be decoded or the job is cancelled.
     */
    public static Bitmap requestDecode(JobContext jc, byte[] bytes, int offset, int length,
            final Options options, int targetSize) {
        // Installed before either pass, so a cancel during the bounds pass or the pixel pass asks
        // the decoder to stop. The caller's options object is changed throughout.
        jc.setCancelListener(new CancelListener() {
            @Override
            public void onCancel() {
                options.requestCancelDecode();
            }
        });
        try {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, offset, length, options);
            // A width or height of zero or less means the bounds pass found no image.
            if (options.mCancel || options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int longSide = Math.max(options.outWidth, options.outHeight);
            int sampleSize = 1;
            // For a 4000x3000 image and targetSize 1000: 4000/2 = 2000 and 4000/4 = 1000 pass,
            // 4000/8 = 500 fails, so the sample size is 4. A targetSize of zero or less keeps it
            // at 1.
            while (targetSize > 0 && longSide / (sampleSize * 2) >= targetSize) {
                sampleSize *= 2;
            }
            options.inSampleSize = sampleSize;
            // Must be reset, or the second call would again return bounds only.
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, offset, length, options);
            // A decode cancelled midway may still return a bitmap, so the cancel flag decides.
            return options.mCancel ? null : bitmap;
        } finally {
            // Removed on every path, so a later cancel of the job no longer reaches these options.
            jc.setCancelListener(null);
        }
    }

    /**
     * Null when the data is not an image the region decoder reads.
     */
    public static GalleryRegionDecoder requestCreateBitmapRegionDecoder(JobContext jc,
            byte[] bytes, int offset, int length, boolean shareable) {
        // Unparseable data throws IOException, which is logged and turned into null.
        try {
            return new GalleryRegionDecoder(
                    BitmapRegionDecoder.newInstance(bytes, offset, length, shareable));
        } catch (IOException e) {
            Log.w(TAG, "cannot create a region decoder", e);
            return null;
        }
    }
}
