/*
 * Provides static helpers that test a JPEG APP1 payload for the main XMP signature, or for a part
 * of the extended XMP with a given GUID. A third helper parses XMP text into a namespace-aware
 * DOM. The signature tests compare raw bytes in place, and parsing reports failure as null after
 * logging.
 */
package com.lge.gallery.data.core.parser.util;

import android.util.Log;

import org.w3c.dom.Document;

import java.io.StringReader;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Recognises the XMP segments of a JPEG file and parses XMP text.
 */
public class XmpUtils {
    private static final String TAG = "XmpUtils";
    private static final Charset ASCII = Charset.forName("US-ASCII");

    /** The signature that starts the payload of the APP1 segment holding the main XMP. */
    private static final byte[] XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0".getBytes(ASCII);
    /** The signature of each APP1 segment carrying a part of the extended XMP. */
    private static final byte[] XMP_EXTENSION_HEADER =
            "http://ns.adobe.com/xmp/extension/\0".getBytes(ASCII);
    /** The extended XMP's GUID: 32 hexadecimal digits after the extension signature. */
    private static final int GUID_LENGTH = 32;

    public static boolean isXMP(byte[] data) {
        return startsWith(data, XMP_HEADER);
    }

    /**
     * True when the payload is a part of the extended XMP whose GUID is given.
     */
    public static boolean isExtendedXMP(byte[] data, String guid) {
        // A null GUID never matches. The length check ensures the 32 GUID bytes exist after the
        // signature before the String constructor reads them.
        if (guid == null || !startsWith(data, XMP_EXTENSION_HEADER)
                || data.length < XMP_EXTENSION_HEADER.length + GUID_LENGTH) {
            return false;
        }
        // The bytes are decoded as ASCII and compared case-sensitively, so the caller's GUID must
        // use the same letter case as the file.
        return guid.equals(new String(data, XMP_EXTENSION_HEADER.length, GUID_LENGTH, ASCII));
    }

    /**
     * Parses the text with namespaces; null when it is not well-formed.
     */
    public static Document parseToXML(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Keeps namespace URIs in the DOM, so lookups by namespace work whatever prefix a file
            // chose.
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            // Any failure, including a parser configuration error, comes back as null, so callers
            // must check the result.
            Log.w(TAG, "cannot parse XMP", e);
            return null;
        }
    }

    private static boolean startsWith(byte[] data, byte[] header) {
        // A null or shorter payload is simply not a match, so callers can pass any segment body.
        if (data == null || data.length < header.length) {
            return false;
        }
        for (int i = 0; i < header.length; i++) {
            if (data[i] != header[i]) {
                return false;
            }
        }
        return true;
    }
}
