/*
 * Plans and applies the downscaling of panorama images. Both createDecodingOptions overloads read
 * only the image bounds from a path or a stream. They pick a power-of-two inSampleSize through
 * computeSampleSizeWithPixels and return options ready for a full decode. getScaledBitmap instead
 * resizes a bitmap that is already decoded, to a fixed longest side.
 */
package com.lge.gallery.vr.viewer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;

public class PanoramaViewerUtils {

    private static final String TAG = PanoramaViewerUtils.class.getSimpleName();

    public final static String KEY_USE_FAKE_MODE = "force_360_mode";
    public static final boolean USE_PIXELS_MODE = false;

    public static final BitmapFactory.Options createDecodingOptions(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With maxSize of zero or less, the bounds pass is skipped and the image decodes at full
        // resolution.
        options.inSampleSize = 1;
        if (maxSize > 0) {
            // read the bounds first to pick a sample size
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = computeSampleSizeWithPixels(options.outWidth, options.outHeight, maxSize);
        }
        // This must be reset to false, or a decode with these options would again return only the
        // bounds and no pixels.
        options.inJustDecodeBounds = false;
        options.inPreferQualityOverSpeed = true;
        Log.d(TAG, options.outWidth + "x" + options.outHeight + ", " + options.inSampleSize);
        return options;
    }

    public static BitmapFactory.Options createDecodingOptions(InputStream is, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        if (maxSize > 0) {
            // read the bounds first to pick a sample size
            options.inJustDecodeBounds = true;
            // The bounds pass reads from is, so the later full decode needs a stream that starts
            // at the image again.
            BitmapFactory.decodeStream(is, null, options);
            options.inSampleSize = computeSampleSizeWithPixels(options.outWidth, options.outHeight, maxSize);
        }
        options.inJustDecodeBounds = false;
        options.inPreferQualityOverSpeed = true;
        Log.d(TAG, options.outWidth + "x" + options.outHeight + ", " + options.inSampleSize);
        return options;
    }

    /**
     * Doubles the sample size until the longer side fits in the side of a square of maxSize pixels.
     */
    public static int computeSampleSizeWithPixels(int width, int height, int maxSize) {
        int sampleSize = 1;
        // Here maxSize is a pixel count, and its square root is used as the side length. For
        // example, maxSize 4,000,000 gives side 2000. For a 5000x2500 image, 5000 > 2000 gives 2
        // (side 4000), then 5000 > 4000 gives 4 (side 8000), and the loop stops. The decoded
        // longest side is then 1250.
        if (maxSize > 0) {
            int pixelsSize = Math.max(width, height);
            for (int side = (int) Math.sqrt(maxSize); pixelsSize > side; side *= 2) {
                sampleSize *= 2;
            }
            Log.d(TAG, "Compute sample size : " + sampleSize);
        }
        return sampleSize;
    }

    public static Bitmap getScaledBitmap(Bitmap bitmap, int maxSize) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Here maxSize is a side length, not a pixel count. For a 4000x2000 bitmap and maxSize
        // 2048, the result is 2048x1024. A square goes to the else branch and becomes maxSize by
        // maxSize. A bitmap with both sides below maxSize is returned unchanged.
        if (w >= maxSize || h >= maxSize) {
            int targetWidth;
            int targetHeight;
            if (w > h) {
                targetWidth = maxSize;
                targetHeight = (int) ((float) maxSize * h / w);
            } else {
                targetWidth = (int) ((float) maxSize * w / h);
                targetHeight = maxSize;
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        }
        return bitmap;
    }
}
