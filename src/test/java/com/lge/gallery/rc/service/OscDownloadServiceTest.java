/*
 * Runs OscDownloadService against a TestCamera in two ways. In one, the service is started with an
 * intent naming a single remote file and reports by broadcast. In the other, it is bound with a
 * registered OscDownloadServiceListener and handed a batch of camera items. Results arrive
 * asynchronously, so the tests poll: broadcasts are read from Robolectric's recorded list while
 * the main looper is idled, and the listener's fields are volatile. A test waits for a completion,
 * an error, a toast, or the AutoDisconnectNetwork broadcast with enable true.
 */
package com.lge.gallery.rc.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.lge.gallery.Launcher;
import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MediaSet;
import com.lge.gallery.data.osc.connection.listener.OscDownloadServiceListener;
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
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.MediaScanner.class)
public class OscDownloadServiceTest {
    /**
     * The prefix of the service's broadcast action names; count and awaitBroadcast match PREFIX +
     * "DOWNLOAD_COMPLETED".
     */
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
        // A started-mode request: the remote path on the camera, the expected size and the date
        // taken travel as extras.
        Intent intent = new Intent(mApp, OscDownloadService.class)
                .putExtra("remote_uri", "/files/clip.mp4")
                .putExtra(OscDownloadService.KEY_SIZE, video.length())
                .putExtra(OscDownloadService.KEY_DATETAKEN, 1000000000L);
        ServiceController<OscDownloadService> service =
                Robolectric.buildService(OscDownloadService.class, intent).create().startCommand(0, 1);

