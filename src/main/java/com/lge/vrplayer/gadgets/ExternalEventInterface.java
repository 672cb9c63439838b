/*
 * Callbacks that ExternalEvent invokes on its context, one for each broadcast type plus focus
 * changes, and resetVolume, which audioFocusRegister calls after every focus request.
 */
package com.lge.vrplayer.gadgets;

import android.content.Intent;

public interface ExternalEventInterface {
    void onSDCardReceiver(Intent intent);
    void onPowerOffReceiver(Intent intent);
    void onQuickCoverReceiver(Intent intent);
    void onCallFloatingReceiver(Intent intent);
    void onLockScreenReceiver(Intent intent);
    void onDownloadReceiver(Intent intent);
    void onAudioFocusChange(int focusChange);
    void onStatusbarChange(Intent intent);
    void onHeadSetStateChange(Intent intent);
    void resetVolume();
}
