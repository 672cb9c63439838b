/*
 * Models a burst as rows that share a bucket id and a burst id, shown as one image whose sub-items
 * are the single shots. getSubMediaItem queries those rows in shot order and turns each row into a
 * cached BurstUnitImage through loadOrUpdateItem. loadOrUpdateItem also decides whether a cached
 * object must be replaced by a burst object. The shot count is cached in mBurstCount and requeried
 * only when this item's change notifier reports a change; a change in count bumps mDataVersion.
 * Deleting and rotating act on every shot of the burst, not only on the row the item was built
 * from.
 */
package com.lge.gallery.data.local;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.common.BitmapUtils;
import com.lge.gallery.contentmanager.BulkDeleteListener;
import com.lge.gallery.contentmanager.FileNotFoundException;
import com.lge.gallery.contentmanager.NotEnoughSpaceException;
import com.lge.gallery.data.core.ChangeNotifier;
import com.lge.gallery.data.core.DataManager;
import com.lge.gallery.data.core.MediaDetails;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.util.GalleryUtils;
import com.lge.gallery.util.StorageStateManager;

import java.util.ArrayList;
import java.util.HashMap;

public class BurstImage extends LocalImage {
    private static final String TAG = "BurstImage";
    private static final String BURST_SHOT = "Burst";

    /**
     * Copy of the base projection with the entry at index 19 cleared; cloning leaves PROJECTION
     * itself unchanged.
     */
    static final String [] BURST_PROJECTION = PROJECTION.clone();
    /**
     * Single aggregate column, so the count query gives one row holding the number of matching
     * shots.
     */
    private static final String [] BURST_COUNT_PROJECTION = {"count(burst_id)"};
    /**
     * Two placeholders, filled with the bucket id and then the burst id by every query and delete
     * in this class.
     */
    private static final String WHERE_CLAUSE = "bucket_id= ? AND burst_id = ?";

    protected GalleryApp mApplication;

    private final String mBurstId;
    /**
     * Cached shot count, refreshed lazily by getSubMediaItemCount and set from outside through
     * setBurstCount.
     */
    private int mBurstCount;
    /**
     * Parent of this item's path; each shot's path is built under it with a "/burst" segment.
     */
    private final Path mParentPath;
    private ChangeNotifier mNotifier;

    static  {
        BURST_PROJECTION[19] = null;
    }
    public BurstImage(Path path, GalleryApp galleryApp, Cursor cursorIn,
            HashMap<String, Integer> keyMap, String burstId, int bursetCount) {
        super(path, galleryApp, cursorIn, keyMap);
        mApplication = galleryApp;
        mBurstId = burstId;
        mBurstCount = bursetCount;
        mParentPath = mPath.getParent();
        // Registers for changes on the base URI so getSubMediaItemCount knows when to requery.
        mNotifier = new ChangeNotifierForItem(mBaseUri, galleryApp);
    }

    @Override
    public int getSubMediaItemCount() {
        // Requeries only after the notifier reports a change; otherwise the count from the
        // constructor or from setBurstCount is returned.
        if (mNotifier.isDirty()) {
            mBurstCount = getSubCount();
        }
        return mBurstCount;
    }

    /**
     * Returns the count from the first row, or 0 on a null cursor, an empty result or any
     * exception; the cursor is closed in finally on every path.
     */
    private int getSubCount() {
        Cursor cursorSub = null;
        try {
            cursorSub = mApplication.getContentResolver().query(mBaseUri, BURST_COUNT_PROJECTION,
                    WHERE_CLAUSE,
                    new String[]{String.valueOf(bucketId), mBurstId}, null);
            if (cursorSub == null) {
                Log.w(TAG, "query fail");
                return 0;
            }
            while (cursorSub.moveToNext()) {
                return cursorSub.getInt(0);
            }
        } catch (Exception ex) {
            Log.w(TAG, "Exception while getting burst count.");
        } finally {
            if (cursorSub != null) {
                cursorSub.close();
            }
        }
        return 0;
    }

