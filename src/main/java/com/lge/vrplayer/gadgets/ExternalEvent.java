/*
 * Registers broadcast receivers and an audio-focus listener on a context, and forwards each event
 * to that context cast to ExternalEventInterface, so the context must implement it. Receivers come
 * in two groups: those from registerOnCreate are removed by unregisterOnDestory, and those from
 * registerOnStart are removed by unregisterOnStop, which also abandons focus. A per-receiver Init
 * flag marks registration so that each unregister runs only for receivers that are registered. The
 * message receiver shows a toast itself instead of forwarding.
 */
package com.lge.vrplayer.gadgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.widget.Toast;

import com.lge.vrplayer.R;
import com.lge.vrplayer.util.VLog;

public class ExternalEvent {

    private static final String TAG = "ExternalEvent";

    /**
     * Each flag is true between a receiver's register and unregister calls; the unregister methods
     * check it because Android throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private boolean mLockScreenReceiverInit = false;
    private boolean mPowerOffReceiverInit = false;
    private boolean mDownloadReceiverInit = false;
    private boolean mCallFloatingReceiverInit = false;
    private boolean mQuickCoverReceiverInit = false;
    private boolean mSDCardReceiverInit = false;
    private boolean mStatusBarReceiverInit = false;
    private boolean mHeadSetStateReceiverInit = false;

    /**
     * Fetched once in the constructor; it is used to request and abandon focus.
     */
    private AudioManager mAudioManager;
    private Context mContext;

