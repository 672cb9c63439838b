/*
 * A single callback that carries a model's new item count.
 */
package com.lge.gallery.common;

/**
 * Told when a model's item count changes.
 */
public interface ModelSizeListener {
    void onSizeChanged(int size);
}
