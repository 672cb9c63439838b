/*
 * Sound-picture XMP fields with per-entry duration hints and MIME types; checkValid derives the
 * sound-picture flag from them.
 */
package com.lge.gallery.data.core.parser.common;

import android.net.Uri;

import java.util.ArrayList;

public class SoundPictureMetadata extends AbstractXmpMetadata {

    private static final String TAG = SoundPictureMetadata.class.getSimpleName();
    protected static final boolean DEBUG = false;

    public float version;
    public boolean isSoundPicture;
    public ArrayList<Integer> durationHints = new ArrayList<Integer>();
    public ArrayList<String> mimeTypes = new ArrayList<String>();

    public SoundPictureMetadata(Uri uri, XmpParser parser) {
        super(uri, parser);
    }

    public SoundPictureMetadata() {
        this(null, null);
    }

    @Override
    public void checkValid() {
        // Both conditions are needed: version 1.0 with an empty mimeTypes list stays false, and so
        // does version 0.5 with one entry; the flag is never reset.
        if (Float.compare(version, 1.0f) >= 0 && mimeTypes.size() > 0) {
            isSoundPicture = true;
        }
        dump();
    }

    public void dump() {
    }
}
