/*
 * Exercises the two-tab list screen against a test camera that is made fresh for each test. The
 * tests cover the tab labels and thumbnail badges, the disconnected and no-storage texts, and
 * selection ending when the page changes. They also cover what a tap does for downloaded photos
 * and for stitched, unstitched and oversized videos, select-all sharing, long-press details and
 * delete, and the camera menu item. Each test adds files to the camera, sets the Wi-Fi state,
 * starts the screen through ListScreens and polls for the background loads. tearDown stops the
 * camera and clears the static state.
 */
package com.lge.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.view.View;
import android.widget.TextView;

import com.lge.gallery.data.osc.connection.TestCamera;
import com.lge.gallery.rc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SlidingListActivityTest {

    private TestCamera mCamera;

    @Before
    public void setUp() throws Exception {
        // Tests add files to this camera before the screen starts, so the first load already sees
        // them.
        mCamera = new TestCamera();
    }

    @After
    public void tearDown() throws Exception {
        mCamera.stop();
        ListScreens.finish();
    }

    @Test
    public void startsOnTheCameraTabWithBadgesAndTheDeviceName() throws Exception {
        // Timestamps of 3,000,000, 2,000,000 and 1,000,000 give the newest-first order the badge
        // check expects.
        mCamera.addJpeg("pano.jpg", 64, 32, true, 3000000L);
        mCamera.addMp4("clip.mp4", 64, 32, true, 100, 2000000L);
        File flat = mCamera.addJpeg("flat.jpg", 64, 32, false, 1000000L);
        // A copy with the same name in the download folder makes flat.jpg count as downloaded, so
        // its badge ends in true.
        Files.copy(flat.toPath(), new File(ListScreens.downloadFolder(), "flat.jpg").toPath());
        ListScreens.setCameraWifi(true);
        SlidingListActivity activity = ListScreens.start().get();

        final TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
        // The phone tab's label is fixed; the camera tab's label is filled in only once the camera
        // answers, so it is polled below.
        assertEquals("My device", tabText(tabs, 1));
        final AbstractListFragment camera = ListScreens.page(activity, 0);
        assertTrue(camera instanceof DeviceFragment);
        assertTrue(ListScreens.waitForItems(camera, 3));
        assertTrue(ListScreens.waitFor(new ListScreens.Condition() {
            public boolean holds() {
                return "TestCam".equals(tabText(tabs, 0));
            }
        }));
        assertEquals(View.INVISIBLE, camera.getView().findViewById(R.id.nofiles_layout)
                .getVisibility());
        // Newest first: the 360 photo, the 360 video, the downloaded photo.
        assertTrue(ListScreens.waitFor(new ListScreens.Condition() {
            public boolean holds() {
                // badges() joins media type, the 360 flag and the downloaded flag; items 0 and 2
                // (photos) report type 2, item 1 (the video) type 4.
                return badges(ListScreens.item(camera, 0)).equals("2 true false")
                        && badges(ListScreens.item(camera, 1)).equals("4 true false")
                        && badges(ListScreens.item(camera, 2)).equals("2 false true");
            }
        }));
    }

    @Test
    public void showsTheDisconnectedAndNoStorageTexts() throws Exception {
        // With its folder gone, the camera has no storage to list, which brings up the second
        // text.
        mCamera.folder.delete();
        ListScreens.setCameraWifi(false);
        ActivityController<SlidingListActivity> controller = ListScreens.start();
        final TextView text = (TextView) ListScreens.page(controller.get(), 0).getView()
                .findViewById(R.id.nofiles_text);
        assertTrue(ListScreens.waitFor(new ListScreens.Condition() {
            public boolean holds() {
                return "Not connected to the 360 Camera.".equals(text.getText().toString());
            }
        }));
        ListScreens.setCameraWifi(true);
        // Pausing and resuming makes the page check the connection again, now that Wi-Fi is on the
        // camera's network.
        controller.pause().resume();
        assertTrue(ListScreens.waitFor(new ListScreens.Condition() {
            public boolean holds() {
                return "No storage in the 360 Camera.".equals(text.getText().toString());
            }
        }));
        // isShown also requires every ancestor to be visible, not only the text itself.
        assertTrue(text.isShown());
    }

    @Test
    public void leavingAPageEndsItsSelection() throws Exception {
        for (int i = 0; i < 10; i++) {
            // Ten photos with distinct timestamps; ten is enough to bring up the select-all
            // spinner.
            mCamera.addJpeg(i + ".jpg", 64, 32, false, 1000000L + i);
        }
        ListScreens.setCameraWifi(true);
        SlidingListActivity activity = ListScreens.start().get();
        final AbstractListFragment camera = ListScreens.page(activity, 0);
        assertTrue(ListScreens.waitFor(new ListScreens.Condition() {
            public boolean holds() {
                return ListScreens.adapter(camera).getItemCount() == 10;
            }
        }));
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);

        // The delete menu item enters selection mode, which hides the tabs.
        ListScreens.clickMenu(activity, R.id.action_delete);
        assertTrue(camera.mSelectionManager.isSelectionMode());
        assertEquals(View.GONE, tabs.getVisibility());
        // Ten items to select put up the select-all spinner; leaving the page cancels the task.
        camera.mSelectAllCheckbox.performClick();
        final Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        // Moving the pager to page 1 leaves the camera page while select-all is still running.
        pager.setCurrentItem(1);
        assertTrue(ListScreens.waitFor(new ListScreens.Condition() {
            public boolean holds() {
                return !spinner.isShowing();
            }
        }));
        assertFalse(camera.mSelectionManager.isSelectionMode());
        assertEquals(View.VISIBLE, tabs.getVisibility());

        // Selecting tab 0 moves the pager back, which shows the tabs and the pager staying in
        // step.
        tabs.getTabAt(0).select();
        assertEquals(0, pager.getCurrentItem());
        AbstractListFragment phone = ListScreens.page(activity, 1);
        // The phone page must not have entered selection mode along with the camera page.
        assertFalse(phone.mSelectionManager.isSelectionMode());
    }

    @Test
    public void tapOpensDownloadedStreamsStitchedAndDownloadsUnstitched() throws Exception {
        File photo = mCamera.addJpeg("photo.jpg", 64, 32, false, 3000000L);
        Files.copy(photo.toPath(), new File(ListScreens.downloadFolder(), "photo.jpg").toPath());
        mCamera.addMp4("stitched.mp4", 64, 32, true, 100, 2000000L);
        mCamera.addMp4("raw.mp4", 64, 32, false, 100, 1000000L);
        // Timestamps put photo, stitched, raw and huge at positions 0 to 3.
        mCamera.addMp4("huge.mp4", 7680, 3840, false, 100, 500000L);
        ListScreens.setCameraWifi(true);
        SlidingListActivity activity = ListScreens.start().get();
        AbstractListFragment camera = ListScreens.page(activity, 0);
        assertTrue(ListScreens.waitForItems(camera, 4));

        ListScreens.item(camera, 0).performClick();
        Intent viewer = ListScreens.waitForStart(activity);
        assertEquals("com.lge.gallery.app.DetailView", viewer.getComponent().getClassName());
        // The detail viewer receives the tapped position as its "index-hint".
        assertEquals(0, viewer.getIntExtra("index-hint", -1));

        ListScreens.item(camera, 1).performClick();
        Intent player = ListScreens.waitForStart(activity);
        assertEquals("com.lge.vrplayer.MediaView3D", player.getComponent().getClassName());
        // A stitched video is streamed: the player gets an http URL on the camera's own address
        // rather than a local file.
        assertTrue(player.getDataString().startsWith("http://" + mCamera.server.getHostAddress()));

        ListScreens.item(camera, 2).performClick();
        final File raw = new File(ListScreens.phoneAlbum(), "raw.mp4");
        assertTrue(ListScreens.waitFor(new ListScreens.Condition() {
            public boolean holds() {
                // An unstitched video is downloaded instead, and its copy appearing in the phone
                // album is the sign of that.
                return raw.exists();
            }
        }));

        // Stitching does not support the size of an unstitched 7680x3840 video.
        ListScreens.item(camera, 3).performClick();
        // The alert's message must match that string resource exactly.
        assertEquals(activity.getString(R.string.sp_note_content_NORMAL),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void selectAllThenOkSharesAndCancelLeaves() throws Exception {
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            File file = mCamera.addJpeg(name, 64, 32, false, 1000000L);
            // Both photos are also copied to the download folder, so both count as downloaded.
            Files.copy(file.toPath(), new File(ListScreens.downloadFolder(), name).toPath());
        }
        ListScreens.setCameraWifi(true);
        SlidingListActivity activity = ListScreens.start().get();
        final AbstractListFragment camera = ListScreens.page(activity, 0);
        assertTrue(ListScreens.waitForItems(camera, 2));

        ListScreens.clickMenu(activity, R.id.action_share);
        Button ok = (Button) activity.findViewById(R.id.ok_btn);
        assertEquals("SHARE", ok.getText().toString());
        // In share mode the OK button reads SHARE and stays disabled until something is selected.
        assertFalse(ok.isEnabled());
        camera.mSelectAllCheckbox.performClick();
        assertTrue(ListScreens.waitFor(new ListScreens.Condition() {
            public boolean holds() {
                return "2 selected".equals(camera.mSelectedTextView.getText().toString());
            }
        }));
        assertTrue(ok.isEnabled());
        // Waits past the click guard, since the select-all click came just before OK.
        ListScreens.waitFor(null);
        ok.performClick();
        assertTrue(ListScreens.waitFor(new ListScreens.Condition() {
            public boolean holds() {
                return !camera.mSelectionManager.isSelectionMode();
            }
        }));
        Intent chooser = ListScreens.waitForStart(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing two files wraps an ACTION_SEND_MULTIPLE carrying both streams inside the
        // chooser.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        ListScreens.clickMenu(activity, R.id.action_download);
        assertTrue(camera.mSelectionManager.isSelectionMode());
        ListScreens.waitFor(null);
        // Download mode also enters selection mode; Cancel, pressed after the click guard, leaves
        // it without acting.
        activity.findViewById(R.id.cancel_btn).performClick();
        assertFalse(camera.mSelectionManager.isSelectionMode());
    }

    @Test
    public void longPressShowsDetailsAndDeletes() throws Exception {
        mCamera.addJpeg("old.jpg", 64, 32, false, 1000000L);
        File newest = mCamera.addJpeg("new.jpg", 64, 32, false, 2000000L);
        ListScreens.setCameraWifi(true);
        SlidingListActivity activity = ListScreens.start().get();
        final AbstractListFragment camera = ListScreens.page(activity, 0);
        assertTrue(ListScreens.waitForItems(camera, 2));

        ListScreens.item(camera, 0).performLongClick();
        // Item 0 is new.jpg, the newer file; item 1 of its long-press dialog opens the details.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ListScreens.waitFor(null);
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(details.isShowing());
        assertTrue(shadowOf(details).getMessage().toString().contains("new.jpg"));
        details.dismiss();

        ListScreens.item(camera, 0).performLongClick();
        // Item 0 of the same dialog starts delete, and the positive button below confirms it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ListScreens.waitFor(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        assertTrue(ListScreens.waitFor(new ListScreens.Condition() {
            public boolean holds() {
                return ListScreens.adapter(camera).getItemCount() == 1;
            }
        }));
        // Deleting removes the file from the camera's folder as well, not only the item from the
        // list.
        assertFalse(newest.exists());
    }

    @Test
    public void cameraMenuItemStartsTheCamera() throws Exception {
        ListScreens.setCameraWifi(true);
        SlidingListActivity activity = ListScreens.start().get();
        ListScreens.clickMenu(activity, R.id.action_camera);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, intent.getAction());
        assertEquals("camera://", intent.getDataString());
    }

    private static String tabText(TabLayout tabs, int index) {
        // Tabs use custom views, and the label is the tab_text TextView inside each one.
        return ((TextView) tabs.getTabAt(index).getCustomView().findViewById(R.id.tab_text))
                .getText().toString();
    }

    private static String badges(View item) {
        View image = item.findViewById(R.id.imageview);
        try {
            // The fields are private to the image view and read by reflection, joined with spaces,
            // for example "2 true false".
            return ListScreens.field(image, "mMediaType") + " " + ListScreens.field(image, "mIs360")
                    + " " + ListScreens.field(image, "mIsDownloaded");
        } catch (Exception e) {
            // Condition.holds cannot throw checked exceptions, so reflection failures become
            // AssertionError.
            throw new AssertionError(e);
        }
    }
}
