/*
 * Builds SoundPictureMetadata from the soundpicture XMP namespace plus the extaudio and Adobe xmp
 * note namespaces of a parsed DOM. Nothing is produced unless at least one soundpicture element
 * exists. The nodes of the three namespaces are then listed in that order, and each name and text
 * pair goes through setTagValue into one shared metadata object. That object is checked with
 * checkValid and dumped before being stored in the bundle.
 */
package com.lge.gallery.data.core.parser.custom;

import android.util.Log;

import com.lge.gallery.data.core.parser.common.MetadataExtractor;
import com.lge.gallery.data.core.parser.common.SoundPictureMetadata;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SoundPictureMetadataExtractor implements MetadataExtractor {
    private static final String TAG = SoundPictureMetadataExtractor.class.getSimpleName();

    @Override
    public void extract(final XmpMetadataBundle container, Document doc) {
        NodeList nodeList = doc.getElementsByTagNameNS("http://ns.lge.com/gallery/1.0/soundpicture/", "*");

        if (null == nodeList || 0 == nodeList.getLength()) {
            return ;
        }

        SoundPictureMetadata metadata = new SoundPictureMetadata();

        List<Node> localList = new ArrayList<Node>();

        for(int i = 0; i < nodeList.getLength() ; i++) {
            localList.add(nodeList.item(i));
        }

        // These namespaces are only read once a soundpicture element has been found, so they never
        // produce metadata on their own.
        nodeList = doc.getElementsByTagNameNS("http://ns.lge.com/gallery/1.0/extaudio/", "*");

        for(int i = 0; i < nodeList.getLength() ; i++) {
            localList.add(nodeList.item(i));
        }

        nodeList = doc.getElementsByTagNameNS("http://ns.adobe.com/xmp/note/", "*");

        for(int i = 0; i < nodeList.getLength() ; i++) {
            localList.add(nodeList.item(i));
        }

        if (localList.size() == 0) {
            Log.d(TAG, "No SoundPicture metadata");
        } else {
            container.setSoundPictureMetadata(generateMetadata(metadata, localList));
        }
    }

    protected static SoundPictureMetadata generateMetadata(final SoundPictureMetadata metadata, List<Node> nodeList) {
        for (Node curNode : nodeList) {
            setTagValue(metadata, curNode.getNodeName(), curNode.getTextContent());
        }

        metadata.checkValid();
        metadata.dump();
        return metadata;
    }

    protected static boolean setTagValue(SoundPictureMetadata metadata, String tagName, String value) {
        boolean handled = true;

        if (null == tagName || null == value) return false;

        // Branches test the end of the qualified name in order. Audio:Mime and Duration append, so
        // two audio entries yield two MIME types and two duration hints in document order; Version
        // and HasExtendedXMP keep the last value. Unparsable Version or Duration text throws
        // NumberFormatException out of this method.
        if (tagName.endsWith("Version")) {
            metadata.version = Float.valueOf(value);
        } else if (tagName.endsWith("Audio:Mime")) {
            metadata.mimeTypes.add(String.valueOf(value));
        } else if (tagName.endsWith("Duration")) {
            metadata.durationHints.add(Integer.valueOf(value));
        } else if (tagName.endsWith("HasExtendedXMP")) {
            metadata.setGuid(String.valueOf(value));
        } else {
            handled = false;
        }

        return handled;
    }
}
