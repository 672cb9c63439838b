/*
 * Turns the raw payload of a spherical uuid box into metadata: the bytes are decoded as UTF-8,
 * parsed into a DOM Document by XmpUtils, and handed to a MetadataFactory with one
 * GSphericalMetadataExtractor registered, which writes into the caller's bundle.
 */
package com.lge.gallery.data.core.parser.mp4;

import android.util.Log;

import com.lge.gallery.data.core.parser.common.MetadataFactory;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;
import com.lge.gallery.data.core.parser.common.XmpReader;
import com.lge.gallery.data.core.parser.util.XmpUtils;
import com.lge.gallery.data.core.parser.vr.GSphericalMetadataExtractor;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Document;

public class Mp4XmpReader implements XmpReader {
    private static final String TAG = "Mp4XmpReader";

    private static final MetadataFactory META_FACTORY;
    /**
     * Finished once in the static block and returned, as the same instance, to every caller whose
     * payload does not parse.
     */
    public static final XmpMetadataBundle EMPTY_VIDEO_METADATA;

    static {
        META_FACTORY = new MetadataFactory();
        META_FACTORY.register(new GSphericalMetadataExtractor());
        EMPTY_VIDEO_METADATA = new XmpMetadataBundle(false);
        EMPTY_VIDEO_METADATA.finish();
    }

    @Override
    public XmpMetadataBundle readXmpFromBuffer(XmpMetadataBundle def, byte[] content
            ) throws UnsupportedEncodingException {

        StringBuilder textBuilder = new StringBuilder(new String(content, "UTF-8"));

        Document doc = XmpUtils.parseToXML(textBuilder.toString());
        XmpMetadataBundle data;

        // On a parse failure def is left untouched and the shared empty bundle is returned;
        // otherwise def is filled by the factory and returned.
        if (doc == null) {
            Log.d(TAG, "No docs.");
            data = EMPTY_VIDEO_METADATA;
        } else {
            META_FACTORY.generate(def, doc);
            data = def;
        }
        return data;
    }
}
