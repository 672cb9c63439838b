/*
 * Media control events: toggle playback, turn media on, turn it off.
 */
package com.lge.gallery.vr.viewer.ui.common;

public enum Event {
    TOGGLE_MEDIA, MEDIA_ON, MEDIA_OFF
}
