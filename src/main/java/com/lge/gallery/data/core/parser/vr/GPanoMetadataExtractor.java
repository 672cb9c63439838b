/*
 * Reads still-image panorama metadata from the rdf:Description elements of a parsed XMP document
 * into a new SphericalImageMetadata. The result is stored in the bundle only when at least one
 * such element exists. Each tag goes to setTagValue first, and tags it does not know are offered
 * to setImageTag.
 */
package com.lge.gallery.data.core.parser.vr;

import com.lge.gallery.data.core.parser.common.MetadataExtractor;
import com.lge.gallery.data.core.parser.common.SphericalImageMetadata;
import com.lge.gallery.data.core.parser.common.SphericalMetadata;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class GPanoMetadataExtractor extends AbstractSphericalXmpHelper implements
        MetadataExtractor {

    private static final String TAG_RDF = "rdf:Description";
    private static final OnTagParsedListener TAG_HANDLER = new JpgMedatadataHandler();

    @Override
    public void extract(XmpMetadataBundle container, Document document) {

        SphericalImageMetadata iData = new SphericalImageMetadata();
        NodeList rootTags = document.getElementsByTagName(TAG_RDF);

        if (rootTags == null || rootTags.getLength() == 0) {
            return;
        }
        container.setSphericalMetadata(generateMetadata(iData, rootTags, TAG_HANDLER));
    }

    private static class JpgMedatadataHandler implements OnTagParsedListener {
        @Override
        public boolean onTagParsed(SphericalMetadata metadata, String tag, String value) {
            boolean isValid = AbstractSphericalXmpHelper.setTagValue(metadata, tag, value);
            // Only the setTagValue result is returned, so a tag such as UsePanoramaViewer never
            // stops generateMetadata from reading a node's attributes. The cast in
            // convertToImageMeta succeeds because extract always passes a SphericalImageMetadata;
            // any other subtype would throw UnsupportedOperationException.
            if (!isValid) {
                // image-only tags are stored but do not count as a GPano match
                setImageTag(MetadataHelper.convertToImageMeta(metadata), tag, value);
            }
            return isValid;
        }
    }

    /**
     * Uses the same suffix matching as setTagValue. Boolean.valueOf gives true only for "true" in
     * any letter case, and a non-numeric pose value throws NumberFormatException. The handler
     * ignores the result.
     */
    private static boolean setImageTag(SphericalImageMetadata metadata, String tag, String value) {

        boolean isValid = true;

        do {
            if (tag == null || value == null) {
                isValid = false;
                break;
            }

            if (tag.endsWith("UsePanoramaViewer")) {
                metadata.usePanoramaViewer = Boolean.valueOf(value);
            } else if (tag.endsWith("PoseHeadingDegrees")) {
                metadata.poseHeadingDegrees = Double.valueOf(value);
            } else if (tag.endsWith("PosePitchDegrees")) {
                metadata.posePitchDegrees = Double.valueOf(value);
            } else if (tag.endsWith("PoseRollDegrees")) {
                metadata.poseRollDegrees = Double.valueOf(value);
            } else {
                isValid = false;
            }
        } while (false);

        return isValid;
    }
}
