/*
 * Routes each URI through a UriMatcher whose codes encode both the table and the kind of URI: the
 * mapping at index i gets 2i for its table URI and 2i+1 for its row URI, so code / 2 finds the
 * Mapping and the low bit tells a row. For row URIs, query, update and delete add an _id condition
 * ahead of the caller's selection and its id ahead of the caller's arguments. Writes notify the
 * resolver so that cursors registered by query learn of changes.
 */
package com.lge.gallery.vr.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * A provider over the tables of one SQLite database: content://&lt;authority&gt;/&lt;table&gt; is the
 * whole table and content://&lt;authority&gt;/&lt;table&gt;/&lt;id&gt; one row. Subclasses set the
 * database and the mappings in attachInfo, after onCreate has run.
 */
public abstract class TableContentProvider extends ContentProvider {
    private static final String TAG = "TableContentProvider";

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final ArrayList<Mapping> mMappings = new ArrayList<Mapping>();
    /**
     * Must be set before the first request; every query, insert, update and delete uses it.
     */
    private SQLiteOpenHelper mDatabase;

    private static final class Mapping {
        final String mTable;
        final String mMimeSubtype;

        Mapping(String table, String mimeSubtype) {
            mTable = table;
            mMimeSubtype = mimeSubtype;
        }
    }

    @Override
    public boolean onCreate() {
        // The database is opened lazily, on the first request.
        return true;
    }

    public void setDatabase(SQLiteOpenHelper database) {
        mDatabase = database;
    }

    /**
     * Maps content://authority/table and content://authority/table/#id to the schema's table.
     */
    public void addMapping(String authority, String table, String mimeSubtype, EntrySchema schema) {
        // The third mapping (index 2) gets 4 for its table URI and 5 for its row URI.
        int code = mMappings.size() * 2;
        mMatcher.addURI(authority, table, code);
        mMatcher.addURI(authority, table + "/#", code + 1);
        // The table used for SQL is the schema's name, while the URI path uses the table argument.
        mMappings.add(new Mapping(schema.getTableName(), mimeSubtype));
    }

    /** Returns the match code: even for a table, odd for a row. */
    private int match(Uri uri) {
        int code = mMatcher.match(uri);
        if (code < 0) {
            // UriMatcher.NO_MATCH is -1, so any unmatched URI lands here.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    private static boolean isItem(int code) {
        return (code & 1) == 1;
    }

    /** For a row URI, the selection is narrowed to its _id, passed as the first argument. */
    private static String where(int code, String selection) {
        if (!isItem(code)) {
            return selection;
        }
        // For .../42 with selection "size>?" and arguments {"100"}, this gives "_id=? AND
        // (size>?)" and whereArgs gives {"42", "100"}; the parentheses keep an OR in the caller's
        // selection from escaping the id check.
        return selection == null ? Entry.Columns.ID + "=?"
                : Entry.Columns.ID + "=? AND (" + selection + ")";
    }

    private static String[] whereArgs(int code, Uri uri, String[] selectionArgs) {
        if (!isItem(code)) {
            return selectionArgs;
        }
        int length = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[length + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (length > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, length);
        }
        return args;
    }

    @Override
    public String getType(Uri uri) {
        int code = match(uri);
        // For a row URI this is vnd.android.cursor.item/<subtype>; for a table URI
        // vnd.android.cursor.dir/<subtype>.
        return (isItem(code) ? ContentResolver.CURSOR_ITEM_BASE_TYPE : ContentResolver.CURSOR_DIR_BASE_TYPE)
                + "/" + mMappings.get(code / 2).mMimeSubtype;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int code = match(uri);
        Cursor cursor = mDatabase.getReadableDatabase().query(mMappings.get(code / 2).mTable,
                projection, where(code, selection), whereArgs(code, uri, selectionArgs), null, null,
                sortOrder);
        // Lets the cursor's observers hear later notifyChange calls on this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Inserts into the table of a table URI; a constraint failure such as a duplicate UNIQUE value throws
     * SQLException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        long id = mDatabase.getWritableDatabase().insertOrThrow(mMappings.get(code / 2).mTable, null,
                values);
        Uri itemUri = ContentUris.withAppendedId(uri, id);
        // Notifies the new row's URI.
        getContext().getContentResolver().notifyChange(itemUri, null);
        return itemUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = mDatabase.getWritableDatabase().update(mMappings.get(code / 2).mTable, values,
                where(code, selection), whereArgs(code, uri, selectionArgs));
        // Only a write that changed rows notifies, so a no-op wakes no observer.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = mDatabase.getWritableDatabase().delete(mMappings.get(code / 2).mTable,
                where(code, selection), whereArgs(code, uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
