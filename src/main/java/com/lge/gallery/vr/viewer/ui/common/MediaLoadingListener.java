/*
 * Callbacks for load progress: when loading starts, each finished texture set, and the media
 * bundle together with the result of its setup.
 */
package com.lge.gallery.vr.viewer.ui.common;

import com.lge.gallery.vr.viewer.data.MediaBundle;

public interface MediaLoadingListener {
    void onStarted();
    void onTextureLoaded(TiledTextureHelper tiledTextureHelper);
    void onMediaLoaded(MediaBundle mediaBundle, boolean success);
}
