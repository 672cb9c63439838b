/*
 * Multi-picture XMP fields, with the effect defaulting to "fade"; checkValid derives the
 * multi-picture flag from the version.
 */
package com.lge.gallery.data.core.parser.common;

import android.net.Uri;

import java.util.ArrayList;

public class MultiPictureMetadata extends AbstractXmpMetadata {

    private static final String TAG = MultiPictureMetadata.class.getSimpleName();
    protected static final boolean DEBUG = false;

    public float version;
    public boolean isMultiPicture;
    public int numberOfImages;
    public String effect = "fade";
    public ArrayList<String> mimeTypes = new ArrayList<String>();
    public ArrayList<String> audioMimeTypes = new ArrayList<String>();

    public MultiPictureMetadata(Uri uri, XmpParser parser) {
        super(uri, parser);
    }
    public MultiPictureMetadata() {
        this(null, null);
    }

    @Override
    public void checkValid() {
        // Float.compare treats 1.0 and above as valid, e.g. 1.0 sets the flag while 0.9 leaves it
        // as it is; the flag is only ever set here, never cleared.
        if (Float.compare(version, 1.0f) >= 0) {
            isMultiPicture = true;
        }
        dump();
    }

    public void dump() {
    }

}
