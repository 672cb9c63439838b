/*
 * Static helpers for local albums. Two cached checks report whether the media store has the lock
 * and camera-mode columns, and a lookup returns a bucket's display name. Each check runs once and
 * is then held in a static Boolean, where null means not yet checked.
 */
package com.lge.gallery.data.local;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.lge.gallery.data.core.Path;
import com.lge.gallery.sys.Config;
import com.lge.gallery.util.GalleryUtils;

public class LocalAlbumUtils {
    private static final String TAG = "LocalAlbumUtils";

    private static final String[] BUCKET_PROJECTION = {"bucket_display_name"};

    private static final Uri FILES_URI = MediaStore.Files.getContentUri("external");
    private static Boolean sIsLockFieldExist = null;
    private static Boolean sIsCameraModeFieldExist = null;

    static {
        // With USE_MY_XMP_PARSER on, or on the listed devices, the camera-mode column is marked
        // absent up front, so isCameraModeFieldExist never probes for it.
        Log.d(TAG, "Build.DEVICE:" + Build.DEVICE);
        if (Config.Feature.USE_MY_XMP_PARSER
                || Build.DEVICE.equals("p1") || Build.DEVICE.equals("pplus")
                || Build.DEVICE.equals("g3") || Build.DEVICE.equals("tiger6") ||
                Build.DEVICE.equals("tigers") || Build.DEVICE.equals("liger")
                || Build.DEVICE.startsWith("mm1v")) {

            sIsCameraModeFieldExist = false;
        }
    }

    public static boolean isLockFieldExist() {
        if (sIsLockFieldExist == null) {
            sIsLockFieldExist = GalleryUtils.isLockColumnExist();
        }
        // A value that is still null after the check reads as false.
        return (sIsLockFieldExist == null) ? false : sIsLockFieldExist;
    }

    public static boolean isCameraModeFieldExist() {
        if (sIsCameraModeFieldExist == null) {
            sIsCameraModeFieldExist = GalleryUtils.isColumnExist("camera_mode");
        }
        return (sIsCameraModeFieldExist == null) ? false : sIsCameraModeFieldExist;
    }

    public static final String SPHERICAL_CAMERA_ALBUM_PATH_PREFIX = "/local/all/";

    public static String getBucketName(ContentResolver resolver, int bucketId) {
        return getBucketName(resolver,bucketId,null);
    }

    public static String getBucketName(ContentResolver resolver, int bucketId,Path path) {
        // When the lock column exists, locked rows are left out of the lookup.
        String lockFilter = isLockFieldExist() ? " and is_lock = 0" : "";
        // A limit of 1 is enough, since only the first matching row's name is read.
        Uri uri = FILES_URI.buildUpon()
                .appendQueryParameter("limit", "1")
                .build();

        Cursor cursor = null;
        // The empty string is returned on a null cursor, no rows or any exception; a row whose
        // name is null returns null.
        String name = "";
        try {
            cursor = resolver.query(uri, BUCKET_PROJECTION,
                    "bucket_id" + " = ?" + lockFilter,
                    new String[]{String.valueOf(bucketId)}, null);
            if (cursor == null) {
                Log.w(TAG, "query fail: " + uri);
                return name;
            }
            if (cursor.moveToNext()) {
                name = cursor.getString(0);
                // Only logs; the empty or null name is still returned.
                if (name == null || name.length() <= 0) {
                    Log.w(TAG, "getBucketName: invalid bucketName , Name : " + name);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Database query failed for any exception.");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }
}
