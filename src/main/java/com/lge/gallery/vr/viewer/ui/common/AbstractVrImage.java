/*
 * Base for a spherical image drawn as tiled GL textures. A subclass supplies the background job
 * that builds a TiledTextureHelper, and this class runs that job on the thread pool, shares it
 * among all waiting listeners and keeps its result for drawing. load(), cancelLoad() and
 * onFutureDone() guard the loader, the listener list and the holder with one lock. draw(),
 * uploadAllTextures() and pause() read the current holder without that lock. The constructor turns
 * the panorama crop in the spherical metadata into angles in radians that place the image on the
 * sphere.
 */
package com.lge.gallery.vr.viewer.ui.common;

import android.opengl.GLES20;

import com.lge.gallery.data.core.parser.common.SphericalMetadata;
import com.lge.gallery.util.Future;
import com.lge.gallery.util.FutureListener;
import com.lge.gallery.util.ThreadPool;
import com.lge.gallery.vr.viewer.data.PlayableMediaBridge;
import com.lge.gallery.vr.viewer.data.PlayableMediaBridgeStub;
import com.lge.gallery.vr.viewer.shader.FragmentShader;
import com.lge.gallery.vr.viewer.shader.VertexShader;
import com.lge.gallery.vr.viewer.sight.SphericalPositionProvider;

import java.util.ArrayList;

public abstract class AbstractVrImage implements FutureListener<TiledTextureHelper>, VrImage {
    /**
     * The single running texture job. It is null before the first load and after cancellation, and
     * it stays set once the job finishes, so later loads take the ready branch and submit nothing
     * new.
     */
    private Future<TiledTextureHelper> mLoader;
    private final SphericalMetadata mMetaData;
    private final ThreadPool mThreadPool;
    private ArrayList<MediaLoadingListener> mListenerList = new ArrayList<MediaLoadingListener>();
    protected boolean mIsDestroyed;
    protected boolean mIsPaused;
    protected float mAlpha;
    protected final int mMaxPixels;
    final private Object mTileLoaderLock = new Object();

    private float mHorizontalCircumference;
    private float mVerticalCircumference;
    private float mHorizontalStartPos;
    private float mVerticalStartPos;
    /**
     * Starts as an empty helper so draw() and pause() have something to read before a load
     * finishes, and is replaced by the job's result.
     */
    private TiledTextureHelper mTiledTextureHolder = new TiledTextureHelper();
    /**
     * Default bridge for images without playable media; HasExtensionVrImage overrides
     * getMediaBridge() to return its own player.
     */
    protected final PlayableMediaBridge mMediaBridge = new PlayableMediaBridgeStub();

    public AbstractVrImage(ThreadPool threadPool, SphericalMetadata metaData, int max) {
        mMetaData = metaData;
        mThreadPool = threadPool;
        mMaxPixels = max;

        // The cropped width's share of the full panorama times 2π gives the horizontal span, and
        // the height share times π gives the vertical span. For a 4000x2000 panorama cropped to
        // 2000x1000 at left 1000 and top 500, the spans are π and π/2 and the start angles are π/2
        // and π/4.
        mHorizontalCircumference =
                (float) (metaData.croppedAreaImageWidthPixels / (double) metaData.fullPanoWidthPixels
                    * Math.PI * 2D);
        mVerticalCircumference =
                (float) (metaData.croppedAreaImageHeightPixels / (double) metaData.fullPanoHeightPixels
                    * Math.PI);
        mHorizontalStartPos =
                (float) (metaData.croppedAreaLeft / (double) metaData.fullPanoWidthPixels * Math.PI * 2D);
        mVerticalStartPos = (float) (metaData.croppedAreaTop / (double) metaData.fullPanoHeightPixels
                * Math.PI);
    }

    public void load(MediaLoadingListener listener, float radius) {
        synchronized (mTileLoaderLock) {
            // A finished texture set is handed over at once, with no onStarted() call and no
            // queuing.
            if (mTiledTextureHolder.isReady()) {
                if (listener != null) {
                    listener.onTextureLoaded(mTiledTextureHolder);
                }
            } else {
                if (listener != null) {
                    listener.onStarted();
                }

                // Only one job runs however many listeners call in, and later callers just join
                // the list. A null listener still starts the job but is not queued, so
                // cancelLoad() returns early while the list stays empty.
                if (mLoader == null) {
                    mLoader = mThreadPool.submit(createTiledTextureLoader(radius), this);
                }

                if (listener != null) {
                    mListenerList.add(listener);
                }
            }
        }
    }
    
