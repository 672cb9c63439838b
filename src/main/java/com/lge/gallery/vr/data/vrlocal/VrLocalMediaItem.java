/*
 * Adapts one VR database row to the gallery's LocalMediaItem. Rows from the constructor and from
 * VrLocalAlbum go through updateContent; the updateFromCursor override reads them into a FileEntry
 * and copies it to the base fields only when it differs from the last one. Decoding is delegated:
 * the image jobs look up the MediaStore friend item when they run and run its own job with the
 * same JobContext.
 */
package com.lge.gallery.vr.data.vrlocal;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.data.local.LocalMediaItem;
import com.lge.gallery.decoder.GalleryRegionDecoder;
import com.lge.gallery.util.ThreadPool.Job;
import com.lge.gallery.util.ThreadPool.JobContext;
import com.lge.gallery.vr.provider.FileEntry;
import com.lge.gallery.vr.provider.VrContentProvider;

/**
 * One row of the VR database: a 360 photo or video of the phone. Its friend is the MediaStore
 * item the row was made from (friendId), which opens, shares and decodes it. The database keeps
 * MediaStore's media types (1 image, 3 video); the item gives the gallery's 2 and 4.
 */
public class VrLocalMediaItem extends LocalMediaItem {
    private static final String TAG = "VrLocalMediaItem";

    /**
     * The last row read; used to detect changes and to give the VR row id for getContentUri.
     */
    private FileEntry mEntry;

    public VrLocalMediaItem(Path path, GalleryApp application, Cursor cursor) {
        super(path, nextVersionNumber(), application);
        updateContent(cursor);
    }

    @Override
    protected boolean updateFromCursor(Cursor cursor) {
        FileEntry entry = FileEntry.SCHEMA.cursorToObject(cursor, new FileEntry());
        // Returning false reports that the row brought no change.
        if (entry.equals(mEntry)) {
            return false;
        }
        mEntry = entry;
        // id holds the MediaStore id of the friend, not the VR row id, which stays in mEntry.id.
        id = entry.friendId;
        caption = entry.caption;
        mimeType = entry.mimeType;
        latitude = entry.latitude;
        longitude = entry.longitude;
        dateTakenInMs = entry.dateTaken;
        dateModifiedInSec = entry.dateModified;
        dateAddedInSec = entry.dateAdded;
        filePath = entry.data;
        fileSize = entry.size;
        bucketId = entry.bucketId;
        mCameraMode = entry.cameraMode;
        return true;
    }

    /** Image until the row is read (the base constructor asks before). */
    @Override
    public int getMediaType() {
        // A stored media type of 3 (video) gives MEDIA_TYPE_VIDEO; every other value, including 1,
        // gives MEDIA_TYPE_IMAGE.
        return mEntry != null && mEntry.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                ? MEDIA_TYPE_VIDEO : MEDIA_TYPE_IMAGE;
    }

    /** The MediaStore URI of the file this row was made from. */
    public Uri getFriendUri() {
        // For a video with friend id 57 this is the external video URI with /57 appended; for an
        // image, the images URI.
        return ContentUris.withAppendedId(getMediaType() == MEDIA_TYPE_VIDEO
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public Uri getContentUri() {
        // Uses the VR provider's row id, so this URI differs from getFriendUri.
        return ContentUris.withAppendedId(VrContentProvider.getContentUri(), mEntry.id);
    }

    @Override
    public boolean is360() {
        // Decided by the camera mode column, independently of the media type.
        return mCameraMode == IMAGE_VR || mCameraMode == VIDEO_VR;
    }

    /** The friend item, or null when its MediaStore row is gone. */
    private MediaItem getFriendItem() {
        Path path = mApplication.getDataManager().findPathByUri(getFriendUri());
        return path == null ? null : (MediaItem) mApplication.getDataManager().getMediaObject(path);
    }

    @Override
    public Job<Bitmap> requestImage(final int type) {
        return new Job<Bitmap>() {
            @Override
            public Bitmap run(JobContext jc) {
                // The friend is resolved when the job runs on the worker thread, so a MediaStore
                // row removed since gives a null bitmap; jc is passed on so the friend's job sees
                // cancellation.
                MediaItem friend = getFriendItem();
                return friend == null ? null : friend.requestImage(type).run(jc);
            }
        };
    }

    @Override
    public Job<GalleryRegionDecoder> requestLargeImage() {
        return new Job<GalleryRegionDecoder>() {
            @Override
            public GalleryRegionDecoder run(JobContext jc) {
                MediaItem friend = getFriendItem();
                return friend == null ? null : friend.requestLargeImage().run(jc);
            }
        };
    }
}
