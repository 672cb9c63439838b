/*
 * Picks the metadata extraction job for a local item by its media type. Images get a
 * LocalImageXmpExtractor that reads the item's content Uri and MIME type, videos get a
 * SimpleLocalVideoXmpExtractor, and any other media type falls back to the MetadataLoader default.
 */
package com.lge.gallery.data.local;

import android.content.Context;

import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MetadataLoader;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;
import com.lge.gallery.util.ThreadPool;

public class LocalMetadataLoader extends MetadataLoader {

    public LocalMetadataLoader(MediaItem item) {
        super(item);
    }

    @Override
    protected ThreadPool.Job<XmpMetadataBundle> createMetadatLoader(Context context) {
        if (mMediaItem.getMediaType() == MediaItem.MEDIA_TYPE_IMAGE) {
            return new LocalImageXmpExtractor(context,
                    mMediaItem.getContentUri(), mMediaItem.getMimeType());
        } else if (mMediaItem.getMediaType() == MediaItem.MEDIA_TYPE_VIDEO) {
            return new SimpleLocalVideoXmpExtractor(context, mMediaItem);
        }
        return super.createMetadatLoader(context);
    }
}
