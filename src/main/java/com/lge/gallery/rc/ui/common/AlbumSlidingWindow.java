/*
 * Keeps a ring buffer of thumbnail entries for the active window of the adapter's items, indexed
 * by position modulo the cache size. setActiveWindow and adapter change events call updateSlot,
 * which builds a new entry for a changed item and, while resumed, submits its decode to the thread
 * pool. The result comes back through a main-looper Handler and is kept only if its entry still
 * owns the slot. pause cancels decodes but keeps decoded bitmaps, and resume restarts the missing
 * ones.
 */
package com.lge.gallery.rc.ui.common;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.lge.gallery.app.AlbumDataAdapter;
import com.lge.gallery.common.ModelListener;
import com.lge.gallery.common.SlidingWindowListener;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.util.Future;
import com.lge.gallery.util.FutureListener;
import com.lge.gallery.util.ThreadPool;

/**
 * The thumbnails of the visible part of an album. It follows the data adapter's items in the
 * active window, decodes their micro thumbnails in the background and tells its listener when
 * an entry is ready to show.
 */
public class AlbumSlidingWindow implements ModelListener {

    /**
     * Image type code passed to item.requestImage for grid decodes.
     */
    private static final int TYPE_MICROTHUMBNAIL = 2;

    /** A thumbnail of the grid: the item, its bitmap once decoded, and its media type. */
    public static class AlbumEntry {
        public MediaItem item;
        public Bitmap bitmap;
        public int mediaType;
        /**
         * Data version of the item when the entry was built; updateSlot compares it to find stale
         * entries.
         */
        private long mVersion = -1;
        /**
         * The decode in flight, or null when none is running or its result has arrived.
         */
        private Future<Bitmap> mTask;
    }

    private final AlbumDataAdapter mSource;
    private final ThreadPool mThreadPool;
    private final AlbumEntry[] mData;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SlidingWindowListener mListener;
    /**
     * [mActiveStart, mActiveEnd) is the window. Its width never exceeds mData.length, so no two
     * active positions share a slot.
     */
    private int mActiveStart;
    private int mActiveEnd;
    /**
     * Album size from the adapter. It is zero until onSizeChanged, so every window is empty until
     * then.
     */
    private int mSize;
    private boolean mIsActive;

    public AlbumSlidingWindow(AlbumDataAdapter source, ThreadPool threadPool, int cacheSize) {
        mSource = source;
        mThreadPool = threadPool;
        mData = new AlbumEntry[cacheSize];
        // Registers with the adapter, so onSizeChanged and onWindowContentChanged arrive from it.
        source.setModelListener(this);
    }

    public void setListener(SlidingWindowListener listener) {
        mListener = listener;
    }

    public AlbumEntry get(int position) {
        // Null outside the window, and also inside it for a slot whose item the adapter has not
        // supplied.
        if (position < mActiveStart || position >= mActiveEnd) return null;
        return mData[position % mData.length];
    }

    /** Moves the window over [start, end), clamped to the album size and the cache size. */
    public void setActiveWindow(int start, int end) {
        start = Math.max(0, Math.min(start, mSize));
        // With size 100 and a cache of 32, [90, 130) becomes [90, 100) and [10, 60) becomes [10,
        // 42).
        end = Math.max(start, Math.min(Math.min(end, mSize), start + mData.length));
        // Unchanged bounds return early, so after clear() the same bounds do not refill the slots.
        if (start == mActiveStart && end == mActiveEnd) return;
        // Old positions are freed before new ones are filled; an old position sharing a slot with
        // a new one would otherwise wipe the fresh entry.
        for (int i = mActiveStart; i < mActiveEnd; i++) {
            if (i < start || i >= end) freeSlot(i);
        }
        mActiveStart = start;
        mActiveEnd = end;
        // The adapter moves first because updateSlot skips indices outside the adapter's own
        // window.
        mSource.setActiveWindow(start, end);
        for (int i = start; i < end; i++) {
            updateSlot(i);
        }
    }

