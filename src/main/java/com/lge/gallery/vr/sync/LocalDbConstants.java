package com.lge.gallery.vr.sync;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * <p>
 * Constants for reading MediaStore database.
 * </p>
 */
public class LocalDbConstants {
    /**
     * <p>
     * Only valid images and videos can be synced.
     * </p>
     */
    static final String WHERE_BASIC =
            "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE + " = "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    + ")";

    /**
     * <p>
     * If data is read when inserting operation is performed, the cursor
     * might have uncompleted or abnormal insertion.
     * </p>
     */
    static final String WHERE_EXCLUDE_ABNORMAL =
            "(" + WHERE_BASIC + " AND "
                    + MediaStore.Files.FileColumns.DATE_ADDED + " <= ?" + ")";

    /**
     * The external Files table holds images and videos together, which is why both WHERE clauses
     * filter on its media_type column.
     */
    static final Uri FILES_URI = MediaStore.Files.getContentUri("external");
}
