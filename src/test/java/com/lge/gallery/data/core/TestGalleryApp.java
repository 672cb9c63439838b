/*
 * Supplies the application for the core and parser tests. It overrides
 * generateSupportedMediaSource so that DataManager sees the in-memory TestSource ahead of the real
 * FilterSource. TestSource builds TestSet and TestItem objects from the number in the path.
 * TestSet's drop changes its ids and its data version, so the next reload reports a change.
 */
package com.lge.gallery.data.core;

import android.graphics.Bitmap;
import android.net.Uri;

import com.lge.gallery.app.GalleryApplication;
import com.lge.gallery.decoder.GalleryRegionDecoder;
import com.lge.gallery.util.ThreadPool.Job;

import java.util.ArrayList;

/**
 * The core tests' application: GalleryApplication over a small in-memory source ("/test/set/<n>"
 * holds items "/test/item/<id>", id 0 to n-1; content://test/item/<id> names an item) and the
 * real FilterSource.
 */
public class TestGalleryApp extends GalleryApplication {
    @Override
    protected ArrayList<MediaSource> generateSupportedMediaSource() {
        ArrayList<MediaSource> sources = new ArrayList<MediaSource>();
        sources.add(new TestSource());
        sources.add(new FilterSource(this));
        return sources;
    }

    static class TestSource extends MediaSource {
        private final PathMatcher mMatcher = new PathMatcher();

        TestSource() {
            super("test");
            // The value given to add is what match returns for that pattern: 0 for sets, 1 for
            // items.
            mMatcher.add("/test/set/*", 0);
            mMatcher.add("/test/item/*", 1);
        }

        @Override
        public MediaObject createMediaObject(Path path) {
            int kind = mMatcher.match(path);
            if (kind == PathMatcher.NOT_FOUND) {
                throw new RuntimeException("bad path: " + path);
            }
            // The wildcard is parsed for both kinds, so a non-numeric segment throws
            // NumberFormatException; items never use n.
            int n = Integer.parseInt(mMatcher.getVar(0));
            return kind == 0 ? new TestSet(path, n) : new TestItem(path);
        }

        @Override
        public Path findPathByUri(Uri uri) {
            return "test".equals(uri.getAuthority())
                    ? Path.fromString("/test" + uri.getPath()) : null;
        }
    }

    /** A set over a list of ids; drop() changes the list as a provider change would. */
    static class TestSet extends MediaSet {
        final ArrayList<Integer> mIds = new ArrayList<Integer>();

        TestSet(Path path, int n) {
            super(path, nextVersionNumber());
            for (int i = 0; i < n; i++) {
                mIds.add(i);
            }
        }

        void drop(Integer id) {
            // Passing an Integer selects ArrayList.remove(Object), which removes the id by value
            // rather than the element at that index.
            mIds.remove(id);
            // A fresh version makes the next reload return a value different from the last one,
            // which is how callers detect the change.
            mDataVersion = nextVersionNumber();
        }

        @Override
        public long reload() {
            return mDataVersion;
        }

        @Override
        public String getName() {
            return "test";
        }

        @Override
        public int getMediaItemCount() {
            return mIds.size();
        }

        @Override
        public ArrayList<MediaItem> getMediaItem(int start, int count) {
            ArrayList<MediaItem> items = new ArrayList<MediaItem>();
            // The end is clamped to the list size, so a count past the end returns fewer items and
            // a start at or past the end returns an empty list. Each call builds new items rather
            // than going through DataManager.
            for (int i = start; i < Math.min(start + count, mIds.size()); i++) {
                items.add(new TestItem(Path.fromString("/test/item/" + mIds.get(i))));
            }
            return items;
        }
    }

    public static class TestItem extends MediaItem {
        public TestItem(Path path) {
            super(path, nextVersionNumber());
        }

        @Override
        public Job<Bitmap> requestImage(int type) {
            return null;
        }

        @Override
        public Job<GalleryRegionDecoder> requestLargeImage() {
            return null;
        }

        @Override
        public long getSize() {
            // Fixed size that DataManagerTest reads back through DataManager.
            return 1000;
        }
    }
}
