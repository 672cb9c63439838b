/*
 * Exercises the gallery's local media source against a MediaStoreProvider registered under the
 * "media" authority, with real files written into DCIM/Trip on external storage. setUp writes two
 * JPEGs and a hand-built MP4, gives each the MODIFIED time, and then registers the provider. Each
 * test reaches items through the DataManager by bucket path, content URI or item path. The helpers
 * wait on asynchronous callbacks for at most five seconds, so a callback that never arrives shows
 * up as a null result rather than a hang.
 */
package com.lge.gallery.data.local;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.lge.gallery.app.GalleryApplication;
import com.lge.gallery.contentmanager.FileNotFoundException;
import com.lge.gallery.data.core.DataManager;
import com.lge.gallery.data.core.MediaDetails;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MediaSet;
import com.lge.gallery.data.core.MediaSource;
import com.lge.gallery.data.core.Path;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;
import com.lge.gallery.stubs.MediaStoreProvider;
import com.lge.gallery.util.GalleryUtils;
import com.lge.gallery.vr.VrTestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The phone's media through LocalSource over the MediaStore stand-in, with files written to a
 * folder of external storage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalSourceTest.App.class)
public class LocalSourceTest {
    /**
     * The fixed modification time that every written file receives; tests compare item dates
     * against it, so it must match what dated sets.
     */
    private static final long MODIFIED = 1500000000000L;

    /** The phone's media alone. */
    public static class App extends GalleryApplication {
        /**
         * Building a fresh list with only LocalSource means every "/local/..." path and media URI
         * in these tests is resolved by that source alone.
         */
        @Override
        protected ArrayList<MediaSource> generateSupportedMediaSource() {
            ArrayList<MediaSource> sources = new ArrayList<MediaSource>();
            sources.add(new LocalSource(this));
            return sources;
        }
    }

    private App mApp;
    private ContentResolver mResolver;
    private File mDir;
    private File mPlain;
    private File mPano;
    private File mVideo;

    @Before
    public void setUp() throws Exception {
        mApp = (App) RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        // The album's bucket id is derived from this folder's absolute path, so the tests must
        // look the album up through the same File.
        mDir = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip");
        mDir.mkdirs();
        mPlain = dated(VrTestMedia.writeJpeg("Trip/plain.jpg", false));
        mPano = dated(VrTestMedia.writeJpeg("Trip/pano.jpg", true));
        // 216 bytes in all: a moov box of size 216 holds an mvhd box of 108 bytes (bytes 8 to 115)
        // and a trak box of 100 bytes at 116 wrapping a 92-byte tkhd, so both end exactly at 216.
        // After its header, mvhd holds version/flags, creation and modification times, then
        // timescale 1000 and duration 5000.
        ByteBuffer mp4 = ByteBuffer.allocate(216);
        mp4.putInt(216).put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0)
                .putInt(0).putInt(0).putInt(1000).putInt(5000);
        // 116 is 8 + 108, the first byte after mvhd; the bytes skipped stay zero.
        mp4.position(116);
        mp4.putInt(100).put("trak".getBytes()).putInt(92).put("tkhd".getBytes());
        // The last eight bytes of tkhd hold width and height as 16.16 fixed-point values, so 1920
        // << 16 reads back as 1920.
        mp4.position(208);
        mp4.putInt(1920 << 16).putInt(960 << 16);
        mVideo = dated(VrTestMedia.write("Trip/clip.mp4", mp4.array()));
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @Test
    public void bucketAlbumListsImagesAndVideosAndFollowsFiles() throws Exception {
        MediaSet album = mApp.getDataManager().getMediaSet(
                "/local/all/" + GalleryUtils.getBucketId(mDir.getAbsolutePath()));
        // reload returns a version number; keeping it lets the test check later that a new file in
        // the folder yields a different one.
        long version = album.reload();
        assertEquals("Trip", album.getName());
        // Three items, two JPEGs and the clip, so images and videos share one bucket album.
        assertEquals(3, album.getMediaItemCount());
        // Local item names carry no extension: "plain" matches plain.jpg.
        MediaItem plain = item(album, "plain");
        assertEquals("image/jpeg", plain.getMimeType());
        assertEquals(mPlain.length(), plain.getSize());
        assertEquals(MODIFIED, plain.getDateInMs());
        assertEquals(64, plain.getWidth());
        assertEquals(32, plain.getHeight());
        LocalVideo video = (LocalVideo) item(album, "clip");
        assertEquals("video/mp4", video.getMimeType());
        assertEquals(216, video.getSize());
        assertEquals(1920, video.getWidth());
        assertEquals(960, video.getHeight());
        // A duration of 5000 at timescale 1000 gives 5 seconds.
        assertEquals(5, video.durationInSec);

        // The new file is dated and then scanned, so the store already holds its row when the
        // album reloads.
        scan(dated(VrTestMedia.writeJpeg("Trip/new.jpg", false)));
        assertNotEquals(version, album.reload());
        assertEquals(4, album.getMediaItemCount());
        // Removing only the store row is enough to drop the count, so the album follows the
        // store's rows.
        mResolver.delete(plain.getContentUri(), null, null);
        album.reload();
        assertEquals(3, album.getMediaItemCount());
    }

