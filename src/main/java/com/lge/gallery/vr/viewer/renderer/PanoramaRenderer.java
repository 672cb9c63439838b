/*
 * Draws a panorama on the inside of a sphere with OpenGL ES 2.0, driven by GLSurfaceView
 * callbacks. In each frame, prepareDraw uploads any pending texture, clears the buffers, applies a
 * camera animator and asks the position provider to update. onDrawFrame then builds the view and
 * projection matrices, and drawInternal rotates the model by the camera's pitch, yaw and roll. It
 * draws the plain-bitmap sphere first and the tile layer on top once all tiles are loaded.
 * setBitmap, setVrImage and the drawer listener clear mIsUploaded so that the next frame uploads
 * again. pause frees the texture and stops the sensors; resume restarts them and the fade-in.
 */
package com.lge.gallery.vr.viewer.renderer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import com.lge.gallery.vr.viewer.anim.CameraAnimator;
import com.lge.gallery.vr.viewer.controller.SensorController;
import com.lge.gallery.vr.viewer.controller.SphericalRenderInfo;
import com.lge.gallery.vr.viewer.geometry.Sphere;
import com.lge.gallery.vr.viewer.shader.DefaultProgram;
import com.lge.gallery.vr.viewer.shader.FragmentShader;
import com.lge.gallery.vr.viewer.shader.Program;
import com.lge.gallery.vr.viewer.shader.TileProgram;
import com.lge.gallery.vr.viewer.shader.VertexShader;
import com.lge.gallery.vr.viewer.sight.SphericalPositionProvider;
import com.lge.gallery.vr.viewer.sight.VirtualCamera;
import com.lge.gallery.vr.viewer.ui.common.Event;
import com.lge.gallery.vr.viewer.ui.common.VrImage;
import com.lge.gallery.vr.viewer.util.GLHelper;
import com.lge.gallery.vr.viewer.view.GestureHandlerView;

