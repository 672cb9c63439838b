/*
 * Narrows a SphericalMetadata to its image or video subtype for the tag handlers that write
 * subtype-only fields.
 */
package com.lge.gallery.data.core.parser.vr;

import com.lge.gallery.data.core.parser.common.SphericalImageMetadata;
import com.lge.gallery.data.core.parser.common.SphericalMetadata;
import com.lge.gallery.data.core.parser.common.SphericalVideoMetadata;

public class MetadataHelper {

    public static SphericalImageMetadata convertToImageMeta(SphericalMetadata data)
            throws UnsupportedOperationException {

        // Throws UnsupportedOperationException instead of ClassCastException for the wrong
        // subtype, and also for null, since instanceof is false for null.
        if (!(data instanceof SphericalImageMetadata)) {
            throw new UnsupportedOperationException();
        }

        return (SphericalImageMetadata) data;
    }

    public static SphericalVideoMetadata convertToVideoMeta(SphericalMetadata data)
            throws UnsupportedOperationException {

        if (!(data instanceof SphericalVideoMetadata)) {
            throw new UnsupportedOperationException();
        }

        return (SphericalVideoMetadata) data;
    }
}
