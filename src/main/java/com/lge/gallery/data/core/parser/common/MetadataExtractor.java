/*
 * Fills a metadata bundle from a parsed XML DOM document.
 */
package com.lge.gallery.data.core.parser.common;

import org.w3c.dom.Document;

public interface MetadataExtractor {
    void extract(XmpMetadataBundle bundle, Document document);
}
