/*
 * Counts the files table with a count(*) query and caches the number until the change notifier
 * reports the provider's URI dirty; reload() then also moves to a new data version. Item pages are
 * read by querying the whole table in ORDER and moving the cursor to the start row. Each row
 * becomes the item its path already has in the DataManager, refreshed from the row, or a new one.
 */
package com.lge.gallery.vr.data.vrlocal;

import android.database.Cursor;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.ChangeNotifier;
import com.lge.gallery.data.core.DataManager;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MediaSet;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.vr.provider.FileEntry;
import com.lge.gallery.vr.provider.VrContentProvider;

import java.util.ArrayList;

/**
 * All rows of the VR database's files table, newest first. It reloads when the provider's URI
 * reports a change, as the sync service does after each pass.
 */
public class VrLocalAlbum extends MediaSet {
    private static final String TAG = "VrLocalAlbum";
    /**
     * Rows with the same date taken are ordered by id, so page boundaries stay stable between
     * queries.
     */
    private static final String ORDER = FileEntry.Columns.DATE_TAKEN + " DESC, "
            + FileEntry.Columns.ID + " DESC";
    /**
     * Makes the query return a single row holding the row count.
     */
    private static final String[] COUNT_PROJECTION = {"count(*)"};

    private final GalleryApp mApplication;
    private final ChangeNotifier mNotifier;
    /**
     * -1 means not counted since the last change.
     */
    private int mCachedCount = -1;

    public VrLocalAlbum(Path path, GalleryApp application) {
        super(path, nextVersionNumber());
        mApplication = application;
        mNotifier = new ChangeNotifier(this, VrContentProvider.getContentUri(), application);
    }

    @Override
    public String getName() {
        return "allfiles";
    }

    @Override
    public synchronized long reload() {
        // A new version number tells observers the content changed; resetting the count forces a
        // fresh count(*) next time.
        if (mNotifier.isDirty()) {
            mDataVersion = nextVersionNumber();
            mCachedCount = -1;
        }
        return mDataVersion;
    }

    @Override
    public synchronized int getMediaItemCount() {
        if (mCachedCount == -1) {
            // Set to 0 first, so a failed or empty query counts as 0 and is not retried until the
            // next change.
            mCachedCount = 0;
            Cursor cursor = mApplication.getContentResolver().query(
                    VrContentProvider.getContentUri(), COUNT_PROJECTION, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    mCachedCount = cursor.getInt(0);
                }
                cursor.close();
            }
        }
        return mCachedCount;
    }

    /** The items of the rows from start, reusing the item each row path already has. */
    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        // No limit in the query: the whole table is read and the cursor moved to start, so for 25
        // rows, start 20 and count 10 the result is rows 20 to 24, five items.
        Cursor cursor = mApplication.getContentResolver().query(VrContentProvider.getContentUri(),
                FileEntry.SCHEMA.getProjection(), null, null, ORDER);
        if (cursor == null) {
            return list;
        }
        DataManager dm = mApplication.getDataManager();
        Path itemPath = Path.fromString(VrLocalSource.ITEM_PATH);
        try {
            // A start past the last row gives an empty list.
            if (cursor.moveToPosition(start)) {
                do {
                    // Column 0 is _id, as EntrySchema puts superclass fields first; row id 42
                    // gives the path /vrlocal/item/42.
                    Path path = itemPath.getChild(String.valueOf(cursor.getLong(0)));
                    // Peek and create under the Path.class lock, so no other thread holding that
                    // lock creates a second item for the path in between.
                    synchronized (Path.class) {
                        VrLocalMediaItem item = (VrLocalMediaItem) dm.peekMediaObject(path);
                        if (item == null) {
                            item = new VrLocalMediaItem(path, mApplication, cursor);
                        } else {
                            // Refreshes the cached item from the current row instead of making a
                            // new object.
                            item.updateContent(cursor);
                        }
                        list.add(item);
                    }
                } while (list.size() < count && cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
