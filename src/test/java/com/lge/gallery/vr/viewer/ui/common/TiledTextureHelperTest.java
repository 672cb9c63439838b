/*
 * Exercises the tiled panorama path: tile providers that cut an image either through a region
 * decoder or from an in-memory bitmap, the texture helper that turns each tile into a patch of the
 * sphere, and the image loader's cancel-and-reload behaviour. Geometry is read back from the
 * recording GL shadow after each patch draw. The first test writes a real JPEG with ImageIO and
 * feeds its bytes to a region decoder before preparing and uploading tiles. The last runs a loader
 * on a thread pool, gated by a latch and awaited by a polling loop.
 */
package com.lge.gallery.vr.viewer.ui.common;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;

import com.lge.gallery.data.core.parser.common.SphericalImageMetadata;
import com.lge.gallery.decoder.GalleryRegionDecoder;
import com.lge.gallery.util.ThreadPool;
import com.lge.gallery.vr.viewer.RecordingGLES20;
import com.lge.gallery.vr.viewer.data.BitmapTileProvider;
import com.lge.gallery.vr.viewer.data.MediaBundle;
import com.lge.gallery.vr.viewer.data.RegionalTileProvider;
import com.lge.gallery.vr.viewer.data.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = RecordingGLES20.class)
public class TiledTextureHelperTest {

    /**
     * A 4200×2100 panorama is 3×2 tiles of 2048, the last column and row partial. Its patches
     * close around the unit sphere from pole to pole, pixel column 0 straight behind the camera.
     */
    @Test
    public void tileGridCoversTheSphere() throws Exception {
        // A blank JPEG written in memory gives the decoder a real file of known size without test
        // resources.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4200, 2100, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] data = jpeg.toByteArray();
        RegionalTileProvider provider = new RegionalTileProvider(new GalleryRegionDecoder(
                BitmapRegionDecoder.newInstance(data, 0, data.length, false)), 0);
        // 4200 / 2048 rounds up to 3 columns, and 2100 / 2048 rounds up to 2 rows.
        assertEquals(3, provider.getWidthTileCount());
        assertEquals(2, provider.getHeightTileCount());
        Tile corner = provider.getTile(2, 1);
        // The corner tile holds the remainder: 4200 − 2 × 2048 = 104 wide, 2100 − 2048 = 52 high.
        assertEquals(104, corner.getBitmap().getWidth());
        assertEquals(52, corner.getBitmap().getHeight());

        SphericalImageMetadata meta = new SphericalImageMetadata();
        // Full and cropped sizes both equal the image, so the image spans the whole sphere.
        meta.fullPanoWidthPixels = meta.croppedAreaImageWidthPixels = 4200;
        meta.fullPanoHeightPixels = meta.croppedAreaImageHeightPixels = 2100;
        TiledTextureHelper helper = new TiledTextureHelper();
        helper.prepareTiles(provider, new ContentBasedVrImage(new ThreadPool(), null, meta, 0), 1f);
        // One texture per tile, 3 × 2.
        assertEquals(6, helper.countTextures());
        // The image's top-left tile goes to the top patch row, the only one uploaded.
        helper.loadTexture(provider.getTile(0, 0));
        GlHolder holder = new GlHolder(null);
        helper.uploadAll(holder);
        // With bottom-row-first ordering, texture 1 is the first column's top patch and receives
        // tile (0, 0); texture 0 was never loaded and keeps id 0.
        assertTrue(helper.getTexture(1).isLoaded(holder));
        assertEquals(0, helper.getTexture(0).getTextureId());

        // 2048 / 4200 of a turn per tile, in steps of at most 0.05 rad: 62 steps.
        int side = 63;
        float[][] patches = new float[6][];
        for (int i = 0; i < 6; i++) {
            // Each draw overwrites slot 0 in the shadow, so positions are copied out straight
            // after it.
            helper.getTexture(i).draw(0, 1, 0, 0, 0);
            patches[i] = array((FloatBuffer) RecordingGLES20.sAttributes.get(0));
            assertEquals(side * side * 3, patches[i].length);
            for (int v = 0; v < side * side; v++) {
                float x = patches[i][v * 3], y = patches[i][v * 3 + 1], z = patches[i][v * 3 + 2];
                assertEquals(1f, x * x + y * y + z * z, 1e-4f);
            }
        }
        // After the loop, slot 1 holds patch 5's texture coordinates; its first vertex has v = 1.
        FloatBuffer tex = (FloatBuffer) RecordingGLES20.sAttributes.get(1);
        assertEquals(1f, tex.get(1), 0f);
        // Patches are ordered column by column, bottom row first.
        assertEquals(-1f, patches[0][1], 1e-5f);
        assertEquals(1f, patches[1][(side * side - 1) * 3 + 1], 1e-5f);
        // Each row's first vertex in patches 0 and 1 matches the last vertex of that row in
        // patches 4 and 5, so the third column closes the sphere back onto the first.
        for (int row = 0; row < side; row++) {
            int left = row * side * 3;
            int right = (row * side + side - 1) * 3;
            for (int k = 0; k < 3; k++) {
                assertEquals(patches[0][left + k], patches[4][right + k], 1e-5f);
                assertEquals(patches[1][left + k], patches[5][right + k], 1e-5f);
            }
            // The first column's left edge runs at x = 0 with z ≥ 0, on the +z side.
            assertEquals(0f, patches[0][left], 1e-5f);
            assertTrue(patches[0][left + 2] > -1e-5f);
        }
    }

