/*
 * Stores patterns in a tree of nodes keyed by segment, each node holding the kind of the pattern
 * that ends there. match walks a path's segments, preferring an exact child and falling back to
 * "*". It records each wildcard capture in a list reused across calls. getVar is therefore valid
 * only until the next match, and one instance cannot match on two threads at once.
 */
package com.lge.gallery.data.core;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Matches paths against patterns such as "/osc/all/*", where "*" stands for any one segment.
 * match() gives the kind registered for the pattern, or NOT_FOUND; getVar(i) then gives the
 * segment that the i-th "*" matched.
 */
public class PathMatcher {
    private static final String TAG = "PathMatcher";
    public static final int NOT_FOUND = -1;

    private final Node mRoot = new Node();
    private final ArrayList<String> mVariables = new ArrayList<String>();

    public void add(String pattern, int kind) {
        Node current = mRoot;
        for (String segment : Path.split(pattern)) {
            current = current.addChild(segment);
        }
        current.mKind = kind;
    }

    public int match(Path path) {
        mVariables.clear();
        Node current = mRoot;
        for (String segment : path.split()) {
            Node next = current.mChildren.get(segment);
            if (next == null) {
                next = current.mChildren.get("*");
                if (next == null) {
                    return NOT_FOUND;
                }
                mVariables.add(segment);
            }
            current = next;
        }
        return current.mKind;
    }

    public String getVar(int index) {
        return mVariables.get(index);
    }

    private static class Node {
        private final HashMap<String, Node> mChildren = new HashMap<String, Node>();
        private int mKind = NOT_FOUND;

        Node addChild(String segment) {
            Node node = mChildren.get(segment);
            if (node == null) {
                node = new Node();
                mChildren.put(segment, node);
            }
            return node;
        }
    }
}
