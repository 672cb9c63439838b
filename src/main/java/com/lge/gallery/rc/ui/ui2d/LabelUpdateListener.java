/*
 * Single callback that changes the camera tab's label text.
 */
package com.lge.gallery.rc.ui.ui2d;

/**
 * Told the new label of the camera tab, for example the device name on connection.
 */
public interface LabelUpdateListener {
    void onTabTitleUpdate(String newLabel);
}
