/*
 * Content provider over a local SQLite database holding one files table, reached under this
 * authority's files path. When the provider is attached it installs the database helper and maps
 * the table to the FileEntry schema, and queries then go through the inherited
 * TableContentProvider. openFile and getType each run a one-column query on the given Uri: the
 * first opens the file named by the row's _data value, the second reports a single row's stored
 * mime type.
 */
package com.lge.gallery.vr.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class VrContentProvider extends TableContentProvider {

    public static final String AUTHORITY = "com.lge.gallery.vr.provider";

    private static final String TAG = VrContentProvider.class.getSimpleName();
    private static final String MIME_SUBTYPE = "vnd.lge.gallery.media";
    private static final String DEFAULT_TABLE_NAME = "files";

    private static final String[] PRJ_MIMETYPE = {FileEntry.Columns.MIME_TYPE};
    private static final String[] PRJ_FILEPATH = {FileEntry.Columns.DATA};

    /**
     * Uri of the whole files table; the sync thread in BackgroundSyncService notifies listeners on
     * it each time its queue runs empty.
     */
    public static Uri getContentUri() {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/" + DEFAULT_TABLE_NAME);
    }

    static final class LocalDBHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "local.db";
        /**
         * Raising VERSION triggers onUpgrade, which drops and recreates the tables, so stored rows
         * are discarded rather than migrated.
         */
        private static final int VERSION = 4;

        public LocalDBHelper(Context context) {
            super(context, DB_NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "onCreateDB");
            FileEntry.SCHEMA.createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgradeDB");
            FileEntry.SCHEMA.dropTables(db);
            onCreate(db);
        }
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // The database and the table mapping must be in place before any query, including the ones
        // openFile and getType run.
        setDatabase(new LocalDBHelper(context));
        addMapping(AUTHORITY, DEFAULT_TABLE_NAME, MIME_SUBTYPE, FileEntry.SCHEMA);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        Cursor cursor = null;
        try {
            // Only the path column is requested, so index 0 holds the file path; if the Uri
            // matches several rows, the first row wins.
            cursor = query(uri, PRJ_FILEPATH, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return ParcelFileDescriptor.open(
                        new File(cursor.getString(0)), getFileMode(mode));
            }
        } catch (IOException e) {
            // An IOException is only printed and then falls through to the FileNotFoundException
            // below, the same outcome as an empty or null result.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        throw new FileNotFoundException("Cannot open the file : " + uri);
    }

    /**
     * Maps a mode string to ParcelFileDescriptor flags by its letters, ignoring case: "rw" gives
     * MODE_WRITE_ONLY | MODE_READ_ONLY, and "w+" gives MODE_WRITE_ONLY | MODE_APPEND. Null, or a
     * string holding none of these letters, gives 0.
     */
    private static int getFileMode(String mode) {
        int ret = 0;
        if (mode == null)
            return ret;
        mode = mode.toLowerCase();
        if (mode.contains("w")) {
            ret |= ParcelFileDescriptor.MODE_WRITE_ONLY;
        }
        if (mode.contains("r")) {
            ret |= ParcelFileDescriptor.MODE_READ_ONLY;
        }
        if (mode.contains("+")) {
            ret |= ParcelFileDescriptor.MODE_APPEND;
        }
        return ret;
    }

    /**
     * For a single item, the mime_type field stored in the database is
     * returned in place of the generic item type.
     */
    @Override
    public String getType(Uri uri) {
        // Only item types, meaning a Uri for one row, are replaced; directory types pass through
        // unchanged. If the query finds no row, the generic item type from super is kept.
        String mimeType = super.getType(uri);
        if (mimeType.startsWith(ContentResolver.CURSOR_ITEM_BASE_TYPE)) {
            Cursor cursor = null;
            try {
                cursor = query(uri, PRJ_MIMETYPE, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    mimeType = cursor.getString(0);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return mimeType;
    }
}
