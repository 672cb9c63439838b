/*
 * Writes a new date-taken value into one MediaStore row through the context's content resolver,
 * and only logs when no row matched.
 */
package com.lge.gallery.contentmanager;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

/**
 * MediaStore updates.
 */
public class DBUtil {
    private static final String TAG = "DBUtil";

    private DBUtil() {
    }

    /**
     * Sets the date taken, in ms, of the media row at uri. A null uri (a failed scan) is skipped.
     */
    public static void updateDateTaken(Context context, Uri uri, long dateTaken) {
        if (uri == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken);
        // update returns the number of rows it changed; zero means the uri names no row, and that
        // is only logged.
        if (context.getContentResolver().update(uri, values, null, null) == 0) {
            Log.w(TAG, "no row to update: " + uri);
        }
    }
}
