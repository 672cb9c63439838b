/*
 * Checks the phone tab's list of downloaded files. Two copies of a camera JPEG are placed in the
 * phone album with different modification times and listed newest first. A tap opens the newer
 * copy in the detail viewer. Share mode sends the older copy while TalkBack hears it announced as
 * checked, and a long-press delete removes the older file and shrinks the list to one item.
 */
package com.lge.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.accessibility.AccessibilityManager;

import com.lge.gallery.data.osc.connection.TestCamera;
import com.lge.gallery.rc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccessibilityManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InternalFragmentTest {

    @After
    public void tearDown() throws Exception {
        ListScreens.finish();
    }

    @Test
    public void listsOpensSharesAndDeletesTheDownloadedFiles() throws Exception {
        TestCamera source = new TestCamera();
        File album = ListScreens.phoneAlbum();
        final File older = new File(album, "older.jpg");
        // The test camera only supplies a valid JPEG here; it is stopped as soon as the file is
        // copied.
        Files.copy(source.addJpeg("a.jpg", 64, 32, false, 1000000L).toPath(), older.toPath());
        older.setLastModified(1000000L);
        source.stop();
        File newer = new File(album, "newer.jpg");
        Files.copy(older.toPath(), newer.toPath());
        // Times of 1,000,000 and 2,000,000 ms put newer at position 0 and older at position 1, the
        // order the clicks below rely on.
        newer.setLastModified(2000000L);
        ListScreens.setCameraWifi(false);
        SlidingListActivity activity = ListScreens.start().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        final AbstractListFragment phone = ListScreens.page(activity, 1);
        assertTrue(phone instanceof InternalFragment);
        assertTrue(ListScreens.waitForItems(phone, 2));
        // Discards any activity started while the screen came up, so waitForStart below returns
        // the viewer.
        shadowOf(activity).getNextStartedActivity();

        ListScreens.item(phone, 0).performClick();
        Intent viewer = ListScreens.waitForStart(activity);
        assertEquals("com.lge.gallery.app.DetailView", viewer.getComponent().getClassName());
        assertTrue(viewer.getDataString().startsWith("content://media/"));

        ListScreens.waitFor(null);
        ListScreens.clickMenu(activity, R.id.action_share);
        ShadowAccessibilityManager talkBack = shadowOf((AccessibilityManager)
                activity.getSystemService(Context.ACCESSIBILITY_SERVICE));
        // With the accessibility manager enabled, its shadow records the events the list sends,
        // and these are read back below.
        talkBack.setEnabled(true);
        ListScreens.item(phone, 1).performClick();
        ListScreens.waitFor(null);
        // OK shares the one selected item, so the chooser wraps an ACTION_SEND typed image/jpeg.
        activity.findViewById(R.id.ok_btn).performClick();
        Intent chooser = ListScreens.waitForStart(activity);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertFalse(phone.mSelectionManager.isSelectionMode());
        // Leaving selection mode redraws the checked item without speaking of it.
        ListScreens.waitFor(null);
        String spoken = talkBack.getSentAccessibilityEvents().stream()
                .map(e -> e.getText().toString()).collect(Collectors.joining());
        // The spoken text doubles as the failure message, so a failed run shows what was
        // announced.
        assertTrue(spoken, spoken.contains(", checked") && !spoken.contains("not checked"));
        talkBack.setEnabled(false);

        ListScreens.item(phone, 1).performLongClick();
        // Item 0 of the long-press dialog leads to the delete confirmation accepted below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ListScreens.waitFor(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        assertTrue(ListScreens.waitFor(new ListScreens.Condition() {
            public boolean holds() {
                // Both the file and the item count are polled, since the list refreshes in the
                // background after deletion.
                return !older.exists() && ListScreens.adapter(phone).getItemCount() == 1;
            }
        }));
    }
}
