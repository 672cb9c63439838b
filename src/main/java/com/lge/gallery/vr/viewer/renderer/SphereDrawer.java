/*
 * Draws one VrImage on a sphere through a shared shader Program and relays the image's loading
 * events to a Listener. The caller hands in an image with setVrImage and starts it with load.
 * setGl must come before prepareToDraw and draw, because both pass mGlHolder to the image.
 * setMvpMatrix supplies the matrix that draw uploads each frame. Every image operation is gated by
 * mIsImageSet; most are synchronized, but draw is not.
 */
package com.lge.gallery.vr.viewer.renderer;

import android.opengl.GLES20;
import android.util.Log;

import com.lge.gallery.vr.viewer.data.MediaBundle;
import com.lge.gallery.vr.viewer.data.PlayableMediaBridge;
import com.lge.gallery.vr.viewer.shader.FragmentShader;
import com.lge.gallery.vr.viewer.shader.Program;
import com.lge.gallery.vr.viewer.shader.VertexShader;
import com.lge.gallery.vr.viewer.sight.SphericalPositionProvider;
import com.lge.gallery.vr.viewer.ui.common.GlHolder;
import com.lge.gallery.vr.viewer.ui.common.MediaLoadingListener;
import com.lge.gallery.vr.viewer.ui.common.TiledTextureHelper;
import com.lge.gallery.vr.viewer.ui.common.VrImage;

import javax.microedition.khronos.opengles.GL10;

public class SphereDrawer {
	private static final String TAG = "SphereDrawer";
	private Program mProgram;
	private MediaListener mMediaListener = new MediaListener();
	
	private float[] mMvpMatrix;
	
	/**
	 * True when mImage was last set to a non-null image that has not since been destroyed.
	 */
	private boolean mIsImageSet;
	private VrImage mImage;
	private GlHolder mGlHolder;
	private SphericalPositionProvider mPositionProvider;
	
	private Listener mLoadingListener;
	
	private final float mRadius;
	
	public SphereDrawer(SphericalPositionProvider positionProvider, Program program, float radius,
			Listener loadingListener) {
		mPositionProvider = positionProvider;
		mProgram = program;
		mRadius = radius;
		mLoadingListener = loadingListener;
	}
		
	/**
	 * The old image is detached from the position provider, has its pending load cancelled, and is
	 * paused and destroyed before the new one takes the provider. Passing null only releases the
	 * old image.
	 */
	public synchronized void setVrImage(VrImage image) {
		Log.d(TAG, "setVrImage() : " + image);
		mIsImageSet = image != null;
		if (mImage != null) {
			mImage.setPositionProvider(null);
			mImage.cancelLoad(mMediaListener);
			mImage.pause();
			mImage.destroy();
		}
		
		mImage = image;
		if (mImage != null) {
			mImage.setPositionProvider(mPositionProvider);
		}
	}
	
	/**
	 * A playing bridge gets requestPause and any other gets requestPlay. mediaPlay and mediaStop
	 * below only send a request when it would change the state.
	 */
	public synchronized void toggleMediaPlaying() {
		if (mIsImageSet) {
			PlayableMediaBridge mediaBridge = mImage.getMediaBridge();
			if (mediaBridge.isPlaying()) {
				mediaBridge.requestPause();
			} else {
				mediaBridge.requestPlay();
			}
		}
	}
	
	public synchronized void mediaPlay() {
		if (mIsImageSet) {
			PlayableMediaBridge mediaBridge = mImage.getMediaBridge();
			if (!mediaBridge.isPlaying()) {
				mediaBridge.requestPlay();
			}
		}
	}
	
	public synchronized void mediaStop() {
		if (mIsImageSet) {
			PlayableMediaBridge mediaBridge = mImage.getMediaBridge();
			if (mediaBridge.isPlaying()) {
				mediaBridge.requestPause();
			}
		}
	}
	
	public synchronized void setAlpha(float alpha) {
		if (mIsImageSet) {
			mImage.setAlpha(alpha);
		}
	}
	
	/**
	 * Kept by reference. draw uploads whatever array is held here at that moment as the MVP
	 * uniform.
	 */
	public void setMvpMatrix(float[] mvp) {
		mMvpMatrix = mvp;
	}
	
	public void setGl(GL10 gl) {
		mGlHolder = new GlHolder(gl);
	}
	
	/**
	 * Returns true only when an image is set and its own draw asks for another frame. With no
	 * image, the program is not bound and false is returned.
	 */
	public boolean draw() {
		boolean needNextFrame = false;
		if (mIsImageSet) {
			mProgram.useProgram();
			
			VertexShader vShader = mProgram.getVertexShader();
			FragmentShader fShader = mProgram.getFragmentShader();
			
			//set uniform parameters
			GLES20.glUniformMatrix4fv(vShader.getUniformMVP(), 1, false, mMvpMatrix, 0);
			
			// not synchronized: read the image once
			VrImage image = mImage;
			if (image != null) {
				needNextFrame = image.draw(mGlHolder, vShader, fShader);
			}
		}
		
		return needNextFrame;
	} 

	public synchronized void load() {
		if (mIsImageSet) {
			mImage.load(mMediaListener, mRadius);
		}
	}
	
	public synchronized void prepareToDraw() {
		if (mIsImageSet) {
			mImage.uploadAllTextures(mGlHolder);
		}
	}
	
	public synchronized void pause() {
		if (mIsImageSet) {
			mImage.pause();
		}
	}
	
	public synchronized void resume() {
		if (mIsImageSet) {
			mImage.resume();
		}
	}
	
	/**
	 * Unlike setVrImage, this does not clear the image's position provider. It clears both the
	 * flag and the reference.
	 */
	public synchronized void destroy() {
		if (mIsImageSet) {
			mImage.cancelLoad(mMediaListener);
			mImage.pause();
			mImage.destroy();
			mIsImageSet = false;
			mImage = null;
		}
	}
	
	/**
	 * onTextureLoaded always reports success, and onMediaLoaded reports only when the load
	 * succeeded.
	 */
	private class MediaListener implements MediaLoadingListener {
		@Override
		public void onStarted() {
			Log.d(TAG, "Start creating TileProvider");
			mLoadingListener.onLoadingStarted();
		}

		@Override
		public void onTextureLoaded(TiledTextureHelper textureHelper) {
			Log.d(TAG, "TileProvider loaded. : " + Thread.currentThread().getName());
			mLoadingListener.onLoadingFinished(true);
		}

		@Override
		public void onMediaLoaded(MediaBundle media, boolean success) {
			if (success) {
				int audioCount = 0;
				int videoCount = 0;
				for (int i = 0;
						i < media.length();
						i++) {
					// A track with the video bit counts as video even if it also has audio. For
					// example, kinds [video|audio, audio] give videoCount 1 and audioCount 1. A
					// track with neither bit is not counted.
					int kind = media.getKind(i);
					if ((kind & MediaBundle.HAS_VIDEO) > 0) {
						videoCount++;
					} else if ((kind & MediaBundle.HAS_AUDIO) > 0) {
						audioCount++;
					}
				}
				
				mLoadingListener.onMediaLoaded(audioCount, videoCount);
			}
		}
	}
		
	public interface Listener {
		void onLoadingStarted();
		void onLoadingFinished(boolean success);
		void onMediaLoaded(int audioCount, int videoCount);
	}
}
