/*
 * Loads one item's XMP metadata once and keeps it. load runs the read on the app's thread pool,
 * and loadSynchronously runs it on the calling thread. While a pool job runs, further load calls
 * only queue their listeners and share the same Future. onFutureDone stores the bundle, clears the
 * task and calls the queued listeners outside the lock. A missing result is replaced by an empty
 * finished bundle. clear empties only the kept bundle.
 */
package com.lge.gallery.data.core;

import android.content.Context;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.parser.XmpMetadataExtractor;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;
import com.lge.gallery.util.Future;
import com.lge.gallery.util.FutureListener;
import com.lge.gallery.util.ThreadPool;

import java.util.ArrayList;

/**
 * Reads and keeps the XMP metadata of one item. The first load runs the job of
 * createMetadatLoader() on the thread pool; later loads get the kept bundle at once. A bundle
 * handed out is always finished, also when the file could not be read.
 */
public class MetadataLoader implements FutureListener<XmpMetadataBundle> {
    private static final String TAG = "MetadataLoader";

    /**
     * Lets a job run inline on the caller's thread. Cancel listeners are ignored, so a synchronous
     * read cannot be cancelled.
     */
    private static final ThreadPool.JobContext SYNC_JOB_CONTEXT = new ThreadPool.JobContext() {
        @Override
        public void setCancelListener(ThreadPool.CancelListener listener) {
        }
    };

    protected final MediaItem mMediaItem;
    private final ArrayList<MetadataListener> mListeners = new ArrayList<MetadataListener>();
    private XmpMetadataBundle mMetadata;
    /**
     * Non-null only while a pool job is pending; guarded by this loader's lock.
     */
    private Future<XmpMetadataBundle> mTask;

    /**
     * Told, on the worker thread, when an item's metadata is loaded.
     */
    public interface MetadataListener {
        void onMetadataLoaded(MediaItem item, XmpMetadataBundle metadata);
    }

    public MetadataLoader(MediaItem item) {
        mMediaItem = item;
    }

    /**
     * The job that reads the metadata: the XMP of the item's file by its MIME type.
     */
    protected ThreadPool.Job<XmpMetadataBundle> createMetadatLoader(Context context) {
        return new XmpMetadataExtractor(context, mMediaItem.getContentUri(),
                mMediaItem.getMimeType());
    }

    /**
     * Tells the listener of the metadata. When it is already kept, the listener is called at once
     * and null is returned; otherwise the running load is returned.
     */
    public Future<XmpMetadataBundle> load(GalleryApp app, MetadataListener listener) {
        XmpMetadataBundle metadata;
        synchronized (this) {
            metadata = mMetadata;
            if (metadata == null) {
                mListeners.add(listener);
                // Only the first caller while nothing is kept submits a job. Later callers join
                // the listener list and get the same Future.
                if (mTask == null) {
                    mTask = app.getThreadPool().submit(
                            createMetadatLoader(app.getAndroidContext()), this);
                }
                return mTask;
            }
        }
        // Called outside the lock, so the listener's work does not block other threads that are
        // waiting on this loader.
        listener.onMetadataLoaded(mMediaItem, metadata);
        return null;
    }

    @Override
    public void onFutureDone(Future<XmpMetadataBundle> future) {
        // A null result becomes a finished placeholder, so listeners never receive null.
        XmpMetadataBundle metadata = complete(future.get());
        ArrayList<MetadataListener> listeners;
        synchronized (this) {
            mMetadata = metadata;
            // Clearing the task lets a load after clear() submit a fresh job instead of returning
            // a finished Future.
            mTask = null;
            listeners = new ArrayList<MetadataListener>(mListeners);
            mListeners.clear();
        }
        for (MetadataListener listener : listeners) {
            listener.onMetadataLoaded(mMediaItem, metadata);
        }
    }

    /**
     * Reads the metadata on the calling thread unless it is kept already.
     */
    public XmpMetadataBundle loadSynchronously(Context context) {
        synchronized (this) {
            if (mMetadata != null) {
                return mMetadata;
            }
        }
        // Runs outside the lock, so two threads may both read the file; the bundle stored last is
        // the one kept.
        XmpMetadataBundle metadata = complete(createMetadatLoader(context).run(SYNC_JOB_CONTEXT));
        synchronized (this) {
            mMetadata = metadata;
        }
        return metadata;
    }

    public synchronized XmpMetadataBundle getMetadata() {
        return mMetadata;
    }

    synchronized void setMetadata(XmpMetadataBundle metadata) {
        mMetadata = metadata;
    }

    /**
     * Forgets the kept metadata, so that the next load reads the file again.
     */
    public synchronized void clear() {
        mMetadata = null;
    }

    private XmpMetadataBundle complete(XmpMetadataBundle metadata) {
        if (metadata == null) {
            // The placeholder is built with true for anything that is not a video, and it is
            // finished at once, so callers get an empty but complete bundle.
            metadata = new XmpMetadataBundle(mMediaItem.getMediaType() != MediaObject.MEDIA_TYPE_VIDEO);
            metadata.finish();
        }
        return metadata;
    }
}
