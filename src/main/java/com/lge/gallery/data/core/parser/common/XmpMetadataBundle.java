/*
 * Collects the spherical, multi-picture, sound-picture and default metadata parsed from one file.
 * Parsers fill the members through setters, then finish substitutes defaults for any missing typed
 * member so readers get non-null objects; values exposes the members that are present for bulk
 * operations such as handing out the parser and URI.
 */
package com.lge.gallery.data.core.parser.common;

import java.util.ArrayList;
import java.util.Collection;

public class XmpMetadataBundle {
    private MultiPictureMetadata mMultipictureMetadata;
    private SoundPictureMetadata mSoundPictureMetadata;
    private SphericalMetadata mSphericalMetadata;
    /**
     * Decides the spherical default in finish: image metadata for images, video metadata
     * otherwise.
     */
    private final boolean mIsImageMetadata;
    private DefaultMetadata mDefaultMedata;

    public XmpMetadataBundle(boolean isImage) {
        mIsImageMetadata = isImage;
    }

    public synchronized void setSphericalMetadata(SphericalMetadata metadata) {
        mSphericalMetadata = metadata;
    }

    public SphericalMetadata getSphericalMetadata() {
        return mSphericalMetadata;
    }

    public synchronized void setMultiPictureMetadata(MultiPictureMetadata metadata) {
        mMultipictureMetadata = metadata;
    }

    public MultiPictureMetadata getMultiPictureMetadata() {
        return mMultipictureMetadata;
    }

    public void setSoundPictureMetadata(SoundPictureMetadata metadata) {
        mSoundPictureMetadata = metadata;
    }

    public SoundPictureMetadata getSoundPictureMetadata() {
        return mSoundPictureMetadata;
    }

    public void setBasicMetadata(DefaultMetadata meta) {
        mDefaultMedata = meta;
    }

    /**
     * The default metadata member is not filled in here, so getDefaultMetadata can still return
     * null after finish.
     */
    public synchronized void finish() {
        if (mSphericalMetadata == null) {
            if (mIsImageMetadata) {
                setSphericalMetadata(new SphericalImageMetadata());
            } else {
                setSphericalMetadata(new SphericalVideoMetadata());
            }
        }
        if (mMultipictureMetadata == null) {
            setMultiPictureMetadata(new MultiPictureMetadata());
        }
        if (mSoundPictureMetadata == null) {
            setSoundPictureMetadata(new SoundPictureMetadata());
        }
    }

    public Collection<AbstractXmpMetadata> values() {
        // Builds a new list on each call, ordered spherical, multi-picture, sound-picture,
        // default, and skipping nulls; before finish it may hold fewer than four entries, and
        // after finish at least three.
        ArrayList<AbstractXmpMetadata> collection = new ArrayList<AbstractXmpMetadata>();
        if (mSphericalMetadata != null) {
            collection.add(mSphericalMetadata);
        }
        if (mMultipictureMetadata != null) {
            collection.add(mMultipictureMetadata);
        }
        if (mSoundPictureMetadata != null) {
            collection.add(mSoundPictureMetadata);
        }
        if (mDefaultMedata != null) {
            collection.add(mDefaultMedata);
        }

        return collection;
    }

    public DefaultMetadata getDefaultMetadata() {
        return mDefaultMedata;
    }
}
