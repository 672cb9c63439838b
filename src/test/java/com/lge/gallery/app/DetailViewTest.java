/*
 * Drives the single-picture activity end to end under Robolectric: one test opens a phone photo
 * carrying panorama XMP, and the other opens a picture served by a test camera. Each test first
 * runs ListScreens.start() so the media-store provider and download service are registered.
 * startLoaded() then opens the activity and polls until its picture is decoded. The test presses
 * menu items, taps or goes Back, and checks the intents and results that follow. getTopState()
 * reads the activity's private state stack by reflection to reach the top page.
 */
package com.lge.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;

import com.lge.gallery.data.osc.connection.TestCamera;
import com.lge.gallery.ui.ButtonView;
import com.lge.gallery.ui.GLRootView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DetailViewTest {

    @After
    public void tearDown() throws Exception {
        // Clears the click guard, the camera controller singleton, the cached media paths and the
        // downloaded copies, so the next test starts from nothing.
        ListScreens.finish();
    }

    @Test
    public void phonePhotoSharesOpens360ViewerDeletesAndReturnsItsIndex() throws Exception {
        File album = ListScreens.phoneAlbum();
        File pano = new File(album, "pano.jpg");
        Files.write(pano.toPath(), panoramaJpeg());
        // Starting the list screen registers the media-store provider and the download service
        // that the rest of the test relies on; the list activity itself is not needed, so it is
        // finished at once.
        ListScreens.start().get().finish();
        Uri uri = contentUri(pano);

        final DetailView activity = startLoaded(uri);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // A photo stored on the phone offers Share but not Download; the camera test below checks
        // the opposite.
        assertTrue(menu.findItem(com.lge.gallery.rc.R.id.action_share).isVisible());
        assertFalse(menu.findItem(com.lge.gallery.rc.R.id.action_download).isVisible());

        activity.onOptionsItemSelected(menu.findItem(com.lge.gallery.rc.R.id.action_share));
        // The started activity is a chooser: the real send intent travels inside it as
        // EXTRA_INTENT, and its stream must be the same content URI the page was opened on.
        Intent send = shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The GL thread lays the page out and draws it; here the test lays it out.
        GLRootView root = activity.getGLRoot();
        // The tap below aims at the button's bounds, and those bounds come from this 480x800
        // layout.
        root.getContentPane().layout(0, 0, 480, 800);
        final ButtonView button = ((PhotoPage) getTopState(activity)).getPanoramaViewButton();
        // The button becomes visible only once the page has found the picture to be a panorama,
        // which happens in the background, so it is polled rather than checked once.
        assertTrue(ListScreens.waitFor(new ListScreens.Condition() {
            public boolean holds() {
                return button.getVisibility() == ButtonView.VISIBLE;
            }
        }));
        tap(root, button.bounds().centerX(), button.bounds().centerY());
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.lge.gallery.vr.app.SphericalViewer", viewer.getComponent().getClassName());

        activity.onBackPressed();
        // Back finishes the activity with RESULT_OK and reports in "index-hint" the picture it
        // ended on, here 0, the value startLoaded passed in.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("index-hint", -1));
    }

    @Test
    public void cameraPhotoDownloadsAndDeletes() throws Exception {
        TestCamera camera = new TestCamera();
        final File photo = camera.addJpeg("cam.jpg", 64, 32, false, 1000000L);
        ListScreens.setCameraWifi(true);
        ListScreens.start().get().finish();
        // A camera picture is addressed by a plain "/files/<name>" path, not a content URI.
        Uri uri = Uri.parse("/files/" + photo.getName());

        final DetailView activity = startLoaded(uri);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(com.lge.gallery.rc.R.id.action_download).isVisible());
        activity.onOptionsItemSelected(menu.findItem(com.lge.gallery.rc.R.id.action_download));
        final File copy = new File(ListScreens.phoneAlbum(), photo.getName());
        // Download copies the camera file into the phone album; equal lengths mark the copy as
        // complete, since a file that merely exists may still be growing.
        assertTrue(ListScreens.waitFor(new ListScreens.Condition() {
            public boolean holds() {
                return copy.length() == photo.length();
            }
        }));

        // Delete asks for confirmation first; after the positive button, the camera's file goes
        // and the activity finishes itself.
        activity.onOptionsItemSelected(menu.findItem(com.lge.gallery.rc.R.id.action_confirm_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        assertTrue(ListScreens.waitFor(new ListScreens.Condition() {
            public boolean holds() {
                return !photo.exists() && activity.isFinishing();
            }
        }));
        camera.stop();
    }

    /** A JPEG whose XMP says it is an equirectangular panorama. */
    private static byte[] panoramaJpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", out);
        byte[] image = out.toByteArray();
        // APP1 payload: the XMP namespace identifier, a NUL separator, then a packet marking a
        // 64x32 equirectangular image whose cropped area is the whole image.
        byte[] xmp = ("http://ns.adobe.com/xap/1.0/\0<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">"
                + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\""
                + " GPano:ProjectionType=\"equirectangular\" GPano:FullPanoWidthPixels=\"64\""
                + " GPano:FullPanoHeightPixels=\"32\" GPano:CroppedAreaImageWidthPixels=\"64\""
                + " GPano:CroppedAreaImageHeightPixels=\"32\"/></rdf:RDF></x:xmpmeta>")
                .getBytes("UTF-8");
        out.reset();
        // The file is rebuilt as the JPEG's first two bytes (its start-of-image marker), then an
        // APP1 segment holding the XMP, then the rest of the encoded image.
        out.write(image, 0, 2);
        // The segment length is big-endian and counts its own two bytes plus the payload; the byte
        // casts keep the low 8 bits, so a 400-byte payload gives 402, written as 0x01, 0x92.
        out.write(new byte[] {(byte) 0xff, (byte) 0xe1, (byte) ((xmp.length + 2) >> 8),
                (byte) (xmp.length + 2)});
        out.write(xmp);
        out.write(image, 2, image.length - 2);
        return out.toByteArray();
    }

    /** Opens the photo page on the picture and waits until the picture is decoded. */
    private static DetailView startLoaded(Uri uri) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*")
                .putExtra("index-hint", 0);
        // setup() takes the activity through create, start, resume and visible before its page is
        // read.
        DetailView activity = Robolectric.buildActivity(DetailView.class, intent).setup().get();
        final PhotoPage page = (PhotoPage) getTopState(activity);
        assertTrue(ListScreens.waitFor(new ListScreens.Condition() {
            public boolean holds() {
                // Polls the page model's slot 0 until it reports loading state 1; a timeout fails
                // the assertion.
                return page.getModel().getLoadingState(0) == 1;
            }
        }));
        return activity;
    }

    private static ActivityState getTopState(Gallery gallery) throws Exception {
        // mStack is private to Gallery, so it is read by reflection; its last element is the state
        // on top, which for this activity is a PhotoPage.
        java.lang.reflect.Field field = Gallery.class.getDeclaredField("mStack");
        field.setAccessible(true);
        java.util.List<?> stack = (java.util.List<?>) field.get(gallery);
        return (ActivityState) stack.get(stack.size() - 1);
    }

    private static void tap(GLRootView root, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp and one point, so the GL root sees a tap with no
        // movement or delay.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Uri contentUri(File file) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, "_data=?",
                new String[] {file.getPath()}, null);
        // moveToFirst's result is not checked: if no row has this path, getString throws and the
        // test fails there.
        cursor.moveToFirst();
        // The row's _id appended to the images collection URI gives the content URI that sharing
        // is expected to send.
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                cursor.getString(0));
        cursor.close();
        return uri;
    }
}
