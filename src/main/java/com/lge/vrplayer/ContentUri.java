package com.lge.vrplayer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;

import com.lge.vrplayer.util.VLog;

public class ContentUri {
    private static final String TAG = "ContentUri";
    private static final String VIDEO_URI = "content://media";

    private Context mContext;
    private Uri mContentUri;
    private String mContentPath;

    public ContentUri(Context context, Uri contentUri) {
        mContext = context;
        mContentUri = contentUri;
        VLog.d(TAG, "ContentUri : " + mContentUri);
    }

    public Uri getContentUri() {
        return mContentUri;
    }

    public String getContentPath() {
        // A null result is not remembered, so an unresolved Uri is looked up again on every call.
        if (mContentPath == null) {
            mContentPath = getFilePath(mContentUri);
        }
        VLog.d(TAG, "mContentPath : " + mContentPath);
        return mContentPath;
    }

    /**
     * Tries to resolve a {@link Uri} to an actual file path.
     * 
     * @param uri
     *            the {@link Uri} to resolve.
     * @return an absolute file path, or null if could not be resolved.
     */
    private String getFilePath(Uri uri) {
        String filePath = null;

        if (uri == null) {
            return filePath;
        }

        String scheme = uri.getScheme();
        // try to resolve a file://... URI
        if ("file".equalsIgnoreCase(scheme)) {
            filePath = uri.getPath();
        } else if (uri.toString().startsWith(VIDEO_URI)) {
            filePath = getFilePathFromUri(uri);
        }

        return filePath;
    }

    private String getFilePathFromUri(Uri uri) {
        String filePath = null;
        Cursor cursor = null;
        final String[] projection = {MediaStore.Video.Media.DATA};
        try {
            // Only the DATA column is requested and the first row is read. An empty cursor or a
            // missing column leaves the path null.
            cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                if (index != -1) {
                    filePath = cursor.getString(index);
                }
            }
        } catch (SQLiteException e) {
            // An SQLite error is printed and yields null; the finally block closes the cursor on
            // every path.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath;
    }
}
