/*
 * Holds only constants: the content URI and the column list used to query a per-image table of
 * panorama XMP fields.
 */
package com.lge.gallery.data.local;

import android.net.Uri;

/**
 * The vendor MediaStore table that holds the panorama XMP fields of each image, keyed by image_id.
 * A stock MediaStore has no such table; LocalImageXmpExtractor reads it only where the vendor
 * camera_mode column exists. FULL_PROJECTION keeps the order SphericalImageMetadata.loadFromCursor
 * reads.
 */
public class ImageXmpTable {
    public static final Uri URI = Uri.parse("content://media/external/images/xmp");

    /**
     * Column order is positional. A reader that uses fixed indices breaks if a column is inserted
     * or moved.
     */
    public static final String[] FULL_PROJECTION = {
            "_id", "image_id", "use_panorama_viewer", "projection_type", "pose_heading",
            "pose_pitch", "pose_roll", "initial_view_heading", "initial_view_pitch",
            "initial_view_roll", "initial_horizontal_fov", "cropped_area_image_width",
            "cropped_area_image_height", "cropped_area_left", "cropped_area_top",
            "full_pano_width", "full_pano_height", "initial_camera_dolly"
    };
}
