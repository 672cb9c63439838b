/*
 * Gives display names for well-known buckets; only the camera folder has one, and it is found by
 * comparing bucket ids.
 */
package com.lge.gallery.data.local;

import android.content.Context;
import android.os.Environment;

import com.lge.gallery.rc.R;
import com.lge.gallery.util.GalleryUtils;

/**
 * Names of the well-known albums.
 */
public class MediaSetUtils {
    private static final String TAG = "MediaSetUtils";

    /**
     * The camera album's name for the bucket of the camera folder (DCIM/Camera on the primary
     * storage); null for any other bucket.
     */
    public static String getCameraAlbumName(Context context, int bucketId) {
        // The bucket id is derived from this path, so a camera folder on other storage gives a
        // different id and gets no name.
        String cameraPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/DCIM/Camera";
        return bucketId == GalleryUtils.getBucketId(cameraPath)
                ? context.getString(R.string.folder_camera) : null;
    }
}
