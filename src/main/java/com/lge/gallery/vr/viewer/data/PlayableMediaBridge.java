/*
 * Contract for asking playable media to play, pause or stop, and for checking whether it is
 * playing.
 */
package com.lge.gallery.vr.viewer.data;

public interface PlayableMediaBridge {

    boolean requestPlay();

    void requestStop();

    void requestPause();

    boolean isPlaying();

}
