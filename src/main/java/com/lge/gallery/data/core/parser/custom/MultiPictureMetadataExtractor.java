/*
 * Builds MultiPictureMetadata from the multipicture XMP namespace together with the extimage,
 * extaudio and Adobe xmp note namespaces of a parsed DOM. extract returns at once unless at least
 * one multipicture element exists. It then lists the nodes of all four namespaces in that order.
 * generateMetadata feeds each name and text pair through setTagValue into one shared metadata
 * object, then runs checkValid and dump before the result is stored in the bundle.
 */
package com.lge.gallery.data.core.parser.custom;

import android.util.Log;

import com.lge.gallery.data.core.parser.common.MetadataExtractor;
import com.lge.gallery.data.core.parser.common.MultiPictureMetadata;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MultiPictureMetadataExtractor implements MetadataExtractor {
    private static final String TAG = MultiPictureMetadataExtractor.class.getSimpleName();

    @Override
    public void extract(final XmpMetadataBundle container, Document doc) {
        NodeList nodeList = doc.getElementsByTagNameNS("http://ns.lge.com/gallery/1.0/multipicture/", "*");

        if (null == nodeList || 0 == nodeList.getLength()) {
            return ;
        }

        MultiPictureMetadata metadata = new MultiPictureMetadata();

        List<Node> localList = new ArrayList<Node>();

        for(int i = 0; i < nodeList.getLength() ; i++) {
            localList.add(nodeList.item(i));
        }

        // The other three namespaces are only gathered after the early return above, so they never
        // yield metadata on their own.
        nodeList = doc.getElementsByTagNameNS("http://ns.lge.com/gallery/1.0/extimage/", "*");

        for(int i = 0; i < nodeList.getLength() ; i++) {
            localList.add(nodeList.item(i));
        }

        nodeList = doc.getElementsByTagNameNS("http://ns.lge.com/gallery/1.0/extaudio/", "*");

        for(int i = 0; i < nodeList.getLength() ; i++) {
            localList.add(nodeList.item(i));
        }

        nodeList = doc.getElementsByTagNameNS("http://ns.adobe.com/xmp/note/", "*");

        for(int i = 0; i < nodeList.getLength() ; i++) {
            localList.add(nodeList.item(i));
        }

        if (localList.size() == 0) {
            Log.d(TAG, "No multipicture metadata");
        } else {
            container.setMultiPictureMetadata(generateMetadata(metadata, localList));
        }
    }

    protected static MultiPictureMetadata generateMetadata(final MultiPictureMetadata metadata, List<Node> nodeList) {
        Log.d(TAG, nodeList.size() + " xmp exists.");

        for (Node curNode : nodeList) {
            setTagValue(metadata, curNode.getNodeName(), curNode.getTextContent());
        }

        metadata.checkValid();
        metadata.dump();
        return metadata;
    }

    protected static boolean setTagValue(MultiPictureMetadata metadata, String tagName, String value) {
        boolean handled = true;

        // A null name or text is reported as unhandled and nothing is stored.
        if (null == tagName || null == value) return false;

        // Each branch tests the end of the qualified name, and the first match wins. Image:Mime
        // and Audio:Mime append, so three Image:Mime nodes give three entries in list order, while
        // the other fields keep the last value seen. Text that does not parse as a number for
        // NumberOfImage or Version throws NumberFormatException, which is not caught here.
        if (tagName.endsWith("NumberOfImage")) {
            metadata.numberOfImages = Integer.valueOf(value);
        } else if (tagName.endsWith("Effect")) {
            metadata.effect = String.valueOf(value);
        } else if (tagName.endsWith("Version")) {
            metadata.version = Float.valueOf(value);
        } else if (tagName.endsWith("Image:Mime")) {
            metadata.mimeTypes.add(String.valueOf(value));
        } else if (tagName.endsWith("Audio:Mime")) {
            metadata.audioMimeTypes.add(String.valueOf(value));
        } else if (tagName.endsWith("HasExtendedXMP")) {
            metadata.setGuid(String.valueOf(value));
        } else {
            handled = false;
        }

        return handled;
    }
}