    /** A bitmap the region decoder cannot read is cut in memory the same way, at level 1. */
    @Test
    public void bitmapTilesCutTheBitmap() {
        // 2100 pixels cut into a 2048 column and a 52 column.
        Bitmap wide = Bitmap.createBitmap(2100, 10, Bitmap.Config.ARGB_8888);
        BitmapTileProvider provider = new BitmapTileProvider(wide);
        assertEquals(2, provider.getWidthTileCount());
        assertEquals(1, provider.getHeightTileCount());
        Tile last = provider.getTile(1, 0);
        assertEquals(52, last.getBitmap().getWidth());
        assertEquals(10, last.getBitmap().getHeight());
        assertEquals(1, last.getLevel());
        Bitmap small = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        // A bitmap under the tile size comes back as the same object.
        assertSame(small, new BitmapTileProvider(small).getTile(0, 0).getBitmap());
        // A null bitmap gives an empty grid rather than an exception.
        assertEquals(0, new BitmapTileProvider(null).getWidthTileCount());
    }

    /** A load cancelled by its last listener and asked for again loads anew. */
    @Test
    public void loadAfterCancelLoadsAgain() throws Exception {
        final CountDownLatch gate = new CountDownLatch(1);
        // The job blocks on the latch, so the load, cancel and second load all happen while the
        // first job is pending.
        AbstractVrImage image = new AbstractVrImage(new ThreadPool(), new SphericalImageMetadata(), 0) {
            @Override
            protected ThreadPool.Job<TiledTextureHelper> createTiledTextureLoader(float radius) {
                return jc -> {
                    try {
                        gate.await();
                    } catch (InterruptedException e) {
                        // An interrupted wait returns null, so only an uninterrupted job delivers
                        // a helper.
                        return null;
                    }
                    return new TiledTextureHelper();
                };
            }
        };
        // Copy-on-write, so the test thread can read what another thread adds.
        final List<TiledTextureHelper> loaded = new CopyOnWriteArrayList<>();
        MediaLoadingListener listener = new MediaLoadingListener() {
            public void onStarted() {
            }

            public void onTextureLoaded(TiledTextureHelper helper) {
                loaded.add(helper);
            }

            public void onMediaLoaded(MediaBundle media, boolean success) {
            }
        };
        image.load(listener, 1f);
        // Cancelling with the only listener leaves nobody waiting; the next load must still
        // deliver a helper.
        image.cancelLoad(listener);
        image.load(listener, 1f);
        gate.countDown();
        // Polls for up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && loaded.isEmpty(); i++) {
            Thread.sleep(20);
        }
        // get(0) throws on an empty list, so a missing callback fails as well as a null helper.
        assertNotNull(loaded.get(0));
    }

    /**
     * Copies from index 0 and rewinds afterwards, so later reads of the same buffer start at 0.
     */
    private static float[] array(FloatBuffer buffer) {
        float[] values = new float[buffer.capacity()];
        buffer.position(0);
        buffer.get(values);
        buffer.position(0);
        return values;
    }
}
