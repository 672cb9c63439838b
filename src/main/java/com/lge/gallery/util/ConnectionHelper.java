/*
 * Starts an external connection activity from a fragment and turns that activity's result into
 * listener callbacks; it also broadcasts an auto-disconnect setting and checks Wi-Fi for a
 * matching camera. connect starts the activity under REQUEST_CONNECT_BY_BUILTIN_GALLERY, and
 * onConnectionResult handles only results that carry that code. The class keeps no state.
 */
package com.lge.gallery.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.lge.gallery.custom.ConfigFactory;

public class ConnectionHelper {
    private static final String TAG = "ConnectionHelper";

    /**
     * Value the connection activity reports in its "resultCode" extra on success; RESULT_OK with
     * any other value, or with no data, counts as a failure.
     */
    private static final int RESULT_CONNECTION_SUCCESS = 1;

    public static final int REQUEST_CONNECT_BY_BUILTIN_GALLERY = 11;

    public interface OnConnectionListener {
        void onConnectionSuccess();

        void onConnectionFailed();

        void onConnectionCancelled();
    }

    // for connection
    public static boolean connect(Fragment fragment) {
        // When the app's package name lacks the gallery package prefix, the intent is pinned to
        // the ConnectingActivity class inside that same package; otherwise it stays an implicit
        // action for the system to resolve. Returns true only if the activity was started.
        boolean connected = false;
        if (fragment != null) {
            Intent intent = new Intent("com.lge.sc.CONNECT_BY_OTHERS");
            String pkgName = fragment.getContext().getPackageName();
            if (!pkgName.startsWith("com.lge.gallery.")) {
                intent.setClassName(pkgName, "com.lge.cam.connection.ConnectingActivity");
            }
            intent.putExtra("manager.caller", "caller.my.gallery");
            try {
                fragment.startActivityForResult(intent, REQUEST_CONNECT_BY_BUILTIN_GALLERY);
                connected = true;
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "fail to connect", e);
            }
        }
        return connected;
    }

    public static void onConnectionResult(int requestCode, int resultCode, Intent data,
            OnConnectionListener listener) {
        // Other request codes are ignored. RESULT_OK with a resultCode extra of 1 means success,
        // RESULT_OK otherwise means failure, and any other result, such as RESULT_CANCELED, means
        // cancelled; a null listener is allowed.
        switch (requestCode) {
            case REQUEST_CONNECT_BY_BUILTIN_GALLERY:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getIntExtra("resultCode", 0) == RESULT_CONNECTION_SUCCESS) {
                        if (listener != null) {
                            listener.onConnectionSuccess();
                        }
                    } else {
                        if (listener != null) {
                            listener.onConnectionFailed();
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onConnectionCancelled();
                    }
                }
                break;
        }
    }

    /**
     * Sends a broadcast tagged with the caller "Gallery" and waits for no reply; a null context
     * sends nothing.
     */
    public static void setAutoDisconnect(Context context, boolean enable) {
        if (context != null) {
            Log.i(TAG, "setAutoDisconnect, enable:" + enable);
            Intent intent = new Intent("com.lge.cam.connection.AutoDisconnectNetwork");
            String callerName = "Gallery";
            intent.putExtra("caller", callerName);
            intent.putExtra("enable", enable);
			context.sendBroadcast(intent);
        }
    }

	/**
	 * Returns true only when Wi-Fi is enabled and the SSID, with quotes removed, starts with the
	 * configured device name and ends with ".OSC"; for example, a configured name N and the SSID
	 * "N-1.OSC" match.
	 */
	public static boolean isConnectedToSphericalCamera(Context context) {
		boolean sphericalCameaConnected = false;

		if (context != null) {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				WifiInfo info = wifi.getConnectionInfo();
				String ssid = info.getSSID();
				if (ssid != null && !ssid.isEmpty()) {
					// getSSID returns UTF-8 names wrapped in double quotes, so the quotes are
					// removed before the prefix and suffix tests.
					ssid = ssid.replace("\"", "");

					String caemraName = ConfigFactory.getCustomConfiguration().getSupportedDeviceName();
					if (ssid.startsWith(caemraName) && ssid.endsWith(".OSC")) {
						sphericalCameaConnected = true;
					}
				}
			}
		}

		return sphericalCameaConnected;
	}
}
