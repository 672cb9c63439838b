/*
 * Base for XMP metadata whose extension payload of images and audio loads lazily in the
 * background. setGuid decides whether an extension exists; loadExtensionProperties either answers
 * the listener at once or queues it behind one loader job, whose completion arrives in
 * onFutureDone. mLock guards the cache, the queue and the task, so concurrent requests share a
 * single load.
 */
package com.lge.gallery.data.core.parser.common;

import android.content.Context;
import android.net.Uri;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.util.Future;
import com.lge.gallery.util.FutureListener;
import com.lge.gallery.util.ThreadPool;

import java.util.ArrayList;

public abstract class AbstractXmpMetadata implements FutureListener<XmpExtension>, XmpMetadata {

    /**
     * Null until loaded; once set, every later request is answered from this cache.
     */
    protected XmpExtension mExension;

    private XmpParser mParser;
    private Future<XmpExtension> mLoadingTask;
    private ArrayList<XmpExtensionLoadingListener> mListeners = new ArrayList<XmpExtensionLoadingListener>();

    private final Object mLock = new Object();
    private Uri mUri;
    private String mGuid;

    protected boolean mHasExtension;

    public AbstractXmpMetadata(Uri uri, XmpParser parser) {
        mUri = uri;
        mParser = parser;
    }

    @Override
    public Future<XmpExtension> loadExtensionProperties(GalleryApp app,
            XmpExtensionLoadingListener listener) {
        synchronized (mLock) {
            // Without an extension an empty one is cached, so the listener hears false at once and
            // no job starts.
            if (!mHasExtension && mExension == null) {
                mExension = new XmpExtension();
            }
            Future<XmpExtension> task = null;
            if (mExension != null) {
                listener.onLoaded(mExension.getImageCount() > 0 || mExension.getAudioCount() > 0,
                        mExension);
            } else {
                // The listener is queued and any pending task is reused, so callers arriving
                // during a load don't start another; the method returns null when it answered
                // synchronously.
                task = mLoadingTask;
                mListeners.add(listener);
                if (task == null) {
                    task = mLoadingTask = app.getThreadPool().submit(
                            new XmpExtensionLoader(app.getAndroidContext()), this);
                }
            }
            return task;
        }
    }

    @Override
    public void onFutureDone(Future<XmpExtension> future) {
        synchronized (mLock) {
            XmpExtension xmpExtension = future.get();
            // A null result becomes an empty extension so listeners always get an object; clearing
            // the queue keeps later loads from notifying the same listeners again.
            mExension = (xmpExtension == null) ? new XmpExtension() : xmpExtension;
            for (XmpExtensionLoadingListener listener : mListeners) {
                listener.onLoaded(mExension.getImageCount() > 0 || mExension.getAudioCount() > 0,
                        mExension);
            }
            mListeners.clear();
        }
    }

    public abstract void checkValid();

    private class XmpExtensionLoader implements ThreadPool.Job<XmpExtension> {
        private Context mContext;

        XmpExtensionLoader(Context context) {
            mContext = context;
        }

        @Override
        public XmpExtension run(ThreadPool.JobContext jc) {
            if (!hasExtension()) {
                return new XmpExtension();
            }

            return mParser.extractExtension(mContext, mUri, mGuid);
        }
    }

    @Override
    public boolean hasExtension() {
        return mHasExtension;
    }

    public void setParser(XmpParser parser) {
        mParser = parser;
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    public void setGuid(String guid) {
        mGuid = guid;
        // For example "  " trims to empty and gives false, while "abc" gives true.
        mHasExtension = (mGuid == null || mGuid.trim().equals("")) ? false : true;
    }

}
