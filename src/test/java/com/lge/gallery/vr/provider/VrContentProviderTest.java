/*
 * Drives VrContentProvider through a ContentResolver at its own authority. The test makes two
 * inserts and a third that must be rejected, calls getType on the collection and on items, and
 * maps a sorted query back to a FileEntry. Last it deletes one row and checks the result against
 * both kinds of URI. file() builds the rows, filling the friendId, mime type and data path
 * columns.
 */
package com.lge.gallery.vr.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The VR database provider: query, insert, delete and getType on files and files/<id>. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VrContentProviderTest {

    /**
     * Two calls with the same friendId give equal rows, which is how the test reaches the
     * uniqueness rule on friendId.
     */
    private static ContentValues file(int friendId, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(FileEntry.Columns.FRIEND_ID, friendId);
        values.put(FileEntry.Columns.MIME_TYPE, mimeType);
        values.put(FileEntry.Columns.DATA, "/sdcard/DCIM/" + friendId);
        return values;
    }

    @Test
    public void answersOnFilesAndOneFile() {
        Robolectric.setupContentProvider(VrContentProvider.class, VrContentProvider.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri files = VrContentProvider.getContentUri();

        Uri photo = resolver.insert(files, file(7, "image/jpeg"));
        Uri video = resolver.insert(files, file(8, "video/mp4"));
        try {
            // Same friendId as the photo, so the provider must throw SQLException rather than add
            // a third row.
            resolver.insert(files, file(7, "image/jpeg"));
            fail("a second row with the same friendId");
        } catch (SQLException expected) {
        }

        assertEquals("vnd.android.cursor.dir/vnd.lge.gallery.media", resolver.getType(files));
        // For an existing row getType answers the stored mime type; for id 99, which has no row,
        // it answers the generic item type.
        assertEquals("video/mp4", resolver.getType(video));
        assertEquals("vnd.android.cursor.item/vnd.lge.gallery.media",
                resolver.getType(ContentUris.withAppendedId(files, 99)));

        // Sorted by _id, so the first row is the photo inserted first.
        Cursor cursor = resolver.query(files, FileEntry.SCHEMA.getProjection(), null, null, "_id");
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        // cursorToObject fills the given FileEntry from the projected columns; its id must equal
        // the id at the end of the URI that insert returned.
        FileEntry entry = FileEntry.SCHEMA.cursorToObject(cursor, new FileEntry());
        cursor.close();
        assertEquals(7, entry.friendId);
        assertEquals(ContentUris.parseId(photo), entry.id);

        // Deleting by item URI removes just that row: the video is still found through its own URI
        // and the collection count drops from 2 to 1.
        assertEquals(1, resolver.delete(photo, null, null));
        cursor = resolver.query(video, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
        cursor = resolver.query(files, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }
}
