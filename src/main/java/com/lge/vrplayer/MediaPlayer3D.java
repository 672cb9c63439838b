/*
 * Wraps one android.media.MediaPlayer and keeps the viewer UI in step with it. open starts
 * asynchronous preparation, onPrepared starts playback unless a pause came first, and onInfo and
 * onError turn buffering and failures into drawUI calls. Flags record whether the player is
 * prepared or released and whether playback was paused for audio focus, and the calls that touch
 * the player check them first. The surface callbacks attach and detach the display until release.
 */
package com.lge.vrplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lge.vrplayer.constants.UIConstants;
import com.lge.vrplayer.gadgets.ExternalEvent;
import com.lge.vrplayer.util.VLog;

/**
 * The player behind MediaView3D: android.media.MediaPlayer showing the video on a plain
 * SurfaceView. Stand-in: on the device the decoded frames go to a renderer that draws them onto a
 * sphere turned by head tracking; that renderer is not rebuilt here, and the flat surface stands in
 * for it (see the README). Audio focus is requested through ExternalEvent whenever playback starts.
 */
public class MediaPlayer3D implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "MediaPlayer3D";

    private final Context mContext;
    private final ExternalEvent mExternalEvent;
    private final UIMain mUIMain;
    /**
     * Final and never recreated, so release ends playback for this object for good.
     */
    private final MediaPlayer mPlayer = new MediaPlayer();
    private boolean mIsPrepared = false;
    private boolean mIsReleased = false;
    /**
     * Cleared by a pause before the player is prepared, so that it then stays paused.
     */
    private boolean mStartWhenPrepared = true;
    /**
     * Set only by pauseByAudioFocus, so that resumeByAudioFocus resumes only what it paused.
     */
    private boolean mPausedByAudioFocus = false;

    public MediaPlayer3D(Context context, SurfaceView surface, ExternalEvent externalEvent,
            UIMain uiMain) {
        mContext = context;
        mExternalEvent = externalEvent;
        mUIMain = uiMain;
        surface.getHolder().addCallback(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnErrorListener(this);
    }

    /**
     * Prepares the Uri and plays it once prepared. The connecting indicator shows until then.
     */
    public void open(Uri uri) {
        mUIMain.drawUI(UIConstants.UI_PLAYERUI, UIConstants.PLAYERUI_CONNECTING_START, null);
        try {
            mPlayer.setDataSource(mContext, uri);
            // Any exception from setDataSource or prepareAsync, such as a bad Uri or a player that
            // is no longer idle, goes through onError so the UI shows the error.
            mPlayer.prepareAsync();
        } catch (Exception e) {
            VLog.e(TAG, "open failed: " + uri, e);
            onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mIsPrepared = true;
        mUIMain.drawUI(UIConstants.UI_PLAYERUI, UIConstants.PLAYERUI_CONNECTING_END, null);
        if (mStartWhenPrepared) {
            // Always asks for audio focus and plays from the current position; arguments given to
            // an earlier start are not remembered.
            start(true, false);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            mUIMain.drawUI(UIConstants.UI_PLAYERUI, UIConstants.PLAYERUI_BUFFERING_START, null);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            mUIMain.drawUI(UIConstants.UI_PLAYERUI, UIConstants.PLAYERUI_BUFFERING_END, null);
        }
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        VLog.e(TAG, "onError " + what + ", " + extra);
        // After an error the player counts as unprepared, so isPlaying, start and the other
        // guarded calls stop touching it.
        mIsPrepared = false;
        mUIMain.drawUI(UIConstants.UI_PLAYERUI, UIConstants.PLAYERUI_ERROR, null);
        return true;
    }

    public boolean isPlaying() {
        // mIsPrepared is checked first, so MediaPlayer.isPlaying is not called before preparation
        // or after an error or release.
        return mIsPrepared && mPlayer.isPlaying();
    }

    /**
     * requestAudioFocus asks for focus first (again after it was abandoned); fromBeginning plays
     * from the start.
     */
    public void start(boolean requestAudioFocus, boolean fromBeginning) {
        // An explicit start supersedes any focus pause, so a later focus regain will not start it
        // a second time.
        mPausedByAudioFocus = false;
        if (!mIsPrepared) {
            // Before preparation only the wish to play is kept; onPrepared later starts with focus
            // requested.
            mStartWhenPrepared = true;
            return;
        }
        if (requestAudioFocus) {
            mExternalEvent.audioFocusRegister();
        }
        if (fromBeginning) {
            mPlayer.seekTo(0);
        }
        mPlayer.start();
    }

    /**
     * abandonAudioFocus gives the focus up too, as when the user pauses.
     */
    public void pause(boolean abandonAudioFocus) {
        mStartWhenPrepared = false;
        // Example: focus is lost and pauseByAudioFocus sets the flag, then the user pauses here
        // and clears it, so regaining focus leaves the video paused.
        mPausedByAudioFocus = false;
        if (isPlaying()) {
            mPlayer.pause();
        }
        if (abandonAudioFocus) {
            mExternalEvent.audioFocusAbandon();
        }
    }

    public void pauseByAudioFocus() {
        if (isPlaying()) {
            mPlayer.pause();
            // Set only when something was actually playing, so a video that was already paused
            // stays paused when focus returns.
            mPausedByAudioFocus = true;
        }
    }

    public void resumeByAudioFocus() {
        // mIsPrepared guards against an error or release since the focus pause.
        if (mPausedByAudioFocus && mIsPrepared) {
            mPausedByAudioFocus = false;
            mPlayer.start();
        }
    }

    /**
     * In ms; 0 until the player is prepared.
     */
    public long getCurrentPosition() {
        return mIsPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    /**
     * The player's own gain, 0..1, not the stream volume.
     */
    public void setVolume(float left, float right) {
        if (mIsPrepared) {
            mPlayer.setVolume(left, right);
        }
    }

    public void release() {
        // The flags are set before the release so the guarded methods and surface callbacks stop
        // using the player.
        mIsPrepared = false;
        mIsReleased = true;
        mPlayer.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!mIsReleased) {
            mPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (!mIsReleased) {
            mPlayer.setDisplay(null);
        }
    }
}
