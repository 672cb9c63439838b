/*
 * Reads MediaStore for the sync commands. generateNewMediaInfo lists image and video rows added
 * after a given time as gallery paths. generateVrImageValues and generateVrVideoValues turn a
 * loaded local item into ContentValues for a VR provider row. Those values carry friendId, which
 * LocalMediaSynchronize later looks up in MediaStore to decide whether the row is kept, and a
 * camera_mode code for each type.
 */
package com.lge.gallery.vr.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.data.local.LocalImage;
import com.lge.gallery.data.local.LocalMediaItem;
import com.lge.gallery.data.local.LocalVideo;

import java.util.ArrayList;

/**
 * <p>
 * Generates the ID and media type in the order listed by date time in local
 * media database.
 * </p>
 */
public final class MediaInfoGenerator {
    private static final String TAG = "MediaInfoGenerator";

    // The columns we want
    private static final String[] PROJECTION_MEDIAINFO = new String[] {
            "_id",
            "media_type"
    };

    /**
     * date_added is compared with a time in seconds, and the basic filter keeps only image and
     * video rows.
     */
    private static final String WHERE_LASTUPDATED =
            "(date_added>? AND " + LocalDbConstants.WHERE_BASIC + ")";

    /**
     * Appends to infoList rather than replacing it. It returns true whenever the query ran, even
     * with no rows, and false when there is no cursor or a SecurityException signals a missing
     * permission. Rows come ordered by datetaken, newest first.
     */
    public static final boolean generateNewMediaInfo(Context context,
            long lastUpdatedTime, ArrayList<MediaInfo> infoList) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    LocalDbConstants.FILES_URI, PROJECTION_MEDIAINFO,
                    WHERE_LASTUPDATED, new String[] {
                            String.valueOf(lastUpdatedTime)
                    }, "datetaken DESC");

            if (cursor == null) {
                return false;
            }

            while (cursor.moveToNext()) {
                // A row whose media_type is not image is recorded as video; WHERE_LASTUPDATED
                // already limits rows to those two types.
                infoList.add(new MediaInfo(
                        cursor.getInt(0), cursor.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
            }
        } catch (SecurityException e) {
            Log.d(TAG, "Need to allow permission.");
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return true;
    }

    private static final int VR_IMAGE = 100;

    /**
     * Returns null for anything other than a LocalImage, so a mismatched item yields no values.
     */
    public static ContentValues generateVrImageValues(MediaItem item) {
        if (!(item instanceof LocalImage)) {
            return null;
        }

        LocalImage image = (LocalImage) item;
        ContentValues values = generateBasicInfo(image);

        values.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        values.put("camera_mode", VR_IMAGE);

        return values;
    }

    private static final int VR_VIDEO = 101;

    /**
     * Same as the image case plus resolution and duration, and null unless the item is a
     * LocalVideo.
     */
    public static ContentValues generateVrVideoValues(MediaItem item) {
        if (!(item instanceof LocalVideo)) {
            return null;
        }

        LocalVideo video = (LocalVideo) item;
        ContentValues values = generateBasicInfo(video);

        values.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        values.put("camera_mode", VR_VIDEO);
        values.put("resolution", video.resolution);
        values.put("duration", video.durationInSec);

        return values;
    }

    /**
     * Fields shared by both media types; friendId is the value syncExistFiles later uses to check
     * that the MediaStore item still exists.
     */
    private static ContentValues generateBasicInfo(LocalMediaItem item) {
        ContentValues values = new ContentValues();

        values.put("friendId", item.id);
        values.put("bucket_id", item.getBucketId());
        values.put("datetaken", item.getDateInMs());
        values.put("date_modified", item.getDateModifiedInSec());
        values.put("date_added", item.getDateAddedInSec());
        values.put("_data", item.getFilePath());
        values.put("mime_type", item.getMimeType());
        values.put("title", item.getName());
        values.put("orientation",
                item.getRotation());
        values.put("_size", item.getSize());
        values.put("width", item.getWidth());
        values.put("height", item.getHeight());

        // Index 0 is stored as latitude and index 1 as longitude.
        double[] latLong = new double[2];
        item.getLatLong(latLong);
        values.put("latitude", latLong[0]);
        values.put("longitude", latLong[1]);

        return values;
    }

    /**
     * A MediaStore row turned into a gallery Path: the id becomes a child of the image or video
     * item prefix, so image id 42 gives child 42 under /local/image/item.
     */
    public static class MediaInfo {
        public final Path path;
        public final boolean isImage;

        private static final String PREFIX_IMAGE = "/local/image/item";
        private static final String PREFIX_VIDEO = "/local/video/item";

        public MediaInfo(int id, boolean isImage) {
            path = Path.fromString(isImage ? PREFIX_IMAGE : PREFIX_VIDEO)
                    .getChild(id);
            this.isImage = isImage;
        }
    }
}
