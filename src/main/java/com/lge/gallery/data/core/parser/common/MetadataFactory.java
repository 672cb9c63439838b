/*
 * Runs every registered extractor over the same DOM document in registration order to fill one
 * bundle; with none registered, the bundle is left unchanged.
 */
package com.lge.gallery.data.core.parser.common;

import java.util.ArrayList;

import org.w3c.dom.Document;

public class MetadataFactory {
    private ArrayList<MetadataExtractor> mExtractors = new ArrayList<MetadataExtractor>();

    public void register(MetadataExtractor extractor) {
        mExtractors.add(extractor);
    }

    public void generate(XmpMetadataBundle bundle, Document document) {
        for (MetadataExtractor extractor : mExtractors) {
            extractor.extract(bundle, document);
        }
    }
}
