/*
 * Callback for a tap in the grid, given the tapped item, its view and its adapter position.
 */
package com.lge.gallery.rc.ui.ui2d;

import android.view.View;

import com.lge.gallery.data.core.MediaItem;

/**
 * Told about a tap on a thumbnail of the grid.
 */
public interface RecyclerItemTouchListener {
    void onSingleTapUp(MediaItem item, View itemView, int position);
}
