package com.lge.gallery.rc.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.lge.gallery.Launcher;
import com.lge.gallery.data.osc.connection.TestCamera;
import com.lge.gallery.rc.R;
import com.lge.gallery.stubs.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.MediaScanner.class)
public class OscDownloadServiceTest {
    private static final String PREFIX = "com.lge.gallery.data.osc.connection.service.";
    private TestCamera mCamera;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mCamera = new TestCamera();
        mApp = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @After
    public void tearDown() {
        mCamera.stop();
    }

    @Test
    public void exportedDownloadEndsInTheCompletedBroadcast() throws Exception {
        File video = mCamera.addMp4("clip.mp4", 1920, 960, true, 300000, 1000000000L);
        Intent intent = new Intent(mApp, OscDownloadService.class)
                .putExtra("remote_uri", "/files/clip.mp4")
                .putExtra(OscDownloadService.KEY_SIZE, video.length())
                .putExtra(OscDownloadService.KEY_DATETAKEN, 1000000000L);
        Robolectric.buildService(OscDownloadService.class, intent).create().startCommand(0, 1);

        assertTrue(awaitBroadcast(PREFIX + "DOWNLOAD_COMPLETED"));
        File local = new File(Environment.getExternalStorageDirectory(),
                "DCIM/AccessoryCamera/360 Camera/clip.mp4");
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(local.toPath()));
    }

    @Test
    public void aCancelEndsTheExportedDownload() throws Exception {
        File video = mCamera.addMp4("long.mp4", 1920, 960, true, 8 << 20, 1000000000L);
        Intent intent = new Intent(mApp, OscDownloadService.class)
                .putExtra("remote_uri", "/files/long.mp4")
                .putExtra(OscDownloadService.KEY_SIZE, video.length());
        ServiceController<OscDownloadService> service =
                Robolectric.buildService(OscDownloadService.class, intent).create().startCommand(0, 1);
        service.withIntent(new Intent(intent).putExtra("download_cancel", true)).startCommand(0, 2);

        String canceled = mApp.getString(R.string.sp_canceled_NORMAL);
        for (int i = 0; i < 100 && !canceled.equals(ShadowToast.getTextOfLatestToast()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertEquals(canceled, ShadowToast.getTextOfLatestToast());
        assertFalse(sent(PREFIX + "DOWNLOAD_COMPLETED"));
        String[] left = new File(Environment.getExternalStorageDirectory(),
                "DCIM/AccessoryCamera/360 Camera").list();
        assertEquals(0, left == null ? 0 : left.length);
    }

    private boolean awaitBroadcast(String action) throws InterruptedException {
        for (int i = 0; i < 100 && !sent(action); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        return sent(action);
    }

    private boolean sent(String action) {
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
