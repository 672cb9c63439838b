/*
 * Drives SphericalViewer and its PanoramaRenderer inside Robolectric, with RecordingGLES20
 * recording GL calls instead of drawing. open launches the viewer on a published image URI and
 * creates and sizes the renderer's surface by hand. Tests then call drawUntil, which alternates
 * main-looper idling with rendered frames, and read RecordingGLES20's drawn index count, bound
 * textures and recorded floats. Private fields such as the renderer, its position provider and its
 * drawer are reached through ReflectionHelpers, and the media comes from ViewerTestMedia, which
 * builds JPEGs with XMP and publishes them.
 */
package com.lge.gallery.vr.app;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lge.gallery.app.RcApplication;
import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;
import com.lge.gallery.vr.viewer.RecordingGLES20;
import com.lge.gallery.vr.viewer.data.ByteMediaSource;
import com.lge.gallery.vr.viewer.data.SynchronousMediaManager;
import com.lge.gallery.vr.viewer.renderer.PanoramaRenderer;
import com.lge.gallery.vr.viewer.sight.SphericalPositionProvider;
import com.lge.gallery.vr.viewer.sight.VirtualCamera;
import com.lge.gallery.vr.viewer.ui.common.VrImage;
import com.lge.gallery.vr.viewer.ui.multipicture.SoundPictureVrImage;
import com.lge.gallery.vr.viewer.util.PanoramaViewerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = RcApplication.class, shadows = RecordingGLES20.class)
public class SphericalViewerTest {
    /** Indices of one 2100×1050 panorama: 2×1 tile patches of 123×123 steps. */
    private static final int PANO_INDICES = 2 * 123 * 123 * 6;
    /**
     * Namespace declarations the multi-picture XMP needs, passed into ViewerTestMedia.gpano.
     */
    private static final String MULTI_NS = "xmlns:MultiPicture=\"http://ns.lge.com/gallery/1.0/"
            + "multipicture/\" xmlns:xmpNote=\"http://ns.adobe.com/xmp/note/\"";
    /**
     * Namespace declarations for the sound-picture, audio and extended-XMP note fields.
     */
    private static final String SOUND_NS = "xmlns:SoundPicture=\"http://ns.lge.com/gallery/1.0/"
            + "soundpicture/\" xmlns:Audio=\"http://ns.lge.com/gallery/1.0/extaudio/\" "
            + "xmlns:xmpNote=\"http://ns.adobe.com/xmp/note/\"";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private SphericalViewer mViewer;
    private PanoramaRenderer mRenderer;

    /** A 360 JPEG is read by its GPano fields and drawn from its tiles once they have loaded. */
    @Test
    public void opensA360Jpeg() throws Exception {
        Uri[] uris = ViewerTestMedia.publish(ViewerTestMedia.jpeg(2100, 1050,
                ViewerTestMedia.gpano(2100, 1050, "", ""), null));
        open(uris[0], false);
        // drawUntil returns the last frame's count, so equality means that frame drew exactly one
        // tiled panorama.
        assertEquals(PANO_INDICES, drawUntil(PANO_INDICES));
        idle();
        // Child 1 of the root is the spinner, which must be hidden once the picture has loaded.
        assertEquals(View.GONE, root().getChildAt(1).getVisibility());
        assertFalse(mViewer.isFinishing());
    }

