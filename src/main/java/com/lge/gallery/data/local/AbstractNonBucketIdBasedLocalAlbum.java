/*
 * Base for local albums that select rows by a rule other than a bucket. It passes bucket id 0 and
 * a single media type to LocalAlbum, so the album is never mixed and queries only the image or the
 * video table.
 */
package com.lge.gallery.data.local;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.MediaObject;
import com.lge.gallery.data.core.Path;

/**
 * A local album whose rows are not chosen by bucket: subclasses give the selection, where null
 * selects every row of the image or video table, and the name.
 */
public abstract class AbstractNonBucketIdBasedLocalAlbum extends LocalAlbum {

    public AbstractNonBucketIdBasedLocalAlbum(Path path, GalleryApp application, boolean isImage,
            String name) {
        super(path, application, 0, isImage, name, name,
                isImage ? MediaObject.MEDIA_TYPE_IMAGE : MediaObject.MEDIA_TYPE_VIDEO);
    }
}
