/*
 * A ThreadPool job that decodes one item's bitmap: run simply hands its job context and the stored
 * type to the subclass's onDecodeOriginal. The application and the path are protected so the
 * subclass can find the item and reach the app's services while it decodes.
 */
package com.lge.gallery.data.cache;

import android.graphics.Bitmap;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.util.ThreadPool.Job;
import com.lge.gallery.util.ThreadPool.JobContext;

/**
 * A job decoding the image of one item at one of the sizes of
 * {@link com.lge.gallery.data.core.MediaItem#getTargetSize(int)}. The subclass decodes the
 * original at the requested type; the target size and media type describe the request.
 */
public abstract class ImageCacheRequest implements Job<Bitmap> {
    private static final String TAG = "ImageCacheRequest";

    protected GalleryApp mApplication;
    protected Path mPath;
    private final int mType;

    public ImageCacheRequest(GalleryApp application, Path path, int type, int targetSize,
            int mediaType) {
        mApplication = application;
        mPath = path;
        mType = type;
    }

    @Override
    public Bitmap run(JobContext jc) {
        return onDecodeOriginal(jc, mType);
    }

    public abstract Bitmap onDecodeOriginal(JobContext jc, int type);
}
