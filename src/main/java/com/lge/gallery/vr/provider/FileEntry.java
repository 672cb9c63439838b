/*
 * Describes one row of the files table: each public field is tied to a column by its annotation,
 * and SCHEMA is built from this class and shared by its users. clear resets every field to its
 * default so one instance can be reused. equals compares every column field except id, and
 * hashCode uses friendId alone, which keeps equal entries in the same hash bucket.
 */
package com.lge.gallery.vr.provider;

import com.lge.gallery.common.Utils;

@Entry.Table("files")
public class FileEntry extends Entry {
    /**
     * VrContentProvider creates, drops and maps the files table through this one shared schema
     * object.
     */
    public static final EntrySchema SCHEMA = new EntrySchema(FileEntry.class);

    public interface Columns extends Entry.Columns {
        public static final String MIME_TYPE = "mime_type";
        public static final String CAPTION = "title";
        public static final String DATE_ADDED = "date_added";
        public static final String DATE_MODIFIED = "date_modified";
        public static final String DATA = "_data";
        public static final String RESOLUTION = "resolution";
        public static final String BUCKET_ID = "bucket_id";
        public static final String CAMERA_MODE = "camera_mode";
        public static final String ORIENTATION = "orientation";
        public static final String DURATION = "duration";
        public static final String DATE_TAKEN = "datetaken";
        public static final String MEDIA_TYPE = "media_type";
        public static final String HEIGHT = "height";
        public static final String WIDTH = "width";
        public static final String SIZE = "_size";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String FRIEND_ID = "friendId";
    }

    @Column(Columns.MIME_TYPE)
    public String mimeType;

    @Column(Columns.CAPTION)
    public String caption;

    @Column(Columns.DATE_ADDED)
    public long dateAdded;

    @Column(Columns.DATE_MODIFIED)
    public long dateModified;

    /**
     * Indexed, with UNIQUE passed as extra SQL for this column; hashCode also uses this value.
     */
    @Column(value = Columns.FRIEND_ID, indexed = true, extraSql = "UNIQUE")
    public int friendId;

    /**
     * Indexed; VrContentProvider.openFile reads this column as the path of the file to open.
     */
    @Column(value = Columns.DATA, indexed = true)
    public String data;

    @Column(Columns.RESOLUTION)
    public String resolution;

    @Column(Columns.BUCKET_ID)
    public int bucketId;

    @Column(Columns.CAMERA_MODE)
    public int cameraMode;

    @Column(Columns.ORIENTATION)
    public int orientation;

    @Column(Columns.DURATION)
    public int duration;

    @Column(Columns.DATE_TAKEN)
    public long dateTaken;

    @Column(Columns.MEDIA_TYPE)
    public int mediaType;

    @Column(Columns.HEIGHT)
    public int height;

    @Column(Columns.WIDTH)
    public int width;

    @Column(Columns.SIZE)
    public int size;

    @Column(Columns.LATITUDE)
    public double latitude;

    @Column(Columns.LONGITUDE)
    public double longitude;

    @Override
    public void clear() {
        super.clear();
        // Numeric fields go back to zero and strings to null, not to empty strings, so a cleared
        // entry matches a newly built one field for field.
        dateAdded = dateModified = 0;
        friendId = bucketId = cameraMode = orientation = duration = mediaType = width = height = size = 0;
        dateTaken = 0;
        latitude = longitude = 0;
        data = caption = mimeType = resolution = null;
    }

    /**
     * Two equal entries always share friendId, so they hash alike; entries that differ only in
     * other fields collide in one bucket but are still told apart by equals.
     */
    @Override
    public int hashCode() {
        // equals ignores id, so the hash leaves it out too.
        return friendId;
    }

    @Override
    public boolean equals(Object object) {
        // instanceof also accepts subclass instances, so a subclass object can compare equal to a
        // plain FileEntry.
        if (!(object instanceof FileEntry))
            return false;

        FileEntry other = (FileEntry) object;
        // Strings are compared through Utils.equals, and doubles through Double.compare, which
        // treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        return Utils.equals(caption, other.caption)
                && Utils.equals(mimeType, other.mimeType)
                && friendId == other.friendId
                && dateAdded == other.dateAdded
                && dateModified == other.dateModified
                && Utils.equals(data, other.data)
                && Utils.equals(resolution, other.resolution)
                && bucketId == other.bucketId
                && cameraMode == other.cameraMode
                && orientation == other.orientation
                && dateTaken == other.dateTaken
                && duration == other.duration
                && width == other.width
                && height == other.height
                && mediaType == other.mediaType
                && size == other.size
                && Double.compare(latitude, other.latitude) == 0
                && Double.compare(longitude, other.longitude) == 0;
    }
}
