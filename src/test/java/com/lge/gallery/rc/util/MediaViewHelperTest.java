package com.lge.gallery.rc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.lge.gallery.data.osc.connection.OscConnector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaViewHelperTest {

    @After
    public void tearDown() {
        System.clearProperty(OscConnector.HOST_PROPERTY);
    }

    @Test
    public void streamsCameraVideosFromTheConfiguredHost() {
        System.setProperty(OscConnector.HOST_PROPERTY, "127.0.0.1:8123");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(MediaViewHelper.startViewer(activity, Uri.parse("/files/a b.mp4"), true, false));
        Intent vr = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.lge.vrplayer.MediaView3D", vr.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8123/files/a b.mp4", vr.getData().toString());

        assertTrue(MediaViewHelper.startViewer(activity, Uri.parse("/files/a b.mp4"), false, false));
        Intent streaming = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.lge.videoplayer.player.StreamingPlayer",
                streaming.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8123/files/a%20b.mp4", streaming.getData().toString());
    }
}
