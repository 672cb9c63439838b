package com.lge.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.lge.gallery.data.osc.connection.TestCamera;
import com.lge.gallery.rc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SlidingListActivityTest {

    private TestCamera mCamera;

    @Before
    public void setUp() throws Exception {
        mCamera = new TestCamera();
    }

    @After
    public void tearDown() {
        mCamera.stop();
    }

    @Test
    public void startsOnTheCameraTabWithBadgesAndTheDeviceName() throws Exception {
        mCamera.addJpeg("pano.jpg", 64, 32, true, 3000000L);
        mCamera.addMp4("clip.mp4", 64, 32, true, 100, 2000000L);
        File flat = mCamera.addJpeg("flat.jpg", 64, 32, false, 1000000L);
        Files.copy(flat.toPath(), new File(ListScreens.downloadFolder(), "flat.jpg").toPath());
        ListScreens.setCameraWifi(true);
        SlidingListActivity activity = ListScreens.start().get();

        final TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals("My device", tabText(tabs, 1));
        final AbstractListFragment camera = ListScreens.page(activity, 0);
        assertTrue(camera instanceof DeviceFragment);
        assertTrue(ListScreens.waitForItems(camera, 3));
        assertTrue(ListScreens.waitFor(new ListScreens.Condition() {
            public boolean holds() {
                return "TestCam".equals(tabText(tabs, 0));
            }
        }));
        // Newest first: the 360 photo, the 360 video, the downloaded photo.
        assertBadges(ListScreens.item(camera, 0), 2, true, false);
        assertBadges(ListScreens.item(camera, 1), 4, true, false);
        assertBadges(ListScreens.item(camera, 2), 2, false, true);
    }

    private static String tabText(TabLayout tabs, int index) {
        return ((TextView) tabs.getTabAt(index).getCustomView().findViewById(R.id.tab_text))
                .getText().toString();
    }

    private static void assertBadges(View item, int mediaType, boolean is360, boolean downloaded)
            throws Exception {
        View image = item.findViewById(R.id.imageview);
        assertEquals(mediaType, ListScreens.field(image, "mMediaType"));
        assertEquals(is360, ListScreens.field(image, "mIs360"));
        assertEquals(downloaded, ListScreens.field(image, "mIsDownloaded"));
    }
}
