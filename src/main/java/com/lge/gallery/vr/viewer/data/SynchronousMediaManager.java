package com.lge.gallery.vr.viewer.data;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.util.Log;

import com.lge.gallery.vr.viewer.config.ViewerConfig;

import java.io.IOException;

/**
 * class for managing Audio and Video.
 * Loading and playback requests are handled synchronously on the calling thread.
 */
public class SynchronousMediaManager implements PlayableMediaBridge {
    private static final String TAG = SynchronousMediaManager.class.getSimpleName();
    private static final boolean USE_LOOPING_MODE = true;

    private MediaPlayer mMediaPlayer;
    private MediaState mCurrentState;
    private boolean mPlayingRequested;
    private boolean mIsAudio;

    private SharedPreferences mPref;

    enum MediaState {
        /**
         * no data source has been set yet
         */
        Idle,
        /**
         * data source is set and prepared
         */
        Prepared,
        /**
         * play() is called. But before prepared.
         */
        PlayingRequested,
        /**
         * mediaPlayer is playing
         */
        Playing,
        /**
         * mediaPlayer is paused
         */
        Paused,
        /**
         * pause() is called. But before prepared.
         */
        PauseRequested,
        /**
         * mediaPlayer is stopped
         */
        Stopped,
        /**
         * mediaPlayer is released, can not be used anymore.
         */
        Released
    }

    /**
     * Looping is set once on the new player and applies to every source later loaded into it.
     */
    public SynchronousMediaManager(Context context) {
        mMediaPlayer = new MediaPlayer();
        mCurrentState = MediaState.Idle;
        mPref = context.getSharedPreferences(ViewerConfig.SOUND.SOUND_PREF_NAME, Context.MODE_PRIVATE);
        mMediaPlayer.setLooping(USE_LOOPING_MODE);
    }

    /**
     * @param selection media kind flags; bit 1 is audio, bit 2 is video
     * @param source video or audio data source
     * @throws IOException if the data source can not be set or prepared
     */
    @TargetApi(23)
    public void setUpMediaSource(int selection, MediaDataSource source) throws IOException {
        // audio only when the audio flag is set without the video flag
        mIsAudio = (((selection & MediaBundle.HAS_AUDIO) != 0) && (selection & MediaBundle.HAS_VIDEO) == 0);
        // Each step rechecks the state under the lock, so a state that leaves Idle or a requested
        // state between setting the source and preparing stops the load early.
        synchronized (this) {
            if (!isInValidStateToLoad()) return;
            mMediaPlayer.setDataSource(source);
        }
        synchronized (this) {
            if (!isInValidStateToLoad()) return;
            mMediaPlayer.prepare();
        }

        // Prepared is set before play() is called, so a play request queued during loading starts
        // from a prepared state. Under the lock, so a request made meanwhile is not overwritten.
        synchronized (this) {
            if (mCurrentState != MediaState.Released) {
                if (mPlayingRequested) {
                    mCurrentState = MediaState.Prepared;
                    play();
                } else {
                    mCurrentState = MediaState.Prepared;
                }
            }
        }
    }

    /**
     * Loading is allowed only before preparation: from Idle, or after a play or pause request
     * arrived first.
     */
    private boolean isInValidStateToLoad() {
        return (mCurrentState == MediaState.Idle
                || mCurrentState == MediaState.PlayingRequested
                || mCurrentState == MediaState.PauseRequested);
    }

    @Override
    public synchronized boolean requestPlay() {
        // Returns true unless the request is only queued until the media is prepared.
        boolean isPlaying = true;
        Log.d(TAG, "requestPlay : " + mCurrentState);
        if (mCurrentState == MediaState.Playing) {
            // do nothing
        } else if (mCurrentState == MediaState.Prepared
            || mCurrentState == MediaState.Paused){
            play();
        } else { // idle, play or pause requested before prepared, stopped, released
            // set flag to start as soon as the current task is finished
            mPlayingRequested = true;
            mCurrentState = MediaState.PlayingRequested;
            isPlaying = false;
        }
        return isPlaying;
    }

    /**
     * Starts playback unless already playing or released.
     * Audio-only media starts only when sound playback is allowed in the preferences.
     */
    private synchronized void play() {
        // The flag is cleared first, so a queued request is consumed even when the audio
        // preference keeps playback from starting.
        mPlayingRequested = false;
        Log.d(TAG, "play() : " + mCurrentState + " , " + mIsAudio);
        if (mCurrentState != MediaState.Playing && mCurrentState != MediaState.Released) {
            // Video always starts. Audio-only media also needs the play_allowed preference, which
            // defaults to the configured sound option.
            if (!mIsAudio || mPref.getBoolean(ViewerConfig.SOUND.BOOL_KEY_PLAYING_ALLOWED,
                    ViewerConfig.SOUND.DEFAULT_SOUND_OPTION)) {
                mMediaPlayer.start();
                mCurrentState = MediaState.Playing;
            }
        }
    }

    @Override
    public synchronized void requestPause() {
        // A pause cancels any queued play. Before the media is prepared, the pause is recorded as
        // PauseRequested so loading can still continue; other states stay as they are.
        mPlayingRequested = false;
        if (mCurrentState == MediaState.Playing) {
            mMediaPlayer.pause();
            mCurrentState = MediaState.Paused;
        } else if (mCurrentState == MediaState.Idle || mCurrentState == MediaState.PlayingRequested) {
            mCurrentState = MediaState.PauseRequested;
        }
    }

    @Override
    public synchronized void requestStop() {
        requestPause();
        if (mCurrentState == MediaState.Prepared || mCurrentState == MediaState.Paused) {
            // Rewinding to the start is what separates stop from pause.
            mMediaPlayer.seekTo(0);
        }
    }

    @Override
    public synchronized boolean isPlaying() {
        // A queued play counts as playing, so callers see the request before the player starts.
        return mCurrentState == MediaState.Playing || mCurrentState == MediaState.PlayingRequested;
    }

    /**
     * media player should not be used after released.
     */
    public synchronized void clear() {
        // The state is set to Released before the player is released, and the load and play checks
        // test for Released. The lock keeps the release out of a running setDataSource or prepare.
        mCurrentState = MediaState.Released;
        mPlayingRequested = false;
        mMediaPlayer.release();
    }

}
