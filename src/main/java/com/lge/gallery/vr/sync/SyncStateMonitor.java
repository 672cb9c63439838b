/*
 * Holds the last sync point, the largest date_added and the media count, both in a private
 * SharedPreferences file and in memory behind one process-wide instance. The getters read the
 * cached values. store writes both only when either one differs, using a synchronous commit, and
 * updates the cache afterward.
 */
package com.lge.gallery.vr.sync;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * <p>
 * Manage sync state, such as last sync time.
 * </p>
 */
public class SyncStateMonitor {

    private static final String SYNC_PREF_NAME = "syncinfo";
    private static final String KEY_LAST_ADDED = "lastSyncTime";
    private static final String KEY_LAST_COUNT = "lastMediaCount";

    private SharedPreferences mPreference;
    private long mLastUpdatedTime;
    private int mLastMediaCount;

    private static SyncStateMonitor sInstance;

    private SyncStateMonitor(Context context) {
        mPreference = context.getSharedPreferences(SYNC_PREF_NAME,
                Context.MODE_PRIVATE);
        // With no saved values both start at 0, so any provider with media rows differs on the
        // first check.
        mLastUpdatedTime = mPreference.getLong(KEY_LAST_ADDED, 0);
        mLastMediaCount = mPreference.getInt(KEY_LAST_COUNT, 0);
    }

    /**
     * The first caller's Context creates the instance; Contexts passed in later calls are ignored.
     */
    public static synchronized SyncStateMonitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SyncStateMonitor(context);
        }
        return sInstance;
    }

    public synchronized long getLastSyncTime() {
        return mLastUpdatedTime;
    }

    public synchronized int getLastMediaCount() {
        return mLastMediaCount;
    }

    /**
     * Unchanged values skip the disk write; for example, storing (1700, 5) twice writes only once.
     */
    public synchronized void store(long lastSyncTime, int lastMediaCount) {
        if (lastSyncTime != mLastUpdatedTime
                || lastMediaCount != mLastMediaCount) {
            mPreference.edit()
                    .putLong(KEY_LAST_ADDED, lastSyncTime)
                    .putInt(KEY_LAST_COUNT, lastMediaCount)
                    .commit();

            mLastUpdatedTime = lastSyncTime;
            mLastMediaCount = lastMediaCount;
        }
    }
}
