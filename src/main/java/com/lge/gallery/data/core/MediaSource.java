/*
 * Base for a factory that turns paths under one prefix into media objects. The prefix is fixed at
 * construction. URI lookup and default-set lookup return null unless a subclass overrides them.
 */
package com.lge.gallery.data.core;

import android.net.Uri;

/**
 * Makes the media objects of the paths under one prefix, such as "/local/...".
 */
public abstract class MediaSource {
    private static final String TAG = "MediaSource";

    private final String mPrefix;

    protected MediaSource(String prefix) {
        mPrefix = prefix;
    }

    public String getPrefix() {
        return mPrefix;
    }

    /**
     * Makes the object of a path under this source's prefix. A path the source does not know
     * throws a RuntimeException.
     */
    public abstract MediaObject createMediaObject(Path path);

    /**
     * The path of the item that a content URI names, or null when the URI is not this source's.
     */
    public Path findPathByUri(Uri uri) {
        return null;
    }

    /**
     * The path of the set that an item belongs to by default, or null.
     */
    public Path getDefaultSetOf(Path item) {
        return null;
    }
}
