/*
 * Gives the parser and source URI to every bundle member that reports an extension, so each can
 * load it lazily later; the other members stay untouched.
 */
package com.lge.gallery.data.core.parser.common;

import android.net.Uri;

import java.util.Collection;

public class XmpExtensionValueSetter {

    public static void set(XmpMetadataBundle bundle, XmpParser parser, Uri uri) {
        Collection<AbstractXmpMetadata> metadatas = bundle.values();
        for (AbstractXmpMetadata metadata : metadatas) {
            if (metadata.hasExtension()) {
                metadata.setUri(uri);
                metadata.setParser(parser);
            }
        }
    }

}
