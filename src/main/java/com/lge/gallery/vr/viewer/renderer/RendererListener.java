/*
 * Callbacks for loading start and finish, and for loaded audio and video counts.
 */
package com.lge.gallery.vr.viewer.renderer;

public interface RendererListener {
    void onLoadingStarted();

    void onLoadingFinished();

    void onMediaLoaded(int numAudio, int numVideo);
}
