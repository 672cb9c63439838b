/*
 * Callbacks for a model's new item count and for a changed item at an index inside its active
 * window.
 */
package com.lge.gallery.common;

/**
 * Told of changes in a data model's size and in the items of its active window.
 */
public interface ModelListener {
    void onSizeChanged(int size);

    void onWindowContentChanged(int index);
}
