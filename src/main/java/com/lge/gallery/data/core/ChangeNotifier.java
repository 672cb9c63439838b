/*
 * Marks its set's content as changed when the observed URI changes: DataManager's observer calls
 * onChange, which notifies the set only on the step from clean to dirty, and a caller polls
 * isDirty to consume that change.
 */
package com.lge.gallery.data.core;

import android.net.Uri;

import com.lge.gallery.appinterface.GalleryApp;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watches a content URI for its media set (which may be null). It is dirty at first and after
 * every change on the URI; reading isDirty() clears the flag. A change also tells the set's
 * listeners. It registers itself with the data manager, which holds it weakly, so the owner keeps
 * it.
 */
public class ChangeNotifier {
    private static final String TAG = "ChangeNotifier";

    private final MediaSet mMediaSet;
    private final AtomicBoolean mContentDirty = new AtomicBoolean(true);

    public ChangeNotifier(MediaSet set, Uri uri, GalleryApp application) {
        mMediaSet = set;
        application.getDataManager().registerChangeNotifier(uri, this);
    }

    public boolean isDirty() {
        // compareAndSet returns true only for the caller that clears the flag, so after three
        // changes the first isDirty call gives true and a second gives false until another change
        // arrives.
        return mContentDirty.compareAndSet(true, false);
    }

    public void onChange(boolean selfChange) {
        // Only the step from false to true notifies, so a burst of changes before the next isDirty
        // call reaches the set's listeners once.
        if (mContentDirty.compareAndSet(false, true) && mMediaSet != null) {
            mMediaSet.notifyContentChanged();
        }
    }
}
