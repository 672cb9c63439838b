/*
 * Reacts to system events that ExternalEvent forwards through ExternalEventInterface, and ties
 * receiver registration to the lifecycle callbacks. It finishes when its content's storage is
 * removed or the device shuts down, and refreshes the download UI when a download ends. Playback
 * is paused, resumed or ducked on audio-focus, status-bar and noisy-audio events. Volume fades run
 * as self-reposting Handler messages that share one float level. AudioFocusStateMachine remembers
 * the previous focus code, so a gain can choose between resuming and fading back up.
 */
package com.lge.vrplayer;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lge.vrplayer.constants.UIConstants;
import com.lge.vrplayer.gadgets.ExternalEventInterface;
import com.lge.vrplayer.util.VLog;

public class MediaView3D extends MediaView3DBase implements ExternalEventInterface {

    private static final String TAG = "MediaView3D";
    /**
     * Handler message codes for the volume fade chains and for the immediate reset to full volume.
     */
    private static final int MSG_VOLUME_FADE_DOWN = 1000;
    private static final int MSG_VOLUME_FADE_UP = 1001;
    private static final int MSG_VOLUME_RESET = 1002;
    /**
     * Created in onCreate only when permission was not denied; it holds the last two focus-change
     * codes.
     */
    private AudioFocusStateMachine mAFSM;
    /**
     * Set only when expanding the status bar paused running playback; the collapse handler resumes
     * only if it is set, and clears it either way.
     */
    private boolean mPauseByStatusBar = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When mIsPermissionDenied is set, neither the receivers nor the focus state machine are
        // created. onStart, onStop and onDestroy skip their work under the same flag.
        if (!mIsPermissionDenied) {
            if (mExternalEvent != null) {
                // Registers the lock-screen, power-off and download receivers, which stay
                // registered until unregisterOnDestory in onDestroy.
                mExternalEvent.registerOnCreate();
            }
            mAFSM = new AudioFocusStateMachine();
        }
    }

    @Override
    protected void onStart() {
        if (!mIsPermissionDenied) {
            // The start-time receivers are registered here and removed in onStop, which also
            // abandons audio focus.
            mExternalEvent.registerOnStart();
            super.onStart();
        }
    }

    @Override
    protected void onStop() {
        if (!mIsPermissionDenied) {
            mExternalEvent.unregisterOnStop();
            super.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        // The base teardown runs first, then the receivers registered in onCreate are
        // unregistered.
        super.onDestroy();
        if (!mIsPermissionDenied && mExternalEvent != null) {
            mExternalEvent.unregisterOnDestory();
        }
    }

    @Override
    public void onSDCardReceiver(Intent intent) {
        VLog.d(TAG, "onSDCardReceiver :" + intent.getAction());
        // The intent data is the file: URI of the affected mount point. If the content lives under
        // it, for example "/storage/card" against "/storage/card/a.mp4", startsWith matches and
        // the screen finishes. A null content path never finishes.
        String pathStart = intent.getData().getPath();
        String contentPath = mContentUri.getContentPath();
        if (contentPath != null && contentPath.startsWith(pathStart)) {
            this.finish();
        }
    }

    @Override
    public void onPowerOffReceiver(Intent intent) {
        VLog.d(TAG, "onPowerOffReceiver");
        this.finish();
    }

    @Override
    public void onQuickCoverReceiver(Intent intent) {
        VLog.d(TAG, "onQuickCoverReceiver");
    }

    @Override
    public void onCallFloatingReceiver(Intent intent) {
        VLog.d(TAG, "onCallFloatingReceiver");
    }

    @Override
    public void onLockScreenReceiver(Intent intent) {
        VLog.d(TAG, "onLockScreenReceiver + " + intent.getAction());
    }

    @Override
    public void onDownloadReceiver(Intent intent) {
        VLog.d(TAG, "onDownloadCompleteReceiver");
        // The flag clears on both the completed and the failed action, and so do the connecting
        // and buffering indicators below; only the failed action offers a retry.
        mIsDownloading = false;
        if (mUIMain != null) {
            mUIMain.dismissDownloadCancelPopup();
            mUIMain.drawUI(UIConstants.UI_PLAYERUI, UIConstants.PLAYERUI_CONNECTING_END, null);
            mUIMain.drawUI(UIConstants.UI_PLAYERUI, UIConstants.PLAYERUI_BUFFERING_END, null);
            if ((intent != null) && "com.lge.gallery.data.osc.connection.service.DOWNLOAD_FAILED".equals(intent.getAction())) {
                mUIMain.showRetryDownload();
            }
        }
    }

    /* Audiofocus listener */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every known case records the new code first, so inside the gain case getBeforeState
        // returns the state that preceded this gain.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                mAFSM.chagenState(AudioManager.AUDIOFOCUS_LOSS);
                VLog.d(TAG, " AudioFocus: received AUDIOFOCUS_LOSS");
                if (mMediaPlayer3D.isPlaying()) {
                    // Pending fades are cancelled and the volume is reset to 1.0 before pausing,
                    // so playback that starts later is not left at a ducked level.
                    mHandler.removeMessages(MSG_VOLUME_FADE_UP);
                    mHandler.removeMessages(MSG_VOLUME_FADE_DOWN);
                    mHandler.sendEmptyMessage(MSG_VOLUME_RESET);
                    mMediaPlayer3D.pause(false);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mAFSM.chagenState(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
                VLog.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                // pauseByAudioFocus is paired with resumeByAudioFocus in the gain case below.
                mMediaPlayer3D.pauseByAudioFocus();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mAFSM.chagenState(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
                VLog.d(TAG, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                // Cancelling the fade-up first keeps the two chains from fighting over
                // mCurrentVolume.
                mHandler.removeMessages(MSG_VOLUME_FADE_UP);
                mHandler.sendEmptyMessage(MSG_VOLUME_FADE_DOWN);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                mAFSM.chagenState(AudioManager.AUDIOFOCUS_GAIN);
                if (!mMediaPlayer3D.isPlaying()){
                    // Only a transient loss leads to automatic resume; after a full loss, playback
                    // stays paused when focus returns.
                    if( mAFSM.getBeforeState() == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT){
                        mMediaPlayer3D.resumeByAudioFocus();
                    }
                }
                // After a duck, the level climbs back to 1.0 through the fade-up chain, but only
                // while playing.
                if(( mAFSM.getBeforeState() == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)){
                    if(mMediaPlayer3D.isPlaying()){
                        mHandler.removeMessages(MSG_VOLUME_FADE_DOWN);
                        mHandler.sendEmptyMessage(MSG_VOLUME_FADE_UP);
                    }
                }
                VLog.d(TAG, "AUDIOFOCUS_GAIN");
                break;
            default:
                VLog.d(TAG, "Unknown audio focus change code");
        }
    }

    /**
     * Tracks the current and previous focus codes, both DEFUALT_STATE (-1) until the first change.
     */
    private class AudioFocusStateMachine {
        public static final int DEFUALT_STATE = -1;
        private int currentState;
        private int beforeState;

        public AudioFocusStateMachine() {
            this.currentState = DEFUALT_STATE;
            this.beforeState = DEFUALT_STATE;
        }

        public int getCurrentState() {
            return this.currentState;
        }

        public int getBeforeState() {
            return this.beforeState;
        }

        /**
         * Shifts current into before. For example, after TRANSIENT and then GAIN, before holds
         * TRANSIENT and current holds GAIN.
         */
        public void chagenState(int curState) {
            this.beforeState = this.currentState;
            this.currentState = curState;
        }
    }

    @Override
    public void onStatusbarChange(Intent intent) {
        VLog.d(TAG, "onStatusbarChange received");
        String action = intent.getAction();
        // On expand, playback pauses only if it is running, but focus is abandoned in both cases.
        if (action.equals("com.lge.statusbar.expanded")) {
            if (mMediaPlayer3D.isPlaying()) {
                mPauseByStatusBar = true;
                mMediaPlayer3D.pause(false);
            }
            mExternalEvent.audioFocusAbandon();
        } else if (action.equals("com.lge.statusbar.collapsed")) {
            if (!mMediaPlayer3D.isPlaying()) {
                // Resumes only when the expand itself caused the pause and the screen is resumed.
                if (mPauseByStatusBar && isResumed()) {
                    mMediaPlayer3D.start(true, false);
                }
            }
            mPauseByStatusBar = false;
        }
    }

    @Override
    public void onHeadSetStateChange(Intent intent) {
        String action = intent.getAction();
        if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // Pauses on the noisy broadcast without checking whether playback is running.
            mMediaPlayer3D.pause(false);
        }
    }

    /**
     * Runs the fade chains. Each message reposts itself every 10 ms until it reaches its target.
     * mCurrentVolume carries the level between fade-down, fade-up and reset.
     */
    private Handler mHandler = new Handler() {
        float mCurrentVolume = 1.0f;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_VOLUME_FADE_DOWN: {
                    int notiVol = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                    int musicVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // For example, a notification volume of 5 gives a threshold of 6. The fade
                    // runs only when the music stream volume is above 6, and it targets 6/15 =
                    // 0.4, with a floor of 0.13.
                    int thresholdMusicVol = (notiVol * 2 - 4);
                

                    if (thresholdMusicVol < musicVol) {
                        float fadeOutMusicVol = thresholdMusicVol/15.0f;
                        if (fadeOutMusicVol < 0.13) fadeOutMusicVol = (float)0.13;
                        // Steps of 0.05 take about 12 messages (about 120 ms) to go from 1.0 to
                        // 0.4; the last step clamps to the target.
                        mCurrentVolume -= 0.05f;
                        if (mCurrentVolume > fadeOutMusicVol) {
                            mHandler.sendEmptyMessageDelayed(MSG_VOLUME_FADE_DOWN, 10);
                        } else {
                            mCurrentVolume = fadeOutMusicVol;
                        }
                        VLog.d(TAG, "FADEDOWN setVolume=" + mCurrentVolume);
                        mMediaPlayer3D.setVolume(mCurrentVolume, mCurrentVolume);
                    }
                    break;
                }
                case MSG_VOLUME_FADE_UP:
                    // Steps of 0.01 take about 60 messages (about 600 ms) to go from 0.4 to 1.0,
                    // clamping at 1.
                    mCurrentVolume += 0.01f;
                    if (mCurrentVolume < 1) {
                        mHandler.sendEmptyMessageDelayed(MSG_VOLUME_FADE_UP, 10);
                    } else {
                        mCurrentVolume = 1f;
                    }
                    VLog.d(TAG, "FADEUP setVolume=" + mCurrentVolume);
                    mMediaPlayer3D.setVolume(mCurrentVolume, mCurrentVolume);
                    break;
                case MSG_VOLUME_RESET:
                    VLog.d(TAG, "reset volume level");
                    // Applies full volume at once; pending fade messages are not removed here.
                    mCurrentVolume = 1f;
                    mMediaPlayer3D.setVolume(mCurrentVolume, mCurrentVolume);
                    break;
            }

        }
    };

    @Override
    public void resetVolume() {
        // Posts the reset rather than applying it, so it runs on the handler in order with any
        // fade messages.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_VOLUME_RESET);
        }
    }
}
