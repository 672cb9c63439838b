/*
 * Interns slash-separated names as a tree of Path nodes rooted at a hidden ROOT node. Each node
 * holds its parent, its segment, a lazily made child map and a weak reference to its media object.
 * Every lookup, creation and object binding takes the Path.class lock, so the tree and its
 * bindings change atomically. fromString splits the text with the brace-aware parser and walks or
 * grows the tree one segment at a time. toString rebuilds the text from the parent chain.
 */
package com.lge.gallery.data.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The name of a media object, such as "/local/image/item/12". Paths are interned: the same string
 * always gives the same Path, which also holds the object made for it (weakly, so that an unused
 * object can go). A segment written in braces, such as "{/osc/all/c1}" in
 * "/filter/delete/{/osc/all/c1}", stays one segment even though it holds slashes. Path.class is
 * the lock under which objects are looked up and created.
 */
public class Path {
    private static final String TAG = "Path";
    /**
     * Its segment is never printed, because split() stops before the root. The root itself has the
     * empty prefix and prints as an empty string.
     */
    private static final Path sRoot = new Path(null, "ROOT");

    private final Path mParent;
    private final String mSegment;
    private WeakReference<MediaObject> mObject;
    /**
     * Created on first getChild, so leaf paths carry no map.
     */
    private HashMap<String, Path> mChildren;

    private Path(Path parent, String segment) {
        mParent = parent;
        mSegment = segment;
    }

    public static Path fromString(String s) {
        synchronized (Path.class) {
            String[] segments = split(s);
            Path current = sRoot;
            for (String segment : segments) {
                // Missing nodes are created along the way, so any well-formed string yields a
                // Path, even if no object exists for it.
                current = current.getChild(segment);
            }
            return current;
        }
    }

    public Path getChild(String segment) {
        synchronized (Path.class) {
            if (mChildren == null) {
                mChildren = new HashMap<String, Path>();
            }
            Path p = mChildren.get(segment);
            if (p == null) {
                // Created under the class lock, so two threads asking for the same child get one
                // shared node.
                p = new Path(this, segment);
                mChildren.put(segment, p);
            }
            return p;
        }
    }

    public Path getChild(int segment) {
        return getChild(String.valueOf(segment));
    }

    public Path getParent() {
        synchronized (Path.class) {
            return mParent;
        }
    }

    /**
     * The first segment, which names the source: "local" for "/local/image/item/12".
     */
    public String getPrefix() {
        // The root has no source segment, so it reports an empty prefix.
        if (this == sRoot) {
            return "";
        }
        Path p = this;
        // Climbs until the parent is the root; the node reached then holds the first segment.
        while (p.mParent != sRoot) {
            p = p.mParent;
        }
        return p.mSegment;
    }

    /**
     * Frees the path from its object, so that another object can be made for it.
     */
    public void forceRemoveObject() {
        synchronized (Path.class) {
            mObject = null;
        }
    }

    void setObject(MediaObject object) {
        synchronized (Path.class) {
            mObject = new WeakReference<MediaObject>(object);
        }
    }

    MediaObject getObject() {
        synchronized (Path.class) {
            // The weak reference may already be cleared, and then this returns null just as for a
            // path never bound.
            return (mObject == null) ? null : mObject.get();
        }
    }

    String[] split() {
        synchronized (Path.class) {
            int n = 0;
            // The first pass counts the depth so the array can be filled from the end in the
            // second pass, leaf last. For example, /local/image/item/12 has depth 4.
            for (Path p = this; p != sRoot; p = p.mParent) {
                n++;
            }
            String[] segments = new String[n];
            for (Path p = this; p != sRoot; p = p.mParent) {
                segments[--n] = p.mSegment;
            }
            return segments;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String segment : split()) {
            sb.append('/').append(segment);
        }
        return sb.toString();
    }

    /**
     * Splits "/a/{/b/c}/d" into "a", "{/b/c}", "d". Braces may nest.
     */
    static String[] split(String s) {
        int n = s.length();
        // An empty string, or one without a leading slash, is rejected. A lone "/" passes and
        // yields no segments, which is the root.
        if (n == 0 || s.charAt(0) != '/') {
            throw new RuntimeException("malformed path: " + s);
        }
        ArrayList<String> segments = new ArrayList<String>();
        int i = 1;
        while (i < n) {
            // Slashes inside braces do not end a segment. For "/a/{/b/c}/d", the depth rises at
            // "{" and falls at "}", so the segments are "a", then "{/b/c}", then "d".
            int depth = 0;
            int j;
            for (j = i; j < n; j++) {
                char c = s.charAt(j);
                if (c == '{') {
                    ++depth;
                } else if (c == '}') {
                    --depth;
                } else if (depth == 0 && c == '/') {
                    break;
                }
            }
            // Depth is nonzero after a missing "}" or a stray "}". A stray "}" drives the depth
            // below zero, so later slashes no longer split.
            if (depth != 0) {
                throw new RuntimeException("unbalanced brace in path: " + s);
            }
            segments.add(s.substring(i, j));
            // Skips the slash that ended the segment. A trailing slash therefore adds nothing,
            // while "//" yields an empty segment.
            i = j + 1;
        }
        return segments.toArray(new String[segments.size()]);
    }
}
