/*
 * Chooses an activity to show a media URI and launches it. startViewer derives a MIME type from
 * the URI and turns a scheme-less video path into an http URL on the host from OscConnector. It
 * then picks one MediaViewer constant from the MIME type, the 360 flag and the scheme, and writes
 * the call's URI, extras, auto-play flag and request code into that constant. Finally it logs the
 * play event through MltHelper and calls the constant's startActivity, which tries an explicit
 * intent first, falls back to an implicit one, and shows a toast when both fail.
 */
package com.lge.gallery.rc.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.lge.gallery.contentmanager.StringUtil;
import com.lge.gallery.data.osc.connection.OscConnector;
import com.lge.gallery.rc.R;
import com.lge.gallery.util.GalleryUtils;
import com.lge.gallery.util.StorageAlbumUtils;

import java.io.File;

public class MediaViewHelper {
    private static final String TAG = "MediaViewHelper";

    public interface MediaViewListener {
        void onStartActivity(int requestCode);
    }

    public static String getMimeType(Activity activity, String uriString) {
        String mimeType = null;

        if (uriString.toLowerCase().startsWith("content://")) {
            mimeType = activity.getContentResolver().getType(Uri.parse(uriString));
        } else {
            String extension = StringUtil.pickEXTName(uriString);
            if (extension != null) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                mimeType = mime.getMimeTypeFromExtension(extension.toLowerCase());
            }
        }

