/*
 * Wraps one video entry from the camera's file list as an item; it has a thumbnail but no large
 * image.
 */
package com.lge.gallery.data.osc;

import android.graphics.Bitmap;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.data.osc.connection.entry.FileEntry;
import com.lge.gallery.decoder.GalleryRegionDecoder;
import com.lge.gallery.util.ThreadPool.Job;

/**
 * A video held on the camera. Its only picture is the frame the camera gives as its thumbnail.
 */
public class OscVideo extends OscMediaItem {
    /**
     * Passed to OscImageCacheRequest in place of the caller's type.
     */
    private static final int TYPE_MICROTHUMBNAIL = 2;

    private final GalleryApp mApplication;

    public OscVideo(Path path, GalleryApp application, FileEntry entry) {
        super(path, application.getAndroidContext());
        mApplication = application;
        loadFromEntry(entry);
    }

    @Override
    public int getMediaType() {
        return MEDIA_TYPE_VIDEO;
    }

    @Override
    public String getMimeType() {
        return "video/mp4";
    }

    /**
     * Every size is decoded from the camera's thumbnail of the video.
     */
    @Override
    public Job<Bitmap> requestImage(int type) {
        // The caller's type is ignored, so every size uses one request type for this path.
        return new OscImageCacheRequest(mApplication, mPath, TYPE_MICROTHUMBNAIL, uri);
    }

    @Override
    public Job<GalleryRegionDecoder> requestLargeImage() {
        // Callers must treat null as meaning this item has no tiled view.
        return null;
    }
}
