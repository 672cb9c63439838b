/*
 * Tests ListActivity against a real BackgroundSyncService whose binding the test hands over
 * itself. start() prepares the agreement, permissions, media provider, sync state and cached path
 * set, then builds the activity and creates the service. connect() passes the binder to the
 * activity, and waitFor() polls a condition while moving the main looper forward. The tests cover
 * the loading and empty states, taps opening the right viewer, sharing every selected file and the
 * menu's links; stopService() tears down the service and the static tap guard after each test.
 */
package com.lge.gallery.vr.standalone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.stubs.MediaStoreProvider;
import com.lge.gallery.util.GalleryUtils;
import com.lge.gallery.vr.VrTestMedia;
import com.lge.gallery.vr.intro.EulaActivity;
import com.lge.gallery.vr.intro.EulaUtils;
import com.lge.gallery.vr.service.BackgroundSyncService;
import com.lge.gallery.vr.standalone.R;
import com.lge.gallery.vr.sync.SyncStateMonitor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The VR list: what it shows while and after the sync scans, opening, sharing, its menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ViewerApplication.class)
public class ListActivityTest {
    /**
     * Read when the test instance is built, so each test holds its own application.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ServiceController<BackgroundSyncService> mService;
    private ListActivity mActivity;

    /** Starts the list after the EULA was accepted; the service binds when connect() says so. */
    private void start() {
        // With the agreement stored, the list stays up instead of finishing to the terms screen.
        EulaUtils.getInstance((GalleryApp) mApp).setEulaAgree(true);
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // addFiles() writes its files before calling start(), so the provider sees them on disk.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        SyncStateMonitor.getInstance(mApp).store(0, 0);
        // Paths outlive a test's application: the set of an earlier test must not be reused.
        Path.fromString("/vrlocal/allfiles").forceRemoveObject();
        // Keeps Robolectric from connecting the service on bindService, so the list stays unbound
        // until connect().
        shadowOf(mApp).declareComponentUnbindable(
                new ComponentName(mApp, BackgroundSyncService.class));
        // The activity runs through resume before the service exists; connect() later takes the
        // first recorded connection as the list's.
        mActivity = Robolectric.buildActivity(ListActivity.class).setup().get();
        mService = Robolectric.buildService(BackgroundSyncService.class).create();
    }

    /** Delivers the binding, then waits for the first sync pass and the list after it. */
    private void connect(Callable<Boolean> shown) throws Exception {
        // The binder comes from the created service's own onBind, so the list talks to the real
        // service instance.
        shadowOf(mApp).getBoundServiceConnections().get(0).onServiceConnected(
                new ComponentName(mApp, BackgroundSyncService.class), mService.get().onBind(null));
        waitFor(shown);
    }

    private Callable<Boolean> items(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Counts laid-out child views, so it reflects rows the RecyclerView has bound, not
                // the adapter size.
                return list().getChildCount() == count;
            }
        };
    }

    private RecyclerView list() {
        return (RecyclerView) mActivity.findViewById(R.id.recyclerview);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Runs up to 200 rounds, each moving the main looper 50 ms forward and then sleeping 20 ms
        // so the service's threads can progress. After about 10 s of looper time and 4 s of real
        // time the condition is asserted once more.
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** A 360 photo and a 360 video for the sync to find. */
    private void addFiles() throws Exception {
        VrTestMedia.writeJpeg("pano.jpg", true);
        VrTestMedia.write360Mp4("clip.mp4");
        start();
        // Two laid-out rows show that the pass has reached the list.
        connect(items(2));
    }

    /** A menu item; the guard against double taps is reset first, as time would. */
    private void click(int id) {
        GalleryUtils.clearDoingOperation();
        // Goes through the activity's options-item handling rather than clicking a view.
        shadowOf(mActivity).clickMenuItem(id);
    }

    /** The service's threads end, and the tap guard (static) does not reach the next test. */
    @After
    public void stopService() {
        if (mService != null) {
            mService.destroy();
        }
        GalleryUtils.clearDoingOperation();
    }

    @Test
    public void showsLoadingWhileScanningThenNoFiles() throws Exception {
        // Only a non-360 photo, so the pass finds nothing to list.
        VrTestMedia.writeJpeg("plain.jpg", false);
        start();
        // One second of looper time with no binding yet: the list must still show its loading
        // layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.loading_layout).getVisibility());
        final TextView text = (TextView) mActivity.findViewById(R.id.nofiles_text);
        // The no-files text being filled is the sign that the pass ended with nothing to list.
        connect(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.length() > 0;
            }
        });
        assertTrue(text.isShown());
        assertFalse(mActivity.findViewById(R.id.loading_layout).isShown());
        // The string resource marks breaks with <br/>, and the view shows them as newlines.
        assertEquals(mApp.getString(R.string.sp_no_360_files_des_normal).replace("<br/>", "\n"),
                text.getText().toString());
    }

    @Test
    public void tapOpensThe360ViewerOfTheFile() throws Exception {
        addFiles();
        ArrayList<String> viewers = new ArrayList<String>();
        // Row order is not assumed: each click's data URI decides whether it opened the photo or
        // the video.
        for (int i = 0; i < 2; i++) {
            list().getChildAt(i).performClick();
            Intent intent = shadowOf(mActivity).getNextStartedActivity();
            assertTrue(intent.getBooleanExtra("force_360_mode", false));
            boolean isPhoto = intent.getData().toString().startsWith(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
            assertEquals(isPhoto ? "com.lge.gallery.vr.app.SphericalViewer"
                    : "com.lge.vrplayer.MediaView3D", intent.getComponent().getClassName());
            viewers.add(intent.getComponent().getClassName());
        }
        // Both viewers must appear, so the two rows opened different files.
        assertTrue(viewers.contains("com.lge.vrplayer.MediaView3D"));
        assertTrue(viewers.contains("com.lge.gallery.vr.app.SphericalViewer"));
    }

    @Test
    public void sharesAllSelectedFiles() throws Exception {
        addFiles();
        // The share action shows once the list has files.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mActivity.findViewById(R.id.action_share) != null;
            }
        });
        // The guard is cleared before each tap so the earlier tap does not block this one.
        GalleryUtils.clearDoingOperation();
        mActivity.findViewById(R.id.action_share).performClick();
        // One check box click leads to both files being sent, as the two URIs below show.
        mActivity.findViewById(R.id.checkBox).performClick();
        // OK is enabled asynchronously, so it is polled rather than asserted at once.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mActivity.findViewById(R.id.ok_btn).isEnabled();
            }
        });
        GalleryUtils.clearDoingOperation();
        mActivity.findViewById(R.id.ok_btn).performClick();
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("*/*", send.getType());
    }

    @Test
    public void menuOpensTermsAndPromotion() throws Exception {
        // No files and no connect(), so the menu is checked before any binding.
        start();
        assertFalse(mActivity.isFinishing());
        click(R.id.action_friends);
        assertEquals(Uri.parse("http://promo.example"),
                shadowOf(mActivity).getNextStartedActivity().getData());
        click(R.id.action_terms);
        assertEquals(EulaActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        // Opening the terms also finishes the list.
        assertTrue(mActivity.isFinishing());
    }
}