    @Override
    public ArrayList<MediaItem> getSubMediaItem(int start, int count) {
        GalleryUtils.assertNotInRenderThread();
        DataManager dataManager = mApplication.getDataManager();
        // The limit parameter takes "start,count", so start 10 and count 5 ask for rows 10 to 14.
        Uri uri = mBaseUri.buildUpon()
                .appendQueryParameter("limit",
                        start + "," + count)
                .build();
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        // The burst id is embedded in a SQL literal, so its quotes are doubled.
        String escapedBurstId = mBurstId == null ? null : mBurstId.replace("'", "''");
        Cursor cursor;
        try {
            // The sort expression swaps the "<burstId>_Burst" prefix of each title for 0 and
            // multiplies by 1 to sort numerically: with burst id 42, title "42_Burst07" becomes
            // "007" and sorts as 7.
            cursor = mApplication.getContentResolver().query(uri,
                    BURST_PROJECTION,
                    WHERE_CLAUSE,
                    new String[]{String.valueOf(bucketId), mBurstId},
                    "replace(title, '" + escapedBurstId + "_" + BURST_SHOT
                    + "', 0)*1 ASC");
        } catch (Exception ex) {
            // A failing query gives an empty list rather than an exception.
            return list;
        }
        if (cursor == null) {
            Log.w(TAG, "query fail: " + uri);
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                // Each shot's path is the parent path plus "/burst/" plus the row id read from
                // column 0.
                Path childPath = Path.fromString(mParentPath.toString() + "/burst")
                        .getChild(id);
                // Passing true makes any newly created item a BurstUnitImage that carries this
                // burst's id.
                MediaItem item = loadOrUpdateItem(childPath, cursor, CURSOR_INDEX_MAP, dataManager,
                        mApplication, mBurstId, mBurstCount, true);
                list.add(item);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
    /**
     * Overload for top-level items, so any newly created item is a BurstImage, not a
     * BurstUnitImage.
     */
    static MediaItem loadOrUpdateItem(Path path, Cursor cursor,
            HashMap<String, Integer> keyMap, DataManager dataManager, GalleryApp app,
            String burstId, int burstCount) {
        return loadOrUpdateItem(path, cursor, keyMap, dataManager, app, burstId, burstCount, false);
    }

    static MediaItem loadOrUpdateItem(Path path, Cursor cursor,
            HashMap<String, Integer> keyMap, DataManager dataManager, GalleryApp app,
            String burstId, int burstCount, boolean isSubArray) {

        if (cursor == null) {
            return null;
        }
        LocalMediaItem item;
        // The peek, the possible removal and the creation run under the Path.class lock, so they
        // act as one step against other holders of that lock.
        synchronized (Path.class) {
            item = (LocalMediaItem) dataManager.peekMediaObject(path);
            if (item == null) {
                item = createBurstImage(path, app, cursor, keyMap, burstId, burstCount, isSubArray);
            } else {
                // A cached item that is not a burst is replaced when the row now belongs to a
                // burst of more than one shot; a cached BurstImage, or a count of 0 or 1, is
                // updated in place.
                boolean needRemove = !(item instanceof BurstImage) && (burstCount > 1);
                if (needRemove) {
                    path.forceRemoveObject();
                    item = createBurstImage(path, app, cursor, keyMap, burstId, burstCount, isSubArray);
                } else {
                    item.updateContent(cursor, keyMap);
                    // For a BurstUnitImage setBurstCount does nothing, so only top-level bursts
                    // take the new count.
                    if (item instanceof BurstImage) {
                        ((BurstImage) item).setBurstCount(burstCount);
                    }
                }
            }
        }
        return item;
    }

    private static LocalMediaItem createBurstImage(Path path, GalleryApp application,
            Cursor cursor, HashMap<String, Integer> keyMap, String burstId, int burstCount,
            boolean isSubArray) {
        if (isSubArray) {
            return new BurstUnitImage(path, application, cursor, keyMap, burstId);
        } else {
            return new BurstImage(path, application, cursor, keyMap, burstId, burstCount);
        }
    }

    /**
     * Only a real change in count bumps mDataVersion, so repeated loads with the same count do not
     * mark the item as changed.
     */
    void setBurstCount(int burstShotCount) {
        if (burstShotCount != mBurstCount) {
            mDataVersion = nextVersionNumber();
        }
        mBurstCount = burstShotCount;
    }

    @Override
    public void delete() {
        GalleryUtils.assertNotInRenderThread();
        Uri baseUri = mBaseUri;
        try {
            // Removes every row of the burst in this bucket, not just the row this item was built
            // from.
            mApplication.getContentResolver().delete(baseUri, WHERE_CLAUSE, new String[] {
                    String.valueOf(bucketId), mBurstId
            });
        } catch (Exception e) {
            Log.w(TAG, "Delete error in BurstImage");
            // Any delete failure is reported as NotEnoughSpaceException when storage is full, and
            // as FileNotFoundException otherwise.
            if (StorageStateManager.isMemoryFull(mApplication.getAndroidContext())) {
                throw new NotEnoughSpaceException("");
            } else {
                throw new FileNotFoundException("");
            }
        }
    }

    @Override
    public void bulkDelete(BulkDeleteListener deleteListener) {
        // The listener is not used; the whole burst is removed in one delete.
        delete();
    }

    @Override
    public ArrayList<String> getEntryFilePaths() {
        ArrayList<String> paths = new ArrayList<String>();
        // Loads all shots, from 0 up to the current count, and skips null entries.
        for (MediaItem item : getSubMediaItem(0, getSubMediaItemCount())) {
            if (item != null) {
                paths.add(item.getFilePath());
            }
        }
        return paths;
    }

    /**
     * Goes straight to LocalImage's rotate. Calling rotate on a shot would enter this class's
     * rotate, which for a BurstUnitImage finds no sub-items and rotates nothing.
     */
    protected void rotateImpl(int degrees) {
        super.rotate(degrees);
    }

    @Override
    public void rotate(int degrees) {
        GalleryUtils.assertNotInRenderThread();
        for (MediaItem item : getSubMediaItem(0, getSubMediaItemCount())) {
            if (item instanceof BurstImage) {
                ((BurstImage) item).rotateImpl(degrees);
            } else {
                item.rotate(degrees);
            }
        }
    }
    @Override
    public int getSupportedOperations() {
        int operation;
        // -1 marks the flags as not yet computed; after the first call the cached value is
        // returned.
        if (mCachedOperation != -1) {
            operation = mCachedOperation;
        } else {
            operation = 1029;
            if (BitmapUtils.isSupportedByRegionDecoder(mimeType)) {
                // The extra flag is added only for MIME types the region decoder supports.
                operation |= 0x40;
            }
            mCachedOperation = operation;
        }
        return operation;
    }
    @Override
    public MediaDetails getDetails() {
        MediaDetails details = super.getDetails();
        int count = getSubMediaItemCount();
        // Adds nothing for one shot or fewer; otherwise the detail key depends on whether the name
        // contains "Burst".
        if (count > 1) {
            String name = getName();
            details.addDetail(name.contains(BURST_SHOT) ? 11 : 12, count);
        }
        return details;
    }

    @Override
    public void updateContent(Cursor cursor, HashMap<String, Integer> cursorKeyMap) {
        if (cursor == null) {
            return;
        }
        // The count is saved before super.updateContent, so a new count found by
        // getSubMediaItemCount bumps mDataVersion.
        int cachedBurstCount = mBurstCount;
        super.updateContent(cursor, cursorKeyMap);
        int burstCount = getSubMediaItemCount();
        if (cachedBurstCount != burstCount) {
            mDataVersion = nextVersionNumber();
        }
    }

    /**
     * Notifier tied only to this item: it passes null as the set and registers itself with the
     * data manager under the base URI.
     */
    private static class ChangeNotifierForItem extends ChangeNotifier {
        public ChangeNotifierForItem(Uri uri, GalleryApp app) {
            super(null, uri, app);
            app.getDataManager().registerChangeNotifier(uri, this);
        }
    }
}
