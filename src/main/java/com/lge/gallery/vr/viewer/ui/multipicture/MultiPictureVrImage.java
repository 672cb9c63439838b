/*
 * VR image made of a main picture plus the sub-images listed in multi-picture metadata, switched
 * by head yaw. Index 0 is the main picture drawn by the superclass, and index n is mSubImages
 * entry n−1. A RenderingManager over numberOfImages + 1 indexes receives the position provider.
 * draw reads its state to show the current image alone or crossfaded with the next one. Upload,
 * pause, resume and destroy reach the main picture first, then each sub-image.
 */
package com.lge.gallery.vr.viewer.ui.multipicture;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.parser.common.AbstractXmpMetadata;
import com.lge.gallery.data.core.parser.common.MultiPictureMetadata;
import com.lge.gallery.data.core.parser.common.XmpMetadataBundle;
import com.lge.gallery.vr.viewer.shader.FragmentShader;
import com.lge.gallery.vr.viewer.shader.VertexShader;
import com.lge.gallery.vr.viewer.sight.SphericalPositionProvider;
import com.lge.gallery.vr.viewer.ui.common.GlHolder;
import com.lge.gallery.vr.viewer.ui.common.HasExtensionVrImage;
import com.lge.gallery.vr.viewer.ui.common.VrImage;

public class MultiPictureVrImage extends HasExtensionVrImage {

    private int mNumberOfImage;

    private MultiPictureMetadata mMetadata;
    private RenderingManager mRedneringManager;

    /**
     * Opacity above which a fade counts as finished and only the current image is drawn.
     */
    private static final float OPAQUE = 0.95f;

    public MultiPictureVrImage(GalleryApp app, MediaItem item, XmpMetadataBundle xmpData, int maxPixels) {
        super(app, item, xmpData, maxPixels);
        MultiPictureMetadata metadata = xmpData.getMultiPictureMetadata();
        mNumberOfImage = metadata.numberOfImages;

        mMetadata = metadata;
        mRedneringManager = new RenderingManager(mNumberOfImage);
    }

    @Override
    protected AbstractXmpMetadata getMetadata() {
        return mMetadata;
    }

    @Override
    public void uploadAllTextures(GlHolder glHolder) {
        super.uploadAllTextures(glHolder);
        for (VrImage image : mSubImages) {
            image.uploadAllTextures(glHolder);
        }
    }

    @Override
    public void pause() {
        super.pause();
        for (VrImage image : mSubImages) {
            image.pause();
        }
    }

    @Override
    public void resume() {
        super.resume();
        for (VrImage image : mSubImages) {
            image.resume();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        for (VrImage image : mSubImages) {
            image.destroy();
        }
    }

    @Override
    public void setPositionProvider(SphericalPositionProvider positionProvider) {
        // Yaw events go to the rendering manager, which turns them into image indexes.
        mRedneringManager.setPositionProvider(positionProvider);
    }

    @Override
    public boolean draw(GlHolder holder, VertexShader vs, FragmentShader fs) {
        RenderState state = mRedneringManager.getCurrentState();
        int cIndex = state.getCurrentIndex();
        int nIndex = state.getNextIndex();

        final int imageSize = mSubImages.size();
        // Without sub-images only the main picture exists, so index 0 is used.
        if (imageSize == 0) {
            cIndex = 0;
        }

        // A next index past the last sub-image falls back to the current one and resets the
        // manager to it.
        if (nIndex > imageSize) {
            nIndex = cIndex;
            mRedneringManager.setCurrentIndex(nIndex);
        }

        float alpha = state.getCurrentProgress();

        boolean result;
        // While the whole image is faded below 0.95, only the current picture is drawn at that
        // alpha. Otherwise progress p gives the current picture alpha p and the next 1 − p (p =
        // 0.5 draws both at 0.5). Above 0.95 the current one is drawn opaque.
        if (mAlpha < OPAQUE) {
            result = drawInternal(holder, vs, fs, cIndex, mAlpha);
        } else {
            if (alpha > OPAQUE) {
                alpha = 1.0f;
                result = drawInternal(holder, vs, fs, cIndex, alpha);
            } else {
                result = drawInternal(holder, vs, fs, cIndex, alpha);
                // Results are ORed, so draw returns true if either picture's draw did.
                result |= drawInternal(holder, vs, fs, nIndex, 1 - alpha);
            }
        }

        return result;
    }

    private boolean drawInternal(GlHolder holder, VertexShader vs, FragmentShader fs, int index, float alpha) {
        boolean result;
        if (index == 0) {
            setAlpha(alpha);
            result = super.draw(holder, vs, fs);
        } else {
            VrImage image = mSubImages.get(index - 1);
            image.setAlpha(alpha);
            result = image.draw(holder, vs, fs);
        }
        return result;
    }

}
