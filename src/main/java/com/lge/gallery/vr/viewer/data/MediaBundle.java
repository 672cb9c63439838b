/*
 * Keeps an ordered list of media data sources, each paired with an integer kind such as HAS_AUDIO
 * or HAS_VIDEO stored at the same index in a parallel list.
 */
package com.lge.gallery.vr.viewer.data;

import android.media.MediaDataSource;

import java.util.ArrayList;
import java.util.Collection;

public class MediaBundle {

    public static final int HAS_AUDIO = 1;
    public static final int HAS_VIDEO = 2;

    private final ArrayList<Integer> mKind;
    private final ArrayList<MediaDataSource> mMedia;

    public MediaBundle() {
        mKind = new ArrayList<>();
        mMedia = new ArrayList<>();
    }

    public void addMedia(int kind, MediaDataSource media) {
        // Both lists always grow and clear together, so index i refers to the same entry in each.
        mKind.add(kind);
        mMedia.add(media);
    }

    public int getKind(int index) {
        return mKind.get(index);
    }

    public MediaDataSource getMediaSource(int index) {
        return mMedia.get(index);
    }

    public int length() {
        return mMedia.size();
    }

    public void clear() {
        mKind.clear();
        mMedia.clear();
    }

    public Collection<MediaDataSource> values() {
        // Returns the live internal list, so removing from it breaks the pairing with kinds.
        return mMedia;
    }


}
