/*
 * Summarizes MediaStore so the scheduler can tell whether anything changed since the last sync.
 * getUpdateInfo returns the largest date_added and the row count over image and video rows added
 * up to the current second. A missing or empty cursor gives (0, 0), and any exception gives (-1,
 * -1), which UpdateFirstScheduler treats as an error.
 */
package com.lge.gallery.vr.sync;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

/**
 * <p>
 * This class has information which indicates whether local media database is
 * updated.
 * </p>
 */
public class SyncInfoProvider {
    private static final String TAG = "SyncInfoProvider";

    /**
     * <p>
     * {lastAddedTime, totalCount}
     * </p>
     * <p>
     * last added time is the max value of the added time.
     * </p>
     */
    private static final String[] PROJECTION_LASTUPDATED = new String[] {
            "max(" + MediaStore.Files.FileColumns.DATE_ADDED + ")",
            "count(*)"
    };

    private static final UpdateInfo STUB_INFO = new UpdateInfo(0, 0);

    static UpdateInfo getUpdateInfo(ContentResolver resolver) {
        Cursor cursor = null;
        try {
            // date_added is kept in seconds, so the current time is cut down to seconds; rows
            // dated later are left out as possibly incomplete inserts.
            long maxAddedTime = System.currentTimeMillis() / 1000;
            cursor = resolver.query(LocalDbConstants.FILES_URI,
                    PROJECTION_LASTUPDATED,
                    LocalDbConstants.WHERE_EXCLUDE_ABNORMAL,
                    new String[] {
                            String.valueOf(maxAddedTime)
                    },
                    null);
            if (cursor == null || !cursor.moveToFirst()) {
                return STUB_INFO;
            }
            return new UpdateInfo(cursor.getLong(0), cursor.getInt(1));
        } catch (Exception e) {
            Log.w(TAG, "Failed to update last updated time.");
            return new UpdateInfo(-1, -1);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    static class UpdateInfo {
        public final long lastAddedTimeInSec;
        public final int totalCount;

        public UpdateInfo(long time, int count) {
            lastAddedTimeInSec = time;
            totalCount = count;
        }
    }
}