    /**
     * With force_360_mode a small plain picture is wrapped on the sphere as one bitmap and a large
     * one gets made-up metadata and tiles; without it, a plain picture is refused.
     */
    @Test
    public void showsAPlainPictureOnlyIn360Mode() throws Exception {
        Uri[] uris = ViewerTestMedia.publish(ViewerTestMedia.jpeg(400, 200, null, null),
                ViewerTestMedia.jpeg(2100, 1050, null, null));
        open(uris[0], true);
        // In forced mode the small picture draws 72 * 72 * 6 indices as a single bitmap, far fewer
        // than the tiled count; drawUntil(1) stops at the first frame that draws anything, and the
        // view starts at yaw 270.
        assertEquals(72 * 72 * 6, drawUntil(1));
        assertEquals(270f, camera().getYaw(), 0f);
        open(uris[1], true);
        assertEquals(PANO_INDICES, drawUntil(PANO_INDICES));
        // Without KEY_USE_FAKE_MODE the same plain picture is refused: the viewer finishes, polled
        // for up to 100 idles, and shows vr_cannot_show_image.
        open(uris[0], false);
        for (int i = 0; i < 100 && !mViewer.isFinishing(); i++) {
            idle();
        }
        assertTrue(mViewer.isFinishing());
        assertEquals(mApp.getString(com.lge.gallery.rc.R.string.vr_cannot_show_image),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Turning a multi-picture past 270 degrees fades into its second picture, a full turn shows
     * that alone, both placed by the cover's crop; a sound picture prepares its audio, and taps
     * start and pause it.
     */
    @Test
    public void crossFadesMultiPictureAndTogglesSound() throws Exception {
        // The HasExtendedXMP GUID links the main XMP to the extended XMP that carries the second
        // picture or the audio.
        String guid = "<xmpNote:HasExtendedXMP>" + ViewerTestMedia.GUID
                + "</xmpNote:HasExtendedXMP>";
        // The cover is cropped at left 100 and top 50; its sub picture must take the same start
        // positions.
        String multi = ViewerTestMedia.gpano(2100, 1050, MULTI_NS, guid
                + "<MultiPicture:Version>1.0</MultiPicture:Version>"
                + "<MultiPicture:NumberOfImage>1</MultiPicture:NumberOfImage>"
                + "<GPano:CroppedAreaLeftPixels>100</GPano:CroppedAreaLeftPixels>"
                + "<GPano:CroppedAreaTopPixels>50</GPano:CroppedAreaTopPixels>");
        String second = "<Image:Data>" + ViewerTestMedia.base64(ViewerTestMedia.jpeg(2100, 1050,
                null, null)) + "</Image:Data>";
        String sound = ViewerTestMedia.gpano(2100, 1050, SOUND_NS, guid
                + "<SoundPicture:Version>1.0</SoundPicture:Version><Audio:Mime>audio/mp4</Audio:Mime>");
        // The audio payload is 512 zero bytes, base64-encoded, under the audio/mp4 MIME type given
        // above.
        String audio = "<Audio:Data>" + ViewerTestMedia.base64(new byte[512]) + "</Audio:Data>";
        Uri[] uris = ViewerTestMedia.publish(
                ViewerTestMedia.jpeg(2100, 1050, multi, ViewerTestMedia.extension(second, "")),
                ViewerTestMedia.jpeg(2100, 1050, sound, ViewerTestMedia.extension("", audio)));

        open(uris[0], false);
        // Yaw 300 lies 30 degrees past 270, inside the cross-fade.
        camera().setYaw(300);
        // With both pictures drawn a frame reaches twice one panorama's indices.
        drawUntil(2 * PANO_INDICES);
        frame();
        // The two recorded floats split the fade: 30 of the 90 degrees between 270 and a full turn
        // have passed, giving 60/90 to the cover and 30/90 to the second picture.
        assertEquals(2, RecordingGLES20.sFloats.size());
        assertEquals(60f / 90, RecordingGLES20.sFloats.get(0), 1e-5f);
        assertEquals(30f / 90, RecordingGLES20.sFloats.get(1), 1e-5f);
        // The third and fourth textures bound in the blended frame are copied, because frame()
        // clears RecordingGLES20 before the next draw.
        List<Integer> next = new ArrayList<>(RecordingGLES20.sBoundTextures.subList(2, 4));
        // 370 is past a full turn, so the frame must draw one panorama using exactly those saved
        // textures.
        camera().setYaw(370);
        frame();
        assertEquals(PANO_INDICES, RecordingGLES20.sDrawnIndices);
        assertEquals(next, RecordingGLES20.sBoundTextures);
        // The cover image is reached through the renderer's mDrawer and its mImage.
        VrImage cover = ReflectionHelpers.getField(ReflectionHelpers.getField(mRenderer, "mDrawer"),
                "mImage");
        VrImage sub = ReflectionHelpers.<List<VrImage>>getField(cover, "mSubImages").get(0);
        assertEquals(cover.getHorizontalStartPos(), sub.getHorizontalStartPos(), 1e-6f);
        assertEquals(cover.getVerticalStartPos(), sub.getVerticalStartPos(), 1e-6f);

        final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Records each MediaPlayer's shadow as it is created, in a list that tolerates additions
        // from another thread.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        open(uris[1], false);
        // Polls up to 200 idles until the first player is prepared, so the taps below act on a
        // ready source.
        for (int i = 0; i < 200 && (players.isEmpty()
                || players.get(0).getState() != ShadowMediaPlayer.State.PREPARED); i++) {
            idle();
        }
        tap();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        tap();
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
    }

    /**
     * Audio asked to stop, play, pause and play (taps) before its source is prepared starts once
     * it is; paused twice it plays again; a stop after release does nothing. A sound picture
     * loads without a listener.
     */
    @Test
    public void soundRequestsWaitForThePreparedSource() throws Exception {
        // Every source reports a 1000 ms duration and no preparation delay, so setUpMediaSource
        // prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        SynchronousMediaManager manager = new SynchronousMediaManager(mApp);
        ShadowMediaPlayer player = Shadows.shadowOf(
                ReflectionHelpers.<MediaPlayer>getField(manager, "mMediaPlayer"));
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // These four requests arrive before any source exists; the last one, play, must decide the
        // state once the source is prepared.
        manager.requestStop();
        manager.requestPlay();
        manager.requestPause();
        manager.requestPlay();
        manager.setUpMediaSource(1, new ByteMediaSource(new byte[512]));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Two pauses followed by one play must leave it started, so repeated pauses do not need
        // matching plays.
        manager.requestPause();
        manager.requestPause();
        manager.requestPlay();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // After clear, a further requestStop must return without effect.
        manager.clear();
        manager.requestStop();

        // An empty bundle, finished at once, lets a SoundPictureVrImage load with a null listener;
        // the check is that load returns without throwing.
        XmpMetadataBundle bundle = new XmpMetadataBundle(true);
        bundle.finish();
        new SoundPictureVrImage((GalleryApp) mApp, null, bundle, 0).load(null, 1f);
    }

    private void open(Uri uri, boolean force) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*");
        // KEY_USE_FAKE_MODE is the force_360_mode extra that lets plain pictures open.
        if (force) {
            intent.putExtra(PanoramaViewerUtils.KEY_USE_FAKE_MODE, true);
        }
        mViewer = Robolectric.buildActivity(SphericalViewer.class, intent).setup().get();
        mRenderer = ReflectionHelpers.getField(view(), "mRenderer");
        // With no real GL surface the callbacks are called by hand, with a 1080×1920 portrait
        // size.
        mRenderer.onSurfaceCreated(null, null);
        mRenderer.onSurfaceChanged(null, 1080, 1920);
    }

    /** The viewer's frame: the GL view, then the spinner. */
    private ViewGroup root() {
        return (ViewGroup) ((ViewGroup) mViewer.findViewById(android.R.id.content)).getChildAt(0);
    }

    private View view() {
        return root().getChildAt(0);
    }

    private VirtualCamera camera() {
        SphericalPositionProvider provider = ReflectionHelpers.getField(mRenderer, "mPositionProvider");
        return provider.getCamera();
    }

    private void frame() {
        RecordingGLES20.clear();
        mRenderer.onDrawFrame(null);
    }

    /** Draws frames while the item loads, until one draws at least the given indices. */
    private int drawUntil(int indices) throws InterruptedException {
        // Allows up to 300 rounds, each with about 20 ms of idle time before a frame.
        for (int i = 0; i < 300; i++) {
            idle();
            frame();
            if (RecordingGLES20.sDrawnIndices >= indices) {
                break;
            }
        }
        return RecordingGLES20.sDrawnIndices;
    }

    private void idle() throws InterruptedException {
        // The sleep gives loader threads time to work, and idling then runs the results they
        // posted to the main looper.
        Thread.sleep(20);
        ShadowLooper.idleMainLooper();
    }

    private void tap() {
        long now = SystemClock.uptimeMillis();
        View view = view();
        // A down and an up at the same point, 50 ms apart, form a tap; the looper clock is then
        // advanced 500 ms so tap handling delayed past the touch runs.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
