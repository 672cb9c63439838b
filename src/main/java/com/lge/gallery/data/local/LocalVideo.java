/*
 * Holds one MediaStore video row as an item. The constructor and updateFromCursor read the shared
 * fields through LocalImage.readCommon, then the video size, resolution and duration, all through
 * the LocalImage column map. The thumbnail is a frame taken from the file path on a pool thread,
 * and there is no tiled large image.
 */
package com.lge.gallery.data.local;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.MediaDetails;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.decoder.GalleryRegionDecoder;
import com.lge.gallery.util.ThreadPool;
import com.lge.gallery.util.UpdateHelper;

import java.util.HashMap;

/**
 * A video backed by a row of the MediaStore video table. It reads the same columns as LocalImage.
 */
public class LocalVideo extends LocalMediaItem {
    private static final String TAG = "LocalVideo";

    /**
     * Public fields that updateFromCursor overwrites each time a fresh row is read.
     */
    public int width;
    public int height;
    public String resolution;
    public int durationInSec;

    public LocalVideo(Path path, GalleryApp application, Cursor cursor,
            HashMap<String, Integer> keyMap) {
        super(path, nextVersionNumber(), application);
        updateFromCursor(cursor, keyMap);
        // When the map has no camera_mode column, mCameraMode is worked out by updateCameraMode
        // instead of being read from the row.
        if (!keyMap.containsKey("camera_mode")) {
            updateCameraMode();
        }
    }

    @Override
    public int getMediaType() {
        return MEDIA_TYPE_VIDEO;
    }

    @Override
    protected boolean updateFromCursor(Cursor cursor) {
        return updateFromCursor(cursor, LocalImage.CURSOR_INDEX_MAP);
    }

    @Override
    protected boolean updateFromCursor(Cursor cursor, HashMap<String, Integer> map) {
        // The same helper sees every read, so the return value is true if any common or video
        // field changed.
        UpdateHelper uh = new UpdateHelper();
        LocalImage.readCommon(this, cursor, map, uh);
        width = uh.update(width, cursor.getInt(map.get("width")));
        height = uh.update(height, cursor.getInt(map.get("height")));
        resolution = uh.update(resolution, cursor.getString(map.get("resolution")));
        // The duration column is in milliseconds and integer division truncates, so 61999 ms
        // becomes 61 s.
        durationInSec = uh.update(durationInSec, cursor.getInt(map.get("duration")) / 1000);
        return uh.isUpdated();
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public boolean is360() {
        return mCameraMode == VIDEO_VR;
    }

    @Override
    public MediaDetails getDetails() {
        MediaDetails details = super.getDetails();
        // The resolution detail is built from the width and height read from the row.
        details.addDetail(13, MediaDetails.getResolution(width, height));
        return details;
    }

    /** A frame of the video as its thumbnail. */
    @Override
    public ThreadPool.Job<Bitmap> requestImage(int type) {
        // The type argument is ignored, so every size gets the same mini-kind frame, and the job
        // context is never checked for cancellation. createVideoThumbnail returns null when no
        // frame can be taken.
        return new ThreadPool.Job<Bitmap>() {
            @Override
            public Bitmap run(ThreadPool.JobContext jc) {
                return ThumbnailUtils.createVideoThumbnail(filePath,
                        MediaStore.Images.Thumbnails.MINI_KIND);
            }
        };
    }

    /** A video has no large image to tile. */
    @Override
    public ThreadPool.Job<GalleryRegionDecoder> requestLargeImage() {
        throw new UnsupportedOperationException("a local video has no large image");
    }
}
