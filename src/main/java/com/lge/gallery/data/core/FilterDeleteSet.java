/*
 * Wraps a base set and hides entries by their base index, shifting each visible index past the
 * hidden ones before reading the base. addDeletion records a hidden index and bumps the version;
 * reload drops every hidden index whenever the base version changes. Changes in the base reach
 * this set's listeners through onContentDirty.
 */
package com.lge.gallery.data.core;

import java.util.ArrayList;

/**
 * Shows a base set without the entries just deleted through it, so that they vanish at once,
 * before the base set learns of the deletion. The hidden entries show again as the base set is
 * reloaded with a new version, which then no longer holds them.
 */
public class FilterDeleteSet extends MediaSet implements ContentListener {
    private static final String TAG = "FilterDeleteSet";

    private final MediaSet mBaseSet;
    /** Indexes in the base set of the hidden entries, ascending. */
    private final ArrayList<Integer> mDeletions = new ArrayList<Integer>();
    /**
     * Starts at -1 so the first reload compares against it; every reload that returns a different
     * base version clears the deletions.
     */
    private long mBaseVersion = -1;

    public FilterDeleteSet(Path path, MediaSet baseSet) {
        super(path, -1);
        mBaseSet = baseSet;
        mBaseSet.addContentListener(this);
    }

    /**
     * Hides the entry now at index of this set, unless the base set no longer holds path there
     * (it has reloaded without it already). Callers deleting several entries add them from the
     * last index to the first.
     */
    public void addDeletion(Path path, int index) {
        synchronized (this) {
            int baseIndex = index;
            int i = 0;
            // Walks the sorted deletions to turn a visible index into a base index, and each
            // hidden index at or below the running value shifts it up by one. With deletions [2,
            // 4] and visible index 3: 2 ≤ 3 gives 4, then 4 ≤ 4 gives 5, so the base index is 5.
            while (i < mDeletions.size() && mDeletions.get(i) <= baseIndex) {
                baseIndex++;
                i++;
            }
            ArrayList<MediaItem> items = mBaseSet.getMediaItem(baseIndex, 1);
            // Path objects are compared by identity; a missing or different item means the base
            // has already dropped the entry, so nothing is hidden.
            if (items.isEmpty() || items.get(0) == null || items.get(0).getPath() != path) {
                return;
            }
            // Inserting at i keeps the list ascending, because every earlier entry is at or below
            // the old index and the entry now at i is above baseIndex.
            mDeletions.add(i, baseIndex);
            mDataVersion = nextVersionNumber();
        }
        // Runs after the lock is released, so listeners that read back from this set do not run
        // while it is locked.
        notifyContentChanged();
    }

    @Override
    public MediaSet getBaseSet() {
        return mBaseSet;
    }

    @Override
    public String getName() {
        return mBaseSet.getName();
    }

    @Override
    public int getBucketId() {
        return mBaseSet.getBucketId();
    }

    @Override
    public long reload() {
        // The base reloads outside this set's lock, so readers are not blocked while it works.
        long baseVersion = mBaseSet.reload();
        synchronized (this) {
            if (baseVersion != mBaseVersion) {
                mBaseVersion = baseVersion;
                mDeletions.clear();
                mDataVersion = nextVersionNumber();
            }
            return mDataVersion;
        }
    }

    @Override
    public synchronized int getMediaItemCount() {
        // max keeps the count from going negative if the base shrinks below the number of hidden
        // entries before reload clears them.
        return Math.max(0, mBaseSet.getMediaItemCount() - mDeletions.size());
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        return getMediaItem(start, count, null);
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count, Options options) {
        ArrayList<Integer> deletions;
        synchronized (this) {
            // Works from a copy so the base is read without holding this set's lock.
            deletions = new ArrayList<Integer>(mDeletions);
        }
        int baseStart = start;
        int i = 0;
        while (i < deletions.size() && deletions.get(i) <= baseStart) {
            baseStart++;
            i++;
        }
        // Fetches enough extra entries to skip the hidden ones still ahead. With deletions [2, 4],
        // start 0 and count 3, base indexes 0 to 4 are fetched and 2 and 4 are skipped, which
        // gives base 0, 1 and 3.
        ArrayList<MediaItem> base = mBaseSet.getMediaItem(baseStart,
                count + deletions.size() - i, options);
        ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        for (int k = 0; k < base.size() && result.size() < count; k++) {
            // Skips the hidden base indexes inside the fetched range and stops once count entries
            // are collected.
            if (!deletions.contains(baseStart + k)) {
                result.add(base.get(k));
            }
        }
        return result;
    }

    @Override
    public void onContentDirty() {
        notifyContentChanged();
    }
}
