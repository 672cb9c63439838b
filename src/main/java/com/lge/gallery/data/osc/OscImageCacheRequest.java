/*
 * Decodes images for items stored on a camera reached through OscController. Target type 2 fetches
 * a micro thumbnail directly from the camera. Types 1 and 3 decode the full file, which
 * getOscImageCache first looks up in ImageCacheService by item path and device id, and otherwise
 * downloads and stores there. Controller exceptions are logged and lead to a null bitmap, as does
 * any other target type.
 */
package com.lge.gallery.data.osc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.cache.ImageCacheRequest;
import com.lge.gallery.data.cache.ImageCacheService;
import com.lge.gallery.data.cache.ImageDataPool;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.data.osc.connection.OscController;
import com.lge.gallery.data.osc.connection.OscException;
import com.lge.gallery.data.osc.connection.OscIOException;
import com.lge.gallery.data.util.DecodeUtils;
import com.lge.gallery.util.OscUtils;
import com.lge.gallery.util.ThreadPool;

public class OscImageCacheRequest extends ImageCacheRequest {

    private static final String TAG = "OscImageCacheRequest";

    private String mUri;

    public OscImageCacheRequest(GalleryApp application, Path path, int type, String uri) {
        // The superclass receives a target size derived from the constructor's type, while
        // onDecodeOriginal derives its own from targetType.
        super(application, path, type, MediaItem.getTargetSize(type), MediaItem.MEDIA_TYPE_IMAGE);
        mUri = uri;
    }

    @Override
    public Bitmap onDecodeOriginal(ThreadPool.JobContext jc, final int targetType) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Every target type is decoded in ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = null;
        int targetSize = MediaItem.getTargetSize(targetType);
        switch (targetType) {
            case 2:
                // Micro thumbnail is requested from the camera directly.
                byte[] data = null;
                try {
                    OscController oscController = OscController.getInstance(mApplication.getAndroidContext());
                    data = oscController.getFileThumbnail(mUri, 512);
                } catch (OscException e) {
                    Log.w(TAG, "Failed to get osc micro thumbnail.", e);
                } catch (OscIOException e) {
                    Log.w(TAG, "Failed to get osc micro thumbnail.", e);
                }
                // If the fetch failed, data is still null, so nothing is decoded and null is
                // returned.
                if (data != null) {
                    bitmap = DecodeUtils.requestDecode(jc, data, options, targetSize);
                }
                break;
            case 1:
            case 3:
                // Types 1 and 3 share one cached full image and decode it at their own target
                // sizes.
                ImageDataPool.ImageData imageData = getOscImageCache();
                if (imageData != null) {
                    // Only the mOffset..mLength slice of mData is decoded; freshly downloaded data
                    // uses offset 0 and its full length.
                    bitmap = DecodeUtils.requestDecode(jc, imageData.mData,
                            imageData.mOffset, imageData.mLength, options, targetSize);
                }
                break;
            default:
                // Do nothing.
        }
        return bitmap;
    }

    private ImageDataPool.ImageData getOscImageCache() {
        // The device id is part of the cache key, so the same path from a different device id
        // misses the cache.
        String cameraId = OscUtils.getDeviceId();
        ImageCacheService imageCacheService = mApplication.getImageCacheService();
        ImageDataPool.ImageData imageData = imageCacheService.getOscImageData(mPath.toString(), cameraId);
        if (imageData == null) {
            byte[] data = null;
            try {
                OscController oscController = OscController.getInstance(mApplication.getAndroidContext());
                Log.d(TAG, "getOscImageCache, start getFile, uri:" + mUri);
                long startTime = SystemClock.uptimeMillis();
                // Downloads the whole file in one blocking call; the elapsed time is only logged.
                data = oscController.getFile(mUri);
                long elapsedTime = SystemClock.uptimeMillis() - startTime;
                Log.d(TAG, "getOscImageCache, end getFile, uri:" + mUri + ", time:" + elapsedTime);

            } catch (OscException e) {
                Log.w(TAG, "Failed to get osc image.", e);
            } catch (OscIOException e) {
                Log.w(TAG, "Failed to get osc image.", e);
            }
            // Only successful downloads are stored. Nothing is cached after a failure, so the next
            // request tries the download again.
            if (data != null) {
                imageCacheService.putOscImageData(mPath.toString(), cameraId, data);
                imageData = new ImageDataPool.ImageData(data, 0, data.length);
            }
        }
        return imageData;
    }
}
