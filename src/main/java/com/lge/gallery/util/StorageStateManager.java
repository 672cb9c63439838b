/*
 * Answers storage questions from file roots. getRoot returns the primary external storage
 * directory, or works out the removable card's root from the app's second external files
 * directory. The other methods build paths from it or compare usable space against a 10 MB
 * reserve. Every space check goes through hasAvailableSpaceForSize, so a missing card counts as
 * having no space. checkMemFullState shows a toast, so it must run on a thread that can show UI.
 */
package com.lge.gallery.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.lge.gallery.common.R;

import java.io.File;

/**
 * Storage roots and free-space checks. The boolean argument picks the removable SD card (true) or
 * the primary external storage (false).
 */
public class StorageStateManager {
    private static final String TAG = "StorageStateManager";

    /** Below this many free bytes the storage counts as full. */
    private static final long LOW_STORAGE_THRESHOLD = 10L * 1024 * 1024;

    /**
     * The media store rows that stand for a file on a storage.
     */
    public static String getStorageTypeBaseFilter() {
        // Matches rows that have a file path, whichever storage the file is on.
        return "_data IS NOT NULL";
    }

    /**
     * The storage root with a trailing '/', or null when there is no such storage (no SD card).
     */
    public static String getStoragePath(Context context, boolean isExternal) {
        File root = getRoot(context, isExternal);
        // A root at /mnt/card gives /mnt/card/.
        return root == null ? null : root.getAbsolutePath() + "/";
    }

    public static boolean isMemoryFull(Context context) {
        // Only the primary storage is checked, and no extra size is added to the reserve.
        return !hasAvailableSpaceForSize(context, false, 0);
    }

    /**
     * True when the storage keeps more than the low-storage reserve after taking size bytes.
     */
    public static boolean hasAvailableSpaceForSize(Context context, boolean isExternal,
            long size) {
        File root = getRoot(context, isExternal);
        // The space left must be strictly above the reserve: 15 MB usable minus a 5 MB size leaves
        // exactly 10 MB, which counts as not enough.
        return root != null && root.getUsableSpace() - size > LOW_STORAGE_THRESHOLD;
    }

    /**
     * Tells the user when the storage is full.
     */
    public static void checkMemFullState(Context context, boolean isExternal) {
        if (!hasAvailableSpaceForSize(context, isExternal, 0)) {
            Log.w(TAG, "storage is full");
            Toast.makeText(context, R.string.storage_full, Toast.LENGTH_LONG).show();
        }
    }

    private static File getRoot(Context context, boolean isExternal) {
        if (!isExternal) {
            return Environment.getExternalStorageDirectory();
        }
        // The app's directory on the removable card is <root>/Android/data/<package>/files.
        File[] dirs = context.getExternalFilesDirs(null);
        // Index 0 is the primary storage, so a missing or null second entry means no removable
        // card is available.
        if (dirs.length < 2 || dirs[1] == null) {
            return null;
        }
        // Four steps up from <root>/Android/data/<package>/files pass files, <package>, data and
        // Android to reach <root>.
        return dirs[1].getParentFile().getParentFile().getParentFile().getParentFile();
    }
}
