/*
 * Maps a MIME type to an XmpParser: known JPEG and MP4 types get a fresh parser on each call, and
 * anything else gets one shared stub instance, so callers always receive a non-null parser.
 */
package com.lge.gallery.data.core.parser;

import com.lge.gallery.data.core.parser.common.XmpParser;
import com.lge.gallery.data.core.parser.jpeg.JpegParser;
import com.lge.gallery.data.core.parser.mp4.Mp4Parser;
import com.lge.gallery.data.core.parser.stub.ParserStub;

import java.util.HashMap;

public class ParserFactory {

    private static HashMap<String, Class<? extends XmpParser>> sParserMap = new HashMap<String, Class<? extends XmpParser>>();
    private static final XmpParser STUB = new ParserStub();

    static {
        sParserMap.put("image/jpg", JpegParser.class);
        sParserMap.put("image/jpeg", JpegParser.class);
        sParserMap.put("video/mp4", Mp4Parser.class);
    }

    /**
     * An unregistered type (null included) and a failed reflective construction both fall back to
     * STUB, e.g. "image/png" yields STUB.
     */
    public static XmpParser createParser(String mimeType) {
        Class<? extends XmpParser> clazz = sParserMap.get(mimeType);
        if (clazz == null) {
            return STUB;
        }

        try {
            return clazz.newInstance();
        } catch (Exception e) {
            return STUB;
        }
    }
}
