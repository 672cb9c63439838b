/*
 * Represents one image row. A projection and a column-name index map, shared with LocalAlbum,
 * describe the row. updateFromCursor copies it into fields and reports whether anything changed.
 * readCommon reads the columns shared with videos. requestImage and requestLargeImage return jobs
 * that decode the file at filePath on a pool thread: a sampled bitmap or a region decoder.
 */
package com.lge.gallery.data.local;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.util.Log;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.MediaDetails;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.decoder.GalleryRegionDecoder;
import com.lge.gallery.util.ThreadPool;
import com.lge.gallery.util.UpdateHelper;

import java.io.IOException;
import java.util.HashMap;

/**
 * An image backed by a row of the MediaStore images table.
 */
public class LocalImage extends LocalMediaItem {
    private static final String TAG = "LocalImage";

    /**
     * The stock columns, then the vendor camera_mode and burst_id where the MediaStore has them;
     * burst_id is then index 19, the last, which BurstImage leaves out of its query of a burst's
     * shots.
     */
    static final String[] PROJECTION;
    /**
     * Filled once in the static block and only read afterwards. A column missing from the
     * projection gives null here, and unboxing that null throws.
     */
    static final HashMap<String, Integer> CURSOR_INDEX_MAP = new HashMap<String, Integer>();

    static {
        String[] stock = {
                "_id", "title", "mime_type", "latitude", "longitude", "datetaken", "date_added",
                "date_modified", "_data", "orientation", "bucket_id", "_size", "width", "height",
                "media_type", "duration", "resolution", "_display_name"
        };
        // Decided once, when the class loads; the projection never changes afterwards.
        if (LocalAlbumUtils.isCameraModeFieldExist()) {
            PROJECTION = new String[stock.length + 2];
            System.arraycopy(stock, 0, PROJECTION, 0, stock.length);
            PROJECTION[stock.length] = "camera_mode";
            PROJECTION[stock.length + 1] = "burst_id";
        } else {
            PROJECTION = stock;
        }
        // Indices follow array order: _id is 0, width 12, height 13, media_type 14, and
        // camera_mode 18 when present.
        for (int i = 0; i < PROJECTION.length; i++) {
            CURSOR_INDEX_MAP.put(PROJECTION[i], i);
        }
    }

    /** The supported operations, -1 until computed. */
    protected int mCachedOperation = -1;
    /**
     * Plain public fields, written from the cursor and read without locking.
     */
    public int width;
    public int height;
    public int rotation;

    public LocalImage(Path path, GalleryApp application, Cursor cursor,
            HashMap<String, Integer> keyMap) {
        super(path, nextVersionNumber(), application);
        // Runs before any caller can see the item, so every field starts from the row.
        updateFromCursor(cursor, keyMap);
        // Without a camera_mode column, the mode is set separately by updateCameraMode.
        if (!keyMap.containsKey("camera_mode")) {
            updateCameraMode();
        }
    }

    @Override
    public int getMediaType() {
        return MEDIA_TYPE_IMAGE;
    }

    @Override
    protected boolean updateFromCursor(Cursor cursor) {
        return updateFromCursor(cursor, CURSOR_INDEX_MAP);
    }

    /**
     * Reads the row through the column map; returns whether any value changed.
     */
    @Override
    protected boolean updateFromCursor(Cursor cursor, HashMap<String, Integer> map) {
        // The helper records whether any update saw a new value, so one changed column makes the
        // whole read a change.
        UpdateHelper uh = new UpdateHelper();
        readCommon(this, cursor, map, uh);
        width = uh.update(width, cursor.getInt(map.get("width")));
        height = uh.update(height, cursor.getInt(map.get("height")));
        rotation = uh.update(rotation, cursor.getInt(map.get("orientation")));
        return uh.isUpdated();
    }

    /**
     * Reads the columns that images and videos share; camera_mode only where the MediaStore has it.
     */
    static void readCommon(LocalMediaItem item, Cursor cursor, HashMap<String, Integer> map,
            UpdateHelper uh) {
        item.id = uh.update(item.id, cursor.getInt(map.get("_id")));
        item.caption = uh.update(item.caption, cursor.getString(map.get("title")));
        item.mimeType = uh.update(item.mimeType, cursor.getString(map.get("mime_type")));
        item.latitude = uh.update(item.latitude, cursor.getDouble(map.get("latitude")));
        item.longitude = uh.update(item.longitude, cursor.getDouble(map.get("longitude")));
        item.dateTakenInMs = uh.update(item.dateTakenInMs, cursor.getLong(map.get("datetaken")));
        item.dateAddedInSec = uh.update(item.dateAddedInSec,
                cursor.getLong(map.get("date_added")));
        item.dateModifiedInSec = uh.update(item.dateModifiedInSec,
                cursor.getLong(map.get("date_modified")));
        item.filePath = uh.update(item.filePath, cursor.getString(map.get("_data")));
        item.bucketId = uh.update(item.bucketId, cursor.getInt(map.get("bucket_id")));
        item.fileSize = uh.update(item.fileSize, cursor.getLong(map.get("_size")));
        // camera_mode is optional. When the projection lacks it the lookup gives null and the
        // column is skipped, whereas a missing required column would throw.
        Integer cameraMode = map.get("camera_mode");
        if (cameraMode != null) {
            item.mCameraMode = uh.update(item.mCameraMode, cursor.getInt(cameraMode));
        }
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
    public int getRotation() {
        return rotation;
    }

    @Override
    public boolean is360() {
        // Depends on mCameraMode having been set, either from the row or by updateCameraMode.
        return mCameraMode == IMAGE_VR;
    }

    @Override
    public MediaDetails getDetails() {
        MediaDetails details = super.getDetails();
        // Adds the resolution, built from the row's width and height, on top of the common
        // details.
        details.addDetail(13, MediaDetails.getResolution(width, height));
        return details;
    }

    /** Decodes the file, scaled down by powers of two to the target size of the type. */
    @Override
    public ThreadPool.Job<Bitmap> requestImage(final int type) {
        return new ThreadPool.Job<Bitmap>() {
            @Override
            public Bitmap run(ThreadPool.JobContext jc) {
                // Throws for any type other than 1, 2 or 3 before anything is decoded.
                int target = getTargetSize(type);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                int side = Math.max(width, height);
                // Doubles the sample size while one more halving keeps the longer side at or above
                // the target. A 4000x3000 image with target 640 stops at 4 and decodes to about
                // 1000x750. A target of 0, or width and height of 0, keeps the full size.
                while (target > 0 && side / (options.inSampleSize * 2) >= target) {
                    options.inSampleSize *= 2;
                }
                // Rotation is not applied, and decodeFile gives null when the file cannot be
                // decoded. The job context is never consulted, so a cancel does not stop a decode
                // in progress.
                return BitmapFactory.decodeFile(filePath, options);
            }
        };
    }

    @Override
    public ThreadPool.Job<GalleryRegionDecoder> requestLargeImage() {
        return new ThreadPool.Job<GalleryRegionDecoder>() {
            @Override
            public GalleryRegionDecoder run(ThreadPool.JobContext jc) {
                try {
                    return new GalleryRegionDecoder(BitmapRegionDecoder.newInstance(filePath,
                            false));
                } catch (IOException e) {
                    Log.w(TAG, "cannot decode " + filePath, e);
                    // A file that cannot be opened gives a null decoder, which callers must
                    // handle.
                    return null;
                }
            }
        };
    }
}
