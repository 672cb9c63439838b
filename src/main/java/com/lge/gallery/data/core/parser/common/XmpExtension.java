/*
 * Extended XMP payloads keyed by MIME type, kept separately for images and audio in insertion
 * order.
 */
package com.lge.gallery.data.core.parser.common;

import com.lge.gallery.data.core.parser.util.ByteArrayHolder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class XmpExtension {
    /**
     * LinkedHashMap keeps insertion order; adding a second entry with the same MIME type replaces
     * its data but keeps its original position.
     */
    private final Map<String, ByteArrayHolder> mImages = new LinkedHashMap<String, ByteArrayHolder>();
    private final Map<String, ByteArrayHolder> mAudios = new LinkedHashMap<String, ByteArrayHolder>();

    public void addImage(String mime, ByteArrayHolder data) {
        synchronized (mImages) {
            mImages.put(mime, data);
        }
    }

    public void addAudio(String mime, ByteArrayHolder data) {
        mAudios.put(mime, data);
    }

    /**
     * Returns the map's live values view rather than a copy, so later additions show through it.
     */
    public Collection<ByteArrayHolder> getImagesValues() {
        synchronized (mImages) {
            return mImages.values();
        }
    }

    public Collection<ByteArrayHolder> getAudioValues() {
        synchronized (mAudios) {
            return mAudios.values();
        }
    }

    public int getImageCount() {
        return mImages.size();
    }

    public int getAudioCount() {
        return mAudios.size();
    }
}
