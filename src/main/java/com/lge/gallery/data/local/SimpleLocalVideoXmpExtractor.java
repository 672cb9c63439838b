/*
 * Builds video metadata without reading the file. run wraps the item's own is360 flag in a
 * SphericalVideoMetadata, stores it in a new bundle and finishes the bundle before returning it.
 */
package com.lge.gallery.data.local;

import android.content.Context;

import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.parser.XmpMetadataExtractor;
import com.lge.gallery.data.core.parser.common.SphericalMetadata;
import com.lge.gallery.data.core.parser.common.SphericalVideoMetadata;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;
import com.lge.gallery.util.ThreadPool;

final class SimpleLocalVideoXmpExtractor extends XmpMetadataExtractor {
    private final MediaItem mMediaItem;

    public SimpleLocalVideoXmpExtractor(Context context, MediaItem item) {
        super(context, item.getContentUri(), item.getMimeType());
        mMediaItem = item;
    }

    @Override
    public XmpMetadataBundle run(ThreadPool.JobContext jc) {
        XmpMetadataBundle bundle = new XmpMetadataBundle(false);
        SphericalMetadata sphericalMetadata = new SphericalVideoMetadata();
        // run never reads the content Uri or MIME type passed to the superclass; the result
        // depends only on MediaItem.is360.
        sphericalMetadata.is360 = mMediaItem.is360();
        bundle.setSphericalMetadata(sphericalMetadata);
        bundle.finish();
        return bundle;
    }

}