import java.util.HashSet;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PanoramaRenderer implements Renderer, GLSurfaceView.Renderer {
    private static final String TAG = "PanoramaRenderer";
    private static final boolean DEBUG = false;
    private static final boolean LOG_FPS = false;
    /**
     * A maxFps below this value turns on the sleep-based frame limiter in onDrawFrame.
     */
    private static final int MAX_FPS = 62;
    private static final int MAX_DRAWING_TIME = 16; // 60fps
    /**
     * Length in milliseconds of the enter fade-in that computeAlpha ramps over.
     */
    private static final int ALPHA_ANIM_TIME = 500;

    /**
     * Near and far clipping planes of the projection.
     * Changing the following value should be very careful.
     */
    protected static final float Z_NEAR = 0.1f;
    protected static final float Z_FAR = 100.0f;
    private static final float CAMERA_Z = -0.01f;

    public GestureHandlerView mGLSurfaceView;

    // Model
    private Sphere mSphere;
    /**
     * This is a one-element array because glDeleteTextures takes an array. An id of 0 means no
     * bitmap texture is held, and both freeResources and drawSphere test for a value above 0.
     */
    private int[] mTextureIds = {0};
    private Bitmap mCurrentBitmap;
    private float mCurrentAlpha = 0.0f;
    /**
     * False means the next prepareDraw must upload the bitmap or prepare the tiles. It is cleared
     * by freeResources, onSurfaceCreated and onLoadingFinished.
     */
    private boolean mIsUploaded;
    /**
     * Set by the drawer listener when loading finishes. It gates both tile drawing and the tile
     * preparation in prepareDraw.
     */
    private boolean mAreAllTilesLoaded;

    protected float[] mCamera;
    protected float[] mView;
    private float[] mModelMatrix;
    protected float[] mProjectionMatrix;
    private float[] mMVPMatrix;

    private Program mTileProgram;
    private Program mRenderProgram;
    private SphereDrawer mDrawer;
    protected SphericalPositionProvider mPositionProvider;

    private int mWidth;
    private int mHeight;
    /**
     * Declared volatile because pause and resume write it while onDrawFrame reads it.
     */
    protected volatile boolean mIsPaused;
    private final List<SensorController> mSensorList;
    private RendererListener mListener;

    /**
     * Guarded by this: add, remove, clear and doAnimation are all synchronized, so iteration never
     * overlaps a change to the set.
     */
    private HashSet<CameraAnimator> mAnimationList = new HashSet<>();
    private final boolean mUseFpsLimiter;
    private final boolean mUseEnterAnimation;
    private final int mTargetFrameTime;
    /**
     * Stays 0 until the first limited frame, so the first frame never sleeps.
     */
    private long mLastDrawFinishTime;

    //for FPS
    private int mFrameCount;
    /**
     * nanoTime at the start of the current one-second FPS window; 0 before the first measurement.
     */
    private long mFrameCountingStart;

    /**
     * Stays 0 until the first computeAlpha call after construction or resume starts the fade.
     */
    private long mAnimStartTime;

    private static final float SPHERE_RADIUS = 1.0f;

    /**
     * Clears mIsUploaded so the next prepareDraw uploads again. The texture is deleted only when
     * an id is held, and the id is reset to 0 so it is never deleted twice.
     */
    protected void freeResources() {
        mIsUploaded = false;
        if (mTextureIds[0] > 0) {
            GLES20.glDeleteTextures(1, mTextureIds, 0);
            mTextureIds[0] = 0;
        }
    }

    /**
     * Runs without the frame limiter and without the enter fade.
     */
    public PanoramaRenderer(GestureHandlerView view, SphericalRenderInfo renderInfo) {
        this(view, renderInfo, MAX_FPS, false);
    }

    public PanoramaRenderer(GestureHandlerView view,
                            SphericalRenderInfo renderInfo, boolean useVrTransition) {
        this(view, renderInfo, MAX_FPS, useVrTransition);
    }

    public PanoramaRenderer(GestureHandlerView view, SphericalRenderInfo renderInfo,
                            int maxFps,
                            boolean useEnterAnimation) {

        mCamera = new float[16];
        mView = new float[16];
        mModelMatrix = new float[16];
        mProjectionMatrix = new float[16];
        mMVPMatrix = new float[16];

        mGLSurfaceView = view;

        mTileProgram = new TileProgram();
        mRenderProgram = new DefaultProgram();

        mPositionProvider = renderInfo.getPositionProvider();
        mSensorList = renderInfo.getSensorControllers();

        // Example: maxFps 30 turns the limiter on with a target of (int)(1000/30) = 33 ms. A
        // maxFps of 62 or more leaves the limiter off.
        mUseFpsLimiter = maxFps < MAX_FPS;
        mTargetFrameTime = mUseFpsLimiter ? ((int) (1000d / maxFps)) : MAX_DRAWING_TIME;
        mUseEnterAnimation = useEnterAnimation;

        // The drawer shares the position provider and the tile program, and reports loading
        // through mDrawerListener.
        mDrawer = new SphereDrawer(mPositionProvider, mTileProgram, SPHERE_RADIUS, mDrawerListener);
    }

    @Override
    public void setListener(RendererListener listener) {
        mListener = listener;
    }

    /**
     * prepareDraw must run first because it sets mCamera, which the view matrix below copies.
     */
    public void onDrawFrame(GL10 gl) {

        boolean isNeedDraw = prepareDraw();

        VirtualCamera camera = mPositionProvider.getCamera();

        /**
         * View Matrix
         * Set the camera position (View matrix)
         * This matrix can be said to represent the camera position.
         * NOTE: In OpenGL 1, a ModelView matrix is used, which is a combination of a model
         * and view matrix. In OpenGL 2, we can keep track of these matrices separately if we choose.
         */
        Matrix.setIdentityM(mView, 0);
        // Identity times mCamera, so mView becomes a copy of the look-at matrix.
        Matrix.multiplyMM(mView, 0, mView, 0, mCamera, 0);
        /**
         * Projection Matrix
         * A projection matrix is used to project the three dimensional scene onto the
         * two dimensional screen. It is rebuilt every frame from the camera's field of view
         * and the current surface size.
         */
        float vFOV = camera.getFov();
        // half of the field of view, in radians
        float near = (float) Math.tan(vFOV * 0.008726646259971648) * Z_NEAR;

        // The FOV spans the shorter side of the surface, and the longer side is scaled by the
        // aspect ratio. Example: FOV 90 gives near = tan(45°) × 0.1 = 0.1. On a 1080x1920 surface
        // the horizontal half-extent is then 1080/1920 × 0.1 = 0.05625.
        if (mWidth < mHeight) {
            float aspectRatio = (float) mWidth / mHeight * near;
            Matrix.frustumM(mProjectionMatrix, 0, -aspectRatio, aspectRatio, -near, near, Z_NEAR, Z_FAR);
        } else {
            float aspectRatio = (float) mHeight / mWidth * near;
            Matrix.frustumM(mProjectionMatrix, 0, -near, near, -aspectRatio, aspectRatio, Z_NEAR, Z_FAR);
        }

        drawInternal();

        // The next frame is requested only while not paused and while the position provider
        // reports more motion. Otherwise drawing waits for an outside requestRender.
        if (!mIsPaused && isNeedDraw) {
            mGLSurfaceView.requestRender();
        }

        // Sleeps on the GL thread, so it caps the frame rate at the cost of blocking that thread.
        if (mUseFpsLimiter) {
            delayRender();
        }

        if (LOG_FPS) {
            outputFps();
        }
    }

    /**
     * The first call after resume records the start time and returns 0. Later calls ramp linearly:
     * 250 ms in gives 0.5, and from 500 ms the value is capped at 1. Without the enter animation
     * the value is always 1.
     */
    protected float computeAlpha() {
        if (!mUseEnterAnimation) {
            mCurrentAlpha = 1.0f;
        } else if (mAnimStartTime == 0) {
            // start time of entering animation
            mAnimStartTime = SystemClock.uptimeMillis();
            mCurrentAlpha = 0f;
        } else if (mCurrentAlpha < 1f) {
            mCurrentAlpha = 1f * (SystemClock.uptimeMillis() - mAnimStartTime) / ALPHA_ANIM_TIME;
        }
        if (mCurrentAlpha > 1f) mCurrentAlpha = 1f;
        return mCurrentAlpha;
    }

    /**
     * Keeps frames at least mTargetFrameTime apart. With a target of 33 ms, a last finish at 1000
     * and now at 1020, it sleeps 13 ms.
     */
    private void delayRender() {
        long now = SystemClock.uptimeMillis();
        if (mLastDrawFinishTime != 0) {
            long delayTime = mLastDrawFinishTime + mTargetFrameTime - now;
            if (delayTime > 0) {
                SystemClock.sleep(delayTime);
            }
        }
        mLastDrawFinishTime = SystemClock.uptimeMillis();
    }

    /**
     * rotateM post-multiplies, so the translation to camera z is applied after the pitch, yaw and
     * roll rotations. Changing the order changes the view.
     */
    protected void drawInternal() {
        VirtualCamera camera = mPositionProvider.getCamera();

        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.translateM(mModelMatrix, 0, 0.0f, 0.0f, camera.getZ());
        /**
         * Rotate the Model Matrix to the camera angles.
         * View Matrix is fixed value but Model should be rotated.
         */
        Matrix.rotateM(mModelMatrix, 0, camera.getPitch(), 1f, 0f, 0f);
        // Yaw turns around the y axis, after pitch around x and before roll around z.
        Matrix.rotateM(mModelMatrix, 0, camera.getYaw(), 0f, 1f, 0f);
        Matrix.rotateM(mModelMatrix, 0, camera.getRoll(), 0f, 0f, 1f);

        /**
         * Create model-view-projection matrix
         * MVPMatrix = Projection * View * Model
         */
        Matrix.multiplyMM(mMVPMatrix, 0, mView, 0, mModelMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);

        /**
         * Draw the sphere with simple textured image.
         * It would be seen through until high resolution tiles are fully loaded.
         */
        drawSphere();

        /**
         * Draw high resolution tiles image.
         * After tiles are fully loaded, it will cover the sphere textured image.
         */
        drawTiles();
    }

    /**
     * Returns whether another frame should be rendered.
     */
    protected boolean prepareDraw() {
        // The plain bitmap is uploaded once and not while paused. Because this step sets
        // mIsUploaded, the tile preparation below is skipped in the same frame.
        if (!mIsPaused && mCurrentBitmap != null && !mIsUploaded) {
            mIsUploaded = true;
            mTextureIds[0] = GLHelper.createTexture(mCurrentBitmap);
            Log.d(TAG, "New texture uploaded. : " + mTextureIds[0]);
        }
        // After onLoadingFinished clears mIsUploaded, the drawer prepares its tiles once, here on
        // the GL thread.
        if (!mIsPaused && mAreAllTilesLoaded && !mIsUploaded) {
            Log.d(TAG, "Reload images");
            mIsUploaded = true;
            mDrawer.prepareToDraw();
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        /**
         * Camera is placed just off the origin, at (0, 0, 0.01), looking at the origin.
         * It is represented according to the right hand coordinate system.
         */
        Matrix.setLookAtM(mCamera, 0, 0.0f, 0.0f, 0.01f, 0.0f, 0f, 0f, 0f, 1.0f, 0.0f);

        /**
         * Apply Animation
         */
        long now = SystemClock.uptimeMillis();
        // The animator result is ignored; only updatePosition decides whether another frame is
        // requested.
        doAnimation(now);
        return mPositionProvider.updatePosition(now);
    }

    /**
     * Applies only the first not-yet-applied animator, one per frame. HashSet order is not
     * insertion order, so with several pending animators the order is unspecified.
     */
    private synchronized boolean doAnimation(long now) {
        for (CameraAnimator animator : mAnimationList) {
            if (!animator.hasApplied()) {
                animator.applyPosition(mPositionProvider, now);
                return true;
            }
        }
        return false;
    }

    @Override
    public void resume() {
        // Resetting the start time makes the enter fade replay after each resume.
        mAnimStartTime = 0;
        synchronized (mSensorList) {
            for (SensorController sensorController : mSensorList) {
                sensorController.startListening();
            }
        }
        mDrawer.resume();
        // The flag is cleared only after the sensors and drawer are resumed.
        mIsPaused = false;
        Log.d(TAG, "Renderer resumed.");
    }

    @Override
    public void pause() {
        Log.d(TAG, "Renderer paused.");
        // Set first so that onDrawFrame stops uploading and stops requesting renders.
        mIsPaused = true;
        freeResources();
        synchronized (mSensorList) {
            for (SensorController sensorController : mSensorList) {
                sensorController.stopListening();
            }
        }
        mDrawer.pause();
    }

    @Override
    public void destroy() {
        // Recycles the bitmap and clears the field. The GL texture is released separately by
        // freeResources.
        mDrawer.destroy();
        if (mCurrentBitmap != null) {
            mCurrentBitmap.recycle();
            mCurrentBitmap = null;
        }
    }

    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        Log.d(TAG, "onSurfaceChanged : " + width + "x" + height );
        // Stored for the aspect-ratio calculation in onDrawFrame.
        mWidth = width;
        mHeight = height;

        // Set the OpenGL viewport to the same size as the surface.
        GLES20.glViewport(0, 0, width, height);
    }

    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {

        Log.d(TAG, "onSurfaceCreated");

        mDrawer.setGl(gl10);

        // Set the background clear color to black.
        GLES20.glClearColor(0f, 0f, 0f, 1.0f);

        // Both programs are built for this context. drawSphere calls useProgram every frame, so
        // which program is left active here does not matter.
        GLES20.glUseProgram(mTileProgram.createProgram());
        GLES20.glUseProgram(mRenderProgram.createProgram());

        // A new surface means a new GL context, so the bitmap texture must be uploaded again.
        mIsUploaded = false;

        mSphere = new Sphere(72, 72, SPHERE_RADIUS, 1.0f, false, false, true);
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        // Frees the old texture and clears mIsUploaded so the new bitmap is uploaded on the next
        // frame. Passing null to the drawer drops any VR image.
        freeResources();
        mCurrentBitmap = bitmap;

        mDrawer.setVrImage(null);
        // initial camera yaw for a plain bitmap
        mPositionProvider.getCamera().setYaw(270);
        // Wakes the view, since continuous rendering may have stopped.
        mGLSurfaceView.requestRender();
    }

    @Override
    public void setVrImage(VrImage vrImage) {
        // With no bitmap, drawSphere draws nothing. Tiles appear only after the drawer reports
        // that loading has finished.
        mCurrentBitmap = null;
        freeResources();

        mDrawer.setVrImage(vrImage);
        mAreAllTilesLoaded = false;
        mDrawer.load();
        if (null != vrImage) {
            float fov = (float) vrImage.getPhotoSphereMetaData().initialHorizontalFOVDegrees;
            // Only a positive FOV from the metadata is used; 0 or below keeps the current setting.
            if (Float.compare(fov, 0) > 0) setInitialFov(fov);
        }
    }

    private void setInitialFov(float horizontalFov) {
        Log.d(TAG, "setInitialFov, fov:" + horizontalFov);
        mPositionProvider.setPreferredDistance(horizontalFov);
    }

    @Override
    public synchronized void addAnimator(CameraAnimator animation) {
        mAnimationList.add(animation);
    }

    @Override
    public synchronized void removeAnimator(CameraAnimator animation) {
        mAnimationList.remove(animation);
    }

    public synchronized void clearAnimation() {
        mAnimationList.clear();
    }


    /**
     * Logs the average over each window of just over one second. Example: 55 frames in 1.1 s logs
     * 50 fps.
     */
    private void outputFps() {
        long now = System.nanoTime();
        if (mFrameCountingStart == 0) {
            mFrameCountingStart = now;
        } else if ((now - mFrameCountingStart) > 1000000000) {
            double fps = ((double) mFrameCount * 1000000000) / ((double) (now - mFrameCountingStart));
            Log.d(TAG, "fps: " + fps);
            mFrameCountingStart = now;
            mFrameCount = 0;
        }
        mFrameCount++;
    }

    @Override
    public void triggerEvent(Event type, float x, float y) {
        // Other event types are ignored, and x and y are not used here.
        switch (type) {
            case TOGGLE_MEDIA:
                mDrawer.toggleMediaPlaying();
                break;
            case MEDIA_ON:
                mDrawer.mediaPlay();
                break;
            case MEDIA_OFF:
                mDrawer.mediaStop();
                break;
        }
    }

    /**
     * Drawn after the sphere so that loaded tiles cover the low-resolution bitmap.
     */
    private void drawTiles() {
        if (mAreAllTilesLoaded) {
            mDrawer.setAlpha(computeAlpha());
            mDrawer.setMvpMatrix(mMVPMatrix);
            mDrawer.draw();
        }
    }

    private void drawSphere() {
        if (mCurrentBitmap != null) {
            mRenderProgram.useProgram();
            VertexShader vs = mRenderProgram.getVertexShader();
            FragmentShader fs = mRenderProgram.getFragmentShader();

            // Without an uploaded texture, the sphere is drawn in solid white through the color
            // uniform, with no texture-coordinate attribute.
            final boolean needSetTexture = mTextureIds[0] > 0;

            if (needSetTexture) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureIds[0]);

                // Set the sampler texture unit to our texture, which GL_TEXTURE0
                GLES20.glUniform1i(fs.getTextureSamplerHandle(), 0);

                // Set flag and alpha
                GLES20.glUniform1i(fs.getTextureFlagUniformHandle(), 1);
                GLES20.glUniform1f(fs.getAlphaUniformHandle(), computeAlpha());
            } else {
                GLES20.glUniform4f(fs.getColorUniformHandle(), 1.0f, 1.0f, 1.0f, 1.0f);
            }

            GLES20.glUniformMatrix4fv(vs.getUniformMVP(), 1, false, mMVPMatrix, 0);

            // Draw; -1 marks an unused attribute
            mSphere.draw(
                    vs.getAttrPosition(),
                    -1,
                    -1,
                    needSetTexture ? vs.getAttrTextCoord() : -1,
                    mTextureIds[0]
            );
        }
    }

    private SphereDrawer.Listener mDrawerListener = new SphereDrawer.Listener() {
        @Override
        public void onLoadingStarted() {
            RendererListener listener = mListener;
            if (listener != null) listener.onLoadingStarted();
        }

        @Override
        public void onLoadingFinished(boolean allLoaded) {
            // Marks the tiles as loaded and clears mIsUploaded so the next frame runs
            // prepareToDraw.
            mAreAllTilesLoaded = true;
            mIsUploaded = false;
            mGLSurfaceView.requestRender();

            RendererListener listener = mListener;
            // The outer listener hears of completion only when everything loaded. A partial load
            // still shows its tiles.
            if (listener != null && allLoaded) {
                listener.onLoadingFinished();
            }
        }

        @Override
        public void onMediaLoaded(int numAudio, int numVideo) {
            RendererListener listener = mListener;
            if (listener != null) listener.onMediaLoaded(numAudio, numVideo);

        }
    };
}
