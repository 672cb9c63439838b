/*
 * Collects the text of every element in the basicpicture and exttext XMP namespaces of a parsed
 * DOM and stores it in the bundle as a DefaultMetadata. extract gathers the nodes in document
 * order. generateMetadata then hands each node's name and text to setTagValue, which writes into
 * one shared metadata object.
 */
package com.lge.gallery.data.core.parser.custom;

import android.util.Log;

import com.lge.gallery.data.core.parser.common.DefaultMetadata;
import com.lge.gallery.data.core.parser.common.MetadataExtractor;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BasicPictureMetadataExtractor implements MetadataExtractor {
    private static final String TAG = BasicPictureMetadataExtractor.class.getSimpleName();

    @Override
    public void extract(final XmpMetadataBundle container, Document doc) {
        NodeList nodeList = doc.getElementsByTagNameNS("http://ns.lge.com/gallery/1.0/basicpicture/", "*");

        if (null == nodeList) {
            return ;
        }

        DefaultMetadata metadata = new DefaultMetadata();

        // Both namespaces feed one list, so exttext elements alone still produce metadata when no
        // basicpicture element exists.
        List<Node> localList = new ArrayList<Node>();

        for(int i = 0; i < nodeList.getLength() ; i++) {
            localList.add(nodeList.item(i));
        }

        nodeList = doc.getElementsByTagNameNS("http://ns.lge.com/gallery/1.0/exttext/", "*");

        for(int i = 0; i < nodeList.getLength() ; i++) {
            localList.add(nodeList.item(i));
        }

        // The bundle is set whenever any node was found, even if no name ends in Text:Content.
        if (localList.size() == 0) {
            Log.d(TAG, "No Basic metadata");
        } else {
            container.setBasicMetadata(generateMetadata(metadata, localList));
        }
    }

    protected static DefaultMetadata generateMetadata(final DefaultMetadata metadata, List<Node> nodeList) {
        Log.d(TAG, nodeList.size() + " xmp exists.");

        for (Node curNode : nodeList) {
            setTagValue(metadata, curNode.getNodeName(), curNode.getTextContent());
        }

        return metadata;
    }

    protected static boolean setTagValue(DefaultMetadata metadata, String tagName, String value) {
        boolean returnVal = false;

        // Matches on the qualified node name, prefix included. When several nodes match, the last
        // one in list order wins; every other name returns false.
        if ((tagName != null && value != null) && tagName.endsWith("Text:Content")) {
            metadata.content = String.valueOf(value);
            Log.e(TAG, metadata.content);
            returnVal = true;
        }

        return returnVal;
    }
}
