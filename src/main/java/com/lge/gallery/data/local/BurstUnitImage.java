/*
 * Represents one shot inside a burst, as returned by BurstImage.getSubMediaItem. It reports no
 * sub-items and ignores burst counts. Its delete and file-path methods act on this single row
 * instead of the whole burst.
 */
package com.lge.gallery.data.local;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.contentmanager.FileNotFoundException;
import com.lge.gallery.contentmanager.NotEnoughSpaceException;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.util.GalleryUtils;
import com.lge.gallery.util.StorageStateManager;

import java.util.ArrayList;
import java.util.HashMap;

public class BurstUnitImage extends BurstImage {
    private static final String TAG  = "BurstUnitImage";

    public BurstUnitImage(Path path, GalleryApp galleryApp, Cursor cursorIn,
            HashMap<String, Integer> keyMap, String burstId) {
        // Count 0 is passed because a single shot holds no sub-items.
        super(path, galleryApp, cursorIn, keyMap, burstId, 0);
    }

    @Override
    public int getSubMediaItemCount() {
        return 0;
    }

    /**
     * Left empty so loadOrUpdateItem can neither give a shot a burst count nor bump its data
     * version.
     */
    @Override
    void setBurstCount(int burstCount) {
    }

    @Override
    public ArrayList<MediaItem> getSubMediaItem(int start, int count) {
        return new ArrayList<MediaItem>();
    }

    @Override
    public void delete() {
        GalleryUtils.assertNotInRenderThread();
        Uri baseUri = mBaseUri;
        try {
            // Deletes only the row with this item's id, leaving the other shots of the burst in
            // place.
            mApplication.getContentResolver().delete(baseUri, "_id=?", new String[] {
                    String.valueOf(id)
            });
        } catch (Exception e) {
            Log.w(TAG, "Delete error : " + e.getCause());
            // As in BurstImage, full storage maps to NotEnoughSpaceException and any other failure
            // to FileNotFoundException.
            if (StorageStateManager.isMemoryFull(mApplication.getAndroidContext())) {
                throw new NotEnoughSpaceException("");
            } else {
                throw new FileNotFoundException("");
            }
        }
    }

    @Override
    public ArrayList<String> getEntryFilePaths() {
       ArrayList<String> paths = new ArrayList<String>();
       paths.add(getFilePath());
       return paths;
    }
}
