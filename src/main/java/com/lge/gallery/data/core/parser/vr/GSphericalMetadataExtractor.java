/*
 * Reads spherical-video metadata from the rdf:SphericalVideo elements of a parsed XMP document
 * into a new SphericalVideoMetadata and stores it in the bundle. When no such element exists, it
 * only logs and leaves the bundle unchanged. Tags go to setTagValue first and, if unknown there,
 * to setVideoTag.
 */
package com.lge.gallery.data.core.parser.vr;

import android.util.Log;

import com.lge.gallery.data.core.parser.common.MetadataExtractor;
import com.lge.gallery.data.core.parser.common.SphericalMetadata;
import com.lge.gallery.data.core.parser.common.SphericalVideoMetadata;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class GSphericalMetadataExtractor extends AbstractSphericalXmpHelper implements
        MetadataExtractor {

    private static final String TAG_SPH_RDF = "rdf:SphericalVideo";
    private static final String TAG = GSphericalMetadataExtractor.class.getSimpleName();
    private static final OnTagParsedListener TAG_HANDLER = new Mp4MedatadataHandler();

    @Override
    public void extract(XmpMetadataBundle container, Document document) {

        SphericalVideoMetadata iData = new SphericalVideoMetadata();
        NodeList rootTags = document.getElementsByTagName(TAG_SPH_RDF);

        if (rootTags == null || rootTags.getLength() == 0) {

            Log.d(TAG, "No spherical metadata");
            return;
        }
        container.setSphericalMetadata(generateMetadata(iData, rootTags, TAG_HANDLER));
    }

    private static class Mp4MedatadataHandler implements OnTagParsedListener {
        @Override
        public boolean onTagParsed(SphericalMetadata metadata, String tag, String value) {
            // Unlike the image handler, a video-only tag also counts as a match. Finding one among
            // a node's children therefore makes generateMetadata skip that node's attributes.
            boolean isValid = AbstractSphericalXmpHelper.setTagValue(metadata, tag, value);
            if (!isValid) {
                isValid = setVideoTag(MetadataHelper.convertToVideoMeta(metadata), tag, value);
            }
            return isValid;
        }
    }

    private static boolean setVideoTag(SphericalVideoMetadata metadata, String tag, String value) {

        boolean isValid = true;

        do {
            if (tag == null || value == null) {
                isValid = false;
                break;
            }

            // Stitched is tested before Spherical. Both use Boolean.valueOf, so any text other
            // than "true" in any letter case stores false.
            if (tag.endsWith("Stitched")) {
                metadata.isStitched = Boolean.valueOf(value);
            } else if (tag.endsWith("Spherical")) {
                metadata.isSpherical = Boolean.valueOf(value);
            } else if (tag.endsWith("SteroMode")) {
                // recognized, but its value is not stored
            } else {
                // An unlisted suffix returns false, as does a null tag or value.
                isValid = false;
            }
        } while (false);

        return isValid;
    }
}
