/*
 * A base for sources that split their items into image and video rows keyed by numeric id; the
 * subclass supplies the two item path roots and a batch lookup that returns one entry for each
 * requested id.
 */
package com.lge.gallery.data.core;

import java.util.ArrayList;

/**
 * A source whose items are image and video rows named by numeric id under an image item path and
 * a video item path; the subclass loads the items of a sorted batch of ids at once.
 */
public abstract class AbstractSortedMediaSource extends MediaSource {
    private static final String TAG = "AbstractSortedMediaSource";

    /**
     * The prefix becomes the key under which DataManager stores this source and matches it against
     * a path's prefix.
     */
    protected AbstractSortedMediaSource(String prefix) {
        super(prefix);
    }

    protected abstract Path getImageItemPath();

    protected abstract Path getVideoItemPath();

    /**
     * The items of the given ids, in the order of the ids; an entry is null when its row is gone.
     */
    protected abstract MediaItem[] getMediaItemsById(boolean isImage, ArrayList<Integer> ids);
}