    /**
     * The shared loader is cancelled and dropped when its last waiting listener is removed, so a
     * later load() submits a new one. A listener that is not in the list changes nothing.
     */
    public void cancelLoad(MediaLoadingListener listener) {
        synchronized (mTileLoaderLock) {
            int size = mListenerList.size();
            if (size == 0) {
                return;
            }

            if (mListenerList.contains(listener)) {
                mListenerList.remove(listener);
            }

            if (mListenerList.size() == 0) {
                if (mLoader != null) {
                    mLoader.cancel();
                    mLoader = null;
                }
            }
        }
    }

    /**
     * Runs under the same lock as load(). A concurrent load() therefore either sees the ready
     * holder or is in the list notified here. Clearing the list afterwards means each listener is
     * notified once. A cancelled loader, no longer mLoader, is ignored.
     */
    public void onFutureDone(Future<TiledTextureHelper> future) {
        synchronized (mTileLoaderLock) {
            if (future != mLoader) {
                return;
            }
            TiledTextureHelper result = future.get();
            mTiledTextureHolder = result;

            for (MediaLoadingListener listener : mListenerList) {
                listener.onTextureLoaded(result);
            }
            mListenerList.clear();
        }
    }

    protected abstract ThreadPool.Job<TiledTextureHelper> createTiledTextureLoader(float radius);

    public boolean draw(GlHolder canvasRef, VertexShader vertexShader,
            FragmentShader fragShader) {

        // Blends with the current mAlpha so the whole image can fade in or out.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUniform1f(fragShader.getAlphaUniformHandle(), mAlpha);

        final TiledTextureHelper texutreHolder = mTiledTextureHolder;
        final int count = texutreHolder.countTextures();
        // The loop stops mid-frame once the image is paused. Tiles not yet uploaded for this
        // GlHolder are skipped, so a partly uploaded set draws only what it has.
        for (int i = 0; i < count && mIsPaused == false; i++) {
            final TiledTexture texture = texutreHolder.getTexture(i);
            if (texture != null) {
                if (!texture.isLoaded(canvasRef)) {
                    continue;
                }
                texture.draw(vertexShader.getAttrPosition(), vertexShader.getAttrTextCoord(),
                        texture.getTextureId(), fragShader.getTextureSamplerHandle(),
                        fragShader.getTextureFlagUniformHandle());
            }
        }
        return true;
    }

    /**
     * Pairs with pause(), which releases every texture; after resume() the image draws nothing
     * until this uploads the textures again on the GL side.
     */
    public void uploadAllTextures(GlHolder canvasRef) {
        final TiledTextureHelper texutreHolder = mTiledTextureHolder;
        texutreHolder.uploadAll(canvasRef);
    }

    public PlayableMediaBridge getMediaBridge() {
        return mMediaBridge;
    }

    public void resume() {
        // Only clears the flag; the textures that pause() released come back through
        // uploadAllTextures().
        mIsPaused = false;
    }

    public void pause() {
        mIsPaused = true;
        final TiledTextureHelper texutreHolder = mTiledTextureHolder;
        texutreHolder.unloadAll();
    }

    public void destroy() {
        mIsDestroyed = true;
    }

    public SphericalMetadata getPhotoSphereMetaData() {
        return mMetaData;
    }

    public float getHorizontalCircumference() {
        return mHorizontalCircumference;
    }

    public float getVerticalCircumference() {
        return mVerticalCircumference;
    }

    public float getHorizontalStartPos() {
        return mHorizontalStartPos;
    }

    public float getVerticalStartPos() {
        return mVerticalStartPos;
    }

    /**
     * True when the crop equals the full panorama in both directions, which makes the spans
     * exactly 2π and π.
     */
    public boolean isFull360() {
        return mMetaData.fullPanoWidthPixels == mMetaData.croppedAreaImageWidthPixels
                && mMetaData.fullPanoHeightPixels == mMetaData.croppedAreaImageHeightPixels;
    }

    public void setPositionProvider(SphericalPositionProvider photoSpherePositionProvider) {
    }

    @Override
    public void setAlpha(float a) {
        mAlpha = a;
    }
}
