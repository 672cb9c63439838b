/*
 * Shared Robolectric setup for the list-screen and detail tests. It fakes the Wi-Fi connection,
 * registers the media-store provider, a recent task and the bound download service, and starts the
 * list activity. Its polling helpers alternate running the main looper with real sleeps so
 * background loaders can finish. Static state in the app (the click guard, the camera controller
 * singleton, cached media paths) survives between tests, so reset() runs at start and finish() at
 * the end of each test. The item and menu helpers reach into views, adapters and private fields
 * for the tests' assertions.
 */
package com.lge.gallery.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lge.gallery.data.core.Path;
import com.lge.gallery.data.osc.OscMediaItem;
import com.lge.gallery.data.osc.connection.OscController;
import com.lge.gallery.rc.service.OscDownloadService;
import com.lge.gallery.rc.ui.ui2d.ThumbnailItemHolder;
import com.lge.gallery.stubs.MediaStoreProvider;
import com.lge.gallery.ui.RecycleItemAdapter;
import com.lge.gallery.util.GalleryUtils;
import com.lge.gallery.util.StorageAlbumUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: starts the camera manager's list screen with the phone on the camera's Wi-Fi (or
 * not), and waits for the lists that load in the background.
 */
final class ListScreens {

    private ListScreens() {
    }

    static void setCameraWifi(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiInfo reports SSIDs in quotes, so the fake names carry them too; connected picks the
        // camera-style name, otherwise a home network.
        shadowOf(info).setSSID(connected ? "\"OSCCAM-1A2B.OSC\"" : "\"Home\"");
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Tests share static state: no click guard, nor a camera controller on an earlier test's
     * application, is left for the next test.
     */
    static void reset() {
        GalleryUtils.clearDoingOperation();
        try {
            Field controller = OscController.class.getDeclaredField("sInstance");
            controller.setAccessible(true);
            // A null target is what Field.set takes for a static field; the null value drops the
            // singleton tied to the earlier application.
            controller.set(null, null);
        } catch (ReflectiveOperationException e) {
            // Wrapped so callers need not declare reflection exceptions; a renamed field fails the
            // test at once.
            throw new AssertionError(e);
        }
    }

    /**
     * Ends a test: as reset(), and the downloaded copies and the media objects cached on their
     * paths (for this test's application) go.
     */
    static void finish() throws ReflectiveOperationException {
        reset();
        Field root = Path.class.getDeclaredField("sRoot");
        root.setAccessible(true);
        Field children = Path.class.getDeclaredField("mChildren");
        children.setAccessible(true);
        // Every cached path hangs below the root, so nulling the root's children drops all of them
        // in one step.
        children.set(root.get(null), null);
        File[] copies = new File(OscMediaItem.SPERICAL_CAMERA_ALBUM_PATH).listFiles();
        // listFiles returns null when the folder does not exist, hence the check; only entries
        // directly inside the folder are deleted.
        for (int i = 0; copies != null && i < copies.length; i++) {
            copies[i].delete();
        }
    }

    static ActivityController<SlidingListActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // reset() runs here too, so a test that never reached finish() cannot leave a guard or
        // controller behind.
        reset();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The download service looks up the app's task, as the system lists it.
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.id = 1;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setRecentTasks(Collections.singletonList(task));
        OscDownloadService service = Robolectric.setupService(OscDownloadService.class);
        // The service is created directly and its binder is handed out for its component name, so
        // a bind from the app gets this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OscDownloadService.class),
                service.new DownloadServiceBinder());
        // setup() takes the activity through create, start, resume and visible; the controller is
        // returned so tests can pause and resume it.
        return Robolectric.buildActivity(SlidingListActivity.class).setup();
    }

    /** Runs the main looper until the condition holds (at most 10 s); null: past the 500 ms click guard. */
    static boolean waitFor(Condition condition) throws InterruptedException {
        // 200 rounds of 50 ms on the main looper give the 10 s; each round also sleeps 50 ms of
        // real time so threads off the looper get to run.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            // && binds tighter than ||. With no condition the loop returns at i == 12, after 13
            // idles or 650 ms of looper time; a condition is checked only after the looper has run
            // at least once.
            if (condition == null && i == 12 || condition != null && condition.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        // Reached only with a condition that never held in 200 rounds.
        return false;
    }

    interface Condition {
        boolean holds();
    }

    static AbstractListFragment page(SlidingListActivity activity, int index) {
        ViewPager pager = (ViewPager) activity.findViewById(com.lge.gallery.rc.R.id.viewpager);
        // In these tests index 0 is the camera page and index 1 the phone page.
        return (AbstractListFragment) ((android.support.v4.app.FragmentPagerAdapter)
                pager.getAdapter()).getItem(index);
    }

    static RecycleItemAdapter adapter(AbstractListFragment page) {
        return page.mContentView.getRecyclerAdapter();
    }

    /** The thumbnail view at the position, once laid out and bound to its picture. */
    static View item(AbstractListFragment page, int position) {
        RecyclerView list = (RecyclerView) page.getView().findViewById(
                com.lge.gallery.rc.R.id.recyclerview);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when the position is not laid out, and also when it is bound but its thumbnail has
        // no drawable yet, so callers poll instead of checking once.
        return holder == null || ((ThumbnailItemHolder) holder).imageView.getDrawable() == null
                ? null : holder.itemView;
    }

    /** Waits until the page shows count thumbnails. */
    static boolean waitForItems(final AbstractListFragment page, final int count)
            throws InterruptedException {
        return waitFor(new Condition() {
            public boolean holds() {
                // The count must match first; then every position needs a laid-out, loaded
                // thumbnail.
                if (adapter(page).getItemCount() != count) return false;
                for (int i = 0; i < count; i++) {
                    if (item(page, i) == null) return false;
                }
                return true;
            }
        });
    }

    /**
     * The album folder of the downloaded camera files, as the camera items see it (fixed when
     * their class loads, so in an earlier test's storage when tests share a sandbox).
     */
    static File downloadFolder() {
        File folder = new File(OscMediaItem.SPERICAL_CAMERA_ALBUM_PATH);
        // Created so tests can copy files into it before the app touches it.
        folder.mkdirs();
        return folder;
    }

    /** The phone's album of downloaded files, where downloads and the phone tab look. */
    static File phoneAlbum() {
        File folder = new File(Environment.getExternalStorageDirectory(),
                StorageAlbumUtils.STORAGE_ALBUM_PATH);
        // Lives under the fake external storage root and is created so tests can write into it up
        // front.
        folder.mkdirs();
        return folder;
    }

    static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass is not found and NoSuchFieldException is thrown.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** Picks an item of the toolbar's menu, as a tap on it does, past the click guard. */
    static void clickMenu(Activity activity, int id) throws InterruptedException {
        waitFor(null);
        Toolbar toolbar = (Toolbar) activity.findViewById(com.lge.gallery.rc.R.id.toolbar);
        // With flags 0 the item's action runs as a tap would; idling the looper afterwards runs
        // whatever that action posted before the test checks.
        toolbar.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the activity starts, waited for. */
    static Intent waitForStart(final Activity activity) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                // peek leaves the intent queued, and getNextStartedActivity then takes it off; the
                // wait's own result is not checked.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }
}
