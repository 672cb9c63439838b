/*
 * Hosts a tree of GL views on a GLSurfaceView and is also its renderer. The GL thread lays out and
 * renders the content pane in onDrawFrame, while the UI thread sends touch and hover events into
 * the same tree. Both sides take mRenderLock, so event dispatch, idle listeners and frame drawing
 * never run on the tree at the same time. Rendering happens on demand: requestRender sets a flag
 * that each frame clears at its start, layout waits for the next frame through FLAG_NEED_LAYOUT,
 * and queued idle listeners run one per GL-thread event between frames.
 */
package com.lge.gallery.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.lge.gallery.anim.CanvasAnimation;
import com.lge.gallery.common.Utils;
import com.lge.gallery.gl.BasicTexture;
import com.lge.gallery.gl.GLCanvas;
import com.lge.gallery.util.GalleryUtils;
import com.lge.gallery.util.LGSmoothingTouch;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Root class for the OpenGL rendering code.
 */
public class GLRootView extends GLSurfaceView implements GLSurfaceView.Renderer,
        com.lge.gallery.ui.GLRoot {

    private static final String TAG = "GLRootView";
    private static final boolean DEBUG_DRAWING_STAT = false;

    /**
     * Recreated in onSurfaceCreated for each new GL context; null until the first surface exists,
     * which IdleRunner.enable checks.
     */
    private GLCanvasImpl mCanvas;

    private int mFrameCount = 0;
    private long mFrameCountingStart = 0;
    private DisplayMetrics mDisplayMetrics;
    private GL11 mGL;
    private int mInvalidateColor = 0;

    /**
     * Bits of mFlags. The constructor sets FLAG_INITIALIZED; FLAG_NEED_LAYOUT starts set so the
     * first frame lays out the content pane.
     */
    private static final int FLAG_INITIALIZED = 1;
    private static final int FLAG_NEED_LAYOUT = 2;

    private int mFlags = FLAG_NEED_LAYOUT;
    /**
     * Set by requestRender and cleared by onDrawFrameLocked; volatile because the UI thread writes
     * it and the GL thread reads it. While it is true, further requestRender calls skip the
     * superclass call.
     */
    private volatile boolean mRenderRequested = false;

    private Rect mClipRect = new Rect();
    /**
     * Number of upcoming frames that still apply mClipRect as the scissor box.
     */
    private int mClipRetryCount = 0;

    private GLView mContentView;

    // Drawing statistics
    private static final boolean DEBUG_INVALIDATE = DEBUG_DRAWING_STAT;
    /**
     * Minimum gap in milliseconds between accepted invalidate calls, about 30 per second.
     */
    private static final long MIN_REFRESH_INTERVAL = 33;


    /**
     * Wall-clock time of the last invalidate that reached the superclass.
     */
    private long mPrevTime;

    private boolean mIsTouchExplorationEnabled;
    /**
     * Position of the last HOVER_EXIT seen while hovering; while mInHoverState holds,
     * dispatchTouchEvent moves touch events there.
     */
    private int mHoverX;
    private int mHoverY;

    /**
     * Created on the thread that constructs the view, so deferred invalidate calls arrive on that
     * thread's looper; message 0 is the only one used.
     */
    private Handler mRefreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            GLRootView.this.invalidate();
        }
    };

    private static boolean sDebugFps = false;
    private final GalleryEGLConfigChooser mEglConfigChooser = new GalleryEGLConfigChooser();

    private final ArrayList<CanvasAnimation> mAnimations =
            new ArrayList<CanvasAnimation>();

    private final ArrayDeque<OnGLIdleListener> mIdleListeners =
            new ArrayDeque<OnGLIdleListener>();
    private final IdleRunner mIdleRunner = new IdleRunner();

    // mRenderLock is the lock which needs to be acquired when we perform GL operations. It
    // is mainly held by the GL thread.
    private final ReentrantLock mRenderLock = new ReentrantLock();

    /**
     * True from an ACTION_DOWN the content consumed until ACTION_UP or ACTION_CANCEL; other
     * actions are forwarded only while it holds.
     */
    private boolean mInDownState = false;
    // This is true when a hover event stream occurs, meaning that the previous event was a hover
    // event.
    private boolean mInHoverState = false;

    public GalleryEGLConfigChooser getEGLConfigChooser() {
        return mEglConfigChooser;
    }

    /**
     * Reports whether the chosen EGL config has any stencil bits.
     */
    public boolean hasStencil() {
        return getEGLConfigChooser().getStencilBits() > 0;
    }

    /**
     * Queued animations get their start time at the end of the next drawn frame, and then the
     * queue is emptied.
     */
    public void registerLaunchedAnimation(CanvasAnimation animation) {
        mAnimations.add(animation);
    }

    /**
     * The runner is enabled inside the same monitor as the add, so a listener added between frames
     * is served without waiting for a render.
     */
    public void addOnGLIdleListener(OnGLIdleListener listener) {
        synchronized (mIdleListeners) {
            mIdleListeners.addLast(listener);
            mIdleRunner.enable();
        }
    }

    public void setContentPane(GLView content) {
        if (mContentView == content) return;
        if (mContentView != null) {
            // A gesture that the old pane has only partly received is closed with a synthetic
            // ACTION_CANCEL at (0,0), so it does not wait for an ACTION_UP that the new pane will
            // get.
            if (mInDownState) {
                long now = SystemClock.uptimeMillis();
                MotionEvent cancelEvent = MotionEvent.obtain(
                        now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                mContentView.dispatchTouchEvent(cancelEvent);
                cancelEvent.recycle();
                mInDownState = false;
            }
            mContentView.detachFromRoot();
            BasicTexture.yieldAllTextures();
        }
        mContentView = content;
        if (content != null) {
            content.attachToRoot(this);
            requestLayoutContentPane();
        }
    }

    public GLView getContentPane() {
        return mContentView;
    }

    public void requestRender() {
        // With no content pane nothing would be drawn, so no frame is requested.
        if (mContentView != null) {
            if (!mRenderRequested) {
                mRenderRequested = true;
                super.requestRender();
            }
        }
    }

    public void requestLayoutContentPane() {
        mRenderLock.lock();
        try {
            // Nothing to do with no pane or with a layout already pending. Before the constructor
            // sets FLAG_INITIALIZED, FLAG_NEED_LAYOUT is still set from its initial value, so the
            // first frame lays out anyway.
            if (mContentView == null || (mFlags & FLAG_NEED_LAYOUT) != 0) return;

            if ((mFlags & FLAG_INITIALIZED) == 0) return;

            mFlags |= FLAG_NEED_LAYOUT;
            requestRender();
        } finally {
            mRenderLock.unlock();
        }
    }

    private void layoutContentPane() {
        // The flag is cleared first. A zero width or height skips the layout without setting the
        // flag again, so a later request is needed, such as the one onLayout makes when the bounds
        // change.
        mFlags &= ~FLAG_NEED_LAYOUT;
        int w = getWidth();
        int h = getHeight();

        Log.i(TAG, "layout content pane " + w + "x" + h);
        if (mContentView != null && w != 0 && h != 0) {
            mContentView.layout(0, 0, w, h);
        }
    }

    @Override
    protected void onLayout(
            boolean changed, int left, int top, int right, int bottom) {
        if (changed) requestLayoutContentPane();
    }

    public void onSurfaceCreated(GL10 gl1, EGLConfig config) {
        // Runs on the GL thread for each new EGL context, and a new canvas is built over that
        // context.
        GL11 gl = (GL11) gl1;
        if (mGL != null) {
            Log.i(TAG, "GLObject has changed from " + mGL + " to " + gl);
        }

        mGL = gl;
        mCanvas = new GLCanvasImpl(gl);
        // Textures loaded in an earlier context are gone with it; they load again when drawn.
        BasicTexture.yieldAllTextures();

        // sDebugFps switches to continuous rendering so outputFps measures the real rate;
        // otherwise frames are drawn only on request.
        if (!sDebugFps) {
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
        else {
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
    }

    public void onSurfaceChanged(GL10 gl1, int width, int height) {
        Log.i(TAG, "onSurfaceChanged: " + width + "x" + height
                + ", gl10: " + gl1.toString());
        Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
        GalleryUtils.setRenderThread();
        GL11 gl = (GL11) gl1;

        // The surface must belong to the context seen in onSurfaceCreated, because mCanvas was
        // built on it.
        Utils.assertTrue(mGL == gl);
        mCanvas.setSize(width, height);
        mClipRect.set(0, 0, width, height);
        // The full-surface scissor box is applied on the next two frames.
        mClipRetryCount = 2;
    }

    /**
     * Counts frames and logs the rate once more than one second has passed; e.g. 61 frames over
     * 1.02 s logs about 59.8 fps. The first call only records the start time.
     */
    private void outputFps() {
        long now = System.nanoTime();
        if (mFrameCountingStart == 0) {
            mFrameCountingStart = now;
        } else if ((now - mFrameCountingStart) > 1000000000) {
            double fps = ((double) (mFrameCount) * 1e9) / (now -
                    mFrameCountingStart);
            Log.d(TAG, "fps: " + fps);
            mFrameCountingStart = now;
            mFrameCount = 0;
        }
        ++mFrameCount;
    }

    private long mLastDrawFinishTime;

    private static final int TARGET_FRAME_TIME = 16; // 60FPS

    @Override
    public void onDrawFrame(GL10 gl) {

        // The value returned by LGSmoothingTouch.onDrawFrame becomes the base for the pacing
        // below.
        mLastDrawFinishTime =
                LGSmoothingTouch.onDrawFrame(mLastDrawFinishTime);

        // We put a lock here because we never want two onDrawFrame() running at the same
        // time. (Maybe one from GL scheduling and the other one from looking for more redraw
        // after queueEvent in onDrawFrame returning)
        mRenderLock.lock();
        try {
            onDrawFrameLocked(gl);
        } finally {
            mRenderLock.unlock();
        }

        // Pacing: when the base is set, the thread sleeps until 16 ms after it; e.g. base 1000 and
        // end 1010 sleeps 6 ms, while end 1020 does not sleep.
        long end = SystemClock.uptimeMillis();
        if (mLastDrawFinishTime != 0) {
            long wait = mLastDrawFinishTime + TARGET_FRAME_TIME - end;
            if (wait > 0) SystemClock.sleep(wait);
        }
        // Recorded after any sleep, as the input for the next frame.
        mLastDrawFinishTime = SystemClock.uptimeMillis();
    }

    private void onDrawFrameLocked(GL10 gl) {
        if (sDebugFps) {
            outputFps();
        }

        // release the unbound textures and deleted buffers.
        mCanvas.deleteRecycledResources();

        // reset texture upload limit
        UploadedTexture.resetUploadLimit();

        // Cleared before drawing, so a requestRender made while this frame renders schedules
        // another frame.
        mRenderRequested = false;

        if ((mFlags & FLAG_NEED_LAYOUT) != 0) layoutContentPane();

        // Draw content pane
        if (mClipRetryCount > 0) {
            mClipRetryCount--;
            Rect r = mClipRect;
            gl.glScissor(r.left, r.top, r.width(), r.height());
        }
        mCanvas.setCurrentAnimationTimeMillis(SystemClock.uptimeMillis());
        if (mContentView != null) {
            mContentView.render(mCanvas);
        }

        // Starts first animation from now. Note that first animation must start from now, not
        // from the past, because the first animation might just set up a state which takes
        // effect for only one frame.
        if (!mAnimations.isEmpty()) {
            // Every queued animation gets the same start time, taken after the pane has rendered.
            long now = SystemClock.uptimeMillis();
            int n = mAnimations.size();
            for (int i = 0; i < n; i++) {
                CanvasAnimation anim = mAnimations.get(i);
                if (anim != null) {
                    anim.setStartTime(now);
                }
            }
            mAnimations.clear();
        }

        // When this frame hit the per-frame upload limit, another frame is requested so the
        // remaining uploads continue.
        if (UploadedTexture.uploadLimitReached()) {
            requestRender();
        }

        // Idle listeners held back while a render was pending resume here, once the frame is done.
        synchronized (mIdleListeners) {
            if (!mIdleListeners.isEmpty()) mIdleRunner.enable();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = false;
        // A disabled view consumes nothing.
        if (isEnabled()) {
            LGSmoothingTouch.onTouchEvent(event, this);

            traceMotionEvent(event);

            int action = event.getAction();

            // While a hover stream is active, a touch whose first pointer has id 0 is moved to the
            // last HOVER_EXIT position.
            if (mInHoverState && event.getPointerId(0) == 0) {
                event.setLocation(mHoverX, mHoverY);
            }

            // Normal flow
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                // UP and CANCEL end the stream but are still delivered. Outside a stream, every
                // action except DOWN is dropped and reported as not consumed.
                mInDownState = false;
            } else if (!mInDownState && action != MotionEvent.ACTION_DOWN) {
                return result;
            }

            // Holding the render lock keeps the GL thread from drawing while the tree handles the
            // event.
            GLRootView.this.lockRenderThread();

            try {
                if (mContentView != null
                        && mContentView.dispatchTouchEvent(event)) {
                    result = true;
                }
                // A stream starts only if the content consumed the DOWN.
                if (action == MotionEvent.ACTION_DOWN && result) {
                    mInDownState = true;
                }
            } finally {
                GLRootView.this.unlockRenderThread();
            }

        }
        return result;
    }

    /**
     * Built once and cached; the cast succeeds only when the context is an Activity.
     */
    public DisplayMetrics getDisplayMetrics() {
        if (mDisplayMetrics == null) {
            mDisplayMetrics = new DisplayMetrics();
            ((Activity) this.getContext()).getWindowManager()
                    .getDefaultDisplay().getMetrics(mDisplayMetrics);
        }
        return mDisplayMetrics;
    }

    public GLCanvas getCanvas() {
        return mCanvas;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // With touch exploration on, the default View handling takes the event, which sends hover
        // events through dispatchHoverEvent. Otherwise the content pane gets it directly, and
        // false is returned when there is no pane.
        if (mIsTouchExplorationEnabled) {
            return super.dispatchGenericMotionEvent(event);
        }

        return mContentView != null ?
                mContentView.dispatchMotionEvent(event)
                : false;

    }

    @Override
    public void lockResources() {
        // Resource locking uses the same reentrant render lock, so it nests with lockRenderThread
        // on one thread.
        lockRenderThread();
    }

    @Override
    public void unlockResources() {
        unlockRenderThread();
    }

    @Override
    public void lockRenderThread() {
        mRenderLock.lock();
    }

    @Override
    public void unlockRenderThread() {
        mRenderLock.unlock();
    }

    /**
     * Freezing is not supported here: both freeze and unfreeze do nothing.
     */
    @Override
    public void freeze() {
    }

    @Override
    public void unfreeze() {
    }

    /**
     * No compensation and no rotation are applied: both report 0.
     */
    @Override
    public int getCompensation() {
        return 0;
    }

    @Override
    public int getDisplayRotation() {
        return 0;
    }

    @Override
    public void setLightsOutMode(boolean enabled) {
        setSystemUiVisibility(enabled ? STATUS_BAR_HIDDEN : STATUS_BAR_VISIBLE);
    }

    /**
     * True when any thread holds the render lock, not only the caller.
     */
    public boolean isLocked() {
        return mRenderLock.isLocked();
    }

    /**
     * Runnable queued on the GL thread that serves mIdleListeners one listener per run. mActive is
     * read and written only inside the mIdleListeners monitor, so at most one runner is queued at
     * a time.
     */
    private class IdleRunner implements Runnable {

        // true if the idle runner is in the queue
        private boolean mActive = false;

        @Override
        public void run() {
            OnGLIdleListener listener;
            synchronized (mIdleListeners) {
                // mActive is cleared first, so enable calls from here on may queue a new run.
                mActive = false;
                if (mIdleListeners.isEmpty()) return;
                listener = mIdleListeners.removeFirst();
            }
            // The listener runs under the render lock but outside the monitor, so a slow listener
            // does not block adding listeners.
            mRenderLock.lock();
            boolean keepInQueue;
            try {
                keepInQueue = listener.onGLIdle(mCanvas,
                        mRenderRequested);
            } finally {
                mRenderLock.unlock();
            }
            synchronized (mIdleListeners) {
                // A listener that returns true goes back to the tail, so several listeners take
                // turns. The next run is queued only when no frame is pending; otherwise
                // onDrawFrameLocked re-enables the runner after that frame.
                if (keepInQueue) mIdleListeners.addLast(listener);
                if (!mRenderRequested && !mIdleListeners.isEmpty()) enable();
            }
        }

        /**
         * Does nothing before the first surface exists; the listeners then wait until the first
         * frame enables the runner.
         */
        public void enable() {
            // Who gets the flag can add it to the queue
            if (mActive || mCanvas == null) return;
            mActive = true;
            queueEvent(this);
        }
    }

    public GLView getGLViewByPoint(int x, int y) {
        // Hit-testing runs under the render lock so the GL thread cannot lay out the tree at the
        // same time; the result is null when there is no pane.
        mRenderLock.lock();
        try {
            return mContentView == null? null :
                    mContentView.getGLViewByPoint(x, y);
        } finally {
            mRenderLock.unlock();
        }
    }

    /**
     * Throttles to one accepted call per 33 ms. An early call replaces any pending deferred
     * message with one for the remaining time: e.g. last accepted at 100 and called at 120 posts
     * for 133, and when that message runs the gap is 33 and the call goes through.
     */
    @Override
    public void invalidate() {
        long current = System.currentTimeMillis();

        if (current - mPrevTime < MIN_REFRESH_INTERVAL) {
            long delay = MIN_REFRESH_INTERVAL - (current - mPrevTime);

            mRefreshHandler.removeMessages(0);
            mRefreshHandler.sendEmptyMessageDelayed(0, delay);
        } else {
            mPrevTime = current;
            super.invalidate();
        }
    }

    public GLRootView(Context context) {
        this(context, null);
    }

    public GLRootView(Context context, AttributeSet attrs) {
        // GLSurfaceView requires setEGLConfigChooser before setRenderer. The surface asks for
        // RGB_888 and the background drawable is cleared.
        super(context, attrs);
        mFlags |= FLAG_INITIALIZED;
        setBackgroundDrawable(null);

        setEGLConfigChooser(mEglConfigChooser);
        setRenderer(this);
        getHolder().setFormat(PixelFormat.RGB_888);
    }

    /**
     * Logs actions at verbose level, skipping SCROLL and MOVE.
     */
    private void traceMotionEvent(MotionEvent event) {
        final int action = event.getAction();
        final int mask = MotionEvent.ACTION_MASK;
        final int pointerCount = event.getPointerCount();
        if (action != MotionEvent.ACTION_SCROLL
                && action != MotionEvent.ACTION_MOVE) {
            Log.v(TAG, "[MotionEvent] traceMotionEvent :" + " mask = "
                    + (action & mask) + ", count = " + pointerCount +
                    ", action = " + action);

        }

    }

    private void clearHoverEvent() {
        // Resets the hover state through dispatchHoverEvent with a synthetic CANCEL, which also
        // reaches the content pane.
        long now = SystemClock.uptimeMillis();
        MotionEvent cancelEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        dispatchHoverEvent(cancelEvent);
        cancelEvent.recycle();

    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected boolean dispatchHoverEvent(MotionEvent event) {
        boolean result = false;
        // CANCEL ends the hover stream and is still forwarded. Inside a stream, or on ENTER,
        // events are forwarded except HOVER_EXIT, which only records its position and is reported
        // as consumed. Anything else outside a stream is ignored.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL) {
            mInHoverState = false;
        } else if (mInHoverState || action == MotionEvent.ACTION_HOVER_ENTER) {
            if (action == MotionEvent.ACTION_HOVER_EXIT) {
                mHoverX = (int) event.getX();
                mHoverY = (int) event.getY();
                return true;
            }
        } else {
            return result;
        }

        mRenderLock.lock();
        try {
            if (mContentView != null && mContentView.dispatchHoverEvent(event)) {
                result = true;
            }
            // The stream starts only if the content consumed ENTER; focus and, from Jelly Bean on,
            // accessibility focus then move to this view.
            if (action == MotionEvent.ACTION_HOVER_ENTER && result) {
                mInHoverState = true;
                // Force focus to avoid losing the cursor
                this.requestFocus();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                }
            }
        } finally {
            mRenderLock.unlock();
        }

        return result;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // When this view does not have accessibility focus, any hover stream is ended.
        if (mContentView != null && !info.isAccessibilityFocused()) {
            clearHoverEvent();
        }
    }

    public void onResume() {
        super.onResume();
        // Touch exploration state is read again on each resume; setTouchExplorationState can
        // change it in between.
        mIsTouchExplorationEnabled = TalkBackHelper.isTouchExplorationEnabled(getContext());

    }

    public void onPause() {
        super.onPause();
        // Ending the hover stream on pause keeps a later touch from being moved to a stale hover
        // position.
        clearHoverEvent();
    }

    public void setTouchExplorationState(boolean isEnable) {
        mIsTouchExplorationEnabled = isEnable;

    }

}
