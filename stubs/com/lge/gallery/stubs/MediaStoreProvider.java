/*
 * Unlike the platform MediaStore, this provider holds only images and videos, refuses insert, and
 * returns only the columns of its own table.
 */
package com.lge.gallery.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the platform's MediaStore provider (authority "media"), which the Robolectric host
 * does not have. It indexes the image and video files under external storage in an in-memory
 * SQLite table with the stock MediaStore columns and serves the Files, Images and Video tables
 * ("content://media/external/{file,images/media,video/media}[/id]") over it: query with the
 * caller's selection, sort order and "limit" parameter, update, delete (which removes the file too),
 * openFile for item URIs, and the "scan_file" call that MediaScannerConnection.scanFile makes.
 * Every row is computed from its file: path, names, MIME type, size, dates, EXIF date, location and
 * orientation, width and height (image bounds, or the MP4 track header), duration, and the bucket
 * id, the lower-case hash of the folder path. Vendor columns (camera_mode, burst_id, is_lock) and the
 * vendor XMP table are not served, as on a stock device.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String TAG = "MediaStoreProvider";

    private static final String TABLE = "files";
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 3;
    private static final String SCAN_FILE_CALL = "scan_file";

    /** The last id given out in this process: ids are never given twice, as on a device. */
    private static long sLastId;

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT UNIQUE, _display_name TEXT, title TEXT, mime_type TEXT,"
                        + " media_type INTEGER, _size INTEGER, date_added INTEGER,"
                        + " date_modified INTEGER, datetaken INTEGER, bucket_id INTEGER,"
                        + " bucket_display_name TEXT, width INTEGER, height INTEGER,"
                        + " orientation INTEGER, latitude REAL, longitude REAL, duration INTEGER,"
                        + " resolution TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        mDb.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES (?, ?)",
                new Object[] {TABLE, sLastId});
        scanTree(Environment.getExternalStorageDirectory());
        return true;
    }

    /** Indexes every media file below the folder, as the media scanner does at boot. */
    private void scanTree(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scanTree(file);
            } else {
                scan(file);
            }
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!SCAN_FILE_CALL.equals(method)) {
            return super.call(method, arg, extras);
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
        return out;
    }

    /**
     * Adds or refreshes the row of one file and returns its item URI; drops the row of a file that
     * is gone. Returns null for a missing or non-media file.
     */
    private synchronized Uri scan(File file) {
        String path = file.getAbsolutePath();
        String mime = getMimeType(file.getName());
        if (!file.isFile() || mime == null) {
            delete(Uri.parse("content://media/external/file"), "_data = ?", new String[] {path});
            return null;
        }
        boolean isImage = mime.startsWith("image/");
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", file.getName());
        int dot = file.getName().lastIndexOf('.');
        values.put("title", file.getName().substring(0, dot));
        values.put("mime_type", mime);
        values.put("media_type", isImage ? MEDIA_TYPE_IMAGE : MEDIA_TYPE_VIDEO);
        values.put("_size", file.length());
        values.put("date_modified", file.lastModified() / 1000);
        values.put("datetaken", file.lastModified());
        File parent = file.getParentFile();
        values.put("bucket_id", parent.getAbsolutePath().toLowerCase().hashCode());
        values.put("bucket_display_name", parent.getName());
        int[] size = isImage ? readImage(file, values) : readMp4(file, values);
        values.put("width", size[0]);
        values.put("height", size[1]);
        long id;
        Cursor cursor = mDb.query(TABLE, new String[] {"_id"}, "_data = ?", new String[] {path},
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
                mDb.update(TABLE, values, "_id = " + id, null);
            } else {
                values.put("date_added", System.currentTimeMillis() / 1000);
                id = mDb.insert(TABLE, null, values);
                sLastId = Math.max(sLastId, id);
            }
        } finally {
            cursor.close();
        }
        notifyChange(isImage);
        return Uri.parse("content://media/external/" + (isImage ? "images" : "video") + "/media/"
                + id);
    }

    /**
     * Only these extensions are indexed. Audio files and other formats the platform scanner
     * indexes, such as mkv or heic, get no row here.
     */
    private static String getMimeType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
            case "gif":
            case "bmp":
            case "webp":
                return "image/" + ext;
            case "mp4":
                return "video/mp4";
            case "3gp":
                return "video/3gpp";
            default:
                return null;
        }
    }

    /** Bounds from the decoder; date taken, location and orientation from EXIF when present. */
    private static int[] readImage(File file, ContentValues values) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        try {
            ExifInterface exif = new ExifInterface(file.getPath());
            String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (date != null) {
                values.put("datetaken", new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
                        .parse(date).getTime());
            }
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                values.put("latitude", latLong[0]);
                values.put("longitude", latLong[1]);
            }
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            values.put("orientation", orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
        } catch (IOException | ParseException | RuntimeException e) {
            Log.w(TAG, "no EXIF in " + file, e);
        }
        return new int[] {Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }

    /**
     * Walks the MP4 boxes: the duration comes from moov/mvhd, the size from the first track header
     * (moov/trak/tkhd) with a picture.
     */
    private static int[] readMp4(File file, ContentValues values) {
        int[] size = new int[2];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            readBoxes(in, 0, in.length(), values, size);
        } catch (IOException e) {
            Log.w(TAG, "unreadable video " + file, e);
        }
        values.put("resolution", size[0] + "x" + size[1]);
        return size;
    }

    private static void readBoxes(RandomAccessFile in, long start, long end, ContentValues values,
            int[] size) throws IOException {
        long pos = start;
        while (pos + 8 <= end) {
            in.seek(pos);
            long length = in.readInt() & 0xffffffffL;
            String type = readType(in);
            int header = 8;
            if (length == 1) {
                length = in.readLong();
                header = 16;
            } else if (length == 0) {
                length = end - pos;
            }
            if (length < header) {
                return;
            }
            if (type.equals("moov") || type.equals("trak")) {
                readBoxes(in, pos + header, pos + length, values, size);
            } else if (type.equals("mvhd")) {
                boolean wide = in.readInt() >>> 24 == 1;
                in.skipBytes(wide ? 16 : 8);
                long timescale = in.readInt() & 0xffffffffL;
                long duration = wide ? in.readLong() : in.readInt() & 0xffffffffL;
                if (timescale > 0) {
                    values.put("duration", duration * 1000 / timescale);
                }
            } else if (type.equals("tkhd") && size[0] == 0) {
                boolean wide = in.readInt() >>> 24 == 1;
                // Dates, track id, reserved, duration, reserved, layer, group, volume, reserved
                // and the matrix come before the 16.16 width and height.
                in.skipBytes((wide ? 32 : 20) + 16 + 36);
                size[0] = in.readInt() >>> 16;
                size[1] = in.readInt() >>> 16;
            }
            pos += length;
        }
    }

    private static String readType(RandomAccessFile in) throws IOException {
        byte[] type = new byte[4];
        in.readFully(type);
        return new String(type, "ISO-8859-1");
    }

    /** The table's filter and the item id of a MediaStore URI; null for a URI this does not serve. */
    private static String[] parse(Uri uri) {
        List<String> s = uri.getPathSegments();
        String filter = null;
        int idIndex = 2;
        if (s.size() >= 2 && s.get(1).equals("file")) {
            filter = "media_type IN (1, 3)";
        } else if (s.size() >= 3 && s.get(2).equals("media")
                && (s.get(1).equals("images") || s.get(1).equals("video"))) {
            filter = "media_type = " + (s.get(1).equals("images") ? MEDIA_TYPE_IMAGE
                    : MEDIA_TYPE_VIDEO);
            idIndex = 3;
        }
        if (filter == null || s.size() > idIndex + 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String id = s.size() > idIndex ? String.valueOf(Long.parseLong(s.get(idIndex))) : null;
        return new String[] {id == null ? filter : filter + " AND _id = " + id, id};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE);
        builder.appendWhere(parse(uri)[0]);
        Cursor cursor = builder.query(mDb, projection, selection, selectionArgs, null, null,
                sortOrder, uri.getQueryParameter("limit"));
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int count = mDb.update(TABLE, values, where(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange(true);
            notifyChange(false);
        }
        return count;
    }

    /** Deletes the matching rows and their files. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        List<String> paths = new ArrayList<String>();
        Cursor cursor = mDb.query(TABLE, new String[] {"_data"}, where, selectionArgs, null, null,
                null);
        try {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        int count = mDb.delete(TABLE, where, selectionArgs);
        for (String path : paths) {
            new File(path).delete();
        }
        if (count > 0) {
            notifyChange(true);
            notifyChange(false);
        }
        return count;
    }

    private static String where(Uri uri, String selection) {
        String filter = parse(uri)[0];
        return selection == null || selection.isEmpty() ? filter
                : filter + " AND (" + selection + ")";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (parse(uri)[1] == null) {
            throw new FileNotFoundException("Not an item: " + uri);
        }
        Cursor cursor = query(uri, new String[] {"_data"}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException("No row for " + uri);
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)),
                    ParcelFileDescriptor.parseMode(mode));
        } finally {
            cursor.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        if (parse(uri)[1] == null) {
            // For the images table this gives vnd.android.cursor.dir/images, whereas the platform
            // returns Images.Media.CONTENT_TYPE, vnd.android.cursor.dir/image; the video type
            // matches the platform's.
            return "vnd.android.cursor.dir/" + uri.getPathSegments().get(1);
        }
        Cursor cursor = query(uri, new String[] {"mime_type"}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The platform provider accepts inserts into these tables and returns the new item URI.
        // This stub always throws, so rows come only from scanning.
        throw new UnsupportedOperationException("Files are added by scanning them");
    }

    /** Tells observers of the image or video table and of the Files table. */
    private void notifyChange(boolean isImage) {
        getContext().getContentResolver().notifyChange(Uri.parse("content://media/external/"
                + (isImage ? "images" : "video") + "/media"), null);
        getContext().getContentResolver().notifyChange(
                Uri.parse("content://media/external/file"), null);
    }
}
