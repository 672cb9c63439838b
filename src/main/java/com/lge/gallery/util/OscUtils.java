/*
 * Turns a device id into a Base64 string and back, and keeps a user-chosen device name in private
 * SharedPreferences. encodeUri swaps '/' for '?' after encoding, and decodeUri swaps it back
 * before decoding, so the two are inverses.
 */
package com.lge.gallery.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public class OscUtils {

    private static final String OSC_PREFERENCE = "osc_preference";
    private static final String OSC_DEVICE_NAME_DEFAULT = "-";
    private static final String OSC_DEVICE_NAME_KEY = "osc_device_name";

    public static String encodeUri(String deviceId) {
        // Uses the platform default charset for the bytes; NO_WRAP keeps the output on one line.
        return Base64.encodeToString(deviceId.getBytes(), Base64.NO_WRAP).replace('/', '?');
    }

    public static String decodeUri(String encodedUri) {
        String replacedUri = encodedUri.replace('?', '/');
        return new String(Base64.decode(replacedUri, Base64.NO_WRAP));
    }

    public static String getDeviceId() {
        return "c1";
    }

    public static String getDeviceName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(OSC_PREFERENCE, Context.MODE_PRIVATE);
        // Returns "-" until saveDeviceName has stored a value.
        return prefs.getString(OSC_DEVICE_NAME_KEY, OSC_DEVICE_NAME_DEFAULT);
    }

    public static void saveDeviceName(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences(OSC_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(OSC_DEVICE_NAME_KEY, name);
        // commit writes synchronously, so a following getDeviceName sees the new name.
        editor.commit();
    }
}
