/*
 * Checks isConnectedToSphericalCamera against the SSID of the current Wi-Fi connection. Only the
 * name with both the OSCCAM prefix and the .OSC suffix counts, and nothing counts while Wi-Fi is
 * disabled.
 */
package com.lge.gallery.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectionHelperTest {

    @Test
    public void onlyTheCamerasOscNetworkCountsAsConnected() {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // SSIDs are given in quotes, the way WifiInfo reports them.
        assertTrue(connectedTo(wifi, context, "\"OSCCAM-1A2B.OSC\""));
        assertFalse(connectedTo(wifi, context, "\"OSCCAM-1A2B\""));
        assertFalse(connectedTo(wifi, context, "\"OtherCam.OSC\""));
        wifi.setWifiEnabled(false);
        assertFalse(connectedTo(wifi, context, "\"OSCCAM-1A2B.OSC\""));
    }

    private static boolean connectedTo(WifiManager wifi, Context context, String ssid) {
        // Each call installs a fresh WifiInfo as the manager's connection info before it asks the
        // helper.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        return ConnectionHelper.isConnectedToSphericalCamera(context);
    }
}
