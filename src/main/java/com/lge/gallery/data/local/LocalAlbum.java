/*
 * Lists the images, the videos or both of one MediaStore bucket. It queries the Files table when
 * mixed and the image or video table otherwise. Counts come from a cached count(*) query, and
 * pages from a limit query ordered newest first. Each row becomes the one item bound to its path,
 * created on first sight and updated from the row afterwards. A ChangeNotifier on the queried URI
 * marks the album dirty; reload then bumps the data version and drops the cached count.
 */
package com.lge.gallery.data.local;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.ChangeNotifier;
import com.lge.gallery.data.core.DataManager;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MediaSet;
import com.lge.gallery.data.core.Path;

import java.util.ArrayList;

/**
 * The images, the videos or both (containMediaFlag, a mask of MediaObject.MEDIA_TYPE_IMAGE and
 * MEDIA_TYPE_VIDEO) of one MediaStore bucket, newest first. Subclasses choose other rows through
 * the where hooks.
 */
public class LocalAlbum extends MediaSet {
    private static final String TAG = "LocalAlbum";

    protected static String[] COUNT_PROJECTION = {"count(*)"};
    /**
     * The _id tie-breaker keeps rows with equal datetaken in a fixed order, so consecutive pages
     * neither repeat nor skip items.
     */
    private static final String ORDER_BY = "datetaken DESC, _id DESC";
    /**
     * Item paths are children of these two nodes, named by the row's _id, for example
     * /local/image/item/12.
     */
    private static final Path IMAGE_ITEM_PATH = Path.fromString("/local/image/item");
    private static final Path VIDEO_ITEM_PATH = Path.fromString("/local/video/item");

    protected final int mBucketId;
    protected final boolean mIsImage;
    protected final Uri mBaseUri;
    protected final ContentResolver mResolver;
    private final GalleryApp mApplication;
    private final String mName;
    private final boolean mIsMixed;
    private final ChangeNotifier mNotifier;
    /**
     * -1 means not yet counted. reload resets it only when the notifier reports a change.
     */
    private int mCachedCount = -1;

    public LocalAlbum(Path path, GalleryApp application, int bucketId, boolean isImage,
            String name, String bucketName, int containMediaFlag) {
        super(path, nextVersionNumber());
        mApplication = application;
        mResolver = application.getContentResolver();
        mBucketId = bucketId;
        mIsImage = isImage;
        mName = name != null ? name : bucketName;
        // Mixed only when the flag equals both bits exactly. A flag with a single type selects one
        // table according to isImage.
        mIsMixed = containMediaFlag == (MEDIA_TYPE_IMAGE | MEDIA_TYPE_VIDEO);
        // The notifier watches the same URI that is queried, so only changes to that table dirty
        // the album.
        mBaseUri = mIsMixed ? MediaStore.Files.getContentUri("external")
                : isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        mNotifier = new ChangeNotifier(this, mBaseUri, application);
    }

    /** The rows of the bucket; on the Files table only its images and videos. */
    protected String getWhereStatement(boolean isImage) {
        // On the Files table, media_type 1 and 3 are MediaStore's image and video values, so other
        // files in the bucket are left out.
        return mIsMixed ? "(media_type = 1 OR media_type = 3) AND bucket_id = ?" : "bucket_id = ?";
    }

    protected String[] getWhereArgurments(boolean isImage) {
        return new String[] {String.valueOf(mBucketId)};
    }

    /** The selection as queried; subclasses may append to the statement. */
    protected String getWhere(boolean isImage) {
        return getWhereStatement(isImage);
    }

    protected String[] getGroupingCountProjection(boolean isImage) {
        return COUNT_PROJECTION;
    }

    /** The number of rows the where hooks select; 0 when the query fails. */
    protected int queryItemCountIfBurstshotEnabled() {
        Cursor cursor = null;
        try {
            // Uses the same where hooks as getMediaItem, so the count matches what paging can
            // return.
            cursor = mResolver.query(mBaseUri, COUNT_PROJECTION, getWhere(mIsImage),
                    getWhereArgurments(mIsImage), null);
            // An empty or null cursor counts as 0. getMediaItemCount caches that 0, like any
            // failure, until a dirty reload.
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            Log.w(TAG, "count query failed", e);
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public int getMediaItemCount() {
        // Not synchronized, so two threads may both run the query; they write the same kind of
        // value, and the only cost is repeated work.
        if (mCachedCount == -1) {
            mCachedCount = queryItemCountIfBurstshotEnabled();
        }
        return mCachedCount;
    }

    /**
     * Items from start, at most count, each created once per path and updated from its row
     * afterwards.
     */
    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        // The MediaStore provider reads "limit" as an SQL LIMIT offset,count. For example, start
        // 500 and count 500 give "500,500", which is rows 501 to 1000.
        Uri uri = mBaseUri.buildUpon().appendQueryParameter("limit", start + "," + count).build();
        Cursor cursor;
        try {
            cursor = mResolver.query(uri, LocalImage.PROJECTION, getWhere(mIsImage),
                    getWhereArgurments(mIsImage), ORDER_BY);
        } catch (Exception e) {
            Log.w(TAG, "query failed: " + uri, e);
            return list;
        }
        // A null cursor, like a failed query, gives an empty page rather than an error.
        if (cursor == null) {
            return list;
        }
        DataManager dataManager = mApplication.getDataManager();
        try {
            int typeIndex = LocalImage.CURSOR_INDEX_MAP.get("media_type");
            while (cursor.moveToNext()) {
                // In a mixed album each row's own media_type picks the item class. Anything other
                // than 1 becomes a video, and the where clause limits that to 3.
                boolean isImage = mIsMixed ? cursor.getInt(typeIndex) == 1 : mIsImage;
                Path path = (isImage ? IMAGE_ITEM_PATH : VIDEO_ITEM_PATH)
                        .getChild(cursor.getInt(0));
                list.add(loadOrUpdateItem(path, cursor, dataManager, mApplication, isImage));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    static MediaItem loadOrUpdateItem(Path path, Cursor cursor, DataManager dataManager,
            GalleryApp app, boolean isImage) {
        // Holding Path.class, the lock that binds objects to paths, makes the peek and the
        // creation one step. Two threads therefore cannot make two items for the same path.
        synchronized (Path.class) {
            LocalMediaItem item = (LocalMediaItem) dataManager.peekMediaObject(path);
            if (item == null) {
                item = isImage
                        ? new LocalImage(path, app, cursor, LocalImage.CURSOR_INDEX_MAP)
                        : new LocalVideo(path, app, cursor, LocalImage.CURSOR_INDEX_MAP);
            } else {
                // An existing item is refreshed in place, so every holder of it sees the new row
                // values.
                item.updateContent(cursor, LocalImage.CURSOR_INDEX_MAP);
            }
            return item;
        }
    }

    @Override
    public long reload() {
        // Only a dirty notifier changes the version. Otherwise callers get the same value back and
        // may keep their view of the album.
        if (mNotifier.isDirty()) {
            mDataVersion = nextVersionNumber();
            mCachedCount = -1;
        }
        return mDataVersion;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public int getBucketId() {
        return mBucketId;
    }
}
