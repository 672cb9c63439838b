/*
 * Copies XMP tag values from a DOM node list into a SphericalMetadata object. A subclass passes an
 * OnTagParsedListener that writes each tag name and value into the metadata, usually through
 * setTagValue for the shared panorama fields. generateMetadata or generateMetadataByNS feeds it
 * the nodes, then calls checkValid and dump on that same object and returns it.
 */
package com.lge.gallery.data.core.parser.vr;

import android.util.Log;

import com.lge.gallery.data.core.parser.common.SphericalMetadata;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractSphericalXmpHelper {

    private static final String TAG = AbstractSphericalXmpHelper.class.getSimpleName();

    protected interface OnTagParsedListener {
        public boolean onTagParsed(SphericalMetadata metadata, String tag, String value);
    }

    /**
     * Treats each node in rootTags as one tag, passing its name and full text content and ignoring
     * the handler's result; there is no null check here, so rootTags and listener must be
     * non-null.
     */
    protected static SphericalMetadata generateMetadataByNS(SphericalMetadata metadata,
            NodeList rootTags, OnTagParsedListener listener) {

        Log.d(TAG, rootTags.getLength() + " xmp exists.");

        for (int idx = 0; idx < rootTags.getLength(); ++idx) {
            Node curNode = rootTags.item(idx);
            listener.onTagParsed(metadata, curNode.getNodeName(), curNode.getTextContent());
        }

        metadata.checkValid();
        metadata.dump();
        return metadata;
    }

    protected static SphericalMetadata generateMetadata(SphericalMetadata metadata,
            NodeList rootTags, OnTagParsedListener listener) {

        // With no nodes or no handler nothing is parsed, and the metadata's own default is
        // returned instead of the object passed in.
        if (rootTags == null || listener == null) {
            return metadata.getDefaultMetadata();
        }

        boolean isValid = false;
        for (int idx = 0; idx < rootTags.getLength(); ++idx) {
            Node node = rootTags.item(idx);
            NodeList list = node.getChildNodes();
            for (int idx2 = 0; idx2 < list.getLength(); ++idx2) {
                Node child = list.item(idx2);
                // Only children that have a first child are read, and only that child's value is
                // passed; e.g. <GPano:ProjectionType>equirectangular</GPano:ProjectionType> gives
                // tag GPano:ProjectionType and value equirectangular.
                if (child.getFirstChild() != null) {
                    isValid |= listener.onTagParsed(metadata, child.getNodeName(), child
                            .getFirstChild().getNodeValue());
                }
            }

            // The flag is shared by all root nodes, so once any handler call returns true, the
            // loop stops here and this node's attributes are skipped. If only attributes set it,
            // the next node's children are still read before the loop stops.
            if (isValid) {
                break;
            }
            NamedNodeMap nodeMap = rootTags.item(idx).getAttributes();
            for (int idx2 = 0; idx2 < nodeMap.getLength(); ++idx2) {
                Node child = nodeMap.item(idx2);
                isValid |= listener.onTagParsed(metadata, child.getNodeName(), child.getNodeValue());
            }
        }

        metadata.checkValid();
        metadata.dump();
        return metadata;
    }

    /**
     * Matches by suffix, so any namespace prefix works; e.g. tag GPano:FullPanoWidthPixels with
     * value 4096 sets fullPanoWidthPixels to 4096. A null tag or value, or an unlisted suffix,
     * returns false so a caller can try its own tags next. A non-numeric value for a number field
     * throws NumberFormatException.
     */
    protected static boolean setTagValue(SphericalMetadata metadata, String tag, String value) {

        boolean isValid = true;

        do {
            if (tag == null || value == null) {
                isValid = false;
                break;
            }

            if (tag.endsWith("ProjectionType")) {
                metadata.projectionType = String.valueOf(value);
            } else if (tag.endsWith("CroppedAreaImageWidthPixels")) {
                metadata.croppedAreaImageWidthPixels = Integer.valueOf(value);
            } else if (tag.endsWith("CroppedAreaImageHeightPixels")) {
                metadata.croppedAreaImageHeightPixels = Integer.valueOf(value);
            } else if (tag.endsWith("FullPanoWidthPixels")) {
                metadata.fullPanoWidthPixels = Integer.valueOf(value);
            } else if (tag.endsWith("FullPanoHeightPixels")) {
                metadata.fullPanoHeightPixels = Integer.valueOf(value);
            } else if (tag.endsWith("CroppedAreaLeftPixels")) {
                metadata.croppedAreaLeft = Integer.valueOf(value);
            } else if (tag.endsWith("CroppedAreaTopPixels")) {
                metadata.croppedAreaTop = Integer.valueOf(value);
            } else if (tag.endsWith("InitialViewHeadingDegrees")) {
                metadata.initialViewHeadingDegrees = Double.valueOf(value);
            } else if (tag.endsWith("InitialViewPitchDegrees")) {
                metadata.initialViewPitchDegrees = Double.valueOf(value);
            } else if (tag.endsWith("InitialHorizontalFOVDegrees")) {
                metadata.initialHorizontalFOVDegrees = Double.valueOf(value);
            } else if (tag.endsWith("InitialCameraDolly")) {
                metadata.initialCameraDolly = Double.valueOf(value);
            } else {
                isValid = false;
            }
        } while (false);

        return isValid;
    }
}