        if (mimeType == null) {
            mimeType = "";
        }
        return mimeType;
    }

    private MediaViewHelper() {}

    /**
     * Shorthand with no extras, request code -1 and no listener; with a negative request code no
     * result comes back to the activity.
     */
    public static boolean startViewer(Activity activity, Uri uri, boolean is360,
            boolean isAutoNextPlay) {
        return startViewer(activity, uri, is360, isAutoNextPlay, null);
    }

    public static boolean startViewer(Activity activity, Uri uri, boolean is360,
            boolean isAutoNextPlay, Bundle bundle) {
        return startViewer(activity, uri, is360, isAutoNextPlay, bundle, -1, null);
    }

    public static boolean startViewer(Activity activity, Uri uri, boolean is360,
            boolean isAutoNextPlay, Bundle bundle, int requestCode, MediaViewListener listener) {
        if (uri == null) {
            return false;
        }

        MediaViewer viewer = null;
        String mimeType = getMimeType(activity, uri.toString());
        String scheme = uri.getScheme();
        Log.d(TAG, "startView : " + uri + ", mimeType = " + mimeType + ", is360 = " + is360);

        if (mimeType.toLowerCase().startsWith("video")) {
            if (scheme == null) {
                uri = Uri.parse("http://"
                        + OscConnector.getHostAddress()
                        + (is360 ? uri.toString() : getEncodedUriString(uri)));
                scheme = "http";
            }

            // The 360 flag wins over the scheme. Otherwise an http URL, including one just built
            // above, goes to the streaming player, and any other scheme goes to the plain video
            // player.
            if (is360) {
                viewer = MediaViewer.VRVIDEO;
            } else if (scheme.toLowerCase().equals("http")) {
                viewer = MediaViewer.STREAMING;
            } else {
                viewer = MediaViewer.VIDEO;
            }
        } else if (mimeType.toLowerCase().startsWith("image")) {
            if (is360) {
                viewer = MediaViewer.VRIMAGE;
            } else {
                viewer = MediaViewer.IMAGE;
            }
        } else if (scheme != null && scheme.toLowerCase().equals("camera")) {
            if (is360) {
                viewer = MediaViewer.SCAMERA;
            } else {
                viewer = MediaViewer.CAMERA;
            }
        }

        // The constants are shared, so all four per-call fields are overwritten before each
        // launch; values from the previous launch stay on the constant until then. When no viewer
        // is chosen, nothing is logged and false is returned.
        if (viewer != null) {
            viewer.mUri = uri;
            viewer.mBundle = bundle;
            viewer.mIsAutoNextPlay = isAutoNextPlay;
            viewer.mRequestCode = requestCode;

            logMlt(activity.getApplicationContext(), mimeType, is360);
            return viewer.startActivity(activity, listener);
        }

        return false;
    }

    /**
     * Only 360 images, 360 videos and 2D videos are logged; a 2D image or a camera launch produces
     * no entry.
     */
    private static void logMlt(Context context, String mimeType, boolean is360) {
        if (context == null || mimeType == null) {
            return;
        }
        // Feature : Play contents extend : 2D video / 360 VR video / 360 VR Image
        if (mimeType.toLowerCase().startsWith("image")) {
            if (is360) {
                MltHelper.log(context, MltHelper.FEATURE_PLAY_CONTENTS,
                        MltHelper.EXTEND_PLAY_360_IMAGE);
            }
        } else if (mimeType.toLowerCase().startsWith("video")) {
            if (is360) {
                MltHelper.log(context, MltHelper.FEATURE_PLAY_CONTENTS,
                        MltHelper.EXTEND_PLAY_360_VIDEO);
            } else {
                MltHelper.log(context, MltHelper.FEATURE_PLAY_CONTENTS,
                        MltHelper.EXTEND_PLAY_2D_VIDEO);
            }
        }
    }

    /**
     * Percent-encodes every character except letters, digits and the listed ones, so slashes,
     * query marks and existing % escapes are kept as they are.
     */
    private static String getEncodedUriString(Uri uri) {
        return Uri.encode(uri.toString(), "@#&=*+-_.,:!?()/~'%");
    }

    /**
     * Each constant fixes the target package and class, the intent action, the MIME type and the
     * flags. A null package means a class inside this app's own package. Every constant passes
     * null for the bundle and URI constructor arguments.
     */
    private enum MediaViewer {
        CAMERA("com.lge.camera", "com.lge.camera.app.CameraActivity",
                MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, null, null,
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, null),
        SCAMERA(null, "com.lge.camera.app.CameraActivity",
                MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, null, null,
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, null),
        VIDEO("com.lge.videoplayer", "com.lge.videoplayer.MediaView",
                Intent.ACTION_VIEW, "video/*", null, 0, null),
        STREAMING("com.lge.videoplayer", "com.lge.videoplayer.player.StreamingPlayer",
                Intent.ACTION_VIEW, "video/*", null, 0, null),
        VRVIDEO(null, "com.lge.vrplayer.MediaView3D", Intent.ACTION_VIEW,
                "video/*", null, 0, null),
        IMAGE(null, "com.lge.gallery.app.DetailView", Intent.ACTION_VIEW,
                "image/*", null, 0, null),
        VRIMAGE(null, "com.lge.gallery.vr.app.SphericalViewer", Intent.ACTION_VIEW,
                "image/*", null, 0, null);

        final String mPackageName;
        final String mClassName;
        final String mAction;
        final String mMimeType;
        final int mFlag;
        Bundle mBundle;
        Uri mUri;
        boolean mIsAutoNextPlay;
        int mRequestCode;

        MediaViewer(String packageName, String className, String action, String mimeType,
                Bundle bundle, int flag, Uri uri) {
            mPackageName = packageName;
            mClassName = className;
            mAction = action;
            mMimeType = mimeType;
            mBundle = bundle;
            mFlag = flag;
            mUri = uri;
        }

        /**
         * Video and 360 video get a fresh copy of the caller's extras, plus a sort order and the
         * storage album's bucket id when auto next play is on. Images pass the caller's bundle
         * unchanged. Camera and streaming launch without extras.
         */
        private Bundle getBundle() {
            Bundle bundle = null;

            if (this == VIDEO || this == VRVIDEO) {
                bundle = new Bundle();
                if (mBundle != null) {
                    bundle.putAll(mBundle);
                }

                if (mIsAutoNextPlay) {
                    bundle.putString("sort", "datetaken DESC, _id DESC");
                    bundle.putInt("bucketid", GalleryUtils.getBucketId(Environment.getExternalStorageDirectory()
                            + File.separator + StorageAlbumUtils.STORAGE_ALBUM_PATH));
                }
            } else if (this == VRIMAGE || this == IMAGE) {
                bundle = mBundle;
            }

            return bundle;
        }

        public boolean startActivity(Activity activity, MediaViewListener listener) {
            Intent intent = new Intent(mAction);

            intent.setDataAndType(mUri, mMimeType);
            if (mPackageName == null) {
                intent.setClassName(activity.getApplicationContext().getPackageName(), mClassName);
            } else {
                intent.setClassName(mPackageName, mClassName);
            }

            Bundle bundle = getBundle();
            if (bundle != null) {
                intent.putExtras(bundle);
            }

            // Only the two camera constants carry flags: a new task that also clears activities
            // above the target.
            if (mFlag != 0) {
                intent.setFlags(mFlag);
            }

            boolean startActivity = false;
            try {
                // The listener is told about a launch only when the call did not throw.
                activity.startActivityForResult(intent, mRequestCode);
                if (listener != null) {
                    listener.onStartActivity(mRequestCode);
                }
                startActivity = true;
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "fail to start activity : " + e.getMessage(), e);
                // The fallback drops the explicit class, extras and flags and keeps only the
                // action, URI and MIME type, so any handler can match. An http URI is encoded
                // again for this attempt.
                intent = new Intent(mAction);
                String uriString;
                Uri uri = mUri;
                if ("http".equals(uri.getScheme())) {
                    uriString = MediaViewHelper.getEncodedUriString(mUri);
                    Log.i(TAG, "encoded uri : " + uriString);
                    uri = Uri.parse(uriString);
                }
                intent.setDataAndType(uri, mMimeType);

                try {
                    activity.startActivityForResult(intent, mRequestCode);
                    if (listener != null) {
                        listener.onStartActivity(mRequestCode);
                    }
                } catch (ActivityNotFoundException e2) {
                    Log.e(TAG, "fail to start activity again : " + e.getMessage(), e2);
                    // When neither intent resolves, the user gets a short toast instead of an
                    // exception.
                    Toast.makeText(activity, activity.getString(R.string.activity_not_found),
                            Toast.LENGTH_SHORT).show();
                }
            }

            return startActivity;
        }
    }
}
