package com.lge.gallery.vr.viewer.data;

/**
 * Bridge that plays nothing: requestPlay returns false, stop and pause do nothing, and isPlaying
 * is always false.
 */
public class PlayableMediaBridgeStub implements PlayableMediaBridge {

    @Override
    public boolean requestPlay() {
        return false;
    }

    @Override
    public void requestStop() {

    }

    @Override
    public void requestPause() {

    }

    @Override
    public boolean isPlaying() {
        return false;
    }

}
