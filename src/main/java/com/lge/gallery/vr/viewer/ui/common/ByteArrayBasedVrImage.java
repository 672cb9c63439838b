/*
 * Spherical image whose pixels come from an in-memory byte array instead of a media item;
 * HasExtensionVrImage creates one for each image embedded in an XMP extension. Its loader job
 * opens a region decoder over the whole array and passes it, with mMaxPixels, to a
 * RegionalTileProvider.
 */
package com.lge.gallery.vr.viewer.ui.common;

import android.util.Log;

import com.lge.gallery.data.core.parser.common.SphericalMetadata;
import com.lge.gallery.data.core.parser.util.ByteArrayHolder;
import com.lge.gallery.data.util.DecodeUtils;
import com.lge.gallery.util.ThreadPool;
import com.lge.gallery.vr.viewer.data.RegionalTileProvider;
import com.lge.gallery.vr.viewer.data.TileProvider;

public class ByteArrayBasedVrImage extends AbstractVrImage {
    private static final String TAG = "ByteArrayBasedVrImage";
    private final ByteArrayHolder mArrayHolder;

    /**
     * Inner class so the job can read mArrayHolder and mMaxPixels of the enclosing image when it
     * builds the tile provider.
     */
    class MyTextureLoader extends TiledTextureLoader {
        public MyTextureLoader (float radius) {
            super(ByteArrayBasedVrImage.this, radius);
        }

        protected TileProvider createTileProvider(ThreadPool.JobContext jc) {
            Log.d(TAG, "ByteArrayTileProvider used.");
            return new RegionalTileProvider(DecodeUtils.requestCreateBitmapRegionDecoder(jc, mArrayHolder.data, 0, mArrayHolder.data.length, false), mMaxPixels);
        }
    }

    public ByteArrayBasedVrImage(ThreadPool threadPool, ByteArrayHolder arrayHolder, SphericalMetadata metaData, int max) {
        super(threadPool, metaData, max);
        mArrayHolder = arrayHolder;
    }

    @Override
    protected ThreadPool.Job<TiledTextureHelper> createTiledTextureLoader(float radius) {
        return new MyTextureLoader(radius);
    }
}
