/*
 * A registry that maps path prefixes to MediaSource objects and content URIs to shared observers.
 * getMediaObject returns the object a path already holds, or asks the source for that path's
 * prefix to make one, under the Path.class lock. findPathByUri asks each source in turn, in
 * insertion order. registerChangeNotifier makes one NotifyBroker per URI, registers it with the
 * content resolver once, and passes each change to the weakly held notifiers.
 */
package com.lge.gallery.data.core;

import android.database.ContentObserver;
import android.net.Uri;

import com.lge.gallery.appinterface.GalleryApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;

/**
 * Finds the media object of a path: the source named by the path's first segment makes it, and
 * the path keeps it while it is in use, so the same object is given back. It also turns content
 * URIs into paths through the sources, in the order they were added, and tells change notifiers
 * of changes on their URIs.
 */
public class DataManager {
    private static final String TAG = "DataManager";

    private final GalleryApp mApplication;
    /**
     * LinkedHashMap keeps insertion order, which fixes the order in which findPathByUri tries the
     * sources; putting a second source under an existing prefix replaces the first but keeps its
     * original place.
     */
    private final LinkedHashMap<String, MediaSource> mSourceMap =
            new LinkedHashMap<String, MediaSource>();
    /**
     * One broker per URI, so repeated registrations on the same URI share a single
     * ContentObserver.
     */
    private final HashMap<Uri, NotifyBroker> mNotifierMap = new HashMap<Uri, NotifyBroker>();

    public DataManager(GalleryApp application) {
        mApplication = application;
    }

    public synchronized void addSource(MediaSource source) {
        mSourceMap.put(source.getPrefix(), source);
    }

    /**
     * The cached object of the path, or null; never makes one.
     */
    public MediaObject peekMediaObject(Path path) {
        return path.getObject();
    }

    /**
     * The object of the path, made by its source when it has none yet. The source may give null;
     * a path no source knows throws a RuntimeException.
     */
    public MediaObject getMediaObject(Path path) {
        // The Path.class lock serializes every lookup and creation across all paths, so no two
        // sources ever create objects at the same time.
        synchronized (Path.class) {
            MediaObject obj = path.getObject();
            if (obj != null) {
                return obj;
            }
            MediaSource source;
            // The inner lock guards mSourceMap against addSource; here it is always taken inside
            // Path.class, never the other way round.
            synchronized (this) {
                source = mSourceMap.get(path.getPrefix());
            }
            if (source == null) {
                throw new RuntimeException("cannot find media source for path: " + path);
            }
            return source.createMediaObject(path);
        }
    }

    public MediaSet getMediaSet(String s) {
        // The cast throws ClassCastException when the path names something that is not a set; a
        // null from the source passes through as null.
        return (MediaSet) getMediaObject(Path.fromString(s));
    }

    /**
     * The path of the item a content URI names, or null when no source knows it.
     */
    public Path findPathByUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        ArrayList<MediaSource> sources;
        synchronized (this) {
            // Copies the sources under the lock and then queries them unlocked, so a slow source
            // lookup does not block addSource.
            sources = new ArrayList<MediaSource>(mSourceMap.values());
        }
        for (MediaSource source : sources) {
            Path path = source.findPathByUri(uri);
            if (path != null) {
                return path;
            }
        }
        return null;
    }

    /**
     * Tells the notifier of every change on the URI or below it. The notifier is held weakly.
     */
    public void registerChangeNotifier(Uri uri, ChangeNotifier notifier) {
        NotifyBroker broker;
        // The check and the registration happen under one lock, so two threads registering the
        // same new URI make only one observer.
        synchronized (mNotifierMap) {
            broker = mNotifierMap.get(uri);
            if (broker == null) {
                broker = new NotifyBroker();
                // Passing true also observes descendant URIs, so a change on a single row below
                // the URI reaches the notifiers of the parent.
                mApplication.getContentResolver().registerContentObserver(uri, true, broker);
                mNotifierMap.put(uri, broker);
            }
        }
        // Added outside the map lock; the broker's own lock guards its notifier map.
        broker.registerNotifier(notifier);
    }

    private static class NotifyBroker extends ContentObserver {
        /**
         * Weak keys let a notifier be collected once its owner drops it, after which it simply
         * stops receiving changes; the values are always null.
         */
        private final WeakHashMap<ChangeNotifier, Object> mNotifiers =
                new WeakHashMap<ChangeNotifier, Object>();

        NotifyBroker() {
            // A null Handler makes onChange run on whatever thread delivers the change, not on a
            // looper.
            super(null);
        }

        synchronized void registerNotifier(ChangeNotifier notifier) {
            mNotifiers.put(notifier, null);
        }

        @Override
        public void onChange(boolean selfChange) {
            ArrayList<ChangeNotifier> notifiers;
            synchronized (this) {
                // Takes a snapshot under the lock so notifiers run without holding it, and so a
                // registration made during delivery cannot disturb the loop.
                notifiers = new ArrayList<ChangeNotifier>(mNotifiers.keySet());
            }
            for (ChangeNotifier notifier : notifiers) {
                notifier.onChange(selfChange);
            }
        }
    }
}
