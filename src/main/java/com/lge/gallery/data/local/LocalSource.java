/*
 * Maps gallery paths under "/local" to MediaStore-backed objects. The constructor registers four
 * path patterns with one PathMatcher, and createMediaObject dispatches on the match code. Item
 * paths go through loadItem, which queries one row by id and builds a LocalImage, LocalVideo or
 * burst shot; album paths build a LocalAlbum for the bucket id. findPathByUri goes the other way,
 * from a MediaStore content URI to an item path. The matcher's captured variable is read right
 * after match, so match and getVar must stay paired on the same call path.
 */
package com.lge.gallery.data.local;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.MediaObject;
import com.lge.gallery.data.core.MediaSource;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.data.core.PathMatcher;

import java.util.List;

/**
 * The phone's media from MediaStore: "/local/image/item/<id>", "/local/video/item/<id>", the shots
 * of a burst "/local/image/item/burst/<id>", and the album of one bucket's images and videos
 * "/local/all/<bucketId>".
 */
public class LocalSource extends MediaSource {
    private static final String TAG = "LocalSource";

    /**
     * Codes returned by mMatcher.match; any other code reaches the default branch of
     * createMediaObject and throws.
     */
    private static final int LOCAL_IMAGE_ITEM = 1;
    private static final int LOCAL_VIDEO_ITEM = 2;
    private static final int LOCAL_BURST_ITEM = 3;
    private static final int LOCAL_ALL_ALBUM = 4;

    private final GalleryApp mApplication;
    private final PathMatcher mMatcher = new PathMatcher();

    public LocalSource(GalleryApp application) {
        super("local");
        mApplication = application;
        mMatcher.add("/local/image/item/*", LOCAL_IMAGE_ITEM);
        mMatcher.add("/local/video/item/*", LOCAL_VIDEO_ITEM);
        mMatcher.add("/local/image/item/burst/*", LOCAL_BURST_ITEM);
        mMatcher.add("/local/all/*", LOCAL_ALL_ALBUM);
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        switch (mMatcher.match(path)) {
            case LOCAL_IMAGE_ITEM:
            // A burst path loads as an image, and loadItem tells it apart from a plain image by
            // its parent segment.
            case LOCAL_BURST_ITEM:
                return loadItem(path, true);
            case LOCAL_VIDEO_ITEM:
                return loadItem(path, false);
            case LOCAL_ALL_ALBUM: {
                int bucketId = Integer.parseInt(mMatcher.getVar(0));
                String name = LocalAlbumUtils.getBucketName(mApplication.getContentResolver(),
                        bucketId);
                // The bucket name is passed for both name arguments, and the OR of the two type
                // flags makes the album hold both images and videos.
                return new LocalAlbum(path, mApplication, bucketId, true, name, name,
                        MediaObject.MEDIA_TYPE_IMAGE | MediaObject.MEDIA_TYPE_VIDEO);
            }
            default:
                throw new RuntimeException("bad path: " + path);
        }
    }

    /**
     * The item of the row whose id ends the path, or null when there is no such row. A burst
     * shot is a BurstUnitImage where the MediaStore has the vendor burst_id column.
     */
    private MediaObject loadItem(Path path, boolean isImage) {
        // getVar(0) still holds the id captured by the match in createMediaObject, so loadItem
        // must only be called right after that match.
        int id = Integer.parseInt(mMatcher.getVar(0));
        // For example, the path "/local/video/item/42" with isImage false queries the video table
        // URI ending in "/42".
        Uri uri = ContentUris.withAppendedId(isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        // Both tables are read with the LocalImage projection and index map, so the item
        // constructors below depend on the same column positions.
        Cursor cursor = mApplication.getContentResolver().query(uri, LocalImage.PROJECTION, null,
                null, null);
        if (cursor == null) {
            Log.w(TAG, "query fail: " + uri);
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                Log.w(TAG, "no row for " + uri);
                return null;
            }
            // A null index means the map has no burst_id entry, and then burst paths fall through
            // and load as plain images.
            Integer burstId = LocalImage.CURSOR_INDEX_MAP.get("burst_id");
            if (burstId != null && path.getParent().toString().endsWith("/burst")) {
                return BurstImage.loadOrUpdateItem(path, cursor, LocalImage.CURSOR_INDEX_MAP,
                        mApplication.getDataManager(), mApplication, cursor.getString(burstId), 0,
                        true);
            }
            return isImage
                    ? new LocalImage(path, mApplication, cursor, LocalImage.CURSOR_INDEX_MAP)
                    : new LocalVideo(path, mApplication, cursor, LocalImage.CURSOR_INDEX_MAP);
        } finally {
            // The item constructors read the cursor before this close runs, so no item may keep a
            // reference to it.
            cursor.close();
        }
    }

    /**
     * The item path of a MediaStore image or video item URI
     * ("content://media/external/{images,video}/media/<id>"); null for any other URI.
     */
    @Override
    public Path findPathByUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (!MediaStore.AUTHORITY.equals(uri.getAuthority()) || segments.size() != 4
                || !"media".equals(segments.get(2))) {
            return null;
        }
        try {
            // parseId reads the last segment; a non-numeric one throws NumberFormatException,
            // which is logged, and null is returned.
            long id = ContentUris.parseId(uri);
            if ("images".equals(segments.get(1))) {
                return Path.fromString("/local/image/item").getChild((int) id);
            } else if ("video".equals(segments.get(1))) {
                return Path.fromString("/local/video/item").getChild((int) id);
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "uri: " + uri, e);
        }
        return null;
    }
}
