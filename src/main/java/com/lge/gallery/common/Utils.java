/*
 * Stateless static helpers for assertions, null-safe equality, clamping, closing without throwing
 * and waiting that an interrupt cannot break out of with an exception.
 */
package com.lge.gallery.common;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

/**
 * Small general helpers.
 */
public class Utils {
    private static final String TAG = "Utils";

    public static void assertTrue(boolean cond) {
        if (!cond) {
            throw new AssertionError();
        }
    }

    public static void assertTrue(boolean cond, String message, Object... args) {
        if (!cond) {
            // The message is formatted only when arguments are given, so a message holding a
            // literal % and no arguments is used as it stands and never reaches String.format.
            throw new AssertionError(args.length == 0 ? message : String.format(message, args));
        }
    }

    /**
     * Null-safe equality.
     */
    public static boolean equals(Object a, Object b) {
        // The identity test covers the case where both are null; otherwise a's own equals decides,
        // so a null a with a non-null b gives false.
        return (a == b) || (a != null && a.equals(b));
    }

    /**
     * Max is tested before min, so when min exceeds max the answer depends on x: clamp(5, 10, 3)
     * gives 3, but clamp(2, 10, 3) gives 10.
     */
    public static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    public static float clamp(float x, float min, float max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException t) {
            Log.w(TAG, "close fail", t);
        }
    }

    /**
     * Waits on the monitor, which the caller holds; an interrupt ends the wait like a notify.
     */
    public static void waitWithoutInterrupt(Object object) {
        try {
            // The caller must hold object's monitor, or wait throws IllegalMonitorStateException;
            // after a return the caller must check its condition again, because a return may come
            // from an interrupt or a spurious wakeup.
            object.wait();
        } catch (InterruptedException e) {
            Log.w(TAG, "unexpected interrupt: " + object);
        }
    }
}
