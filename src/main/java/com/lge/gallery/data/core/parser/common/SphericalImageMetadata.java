/*
 * Spherical metadata for still images, filled from a database cursor row and judged 360 when both
 * the pano width and the cropped width are positive.
 */
package com.lge.gallery.data.core.parser.common;

import android.database.Cursor;

public class SphericalImageMetadata extends SphericalMetadata {

    private static final String TAG = "ImageMetadata";

    public boolean usePanoramaViewer = false;

    public double poseHeadingDegrees;
    public double posePitchDegrees;
    public double poseRollDegrees;

    public SphericalImageMetadata() {
        is360 = false;
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        // Columns are read by fixed position from 2 to 17, skipping 9, so the cursor's projection
        // must keep that column order; validity is recomputed after every load.
        usePanoramaViewer = cursor.getInt(2) != 0;
        projectionType = cursor.getString(3);

        poseHeadingDegrees = cursor.getDouble(4);
        posePitchDegrees = cursor.getDouble(5);
        poseRollDegrees = cursor.getDouble(6);
        initialViewHeadingDegrees = cursor.getDouble(7);
        initialViewPitchDegrees = cursor.getDouble(8);

        initialHorizontalFOVDegrees = cursor.getDouble(10);

        croppedAreaImageWidthPixels = cursor.getInt(11);
        croppedAreaImageHeightPixels = cursor.getInt(12);
        croppedAreaLeft = cursor.getInt(13);
        croppedAreaTop = cursor.getInt(14);
        fullPanoWidthPixels = cursor.getInt(15);
        fullPanoHeightPixels = cursor.getInt(16);
        initialCameraDolly = cursor.getDouble(17);

        checkValid();
        dump();
    }

    @Override
    public void checkValid() {
        // Both widths must exceed zero, e.g. 4096 and 4096 give true, while a zero full-pano width
        // gives false even if the cropped width is set.
        is360 = (fullPanoWidthPixels > 0 && croppedAreaImageWidthPixels > 0);
    }

    @Override
    public SphericalMetadata getDefaultMetadata() {
        return new SphericalImageMetadata();
    }

    @Override
    public String dump() {
        return "";
    }
}