    /**
     * The cast happens when the broadcast arrives, so a context that does not implement
     * ExternalEventInterface fails with ClassCastException there.
     */
    private BroadcastReceiver mSDCardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            ((ExternalEventInterface) mContext).onSDCardReceiver(intent);
        }
    };

    private BroadcastReceiver mPowerOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            ((ExternalEventInterface) mContext).onPowerOffReceiver(intent);
        }
    };

    private final BroadcastReceiver mQuickCoverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            ((ExternalEventInterface) mContext).onQuickCoverReceiver(intent);
        }
    };

    private BroadcastReceiver mCallFloatingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
         ((ExternalEventInterface) mContext).onCallFloatingReceiver(intent);
        }
    };

    private BroadcastReceiver mLockScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            ((ExternalEventInterface) mContext).onLockScreenReceiver(intent);
        }
    };

    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            ((ExternalEventInterface) mContext).onDownloadReceiver(intent);
        }
    };

    /**
     * Requested by audioFocusRegister and released by audioFocusAbandon; the same instance must be
     * passed to both for the release to match.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener()  {
        @Override
        public void onAudioFocusChange(int focusChange) {
            ((ExternalEventInterface) mContext).onAudioFocusChange(focusChange);
        }
    };

    private BroadcastReceiver mStatusBarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            ((ExternalEventInterface) mContext).onStatusbarChange(intent);
        }
    };

    private BroadcastReceiver mHeadSetStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            ((ExternalEventInterface) mContext).onHeadSetStateChange(intent);
        }
    };
    
    /**
     * Every forwarding receiver casts the context stored here.
     */
    public ExternalEvent(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Pairs with unregisterOnDestory.
     */
    public void registerOnCreate() {
        registerLockScreen();
        registerPowerOff();
        registerDownloadCompleteListener();
    }

    /**
     * Pairs with unregisterOnStop.
     */
    public void registerOnStart() {
        registerCallFloating();
        registerSDCard();
        registerQuickCover();
        
        registerStatusBar();
        registerHeadSetStateReceiver();
        registerMessageReceiver();

    }

    public void unregisterOnStop() {
        if (mSDCardReceiver != null && mSDCardReceiverInit) {
            mContext.unregisterReceiver(mSDCardReceiver);
            mSDCardReceiverInit = false;
        }

        if (mQuickCoverReceiver != null && mQuickCoverReceiverInit) {
            mContext.unregisterReceiver(mQuickCoverReceiver);
            mQuickCoverReceiverInit = false;
        }

        if (mCallFloatingReceiver != null && mCallFloatingReceiverInit) {
            mContext.unregisterReceiver(mCallFloatingReceiver);
            mCallFloatingReceiverInit = false;
        }

        if (mStatusBarReceiver != null && mStatusBarReceiverInit) {
            mContext.unregisterReceiver(mStatusBarReceiver);
            mStatusBarReceiverInit = false;
        }

        if (mHeadSetStateReceiver != null && mHeadSetStateReceiverInit) {
            mContext.unregisterReceiver(mHeadSetStateReceiver);
            mHeadSetStateReceiverInit = false;
        }
        
        if (mMessageReceiver != null && mMessageReceiverInit) {
            mContext.unregisterReceiver(mMessageReceiver);
            mMessageReceiverInit = false;
        }

        // After stop the listener gets no focus changes until audioFocusRegister requests focus
        // again.
        audioFocusAbandon();
    }

    public void unregisterOnDestory() {
        if (mLockScreenReceiver != null && mLockScreenReceiverInit) {
            mContext.unregisterReceiver(mLockScreenReceiver);
            mLockScreenReceiverInit = false;
            VLog.i(TAG, "mLockScreenReceiver ungister");
        }

        if (mPowerOffReceiver != null && mPowerOffReceiverInit) {
            mContext.unregisterReceiver(mPowerOffReceiver);
            VLog.d(TAG, "unregister mPowerOffReceiver");
            mPowerOffReceiverInit = false;
        }

        if (mDownloadReceiver != null && mDownloadReceiverInit) {
            mContext.unregisterReceiver(mDownloadReceiver);
            VLog.d(TAG, "unregister mDownloadReceiver");
            mDownloadReceiverInit = false;
        }
    }

    private void registerCallFloating() {
        if (mCallFloatingReceiver != null && !mCallFloatingReceiverInit) {
            IntentFilter callFloatingFilter = new IntentFilter();
            callFloatingFilter.addAction("com.lge.action.CALLALERTING_SILENCE");
            mContext.registerReceiver(mCallFloatingReceiver, callFloatingFilter);
            mCallFloatingReceiverInit = true;
        }
    }

    private void registerSDCard() {
        if (mSDCardReceiver != null && !mSDCardReceiverInit) {
            IntentFilter sdcardFilter = new IntentFilter();
            sdcardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            sdcardFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            sdcardFilter.addAction("com.lge.android.intent.action.LGMEDIA_EJECT");
            // Media mount broadcasts carry a file: URI, and a filter without a data scheme would
            // not match them; the URI is also what onSDCardReceiver reads with
            // getData().getPath().
            sdcardFilter.addDataScheme("file");
            mContext.registerReceiver(mSDCardReceiver, sdcardFilter);
            mSDCardReceiverInit = true;
        }
    }

    private void registerQuickCover() {
        if (mQuickCoverReceiver != null && !mQuickCoverReceiverInit) {
            IntentFilter quickCoverFilter = new IntentFilter();
            quickCoverFilter.addAction("com.lge.android.intent.action.ACCESSORY_COVER_EVENT");
            mContext.registerReceiver(mQuickCoverReceiver, quickCoverFilter);
            mQuickCoverReceiverInit = true;
        }
    }

    private void registerLockScreen() {
        if (mLockScreenReceiver != null && !mLockScreenReceiverInit) {
            // Listens for user-present, screen-off and screen-on at priority 100.
            IntentFilter lockscreenFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            lockscreenFilter.setPriority(100);
            lockscreenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            lockscreenFilter.addAction(Intent.ACTION_SCREEN_ON);
            mContext.registerReceiver(mLockScreenReceiver, lockscreenFilter);
            mLockScreenReceiverInit = true;
            VLog.i(TAG, "mLockScreenReceiver registerBroadCastReceiver");
        }
    }

    private void registerPowerOff() {
        if (mPowerOffReceiver != null && !mPowerOffReceiverInit) {
            IntentFilter pwroffFilter = new IntentFilter();
            pwroffFilter.addAction(Intent.ACTION_SHUTDOWN);
            // Passes a null permission and a null scheduler, so no sender permission is required
            // and delivery uses the main thread.
            mContext.registerReceiver(mPowerOffReceiver, pwroffFilter,null,null);
            mPowerOffReceiverInit = true;
            VLog.i(TAG, "mPowerOffReceiverInit registerBroadCastReceiver");
        }
    }

    private void registerDownloadCompleteListener() {
        if (mDownloadReceiver != null && !mDownloadReceiverInit) {
            IntentFilter downloadFilter = new IntentFilter();
            downloadFilter.addAction("com.lge.gallery.data.osc.connection.service.DOWNLOAD_COMPLETED");
            downloadFilter.addAction("com.lge.gallery.data.osc.connection.service.DOWNLOAD_FAILED");
            mContext.registerReceiver(mDownloadReceiver, downloadFilter,null,null);
            mDownloadReceiverInit = true;
            VLog.i(TAG, "mDownloadCompleteReceiverInit registerBroadCastReceiver");
        }
    }

    public void audioFocusAbandon(){
        if ((mAudioManager != null) && (mAudioFocusListener != null)) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
            VLog.d(TAG, "audioFocusAbandon : ");
        }
    }

    public int audioFocusRegister(){
        // Stays 0, which equals AUDIOFOCUS_REQUEST_FAILED, when the manager or listener is
        // missing. resetVolume is called whatever the request result.
        int retval = 0;
        if ((mAudioManager != null) && (mAudioFocusListener != null)) {
            // Requests full gain on the music stream; later focus losses reach onAudioFocusChange
            // through the listener.
            retval = mAudioManager.requestAudioFocus(mAudioFocusListener,
            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        ((ExternalEventInterface) mContext).resetVolume();
        return retval;
    }
    
    private void registerStatusBar() {
        if (mStatusBarReceiver != null && !mStatusBarReceiverInit) {
            IntentFilter statusbarFilter = new IntentFilter();
            statusbarFilter.addAction("com.lge.statusbar.expanded");
            statusbarFilter.addAction("com.lge.statusbar.collapsed");
            mContext.registerReceiver(mStatusBarReceiver, statusbarFilter);
            mStatusBarReceiverInit = true;
        }
    }

    private void registerHeadSetStateReceiver() {
        if (mHeadSetStateReceiver != null && !mHeadSetStateReceiverInit) {
            IntentFilter headsetFilter = new IntentFilter();
            headsetFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            mContext.registerReceiver(mHeadSetStateReceiver, headsetFilter);
            mHeadSetStateReceiverInit = true;
        }
    }
    
    /**
     * Set by registerMessageReceiver and cleared by unregisterOnStop.
     */
    private boolean mMessageReceiverInit = false;
    private void registerMessageReceiver() {
        // Registers without checking the flag and then sets it.
        IntentFilter messageFilter = new IntentFilter("com.lge.message.MSG_RECEIVED_ACTION");
        mContext.registerReceiver(mMessageReceiver, messageFilter);
        mMessageReceiverInit = true;
    }
    
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Shows the localized received-message string for the short duration; nothing is
            // forwarded to the context.
            if (intent.getAction().equals("com.lge.message.MSG_RECEIVED_ACTION")) {
                VLog.d(TAG, "SMS Received intent=" + intent.getAction());
                Toast.makeText(mContext,
                        R.string.sp_msg_received_NORMAL,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };    
}
