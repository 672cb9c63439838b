/*
 * Checks that OscController keeps an error the camera reports apart from a camera that cannot be
 * reached, both when the failure is thrown and when it goes to a listener.
 */
package com.lge.gallery.data.osc.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lge.gallery.data.osc.connection.listener.DataReceivingListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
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
    public void cameraErrorsAndAnUnreachableCameraAreReportedApart() throws Exception {
        try {
            // The camera answers a delete of a missing file, and its error code begins the
            // OscException message.
            mController.delete(new String[] {"/files/missing.jpg"});
            fail();
        } catch (OscException e) {
            assertTrue(e.getMessage().startsWith("invalidParameterValue"));
        }

        // After stop nothing answers, so the call fails with OscIOException instead.
        mCamera.stop();
        try {
            mController.getFileThumbnail("/files/a.jpg", 512);
            fail();
        } catch (OscIOException expected) {
        }
        final List<Exception> failures = new ArrayList<Exception>();
        final boolean[] started = new boolean[1];
        // getFile reports failure through the listener instead of throwing. The assertions follow
        // the call directly, so onException must have run before getFile returned, and onStart
        // never ran.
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