    public void resume() {
        mIsActive = true;
        mSource.resume();
        // Entries that pause left without a task get their decode submitted again here.
        for (int i = mActiveStart; i < mActiveEnd; i++) {
            updateSlot(i);
        }
    }

    public void pause() {
        mIsActive = false;
        mSource.pause();
        for (int i = mActiveStart; i < mActiveEnd; i++) {
            AlbumEntry entry = mData[i % mData.length];
            if (entry != null && entry.mTask != null) {
                // Clearing the task lets the next updateSlot find neither bitmap nor task and
                // resubmit; decoded bitmaps stay.
                entry.mTask.cancel();
                entry.mTask = null;
            }
        }
    }

    /** Drops every decoded thumbnail. */
    public void clear() {
        for (int i = mActiveStart; i < mActiveEnd; i++) {
            freeSlot(i);
        }
    }

    @Override
    public void onSizeChanged(int size) {
        if (mSize == size) return;
        mSize = size;
        // Shrinking frees positions past the new end and clamps the window. Growing leaves the
        // window alone until setActiveWindow is called again.
        if (mActiveEnd > size) {
            for (int i = size; i < mActiveEnd; i++) {
                freeSlot(i);
            }
            mActiveEnd = size;
            mActiveStart = Math.min(mActiveStart, size);
        }
        if (mListener != null) mListener.onSizeChanged(size);
    }

    @Override
    public void onWindowContentChanged(int index) {
        // Changes outside the window are ignored; those slots are filled when the window reaches
        // them.
        if (index >= mActiveStart && index < mActiveEnd) {
            updateSlot(index);
        }
    }

    private void freeSlot(int index) {
        int slot = index % mData.length;
        AlbumEntry entry = mData[slot];
        if (entry != null && entry.mTask != null) {
            entry.mTask.cancel();
        }
        // The slot is emptied whatever entry it holds.
        mData[slot] = null;
    }

    /** Takes the adapter's item at index and decodes its thumbnail when the item changed. */
    private void updateSlot(final int index) {
        if (index >= mSource.getActiveEnd() || index < mSource.getActiveStart()) return;
        MediaItem item = mSource.get(index);
        if (item == null) return;
        int slot = index % mData.length;
        AlbumEntry entry = mData[slot];
        // Same item object, same data version, and a bitmap or decode already present means there
        // is nothing to do.
        if (entry != null && entry.item == item && entry.mVersion == item.getDataVersion()
                && (entry.bitmap != null || entry.mTask != null)) {
            return;
        }
        if (entry != null && entry.mTask != null) {
            entry.mTask.cancel();
        }
        // A fresh object rather than a reused one, so a late result from the old task fails the
        // ownership check in onThumbnailDecoded.
        final AlbumEntry newEntry = new AlbumEntry();
        newEntry.item = item;
        newEntry.mediaType = item.getMediaType();
        newEntry.mVersion = item.getDataVersion();
        mData[slot] = newEntry;
        // While paused, the entry is stored without a decode, and resume() submits it.
        if (!mIsActive) return;
        newEntry.mTask = mThreadPool.submit(item.requestImage(TYPE_MICROTHUMBNAIL),
                new FutureListener<Bitmap>() {
                    @Override
                    public void onFutureDone(final Future<Bitmap> future) {
                        // Runs on a pool thread; the bitmap is posted to the main thread together
                        // with the position captured at submit time.
                        final Bitmap bitmap = future.get();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onThumbnailDecoded(newEntry, index, bitmap);
                            }
                        });
                    }
                });
    }

    private void onThumbnailDecoded(AlbumEntry entry, int index, Bitmap bitmap) {
        entry.mTask = null;
        // The result is dropped when the decode gave null or when the slot now holds another
        // entry, after a free, a window move or a newer update.
        if (bitmap == null || mData[index % mData.length] != entry) return;
        entry.bitmap = bitmap;
        if (mListener != null) mListener.onContentReady(index);
    }
}
