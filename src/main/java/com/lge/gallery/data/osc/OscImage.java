/*
 * Wraps one JPEG entry from the camera's file list as an item. Thumbnails go through
 * OscImageCacheRequest with the requested type and the file uri. The large image downloads the
 * whole file and opens a region decoder over it.
 */
package com.lge.gallery.data.osc;

import android.graphics.Bitmap;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.data.osc.connection.OscController;
import com.lge.gallery.data.osc.connection.OscException;
import com.lge.gallery.data.osc.connection.OscIOException;
import com.lge.gallery.data.osc.connection.entry.FileEntry;
import com.lge.gallery.data.util.DecodeUtils;
import com.lge.gallery.decoder.GalleryRegionDecoder;
import com.lge.gallery.util.ThreadPool.Job;
import com.lge.gallery.util.ThreadPool.JobContext;

/**
 * A JPEG held on the camera. Its bitmaps are decoded from the camera's thumbnail or from the
 * whole file.
 */
public class OscImage extends OscMediaItem {
    private final GalleryApp mApplication;

    public OscImage(Path path, GalleryApp application, FileEntry entry) {
        super(path, application.getAndroidContext());
        mApplication = application;
        loadFromEntry(entry);
    }

    @Override
    public int getMediaType() {
        return MEDIA_TYPE_IMAGE;
    }

    @Override
    public String getMimeType() {
        return "image/jpeg";
    }

    @Override
    public Job<Bitmap> requestImage(int type) {
        // The requested type is passed through unchanged, so each size gets its own request.
        return new OscImageCacheRequest(mApplication, mPath, type, uri);
    }

    @Override
    public Job<GalleryRegionDecoder> requestLargeImage() {
        return new Job<GalleryRegionDecoder>() {
            @Override
            public GalleryRegionDecoder run(JobContext jc) {
                try {
                    // The whole file is held in memory before decoding. A camera error or an
                    // unreachable camera yields a null decoder, which callers must handle.
                    byte[] data = OscController.getInstance(mContext).getFile(uri);
                    return DecodeUtils.requestCreateBitmapRegionDecoder(jc, data, 0, data.length,
                            false);
                } catch (OscException e) {
                    return null;
                } catch (OscIOException e) {
                    return null;
                }
            }
        };
    }
}
