/*
 * Static helpers for the gallery. GalleryUtils.initialize stores a Context and, on its first call
 * only, measures the real display to set pixel density, display size and the ThumbnailUtil tile
 * settings. Later calls read that stored Context or those values, so initialize must run before
 * dpToPixel, assertInMainThread, adjustActionBarPadding, getRealStatusBarHeight and the column
 * checks. Other helpers keep their own process-wide state: a render-thread reference for a
 * one-time warning, and a flag that a delayed Handler message clears to debounce repeated
 * operations. The rest are MediaStore queries, formatting, intent launching and array helpers.
 */
package com.lge.gallery.util;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.lge.gallery.common.R;
import com.lge.gallery.sys.NavigationBarHelper;

import java.lang.reflect.Method;
import java.util.Locale;

public class GalleryUtils {
    private static final String TAG = "GalleryUtils";

    private static final String COLUMN_NAME_LOCK = "is_lock";

    /**
     * Negative until initialize has measured the display; initialize uses that to measure only
     * once.
     */
    private static float sPixelDensity = -1f;

    /**
     * maxMemory is in bytes, and shifting right by 20 gives whole MiB, e.g. 268435456 >> 20 = 256.
     */
    private static final long APP_HEAP_IN_MB = Runtime.getRuntime().maxMemory() >> 20;

    static {
        Log.i(TAG, "Application Heap = " + APP_HEAP_IN_MB + " MB");
    }

    /**
     * Set by setRenderThread and read by assertNotInRenderThread, which may run on other threads,
     * hence volatile.
     */
    private static volatile Thread sCurrentThread;
    private static volatile boolean sWarned;

    private static final float LONG_SIDE_RATIO = 1.7f;

    private static final String ORDERBY_STR = " COLLATE NOCASE ASC";

    private static Context sContext;

    private static int sDisplayWidth;
    private static int sDisplayHeight;

    /**
     * sContext is replaced on every call, but the display is measured only while sPixelDensity is
     * still negative. The display size is therefore fixed in the orientation the device had at
     * that first call.
     */
    public static void initialize(Context context) {
        sContext = context;
        if (sPixelDensity < 0f) {
            DisplayMetrics metrics = new DisplayMetrics();
            getRealMetrics(context, metrics);
            sPixelDensity = metrics.density;
            sDisplayWidth = metrics.widthPixels;
            sDisplayHeight = metrics.heightPixels;
            ThumbnailUtil.initialize(metrics);
        }
    }

