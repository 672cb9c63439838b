/*
 * Callbacks for a window's new size, for one position's content becoming ready, and for all
 * content becoming invalid.
 */
package com.lge.gallery.common;

/**
 * Told of changes in a sliding window over a data model.
 */
public interface SlidingWindowListener {
    void onSizeChanged(int size);

    void onContentReady(int pos);

    void onContentInvalidated();
}
