/*
 * Builds a GestureHandlerView, a FacadeRenderData over a sphere position provider and a
 * PanoramaRenderer in onCreate, then hands the intent's Uri to PanoramaViewHelper, which feeds the
 * image to the renderer. The renderer reports loading back through RendererListener, and those
 * reports move the spinner on the UI thread. Lifecycle calls are passed on in mirrored order: the
 * view and renderer resume after the activity and pause before it, and the renderer is destroyed
 * before the activity.
 */
package com.lge.gallery.vr.app;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.rc.R;
import com.lge.gallery.vr.viewer.controller.FacadeRenderData;
import com.lge.gallery.vr.viewer.controller.SphericalPositionProviderImpl;
import com.lge.gallery.vr.viewer.data.PanoramaViewHelper;
import com.lge.gallery.vr.viewer.renderer.PanoramaRenderer;
import com.lge.gallery.vr.viewer.renderer.RendererListener;
import com.lge.gallery.vr.viewer.ui.common.Event;
import com.lge.gallery.vr.viewer.util.PanoramaViewerUtils;
import com.lge.gallery.vr.viewer.view.GestureHandlerView;
import com.lge.gallery.vr.viewer.view.HoldHandleableGestureListener;

/**
 * Shows the image of the intent's Uri full screen on a sphere, turned by drag, fling, pinch,
 * double tap and the gyroscope. The extra force_360_mode shows a plain image as 360 too. A spinner
 * turns while the tiles load, and a single tap turns the sound of a sound picture on or off. When
 * the item cannot be shown, a toast tells so and the viewer finishes.
 */
public class SphericalViewer extends Activity implements RendererListener {
    private static final String TAG = "SphericalViewer";
    /**
     * Radius given to the spherical position provider.
     */
    private static final float SPHERE_RADIUS = 1.0f;

    private GestureHandlerView mView;
    private PanoramaRenderer mRenderer;
    private ProgressBar mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = new GestureHandlerView(this);
        FacadeRenderData info = new FacadeRenderData(
                new SphericalPositionProviderImpl(SPHERE_RADIUS));
        // mTapListener is a field initializer, so it is already set when onCreate runs.
        info.createGestureController(mView, mTapListener);
        info.createSensorController(mView);
        mRenderer = new PanoramaRenderer(mView, info);
        mRenderer.setListener(this);
        // The renderer must be set before anything is handed to it: setBitmap requests a render.
        mView.setRenderer(mRenderer);
        // Frames are drawn only when a render is requested, not continuously.
        mView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        FrameLayout root = new FrameLayout(this);
        root.addView(mView);
        // Hidden until the renderer reports onLoadingStarted.
        mProgress = new ProgressBar(this);
        mProgress.setVisibility(View.GONE);
        // Added after the GL view, so it draws on top of it, centred.
        root.addView(mProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        // Defaults to false when the extra is absent; the value is passed to setImagePreferTile as
        // its fake-mode argument.
        boolean useFakeMode = getIntent().getBooleanExtra(PanoramaViewerUtils.KEY_USE_FAKE_MODE,
                false);
        MediaItem item = PanoramaViewHelper.setImagePreferTile((GalleryApp) getApplication(),
                getIntent().getData(), mRenderer, PanoramaViewHelper.NO_LIMITATION, useFakeMode,
                new PanoramaViewHelper.MetadataLoadingListener() {
                    @Override
                    public void onLoadingFinished(boolean is360, boolean ready) {
                        // Called on a worker thread once the metadata is read.
                        if (!ready) {
                            // Toasts and finish() must run on the UI thread, and this callback
                            // arrives on a worker.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finishWithToast();
                                }
                            });
                        }
                    }
                });
        // The first of two failure paths: no item at all now, as opposed to metadata that turns
        // out not ready later.
        if (item == null) {
            finishWithToast();
        }
    }

    private void finishWithToast() {
        Log.d(TAG, "Cannot show " + getIntent().getData());
        Toast.makeText(this, R.string.vr_cannot_show_image, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * The renderer calls these on worker threads.
     */
    @Override
    public void onLoadingStarted() {
        showProgress(true);
    }

    @Override
    public void onLoadingFinished() {
        showProgress(false);
    }

    @Override
    public void onMediaLoaded(int numAudio, int numVideo) {
        Log.d(TAG, "Media loaded: " + numAudio + " audio, " + numVideo + " video");
    }

    private void showProgress(final boolean show) {
        // runOnUiThread runs the change at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mView.onResume();
        mRenderer.resume();
    }

    @Override
    protected void onPause() {
        // Paused in the reverse of the resume order: the renderer stops before the view's GL
        // thread does.
        mRenderer.pause();
        mView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mRenderer.destroy();
        super.onDestroy();
    }

    private final HoldHandleableGestureListener mTapListener = new HoldHandleableGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The tap position, in view pixels, goes to the renderer with the event; returning
            // true consumes the tap.
            mRenderer.triggerEvent(Event.TOGGLE_MEDIA, e.getX(), e.getY());
            return true;
        }
    };
}
