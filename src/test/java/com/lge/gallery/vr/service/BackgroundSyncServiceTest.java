/*
 * Checks that BackgroundSyncService mirrors the phone's 360 media into the VR provider. The
 * full-sync test writes one 360 photo, one plain photo and one 360 video, sets up
 * MediaStoreProvider over them, starts the service and polls isScanning until the pass ends, then
 * reads the VR rows. It then deletes the photo from MediaStore, lets the main looper deliver the
 * change, and expects a second pass to drop that row. The other test runs UpdateCommand against a
 * MediaStore whose queries throw and checks that an existing VR row survives.
 */
package com.lge.gallery.vr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.lge.gallery.stubs.MediaStoreProvider;
import com.lge.gallery.vr.VrTestMedia;
import com.lge.gallery.vr.provider.FileEntry;
import com.lge.gallery.vr.provider.VrContentProvider;
import com.lge.gallery.vr.standalone.app.ViewerApplication;
import com.lge.gallery.vr.sync.SyncStateMonitor;
import com.lge.gallery.vr.sync.UpdateCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;

/** The sync service keeps the VR database to the phone's 360 files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ViewerApplication.class)
public class BackgroundSyncServiceTest {

    @Test
    public void syncAllKeepsThe360FilesOfThePhone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // The files go to storage before the provider is set up, so the scan sees all three.
        File pano = VrTestMedia.writeJpeg("pano.jpg", true);
        VrTestMedia.writeJpeg("plain.jpg", false);
        File clip = VrTestMedia.write360Mp4("clip.mp4");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Resets the stored sync state to zeros so the pass does not start from an earlier test's
        // values.
        SyncStateMonitor.getInstance(app).store(0, 0);

        ServiceController<BackgroundSyncService> controller = Robolectric.buildService(
                BackgroundSyncService.class, new Intent().putExtra(
                        BackgroundSyncService.OPERATION_KEY,
                        BackgroundSyncService.OPERATION_MODE_FULL_SYNC)).create().startCommand(0, 1);
        BackgroundSyncService service = controller.get();
        // The pass is still running right after startCommand returns, so rows are read only after
        // waitForPass.
        assertTrue(service.isScanning());
        waitForPass(service);

        int panoId = VrTestMedia.mediaId(resolver, pano);
        // Ordered by media_type, so the image (MEDIA_TYPE_IMAGE, 1) comes before the video
        // (MEDIA_TYPE_VIDEO, 3). plain.jpg gets no row, leaving two, with camera_mode expected as
        // 100 and 101 in that order.
        Cursor cursor = resolver.query(VrContentProvider.getContentUri(),
                new String[] {"friendId", "media_type", "camera_mode"}, null, null, "media_type");
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(panoId, cursor.getInt(0));
        assertEquals(1, cursor.getInt(1));
        assertEquals(100, cursor.getInt(2));
        cursor.moveToNext();
        assertEquals(VrTestMedia.mediaId(resolver, clip), cursor.getInt(0));
        assertEquals(3, cursor.getInt(1));
        assertEquals(101, cursor.getInt(2));
        cursor.close();

        // The deletion reaches the service through its MediaStore observer.
        resolver.delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                panoId), null, null);
        // Idling the main looper delivers the content change to the service's observer, and
        // waitForPass then outlasts the pass it starts.
        shadowOf(Looper.getMainLooper()).idle();
        waitForPass(service);
        cursor = resolver.query(VrContentProvider.getContentUri(), null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
        // Destroyed so the service goes through onDestroy before the test ends.
        controller.destroy();
    }

    /** MediaStore whose queries fail, as when the storage permission is taken back. */
    public static class DeniedMediaStore extends MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            throw new SecurityException("Permission denied");
        }
    }

    @Test
    public void failedMediaQueryDeletesNoVrRow() {
        Context app = RuntimeEnvironment.getApplication();
        ContentValues row = new ContentValues();
        // A VR row for friendId 7 with no MediaStore row behind it; while queries fail, the update
        // must keep it rather than treat the file as deleted.
        row.put(FileEntry.Columns.FRIEND_ID, 7);
        row.put(FileEntry.Columns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        app.getContentResolver().insert(VrContentProvider.getContentUri(), row);
        Robolectric.setupContentProvider(DeniedMediaStore.class, "media");

        // No wait follows execute(), so the count below relies on it finishing its work before it
        // returns.
        new UpdateCommand(app).execute();
        Cursor cursor = app.getContentResolver().query(VrContentProvider.getContentUri(),
                null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    /**
     * Polls every 20 ms for up to 500 tries, about 10 seconds, and fails if the service still
     * reports scanning.
     */
    private static void waitForPass(BackgroundSyncService service) throws InterruptedException {
        for (int i = 0; i < 500 && service.isScanning(); i++) {
            Thread.sleep(20);
        }
        assertFalse(service.isScanning());
    }
}
