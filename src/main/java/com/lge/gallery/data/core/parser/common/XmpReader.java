/*
 * Parses XMP from a raw byte buffer into the given bundle and returns a bundle.
 */
package com.lge.gallery.data.core.parser.common;

import java.io.UnsupportedEncodingException;

public interface XmpReader {
    XmpMetadataBundle readXmpFromBuffer(XmpMetadataBundle bundle, byte[] buffer)
            throws UnsupportedEncodingException;
}
