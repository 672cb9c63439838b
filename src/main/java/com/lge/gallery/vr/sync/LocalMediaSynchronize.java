/*
 * Keeps the VR provider consistent with MediaStore. syncExistFiles walks every provider row and
 * looks up its friendId in the MediaStore images or videos table chosen by media_type. It deletes
 * the row when that lookup finds nothing or the type is neither, and returns the number of rows
 * left, or -1 when canceled. insertMedia adds one row and absorbs SQL errors.
 */
package com.lge.gallery.vr.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.lge.gallery.vr.provider.VrContentProvider;

/**
 * <p>
 * Updates the content provider about the local media database.
 */
public class LocalMediaSynchronize {
    private static final String TAG = "LocalMediaSynchronize";

    // The columns we want
    private static final String[] PROJECTION_UPDATE = new String[] {
            "_id",
            "friendId",
            "media_type"
    };

    private static final String[] PROJECTION_COUNT = new String[] {
            "count(*)"
    };

    // WHERE clause
    private static final String WHERE = "_id=?";

    private static final Uri LOCAL_URI = VrContentProvider.getContentUri();

    /**
     * Returns the cursor's count minus deleted rows; for example, 10 rows with 3 deleted gives 7.
     * A canceled sync returns -1 at once and keeps the deletions made so far. An exception is
     * logged and the count reached so far is returned. When the query gives no cursor, the result
     * is 0.
     */
    public static int syncExistFiles(Context context, SyncOptions options) {
        Cursor cursor = null;
        int row = 0;
        try {
            cursor = context.getContentResolver().query(LOCAL_URI,
                    PROJECTION_UPDATE, null, null, null);
            if (cursor != null) {
                row = cursor.getCount();
                while (cursor.moveToNext()) {
                    // Checked before each row, so cancellation takes effect between rows.
                    if (options.isCanceled()) {
                        Log.e(TAG, "sync is canceled.");
                        return -1;
                    }
                    // Columns follow PROJECTION_UPDATE: index 0 is _id, 1 is friendId and 2 is
                    // media_type.
                    int friendId = cursor.getInt(1);
                    int mediaType = cursor.getInt(2);
                    Uri friendUri = null;
                    if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                        friendUri = MediaStore.Images.Media
                                .EXTERNAL_CONTENT_URI;
                    } else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                        friendUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    }

                    // Rows of any other media type are deleted too. A row whose lookup fails is
                    // kept, because isExist() returns true on errors.
                    if (friendUri == null || !isExist(context, friendId, friendUri)) {
                        // The provider row is deleted by its own _id, not by the friendId used for
                        // the lookup.
                        context.getContentResolver()
                                .delete(LOCAL_URI, WHERE, new String[] {
                                        String.valueOf(cursor.getInt(0))
                                });
                        // Keeps row equal to the number of rows still in the provider.
                        row--;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to update DB");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return row;
    }

    /**
     * True when friendUri has a row with this _id; a failed query (an exception or no cursor)
     * counts as present, so that an error deletes no row.
     */
    private static boolean isExist(Context context, int id, Uri friendUri) {
        Cursor cursor = null;
        try {
            // count(*) over the MediaStore table for that _id; a count of 0 or an empty cursor
            // falls through to false.
            cursor = context.getContentResolver().query(friendUri,
                    PROJECTION_COUNT,
                    WHERE,
                    new String[] {
                            String.valueOf(id)
                    }, null);

            if (cursor == null) {
                return true;
            }
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to update DB");
            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * A SQLException, such as one from a duplicate row, is logged and dropped so the caller goes
     * on; other exceptions reach the caller.
     */
    public static void insertMedia(Context context, ContentValues values) {
        try {
            context.getContentResolver().insert(LOCAL_URI, values);
        } catch (SQLException e) {
            Log.w(TAG,
                    "The row might be already exist or internal problem.");
        }
    }
}
