/*
 * Makes FilterDeleteSet objects for the "filter" prefix. The only path shape accepted is
 * /filter/delete/ followed by a base path in braces; the set for that base path is fetched from
 * the data manager and wrapped.
 */
package com.lge.gallery.data.core;

import com.lge.gallery.appinterface.GalleryApp;

/**
 * Makes "/filter/delete/{base path}": a {@link FilterDeleteSet} over the base set.
 */
public class FilterSource extends MediaSource {
    private static final String TAG = "FilterSource";
    private static final int FILTER_DELETE = 0;

    private final GalleryApp mApplication;
    private final PathMatcher mMatcher;

    public FilterSource(GalleryApp application) {
        super("filter");
        mApplication = application;
        mMatcher = new PathMatcher();
        mMatcher.add("/filter/delete/*", FILTER_DELETE);
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        int matchType = mMatcher.match(path);
        if (matchType != FILTER_DELETE) {
            throw new RuntimeException("bad path: " + path);
        }
        String var = mMatcher.getVar(0);
        // The variable must be wrapped in braces, and they are stripped, so "{p}" yields the base
        // path "p"; anything else throws.
        if (!var.startsWith("{") || !var.endsWith("}")) {
            throw new RuntimeException("bad path: " + path);
        }
        // This runs while DataManager holds the Path.class lock, and because the lock is reentrant
        // the nested getMediaSet does not block; an unknown base prefix throws from there.
        MediaSet base = mApplication.getDataManager()
                .getMediaSet(var.substring(1, var.length() - 1));
        return new FilterDeleteSet(path, base);
    }
}
