package com.lge.gallery.data.osc.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.lge.gallery.data.osc.connection.entry.FileEntry;
import com.lge.gallery.data.osc.connection.entry.ListFilesParameters;
import com.lge.gallery.data.osc.connection.entry.ListFilesResponseBody;
import com.lge.gallery.data.osc.connection.listener.DataReceivingListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OscControllerTest {
    private TestCamera mCamera;
    private OscController mController;

    @Before
    public void setUp() throws Exception {
        mCamera = new TestCamera();
        mController = OscController.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mCamera.stop();
    }

    @Test
    public void listsAPageAndStreamsAFileUntilCancelled() throws Exception {
        mCamera.addJpeg("old.jpg", 64, 32, true, 1000000000L);
        File video = mCamera.addMp4("new.mp4", 3840, 1920, false, 400000, 2000000000L);

        ListFilesParameters parameters = new ListFilesParameters(1);
        parameters.setStartOffset(1);
        ListFilesResponseBody.Results page = mController.listFiles(parameters).getResults();
        assertEquals(2, page.getTotalEntries());
        FileEntry entry = page.getEntries().get(0);
        assertEquals("old.jpg", entry.getName());
        assertEquals(1000000000L, entry.getDateTimeZone().getTime());
        assertEquals(64, entry.getWidth());
        assertTrue(entry.getIs360());
        assertTrue(entry.getIsProcessed());

        final List<String> events = new ArrayList<String>();
        final long[] received = new long[2];
        mController.getFile("/files/new.mp4", new DataReceivingListener() {
            public void onStart(long contentLength) {
                received[0] = contentLength;
            }

            public void onDataReceive(byte[] data) {
                received[1] += data.length;
            }

            public void onComplete() {
                events.add("complete");
            }
        });
        assertEquals(video.length(), received[0]);
        assertEquals(video.length(), received[1]);
        assertEquals("[complete]", events.toString());

        received[1] = 0;
        mController.getFile("/files/new.mp4", new DataReceivingListener() {
            public void onDataReceive(byte[] data) {
                received[1] += data.length;
                mController.cancelTransfer("/files/new.mp4");
            }

            public void onCancelled() {
                events.add("cancelled");
            }
        });
        assertTrue(received[1] < video.length());
        assertEquals("[complete, cancelled]", events.toString());
    }

    @Test
    public void cameraErrorsAndAnUnreachableCameraAreReportedApart() throws Exception {
        try {
            mController.delete(new String[] {"/files/missing.jpg"});
            fail();
        } catch (OscException e) {
            assertEquals("invalidParameterValue", e.getCode());
        }

        mCamera.stop();
        try {
            mController.getFileThumbnail("/files/a.jpg", 512);
            fail();
        } catch (OscIOException expected) {
        }
        final List<Exception> failures = new ArrayList<Exception>();
        final boolean[] started = new boolean[1];
        mController.getFile("/files/a.jpg", new DataReceivingListener() {
            public void onStart(long contentLength) {
                started[0] = true;
            }

            public void onException(Exception e) {
                failures.add(e);
            }
        });
        assertFalse(started[0]);
        assertEquals(1, failures.size());
        assertTrue(failures.get(0) instanceof OscIOException);
    }
}
