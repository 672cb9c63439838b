/*
 * Exercises OscDownloadManager over a real OscDownloadService and a TestCamera. setUp binds the
 * service by hand, wraps the manager so it remembers the highest progress it is given, counts
 * completions through its listener and resumes it. One test downloads an image and a video, then
 * checks the copies byte for byte in the album folder along with the progress dialog. The other
 * walks the failure paths: a stopped camera that offers Retry, a repeated failure with no Retry,
 * and a download larger than the free storage.
 */
package com.lge.gallery.rc.ui.ui2d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.lge.gallery.Launcher;
import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MediaSet;
import com.lge.gallery.data.osc.connection.TestCamera;
import com.lge.gallery.rc.service.OscDownloadService;
import com.lge.gallery.stubs.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.MediaScanner.class)
public class OscDownloadManagerTest {
    private TestCamera mCamera;
    private OscDownloadManager mManager;
    private int mCompleted;
    /**
     * Highest progress value seen; volatile, so a value written on another thread is visible to
     * the test thread.
     */
    private volatile int mProgress;

    @Before
    public void setUp() throws Exception {
        mCamera = new TestCamera();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The system's part of bindService: create the service and hand its binder over.
        Intent intent = new Intent(activity, OscDownloadService.class);
        // The service binder is handed to Robolectric for the service's component, so a
        // bindService call for it receives this binder.
        OscDownloadService service = Robolectric.buildService(OscDownloadService.class, intent)
                .create().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                intent.getComponent(), service.onBind(intent));
        mManager = new OscDownloadManager(activity) {
            @Override
            public void onProgress(int progress, int completeFileCount, int totalFileCount) {
                // Keeping the maximum lets the final check see whether progress ever reached the
                // dialog's max, whatever order the updates arrive in.
                mProgress = Math.max(mProgress, progress);
                super.onProgress(progress, completeFileCount, totalFileCount);
            }
        };
        mManager.setListener(new OscDownloadManager.DownloadCompleteListener() {
            public void onComplete() {
                mCompleted++;
            }

            public void onRetry() {
            }
        });
        mManager.onResume();
        // Idling runs the work posted while resuming, such as a connection callback, before any
        // test calls download.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        mCamera.stop();
    }

    @Test
    public void downloadsSelectedItemsIntoTheAlbumFolder() throws Exception {
        File image = mCamera.addJpeg("pano.jpg", 640, 320, true, 1000000000L);
        File video = mCamera.addMp4("raw.mp4", 1920, 960, false, 300000, 2000000000L);
        ArrayList<MediaItem> items = cameraItems();

        mManager.download(items, null, true);
        waitFor(2);

        // Downloads land under DCIM/AccessoryCamera/360 Camera on external storage and keep their
        // camera names.
        File album = new File(Environment.getExternalStorageDirectory(),
                "DCIM/AccessoryCamera/360 Camera");
        assertArrayEquals(Files.readAllBytes(image.toPath()),
                Files.readAllBytes(new File(album, "pano.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(video.toPath()),
                Files.readAllBytes(new File(album, "raw.mp4").toPath()));
        DetailedProgressDialog dialog = (DetailedProgressDialog) ShadowDialog.getLatestDialog();
        // The dialog's maximum is 1000 plus the service's STITCHED_PROGRESS_MAX, and mProgress
        // equal to it shows that progress reached the end rather than stopping short.
        assertEquals(1000 + OscDownloadService.STITCHED_PROGRESS_MAX, dialog.getMax());
        assertEquals(dialog.getMax(), mProgress);
        // Each item must now report itself as downloaded.
        for (MediaItem item : items) {
            assertTrue(item.updateDownloaded());
        }
    }

    @Test
    public void aCameraThatIsDownOffersRetryAndAFullDiskReportsIt() throws Exception {
        mCamera.addJpeg("pano.jpg", 640, 320, true, 1000000000L);
        ArrayList<MediaItem> items = cameraItems();
        // Stopping the camera after listing its items leaves items whose download must fail.
        mCamera.stop();
        mManager.download(items, null, false);
        AlertDialog retry = awaitAlert();
        assertEquals("Retry", retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The second failure in a row, of the download that Retry starts, reaches the limit.
        mManager.download(items, null);
        // On the second failure in a row the positive button is hidden, so no Retry is offered.
        assertEquals(View.GONE, awaitAlert().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());

        TestCamera camera = new TestCamera();
        try {
            File big = camera.addJpeg("big.jpg", 64, 32, false, 1000000000L);
            RandomAccessFile sparse = new RandomAccessFile(big, "rw");
            // Growing the camera file to the phone storage's usable space means the download
            // cannot fit, which must produce the not-enough-space message.
            sparse.setLength(Environment.getExternalStorageDirectory().getUsableSpace());
            sparse.close();
            mManager.download(cameraItems(), null, false);
            AlertDialog full = awaitAlert();
            assertEquals("Not enough space in the phone storage.",
                    shadowOf(full).getMessage().toString());
        } finally {
            camera.stop();
        }
    }

    private AlertDialog awaitAlert() throws InterruptedException {
        // Resetting first makes the loop wait for a new dialog instead of returning one from an
        // earlier step; after 100 rounds of 100 ms it returns null.
        ShadowAlertDialog.reset();
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private ArrayList<MediaItem> cameraItems() {
        MediaSet set = ((GalleryApp) RuntimeEnvironment.getApplication()).getDataManager()
                .getMediaSet("/filter/delete/{/osc/all/c1}");
        // Marking the base set changed and reloading makes the list match the camera's current
        // files.
        set.getBaseSet().notifyContentChanged();
        set.reload();
        return set.getMediaItem(0, set.getMediaItemCount());
    }

    private void waitFor(int completions) throws InterruptedException {
        // Allows up to 100 looper runs with 100 ms sleeps, about 10 s, and then fails with the
        // count that was reached.
        for (int i = 0; i < 100 && mCompleted < completions; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertTrue("completions: " + mCompleted, mCompleted >= completions);
    }
}
