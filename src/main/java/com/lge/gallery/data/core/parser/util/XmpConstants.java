/*
 * Groups a Type enum of three values with fixed URI strings named as XMP namespaces, one per kind
 * of embedded data. The class holds only constants and declares no methods, so changing a string
 * changes it for every parser that reads it.
 */
package com.lge.gallery.data.core.parser.util;

public class XmpConstants {

    public enum Type {
        GPANO, MULTIPICTURE, SOUNDPICTURE
    }

    public static final String NS_GPANO = "http://ns.google.com/photos/1.0/panorama/";

    public static final String NS_LGBASIC = "http://ns.lge.com/gallery/1.0/basicpicture/";

    public static final String NS_EXT_AUDIO = "http://ns.lge.com/gallery/1.0/extaudio/";

    public static final String NS_XMP_EXTENSION = "http://ns.adobe.com/xmp/note/";

    public static final String NS_LGMULTIPIC = "http://ns.lge.com/gallery/1.0/multipicture/";

    public static final String NS_EXT_IMAGE = "http://ns.lge.com/gallery/1.0/extimage/";

    public static final String NS_EXT_TEXT = "http://ns.lge.com/gallery/1.0/exttext/";

    public static final String NS_LGSOUNDIPIC = "http://ns.lge.com/gallery/1.0/soundpicture/";

}
