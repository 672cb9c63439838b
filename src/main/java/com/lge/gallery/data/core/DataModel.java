/*
 * The contract for a windowed list model: the view sets the listeners, calls resume and pause,
 * moves the loaded range with setActiveWindow, and reads items, the size and the data version.
 */
package com.lge.gallery.data.core;

import com.lge.gallery.common.LoadingListener;
import com.lge.gallery.common.ModelListener;

/**
 * The items of a media set as a list view sees them: loaded in an active window that follows the
 * visible range.
 */
public interface DataModel {
    void resume();

    void pause();

    MediaItem get(int index);

    int getActiveStart();

    int getActiveEnd();

    int size();

    void setActiveWindow(int start, int end);

    void setModelListener(ModelListener listener);

    void setLoadingListener(LoadingListener listener);

    long getDataVersion();

    MediaObject getMediaObject(int index);
}
