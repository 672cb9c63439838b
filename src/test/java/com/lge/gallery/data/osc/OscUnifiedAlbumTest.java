/*
 * Checks the camera album as the app shows it, a delete filter over the OSC set for camera "c1",
 * against a TestCamera serving a temporary folder. Each test adds files to the camera, forces the
 * base set to refetch with notifyContentChanged, reloads, and reads the items. tearDown stops the
 * camera, so the next test starts from a new one.
 */
package com.lge.gallery.data.osc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MediaSet;
import com.lge.gallery.data.osc.connection.TestCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OscUnifiedAlbumTest {
    private TestCamera mCamera;
    private GalleryApp mApp;
    private MediaSet mSet;

    @Before
    public void setUp() throws Exception {
        mCamera = new TestCamera();
        mApp = (GalleryApp) RuntimeEnvironment.getApplication();
        // TestCamera's constructor drops both cached paths, so this lookup does not return the
        // previous test's set.
        mSet = mApp.getDataManager().getMediaSet("/filter/delete/{/osc/all/c1}");
        // As DeviceFragment.onResume does: the album lives as long as the process.
        mSet.getBaseSet().notifyContentChanged();
    }

    @After
    public void tearDown() {
        mCamera.stop();
    }

    @Test
    public void listsTheCameraFilesNewestFirst() throws Exception {
        // The video is dated later (2e9 ms against 1e9 ms), so newest-first order puts clip at
        // index 0 and pano at index 1.
        File image = mCamera.addJpeg("pano.jpg", 640, 320, true, 1000000000L);
        File video = mCamera.addMp4("clip.mp4", 3840, 1920, false, 1000, 2000000000L);
        // "S" makes the latitude negative: 37 + 30/60 = 37.5 becomes -37.5. The longitude is 127 +
        // 36/3600 = 127.01.
        ExifInterface exif = new ExifInterface(image.getPath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "37/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "127/1,0/1,36/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        // saveAttributes rewrites the file, so its time is set back to the one passed to addJpeg.
        image.setLastModified(1000000000L);
        mSet.reload();
        assertEquals(2, mSet.getMediaItemCount());
        List<MediaItem> items = mSet.getMediaItem(0, 2);

        MediaItem clip = items.get(0);
        assertEquals("clip.mp4", clip.getName());
        assertEquals(video.length(), clip.getSize());
        assertEquals(2000000000L, clip.getDateInMs());
        assertEquals(MediaItem.MEDIA_TYPE_VIDEO, clip.getMediaType());
        assertTrue(clip.is360());
        // The clip was written with stitched false, so it is 360 but not stitched. It is not
        // downloaded because TestCamera emptied the local camera album.
        assertTrue(clip.isNotStitched());
        assertFalse(clip.isDownloaded());

        MediaItem pano = items.get(1);
        assertEquals("pano.jpg", pano.getName());
        assertEquals(image.length(), pano.getSize());
        assertEquals(MediaItem.MEDIA_TYPE_IMAGE, pano.getMediaType());
        assertEquals(640, pano.getWidth());
        double[] latLong = new double[2];
        pano.getLatLong(latLong);
        assertEquals(-37.5, latLong[0], 1e-4);
        assertEquals(127.01, latLong[1], 1e-4);
        assertTrue(pano.is360());
        assertFalse(pano.isNotStitched());
        // Asking for a sub-range returns the very same object, so items persist between calls.
        assertSame(pano, mSet.getMediaItem(1, 1).get(0));

        // With the camera gone, a forced refetch leaves the album empty rather than keeping the
        // old list.
        mCamera.stop();
        mSet.getBaseSet().notifyContentChanged();
        mSet.reload();
        assertEquals(0, mSet.getMediaItemCount());
    }

    @Test
    public void decodesTheCameraThumbnailsAndTheFullImage() throws Exception {
        mCamera.addJpeg("pano.jpg", 1600, 800, true, 1000000000L);
        mCamera.addMp4("clip.mp4", 3840, 1920, true, 1000, 2000000000L);
        mSet.reload();
        MediaItem clip = mSet.getMediaItem(0, 2).get(0);
        MediaItem pano = mSet.getMediaItem(0, 2).get(1);

        // Each request runs on the app's thread pool, and get() blocks until the bitmap is
        // decoded. The 3840x1920 clip keeps its 2:1 ratio in the frame.
        Bitmap frame = mApp.getThreadPool().submit(clip.requestImage(1), null).get();
        assertEquals(2 * frame.getHeight(), frame.getWidth());

        // For the 1600x800 image, request type 2 gives a bitmap 256 wide and type 1 a bitmap 800
        // wide, half the original width.
        Bitmap micro = mApp.getThreadPool().submit(pano.requestImage(2), null).get();
        assertEquals(256, micro.getWidth());
        Bitmap thumb = mApp.getThreadPool().submit(pano.requestImage(1), null).get();
        assertEquals(800, thumb.getWidth());
        // Decoding leaves the image data in the cache service, keyed by the item path and the
        // camera id "c1".
        assertNotNull(mApp.getImageCacheService().getOscImageData(pano.getPath().toString(), "c1"));
    }
}
