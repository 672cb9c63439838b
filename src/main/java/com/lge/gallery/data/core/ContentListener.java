/*
 * A callback that FilterDeleteSet implements to pass changes in its base set on to its own
 * listeners.
 */
package com.lge.gallery.data.core;

/**
 * Told when the content of a media set may have changed.
 */
public interface ContentListener {
    void onContentDirty();
}
