package com.lge.gallery.rc.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.lge.gallery.Launcher;
import com.lge.gallery.data.osc.OscTestApplication;
import com.lge.gallery.data.osc.connection.TestCamera;
import com.lge.gallery.stubs.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = OscTestApplication.class, shadows = Launcher.MediaScanner.class)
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
                "DCIM/AccessoryCamera/360 CAM/clip.mp4");
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(local.toPath()));
    }

    private boolean awaitBroadcast(String action) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
                if (action.equals(sent.getAction())) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }
}
