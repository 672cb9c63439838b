package com.lge.gallery.data.osc.connection.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lge.gallery.data.osc.connection.TestCamera;
import com.lge.gallery.data.osc.connection.listener.DeviceStateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceStateLoaderTest {

    @Test
    public void reportsConnectionStateChangesAndDisconnection() throws Exception {
        TestCamera camera = new TestCamera();
        camera.addJpeg("a.jpg", 64, 32, true, 1000000L);
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        DeviceStateLoader loader = new DeviceStateLoader(RuntimeEnvironment.getApplication());
        loader.setDeviceStateListener(new DeviceStateListener() {
            public void onDeviceConnected(String deviceName, String deviceId) {
                events.add("connected " + deviceName + " " + deviceId);
            }

            public void onDeviceDisconnected() {
                events.add("disconnected");
            }

            public void onDeviceStateChanged(String stateId) {
                events.add("changed");
            }

            public void onDeviceStorageChanged(String[] supportedStorage) {
                events.add("storage " + Arrays.toString(supportedStorage));
            }
        });
        loader.resume();
        try {
            assertEquals("connected TestCam c1", events.poll(5, TimeUnit.SECONDS));
            assertEquals("storage [internal]", events.poll(5, TimeUnit.SECONDS));
            assertTrue(loader.isDeviceConnected());

            camera.addJpeg("b.jpg", 64, 32, false, 2000000L);
            assertEquals("changed", events.poll(5, TimeUnit.SECONDS));

            camera.stop();
            assertEquals("disconnected", events.poll(5, TimeUnit.SECONDS));
            assertFalse(loader.isDeviceConnected());
        } finally {
            loader.pause();
            camera.stop();
        }
    }
}
