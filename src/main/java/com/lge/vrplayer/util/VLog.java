package com.lge.vrplayer.util;

import android.os.SystemProperties;
import android.util.Log;

public class VLog {
    /**
     * Read once at class load, so changing the property needs a process restart. An unset property
     * defaults to 1, which enables logging.
     */
    private static boolean sIsLogEnable =
            SystemProperties.getInt("persist.service.main.enable", 1) != 0;
    private static final String LOG_TAG = "[LGVRPlayer]";

    static {
        Log.i(LOG_TAG, "logServiceEnable 0 is log disable => logServiceEnable value : "
                + sIsLogEnable);
    }

    /**
     * Must stay below sIsLogEnable and the static block, because static initializers run in
     * textual order.
     */
    private static final boolean ENABLE_LOG = sIsLogEnable;
    private static final int REAL_METHOD_POS = 2;

    private static String prefix() {
        // Index 0 is prefix() and 1 is the VLog method that called it, so 2 is the caller being
        // logged. Call prefix() only directly from a public logging method, or the wrong frame is
        // reported.
        StackTraceElement stack = new Throwable().getStackTrace()[REAL_METHOD_POS];
        StringBuilder s = new StringBuilder();

        // Produces, for example, "[Foo.java:42:run()] ".
        s.append("[").append(stack.getFileName()).append(":").append(stack.getLineNumber())
                .append(":").append(stack.getMethodName()).append("()] ");

        return s.toString();
    }

    /**
     * Send a VERBOSE log message.
     *
     * @param msg Message
     */
    public static void v(String tag, String msg) {
        if (ENABLE_LOG) Log.v(LOG_TAG + tag, prefix() + msg);
    }

    public static void v(String tag) {
        if (ENABLE_LOG) Log.v(LOG_TAG + tag, prefix() + "called");
    }

    /**
     * Send a DEBUG log message.
     *
     * @param msg Message
     */
    public static void d(String tag, String msg) {
        if (ENABLE_LOG) Log.d(LOG_TAG + tag, prefix() + msg);
    }

    public static void d(String tag) {
        if (ENABLE_LOG) Log.d(LOG_TAG + tag, prefix() + "called");
    }

    /**
     * Send a DEBUG log with Throwable.
     *
     * @param msg Message
     */
    public static void d(String tag, String msg, Throwable t) {
        if (ENABLE_LOG) Log.d(LOG_TAG + tag, prefix() + msg, t);
    }

    /**
     * Send a INFO log with Throwable.
     *
     * @param msg Message
     */
    public static void i(String tag, String msg, Throwable t) {
        if (ENABLE_LOG) Log.i(LOG_TAG + tag, prefix() + msg, t);
    }

    /**
     * Send an INFO log message.
     *
     * @param msg Message
     */
    public static void i(String tag, String msg) {
        if (ENABLE_LOG) Log.i(LOG_TAG + tag, prefix() + msg);
    }

    public static void i(String tag) {
        if (ENABLE_LOG) Log.i(LOG_TAG + tag, prefix() + "called");
    }

    /**
     * Send a WARN log message.
     *
     * @param msg Message
     */
    public static void w(String tag, String msg) {
        // Warnings and errors ignore ENABLE_LOG and are always logged.
        Log.w(LOG_TAG + tag, prefix() + msg);
    }

    public static void w(String tag, String msg, Exception ex) {
        Log.w(LOG_TAG + tag, prefix() + msg, ex);
    }

    public static void w(String tag) {
        Log.w(LOG_TAG + tag, prefix() + "called");
    }

    /**
     * Send a ERROR log message.
     *
     * @param msg Message
     */
    public static void e(String tag, String msg) {
        Log.e(LOG_TAG + tag, prefix() + msg);
    }

    public static void e(String tag, String msg, Exception ex) {
        Log.e(LOG_TAG + tag, prefix() + msg, ex);
    }

    public static void e(String tag) {
        Log.e(LOG_TAG + tag, prefix() + "called");
    }

    /**
     * Send a DEBUG log message unless the build targets the US.
     *
     * @param msg Message
     */
    public static void p(String tag, String msg) {
        // Reads the property on every call and ignores ENABLE_LOG.
        if (!SystemProperties.get("ro.build.target_country").equalsIgnoreCase("US")) {
            Log.d(LOG_TAG + tag, prefix() + msg);
        }
    }
}
