/*
 * Base for ordered collections of media items. Subclasses implement reload and getName and
 * override the count and paging methods, whose defaults describe an empty set. Listeners sit in a
 * weak map guarded by its own lock. notifyContentChanged takes a snapshot of them and then calls
 * onContentDirty outside that lock. An Options object lets another thread stop a paged fetch.
 */
package com.lge.gallery.data.core;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * An ordered collection of media items. reload() brings the set up to date and returns its data
 * version; listeners are told through notifyContentChanged() when it may have changed. Listeners
 * are held weakly: whoever registers one keeps it. Users lock on the set while they read it.
 */
public abstract class MediaSet extends MediaObject {
    private static final String TAG = "MediaSet";
    /**
     * Default page size for callers that fetch items in batches; subclasses may override it
     * through getMediaItemBatchFetchCount.
     */
    private static final int MEDIAITEM_BATCH_FETCH_COUNT = 500;

    /**
     * Only the keys matter; the values are always null. A listener that nothing else references
     * can drop out without a call to removeContentListener.
     */
    private final WeakHashMap<ContentListener, Object> mListeners =
            new WeakHashMap<ContentListener, Object>();

    /**
     * Options of one getMediaItem call; requestCancel() from another thread makes a running call
     * return what it has.
     */
    public static class Options {
        /**
         * Volatile so that a cancel set on one thread is seen by the fetching thread without
         * locking.
         */
        private volatile boolean mCancelled;

        public void requestCancel() {
            mCancelled = true;
        }

        public boolean isCancelRequested() {
            return mCancelled;
        }
    }

    public MediaSet(Path path, long version) {
        super(path, version);
    }

    public abstract long reload();

    public abstract String getName();

    public int getMediaItemCount() {
        return 0;
    }

    public int getMediaItemBatchFetchCount() {
        return MEDIAITEM_BATCH_FETCH_COUNT;
    }

    /**
     * The items from start, at most count of them. An entry may be null when its item cannot be
     * loaded.
     */
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        return new ArrayList<MediaItem>();
    }

    /**
     * As getMediaItem(start, count), but gives nothing once the options are cancelled.
     */
    public ArrayList<MediaItem> getMediaItem(int start, int count, Options options) {
        // The base checks for cancellation only once, before delegating to the two-argument form.
        if (options != null && options.isCancelRequested()) {
            return new ArrayList<MediaItem>();
        }
        return getMediaItem(start, count);
    }

    public int getBucketId() {
        return 0;
    }

    /**
     * The set this one shows through a filter; a plain set is its own base.
     */
    public MediaSet getBaseSet() {
        return this;
    }

    public void addContentListener(ContentListener listener) {
        synchronized (mListeners) {
            mListeners.put(listener, null);
        }
    }

    public void removeContentListener(ContentListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public void notifyContentChanged() {
        ArrayList<ContentListener> listeners;
        synchronized (mListeners) {
            // The list is copied under the lock so that listeners can add or remove themselves
            // from onContentDirty without breaking the iteration. It also keeps the lock free
            // while the listeners run.
            listeners = new ArrayList<ContentListener>(mListeners.keySet());
        }
        for (ContentListener listener : listeners) {
            listener.onContentDirty();
        }
    }
}