        // The count is a running total, because recorded broadcasts accumulate over the whole
        // test, so a second completion needs a count of 2.
        assertTrue(awaitBroadcast(PREFIX + "DOWNLOAD_COMPLETED", 1));
        File local = new File(album(), "clip.mp4");
        // The local copy in the album folder must match the camera file byte for byte.
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(local.toPath()));

        // The player's cancel after the download has ended starts nothing.
        assertTrue(awaitAutoDisconnectOn());
        // Counted only after auto-disconnect is back on, so the finished download's broadcasts are
        // already in the list. The cancel must then add none within 500 ms.
        int sent = shadowOf(mApp).getBroadcastIntents().size();
        service.withIntent(new Intent(mApp, OscDownloadService.class)
                .putExtra("download_cancel", true)).startCommand(0, 2);
        Thread.sleep(500);
        assertEquals(sent, shadowOf(mApp).getBroadcastIntents().size());

        // The same file again is saved beside the first copy.
        Robolectric.buildService(OscDownloadService.class, intent).create().startCommand(0, 1);
        // The same name again is saved as clip(1).mp4, and the first copy is kept.
        assertTrue(awaitBroadcast(PREFIX + "DOWNLOAD_COMPLETED", 2));
        assertArrayEquals(Files.readAllBytes(video.toPath()),
                Files.readAllBytes(new File(album(), "clip(1).mp4").toPath()));
    }

    @Test
    public void aBoundBatchEndsInItsCallbackThoughAStartCommandArrives() throws Exception {
        mCamera.addJpeg("a.jpg", 640, 320, true, 1000000000L);
        mCamera.addJpeg("b.jpg", 640, 320, true, 2000000000L);
        Events events = new Events();
        ServiceController<OscDownloadService> service = bind(events);
        // A start command that arrives during the bound batch must not take it over: the callback
        // still reports completion, and the folder holds only the batch's two files, not a further
        // copy of a.jpg.
        service.get().download(cameraItems(), 0);
        service.withIntent(new Intent(mApp, OscDownloadService.class)
                .putExtra("remote_uri", "/files/a.jpg")).startCommand(0, 1);

        assertTrue(events.await());
        assertEquals(2, album().list().length);
    }

    @Test
    public void aFailedWriteFailsTheFile() throws Exception {
        mCamera.addJpeg("a.jpg", 640, 320, true, 1000000000L);
        Events events = new Events() {
            @Override
            public void onStartDownload(int count) {
                // Storage that takes no byte: the file is written to the full device.
                album().mkdirs();
                try {
                    // The test relies on the service writing to name + ".tmp" in the album.
                    // Linking that path to /dev/full, which rejects every write for lack of space,
                    // makes the write fail on a Linux host. The link is made in onStartDownload,
                    // after the batch begins but before any byte arrives.
                    Files.createSymbolicLink(new File(album(), "a.jpg.tmp").toPath(),
                            Paths.get("/dev/full"));
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        };
        bind(events).get().download(cameraItems(), 0);

        // The error ends the wait, so await returns false; nothing remains in the folder, not even
        // the temporary link.
        assertFalse(events.await());
        assertNotNull(events.mError);
        assertEquals(0, album().list().length);
    }

    @Test
    public void aCancelEndsABatchWaitingInTheBackgroundForAStitch() throws Exception {
        File video = mCamera.addMp4("raw.mp4", 1920, 960, false, 300000, 1000000000L);
        mCamera.addJpeg("pano.jpg", 640, 320, true, 2000000000L);
        ArrayList<MediaItem> items = cameraItems();
        // Boolean.compare(b, a) sorts unstitched items first, so the raw video is downloaded
        // before the panorama.
        items.sort((a, b) -> Boolean.compare(b.isNotStitched(), a.isNotStitched()));
        OscDownloadService service = bind(new Events()).get();
        // Set before download so the batch runs in background mode from its start.
        service.setIsForeground(false);
        service.download(items, OscDownloadService.STITCHED_PROGRESS_MAX);
        // Polls for up to 10 s until the whole raw video has arrived, then allows 300 ms more
        // before the cancel.
        for (int i = 0; i < 100 && service.getReceivedSize() < video.length(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);

        service.cancelByUser();
        assertTrue(awaitAutoDisconnectOn());
    }

    @Test
    public void aCancelEndsTheExportedDownload() throws Exception {
        // 8 << 20 is 8 MiB of payload, large enough that the cancel sent right after the start
        // finds the transfer still running.
        File video = mCamera.addMp4("long.mp4", 1920, 960, true, 8 << 20, 1000000000L);
        Intent intent = new Intent(mApp, OscDownloadService.class)
                .putExtra("remote_uri", "/files/long.mp4")
                .putExtra(OscDownloadService.KEY_SIZE, video.length());
        ServiceController<OscDownloadService> service =
                Robolectric.buildService(OscDownloadService.class, intent).create().startCommand(0, 1);
        // The cancel copies the original extras and adds download_cancel, arriving as a second
        // start command with its own start id.
        service.withIntent(new Intent(intent).putExtra("download_cancel", true)).startCommand(0, 2);

        String canceled = mApp.getString(R.string.sp_canceled_NORMAL);
        // The toast is posted to the main looper, so the looper is idled between checks, for up to
        // 10 s.
        for (int i = 0; i < 100 && !canceled.equals(ShadowToast.getTextOfLatestToast()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertEquals(canceled, ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(PREFIX + "DOWNLOAD_COMPLETED"));
        String[] left = album().list();
        // list returns null when the album folder was never created; that counts as empty here.
        assertEquals(0, left == null ? 0 : left.length);
    }

    /**
     * Where the service saves downloads, under the storage root that TestCamera fixes.
     */
    private static File album() {
        return new File(Environment.getExternalStorageDirectory(),
                "DCIM/AccessoryCamera/360 Camera");
    }

    /**
     * onBind and then registerCallback, as a binding client would; the listener is in place before
     * download is called, so no event goes unseen.
     */
    private ServiceController<OscDownloadService> bind(Events events) {
        Intent intent = new Intent(mApp, OscDownloadService.class);
        ServiceController<OscDownloadService> service =
                Robolectric.buildService(OscDownloadService.class, intent).create();
        service.get().onBind(intent);
        service.get().registerCallback(events);
        return service;
    }

    private ArrayList<MediaItem> cameraItems() {
        // notifyContentChanged before reload makes the set refetch the camera's current files
        // instead of keeping its last list.
        MediaSet set = ((GalleryApp) mApp).getDataManager()
                .getMediaSet("/filter/delete/{/osc/all/c1}");
        set.getBaseSet().notifyContentChanged();
        set.reload();
        return set.getMediaItem(0, set.getMediaItemCount());
    }

    /**
     * Up to 100 rounds of 100 ms; idling the main looper lets broadcasts posted there be sent and
     * recorded.
     */
    private boolean awaitBroadcast(String action, int times) throws InterruptedException {
        for (int i = 0; i < 100 && count(action) < times; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        return count(action) >= times;
    }

    /** Waits until the download thread's last word: auto-disconnect on again. */
    private boolean awaitAutoDisconnectOn() throws InterruptedException {
        boolean on = false;
        for (int i = 0; i < 100 && !on; i++) {
            Thread.sleep(100);
            // Every recorded intent is checked in each round, so the last AutoDisconnectNetwork
            // broadcast decides the result; a later one with enable false would hide an earlier
            // true.
            for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
                if ("com.lge.cam.connection.AutoDisconnectNetwork".equals(intent.getAction())) {
                    on = intent.getBooleanExtra("enable", false);
                }
            }
        }
        return on;
    }

    /**
     * Counts every matching broadcast recorded so far in the test, not just new ones.
     */
    private int count(String action) {
        int count = 0;
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /** What the service tells a bound client. */
    private static class Events implements OscDownloadServiceListener {
        /**
         * Volatile because the service's side writes these fields while the test thread polls
         * them.
         */
        volatile boolean mCompleted;
        volatile Exception mError;

        /** Returns whether the batch completed, once it completed or failed. */
        boolean await() throws InterruptedException {
            // Stops early on either outcome; after 10 s with neither, it returns false.
            for (int i = 0; i < 100 && !mCompleted && mError == null; i++) {
                Thread.sleep(100);
            }
            return mCompleted;
        }

        public void onStartDownload(int count) {
        }

        public void onCompleteDownload(boolean isForeground) {
            mCompleted = true;
        }

        public void onScanComplete(String path) {
        }

        public void onProgress(int progress, int completeCount, int total) {
        }

        public void onCancel() {
        }

        public void onException(Exception e, ArrayList<MediaItem> retryItems, int dialogType) {
            mError = e;
        }
    }
}