    @Test
    public void panoramaReadsAs360ThroughItsXmp() throws Exception {
        MediaSet album = mApp.getDataManager().getMediaSet(
                "/local/all/" + GalleryUtils.getBucketId(mDir.getAbsolutePath()));
        MediaItem pano = item(album, "pano");
        MediaItem plain = item(album, "plain");
        // load returns the parsed XMP bundle; only the file written with the 360 flag reports
        // is360.
        assertTrue(load(pano).getSphericalMetadata().is360);
        assertFalse(load(plain).getSphericalMetadata().is360);
        // Up to 50 waits of 100 ms, five seconds in all, for the VR metadata on both items, which
        // is set apart from the bundle that load returns.
        for (int i = 0; i < 50 && !(pano.isLoadedVRMetadata() && plain.isLoadedVRMetadata()); i++) {
            Thread.sleep(100);
        }
        assertTrue(pano.isLoadedVRMetadata());
        assertTrue(pano.is360());
        assertFalse(plain.is360());
    }

    @Test
    public void bulkDeleteRemovesFileAndRow() throws Exception {
        MediaItem plain = (MediaItem) mApp.getDataManager().getMediaObject(
                mApp.getDataManager().findPathByUri(uri(mPlain, true)));
        final List<Uri> deleted = new ArrayList<Uri>();
        // The deleter records each URI and reports success only when the store removed at least
        // one row; ArrayList.add always returns true, so the && never skips the delete.
        plain.bulkDelete((uri, where) -> deleted.add(uri) && mResolver.delete(uri, where, null) > 0);
        assertEquals(plain.getContentUri(), deleted.get(0));
        assertFalse(mPlain.exists());
        // With the row gone, the lookup by path returns null.
        assertNull(uri(mPlain, true));
        try {
            // The file no longer exists, and this second call is expected to throw the gallery's
            // own FileNotFoundException, not java.io's.
            plain.bulkDelete((uri, where) -> false);
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void findPathByUriTurnsMediaStoreUrisIntoItems() throws Exception {
        DataManager manager = mApp.getDataManager();
        Uri image = uri(mPano, true);
        Path path = manager.findPathByUri(image);
        // Image and video URIs resolve to separate path trees, each ending in the store row id.
        assertEquals("/local/image/item/" + ContentUris.parseId(image), path.toString());
        assertEquals(image, ((MediaItem) manager.getMediaObject(path)).getContentUri());
        Uri video = uri(mVideo, false);
        path = manager.findPathByUri(video);
        assertEquals("/local/video/item/" + ContentUris.parseId(video), path.toString());
        assertEquals(mVideo.getPath(), ((MediaItem) manager.getMediaObject(path)).getFilePath());
    }

    @Test
    public void detailsGiveNameSizeDateResolutionAndLocation() throws Exception {
        // Rationals are degree/minute/second: 37°30'N is 37 + 30/60 = 37.5, and 127°0'0"E is 127.
        ExifInterface exif = new ExifInterface(mPlain.getPath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "37/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "127/1,0/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        // Rescanning after saveAttributes makes the store read the new EXIF, and it returns the
        // row URI that the item is then looked up by.
        Uri uri = scan(mPlain);
        MediaItem item = (MediaItem) mApp.getDataManager().getMediaObject(
                mApp.getDataManager().findPathByUri(uri));
        MediaDetails details = item.getDetails();
        assertEquals("plain", details.getDetail(1));
        assertEquals(mPlain.length(), details.getDetail(15));
        assertEquals(MediaDetails.getDateAndTime(mApp, item.getDateInMs()), details.getDetail(3));
        assertEquals(MediaDetails.getResolution(64, 32), details.getDetail(13));
        double[] latLong = (double[]) details.getDetail(7);
        assertEquals(37.5, latLong[0], 1e-4);
        assertEquals(127, latLong[1], 1e-4);
    }

    /**
     * Searches the whole album by display name; a missing name fails the test with an
     * AssertionError that carries the name.
     */
    private static MediaItem item(MediaSet album, String name) {
        for (MediaItem item : album.getMediaItem(0, album.getMediaItemCount())) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        throw new AssertionError(name);
    }

    private Uri uri(File file, boolean isImage) {
        // Looks up the store row for the file path; the bulk-delete test expects null once no row
        // exists.
        return GalleryUtils.getDownloadedFileUri(mResolver, file.getPath(), isImage);
    }

    /**
     * Turns the asynchronous loadMetadata callback into a blocking call that returns null if
     * nothing arrives within five seconds.
     */
    private XmpMetadataBundle load(MediaItem item) throws InterruptedException {
        BlockingQueue<XmpMetadataBundle> result = new LinkedBlockingQueue<XmpMetadataBundle>();
        item.loadMetadata(mApp, (loaded, bundle) -> result.add(bundle));
        return result.poll(5, TimeUnit.SECONDS);
    }

    /**
     * The same pattern for a media scan: it returns the URI that the scanner reports, or null
     * after five seconds.
     */
    private Uri scan(File file) throws InterruptedException {
        BlockingQueue<Uri> result = new LinkedBlockingQueue<Uri>();
        MediaScannerConnection.scanFile(mApp, new String[] {file.getPath()}, null,
                (path, uri) -> result.add(uri));
        return result.poll(5, TimeUnit.SECONDS);
    }

    /** The file, with the modification time that the tests expect as its date. */
    private static File dated(File file) {
        file.setLastModified(MODIFIED);
        return file;
    }
}
