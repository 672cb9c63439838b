/*
 * Keeps one process-wide instance bound to the application context. fakeChanged sends change
 * notifications on the image and video media store URIs so that observers of those URIs query
 * again.
 */
package com.lge.gallery.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.MediaStore;

/**
 * Tells the lists that the order of the media may have changed, so that they query again.
 * Safe to call from any thread.
 */
public class SortingOrderManager {
    private static final String TAG = "SortingOrderManager";

    private static SortingOrderManager sInstance;

    private final Context mContext;

    private SortingOrderManager(Context context) {
        // The application context is kept because the single instance outlives whatever activity
        // first asked for it.
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls still create one instance. Only the first
     * caller's context is used.
     */
    public static synchronized SortingOrderManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SortingOrderManager(context);
        }
        return sInstance;
    }

    /**
     * Reports a change on the media store although no row changed: a value the lists sort or
     * filter by (such as the camera mode read from the metadata) has become known.
     */
    public void fakeChanged() {
        ContentResolver resolver = mContext.getContentResolver();
        // A null observer means no observer is left out of the notification.
        resolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        resolver.notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
    }
}