    /**
     * getRealMetrics reports the full display size, without subtracting system decorations such as
     * the navigation bar.
     */
    public static void getRealMetrics(Context context, DisplayMetrics metrics) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
    }

    public static long getApplicationHeapSizeInMbytes() {
        return APP_HEAP_IN_MB;
    }

    /**
     * Relies on initialize; before it runs, the density is -1 and results come out negative.
     */
    public static float dpToPixel(float dp) {
        return sPixelDensity * dp;
    }

    /**
     * Rounds to the nearest pixel, e.g. density 2.75 and 3 dp gives 8.25, which becomes 8.
     */
    public static int dpToPixel(int dp) {
        return Math.round(dpToPixel((float) dp));
    }

    public static void setRenderThread() {
        sCurrentThread = Thread.currentThread();
    }

    /**
     * Warns at most once per process, even if later calls also come from the render thread. Does
     * nothing until setRenderThread has recorded a thread.
     */
    public static void assertNotInRenderThread() {
        if (!sWarned) {
            if (Thread.currentThread() == sCurrentThread) {
                sWarned = true;
                Log.w(TAG, new Throwable("Should not do this in render thread"));
            }
        }
    }

    public static final double toMile(double meter) {
        // Divides by 1609 meters per mile, e.g. 3218 m gives 2.0.
        return meter / 1609;
    }

    /**
     * Blocks the calling job for up to timeout milliseconds, or returns early if the job is
     * cancelled. The listener is removed afterwards so a later cancel does not touch this finished
     * wait.
     */
    public static void fakeBusy(ThreadPool.JobContext jc, int timeout) {
        final ConditionVariable cv = new ConditionVariable();
        jc.setCancelListener(new ThreadPool.CancelListener() {
            @Override
            public void onCancel() {
                cv.open();
            }
        });
        cv.block(timeout);
        jc.setCancelListener(null);
    }

    public static boolean isCameraAvailable(Context context) {
        return true;
    }

    public static String formatLatitudeLongitude(String format, double latitude,
            double longitude) {
        // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale is.
        return String.format(Locale.ENGLISH, format, latitude, longitude);
    }

    public static void assertInMainThread() {
        if (Thread.currentThread() != sContext.getMainLooper().getThread()) {
            throw new AssertionError();
        }
    }

    private static final Instrumentation sInstrumentation = new Instrumentation();

    private static final int MSG_CLEAR_OPERATION = 0;
    public static final int DEFAULT_OPERATION_DELAY = 500;

    private static boolean sOperationRequested = false;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * first loads GalleryUtils.
     */
    private static Handler sDelayOperationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_CLEAR_OPERATION:
                sOperationRequested = false;
                break;
            }
        }
    };

    /**
     * Drops the pending clear message as well, so the next isDoingOperation call starts a fresh
     * window.
     */
    public static void clearDoingOperation() {
        sOperationRequested = false;
        sDelayOperationHandler.removeMessages(MSG_CLEAR_OPERATION);
    }

    public static boolean isDoingOperation() {
        return isDoingOperation(DEFAULT_OPERATION_DELAY);
    }

    // Returns true while a previous request is still within its delay window.
    public static boolean isDoingOperation(long delay) {
        // Example with the default delay: a call at 0 ms returns false and starts the window, a
        // call at 200 ms returns true, and a call at 600 ms returns false again.
        if (sOperationRequested) {
            Log.i(TAG, "isDoingOperation: operation is already requested.");
            return true;
        }
        sOperationRequested = true;
        sDelayOperationHandler.sendEmptyMessageDelayed(MSG_CLEAR_OPERATION, delay);
        return false;
    }

    private static final String RES_NAME_ACTIONBAR_CONTAINER = "action_bar_container";
    private static final String RES_NAME_ACTIONBAR = "action_bar";

    public static int getActionBarContainerId(Resources res) {
        if (res == null) {
            return 0;
        }
        // Looks the framework id up by name at runtime; getIdentifier returns 0 when no such id
        // exists.
        return res.getIdentifier(RES_NAME_ACTIONBAR_CONTAINER, "id", "android");
    }

    public static int getActionBarId(Resources res) {
        if (res == null) {
            return 0;
        }
        return res.getIdentifier(RES_NAME_ACTIONBAR, "id", "android");
    }

    public static void adjustActionBarPadding(Resources resource, View actionBar) {
        if (resource == null || actionBar == null) {
            return;
        }
        // Padding goes on the end side, so it lands on the left in right-to-left layouts. In
        // landscape it equals the navigation bar size, and in portrait it is zero. Uses the stored
        // sContext.
        boolean isPortrait = resource.getBoolean(R.bool.portrait_mode);
        int naviWidth = NavigationBarHelper.getNavigationBarHeight(sContext);
        int end = isPortrait ? 0 : naviWidth;
        actionBar.setPaddingRelative(0, 0, end, 0);
    }

    public static int getDisplayWidth() {
        return sDisplayWidth;
    }

    public static int getDisplayHeight() {
        return sDisplayHeight;
    }

    public static int getStatusBarHeight(Activity activity) {
        if (activity == null) {
            return 0;
        }
        // The top of the window's visible frame is the space taken above the window, which is used
        // here as the status bar height.
        Rect rectgle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        return rectgle.top;
    }

    public static int getRealStatusBarHeight(boolean useStatusBar) {
        if (useStatusBar) {
            return getRealStatusBarHeight();
        }
        return 0;
    }

    public static int getRealStatusBarHeight() {
        int result = 0;
        // Reads the framework status_bar_height dimension by name and returns 0 when it is not
        // defined.
        int resourceId = sContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = sContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static String getAlbumOrderString() {
        // Suffix for an ORDER BY column, giving a case-insensitive ascending sort.
        return ORDERBY_STR;
    }

    public static int getLocalSourceTypeFromPrefix(String prefix) {
        return 0;
    }

    /**
     * Three-valued result: TRUE when a query that names the column does not throw, even if it
     * returns a null cursor, and null when it throws. The limit=1 parameter keeps the probe to at
     * most one row.
     */
    public static Boolean isLockColumnExist() {
        Uri queryUri = MediaStore.Files.getContentUri("external");
        String[] columns = new String[] {COLUMN_NAME_LOCK};
        Cursor tmpCursor = null;
        boolean isExist = false;
        try {
            tmpCursor = sContext.getContentResolver().query(
                    queryUri.buildUpon().appendQueryParameter("limit", "1").build(),
                    columns, null, null, null);
            isExist = true;
        } catch (Exception e) {
            Log.d(TAG, "No such field : " + COLUMN_NAME_LOCK);
            return null;
        } finally {
            if (tmpCursor != null) tmpCursor.close();
        }
        Log.d(TAG, COLUMN_NAME_LOCK + " column exist = " + isExist);
        return isExist;
    }

    /**
     * Same probe for any column name, except that a null name gives FALSE instead of running a
     * query.
     */
    public static Boolean isColumnExist(String columnName) {
        if (columnName == null) {
            return false;
        }
        Uri queryUri = MediaStore.Files.getContentUri("external");
        String[] columns = new String[] {columnName};
        Cursor tmpCursor = null;
        boolean isExist = false;
        try {
            tmpCursor = sContext.getContentResolver().query(
                    queryUri.buildUpon().appendQueryParameter("limit", "1").build(),
                    columns, null, null, null);
            isExist = true;
        } catch (Exception e) {
            Log.d(TAG, "No such field : " + columnName);
            return null;
        } finally {
            if (tmpCursor != null) tmpCursor.close();
        }
        Log.d(TAG, "camera_mode column exist = " + isExist);
        return isExist;
    }

    public static void generateKey(final int key) {
        // Runs on a new thread because sendKeyDownUpSync waits until the key events are handled. A
        // SecurityException is logged at debug level and any other Throwable at warning level.
        new Thread() {

            public void run() {
                try {
                    sInstrumentation.sendKeyDownUpSync(key);
                } catch (SecurityException ex) {
                    Log.d(TAG, "fail to call sendKeyDownUpSync(" + key + ") : " + ex);
                } catch (Throwable t) {
                    Log.w(TAG, "fail to call sendKeyDownUpSync(" + key + ") : " + t);
                }
            }
        }.start();
    }

    public static byte[] getBytes(final String in) {
        // Writes each char as two bytes, low byte first, so the result is twice the string length,
        // e.g. "A" becomes 0x41, 0x00.
        byte[] result = new byte[in.length() * 2];
        int output = 0;
        for (char ch : in.toCharArray()) {
            result[output++] = (byte) (ch & 0xFF);
            result[output++] = (byte) (ch >> 8);
        }
        return result;
    }

    public static int getBucketId(String path) {
        // Lower-casing first gives paths that differ only in case the same id.
        return path.toLowerCase().hashCode();
    }

    public static boolean isOneSideTooLong(int width, int height) {
        // Checks the ratio in both orientations, and the positive-size guards skip division by
        // zero. For example, 1920x1080 gives 1.78 > 1.7, which is true, while 1600x1000 gives 1.6,
        // which is false.
        return (height > 0 && width / (float) height > LONG_SIDE_RATIO) ||
                (width > 0 && height / (float) width > LONG_SIDE_RATIO);
    }

    public static String formatDuration(final Context context, int duration) {
        // duration is in seconds, e.g. 3725 gives h=1, m=2, s=5 and uses the hour format. A value
        // under 3600 uses the minute-second format.
        int h = duration / 3600;
        int m = (duration - h * 3600) / 60;
        int s = duration - (h * 3600 + m * 60);
        String durationValue;
        if (h == 0) {
            durationValue = String.format(context.getString(R.string.details_ms), m, s);
        } else {
            durationValue = String.format(context.getString(R.string.details_hms), h, m, s);
        }
        return durationValue;
    }

    public static Uri getDownloadedFileUri(ContentResolver contentResolver,
            String mediaPath, boolean isImage) {
        Uri queryUri;
        if (isImage) {
            queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        Cursor cursor = null;
        try {
            // Matches the row whose DATA column equals mediaPath and builds a content Uri from the
            // first matching _ID. It returns null when nothing matches or the query fails.
            cursor = contentResolver.query(queryUri, new String[] {
                    MediaStore.MediaColumns._ID
            }, MediaStore.MediaColumns.DATA + " = ?", new String[] {
                    mediaPath
            }, null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(0);
                return ContentUris.withAppendedId(queryUri, id);
            }
        } catch (Exception e) {
            Log.w(TAG, "fail to query,  error:" + e.getMessage());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable t) {
                    Log.w(TAG, "close fail", t);
                }
            }
        }
        return null;
    }

    public static boolean startImageEditor(Activity activity, Uri imageUri) {
        boolean started = false;
        if (activity != null && imageUri != null) {
            try {
                // Read permission on the Uri is granted to whichever editor the user picks from
                // the chooser. Returns true only if startActivity did not throw.
                Intent intent = new Intent(Intent.ACTION_EDIT)
                        .setDataAndType(imageUri, "image/*")
                        .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooserIntent = Intent.createChooser(intent, null);
                activity.startActivity(chooserIntent);
                started = true;
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "failed to start edit activity", e);
                Toast.makeText(activity, activity.getString(R.string.activity_not_found),
                        Toast.LENGTH_SHORT).show();
            }
        }
        return started;
    }

    // Looked up by reflection so the receiver class stays optional at runtime.
    private static boolean isOverapEnabled() {
        try {
            // The method is invoked with a null receiver, so it has to be static. Any reflection
            // failure, or a result that is not a Boolean, gives false.
            Class<?> clazz = Class.forName("com.lge.gallery.rc.app.OverapReceiver");
            Method method = clazz.getMethod("isOverapEnabled", (Class[]) null);
            Object result = method.invoke(null, (Object[]) null);
            if (result instanceof Boolean) {
                return (Boolean) result;
            }
        } catch (Exception e) {
            Log.w(TAG, "Fail to invoke isOverapEnabled method", e);
        }
        return false;
    }

    /**
     * When only one side is null, the other array itself is returned rather than a copy. When both
     * are null, an empty array is returned, so the result is never null.
     */
    public static String[] appendStringArray(String[] origin, String[] append) {
        String[] strs;
        if (origin != null && append != null) {
            strs = new String[origin.length + append.length];
            System.arraycopy(origin, 0, strs, 0, origin.length);
            System.arraycopy(append, 0, strs, origin.length, append.length);
        } else if (origin == null && append == null) {
            strs = new String[0];
        } else if (origin == null) {
            strs = append;
        } else {
            strs = origin;
        }
        return strs;
    }

}
