/*
 * Reads a file's XMP bundle, and separately its extension data by GUID.
 */
package com.lge.gallery.data.core.parser.common;

import android.content.Context;
import android.net.Uri;

public interface XmpParser {
    XmpMetadataBundle extract(Context context, Uri uri);

    XmpExtension extractExtension(Context context, Uri uri, String guid);
}
