/*
 * Exposes the device's API level as one constant for version checks.
 */
package com.lge.gallery.sys;

import android.os.Build;

/**
 * The platform's API level.
 */
public class SdkConstant {
    public static final int VERSION = Build.VERSION.SDK_INT;
}
