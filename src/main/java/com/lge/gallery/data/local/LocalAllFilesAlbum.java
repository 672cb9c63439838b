/*
 * Non-bucket local album whose selection methods both return null, so this class adds no condition
 * or arguments to its query; its name is the one passed to the constructor.
 */
package com.lge.gallery.data.local;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.Path;

public class LocalAllFilesAlbum extends AbstractNonBucketIdBasedLocalAlbum{

    private String mName;

    public LocalAllFilesAlbum(Path path, String name, GalleryApp application,
            boolean isImage) {
        super(path, application, isImage, null);
        mName = name;
    }

    @Override
    protected String getWhereStatement(boolean isImage) {
        return null;
    }

    @Override
    protected String[] getWhereArgurments(boolean isImage) {
        return null;
    }

    @Override
    public String getName() {
        return mName;
    }

}
