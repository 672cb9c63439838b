/*
 * Placeholder XmpParser that never opens the Uri: extract returns a new bundle constructed with
 * true and finished at once, and extractExtension returns a freshly constructed XmpExtension for
 * any guid.
 */
package com.lge.gallery.data.core.parser.stub;

import android.content.Context;
import android.net.Uri;

import com.lge.gallery.data.core.parser.common.XmpExtension;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;
import com.lge.gallery.data.core.parser.common.XmpParser;

public class ParserStub implements XmpParser {

    @Override
    public XmpMetadataBundle extract(Context context, Uri uri) {
        XmpMetadataBundle bundle = new XmpMetadataBundle(true);
        bundle.finish();
        return bundle;
    }

    @Override
    public XmpExtension extractExtension(
            Context context, Uri uri, String guid) {
        return new XmpExtension();
    }
}
