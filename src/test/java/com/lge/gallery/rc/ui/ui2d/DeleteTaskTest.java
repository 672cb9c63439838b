/*
 * Runs DeleteTask against a TestCamera that holds two JPEGs and checks that only the selected one
 * is removed. The test builds the camera's media set, selects its first item and runs the task in
 * OSC mode with a listener that collects the reported DeletedInfo entries. It then pumps the main
 * looper until the completion toast appears. Afterwards the camera's files, the listener's report
 * and a reloaded set must all agree.
 */
package com.lge.gallery.rc.ui.ui2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MediaSet;
import com.lge.gallery.data.osc.connection.TestCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeleteTaskTest {

    @Test
    public void deletesTheSelectedFileOnTheCamera() throws Exception {
        TestCamera camera = new TestCamera();
        try {
            // The timestamps set the order: the later gone.jpg becomes item 0, and the assertions
            // below rely on that.
            File kept = camera.addJpeg("kept.jpg", 64, 32, false, 1000000000L);
            File gone = camera.addJpeg("gone.jpg", 64, 32, false, 2000000000L);
            MediaSet set = ((GalleryApp) RuntimeEnvironment.getApplication()).getDataManager()
                    .getMediaSet("/filter/delete/{/osc/all/c1}");
            // Marking the base set changed before reload makes the reload pick up the files just
            // added to the camera.
            set.getBaseSet().notifyContentChanged();
            set.reload();
            ArrayList<MediaItem> selected = new ArrayList<MediaItem>(set.getMediaItem(0, 1));
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            final List<DeleteTask.DeletedInfo> deleted = new ArrayList<DeleteTask.DeletedInfo>();

            // The index list holds 0, the position of the one selected item in the set.
            new DeleteTask(activity, selected, new ArrayList<Integer>(Collections.singletonList(0)),
                    set, DeleteTask.MODE_OSC, new DeleteTask.DeleteListener() {
                        public void onCompleteDelete(ArrayList<DeleteTask.DeletedInfo> infos) {
                            deleted.addAll(infos);
                        }
                    }, true).execute();
            // Polls up to 50 times with 100 ms sleeps, about 5 s; the toast is the only completion
            // signal, and the sleeps give the task's worker time between looper runs.
            for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
            }

            assertEquals("Selected files deleted.", ShadowToast.getTextOfLatestToast());
            assertEquals(selected.get(0).getPath(), deleted.get(0).path);
            assertFalse(gone.exists());
            assertTrue(kept.exists());
            // The set is re-read the same way, so the count reflects the camera after the delete.
            set.getBaseSet().notifyContentChanged();
            set.reload();
            assertEquals(1, set.getMediaItemCount());
            assertEquals("kept.jpg", set.getMediaItem(0, 1).get(0).getName());
        } finally {
            // Stopping in finally keeps the camera from outliving a failed assertion.
            camera.stop();
        }
    }
}
