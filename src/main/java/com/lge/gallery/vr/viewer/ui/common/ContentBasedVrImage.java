/*
 * Spherical image read from a MediaItem. AbstractVrImage drives loading and drawing, and this
 * class only supplies the loader job, which picks a tile source from the item's MIME type.
 */
package com.lge.gallery.vr.viewer.ui.common;

import android.util.Log;

import com.lge.gallery.common.BitmapUtils;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.parser.common.SphericalMetadata;
import com.lge.gallery.util.ThreadPool;
import com.lge.gallery.vr.viewer.data.BitmapTileProvider;
import com.lge.gallery.vr.viewer.data.RegionalTileProvider;
import com.lge.gallery.vr.viewer.data.TileProvider;

public class ContentBasedVrImage extends AbstractVrImage {
    private static final String TAG = "ContentBasedVrImage";
    private final MediaItem mMediaItem;

    class MyTextureLoader extends TiledTextureLoader {
        public MyTextureLoader (float radius) {
            super(ContentBasedVrImage.this, radius);
        }

        /**
         * Formats the region decoder supports are read region by region. Others are decoded as a
         * single bitmap through requestImage(1) and tiled from that.
         */
        protected TileProvider createTileProvider(ThreadPool.JobContext jc) {
            if (BitmapUtils.isSupportedByRegionDecoder(mMediaItem.getMimeType())) {
                Log.d(TAG, "RegionalTileProvider used.");
                // The large-image request runs synchronously inside the loader job and uses that
                // job's context.
                return new RegionalTileProvider(mMediaItem.requestLargeImage().run(jc),
                        mMaxPixels);
            } else {
                Log.d(TAG, "BitmapTileProvider used.");
                return new BitmapTileProvider(mMediaItem.requestImage(1).run(
                        jc));
            }
        }
    }

    /**
     * Keeps the item for the loader job; the base class creates a new job on load() only when none
     * is running.
     */
    public ContentBasedVrImage(ThreadPool threadPool, MediaItem mediaItem, SphericalMetadata sphericalMetadata, int max) {
        super(threadPool, sphericalMetadata, max);
        mMediaItem = mediaItem;
    }

    @Override
    protected ThreadPool.Job<TiledTextureHelper> createTiledTextureLoader(float radius) {
        return new MyTextureLoader(radius);
    }
}
