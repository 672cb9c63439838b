package com.lge.gallery.vr.viewer.ui.common;

import com.lge.gallery.data.core.parser.common.SphericalMetadata;
import com.lge.gallery.vr.viewer.data.PlayableMediaBridge;
import com.lge.gallery.vr.viewer.shader.FragmentShader;
import com.lge.gallery.vr.viewer.shader.VertexShader;
import com.lge.gallery.vr.viewer.sight.SphericalPositionProvider;

/**
 * Main representation of the photo for VR
 * 
 */
public interface VrImage {

    /**
     * Loads the actual texture.
     * 
     * @param loadingListener listener which will get a completion event.
     * @param radius which is going to be applied
     */
    void load(MediaLoadingListener loadingListener, float radius);

    /**
     * Cancels the loading of textures.
     */
    void cancelLoad(MediaLoadingListener loadingListener);

    /**
     * Sets the provider of spherical position events.
     * 
     * @param positionProvider will provide navigational events and such.
     */
    void setPositionProvider(SphericalPositionProvider positionProvider);

    /**
     * Uploads all texture data if it has not been uploaded.
     * 
     * @param glHolder holds the GL context for uploading.
     */
    void uploadAllTextures(GlHolder glHolder);

    /**
     * This method notifies a reference point which should be used as initial starting position for user to navigate.
     * 
     * @return the vertical start position in spherical coordinates in {@code float} unit.
     */
    float getVerticalStartPos();
    /**
     * TiledTextureHelper negates this value to get the longitude offset of the sphere patches.
     */
    float getHorizontalStartPos();

    /**
     * This is the vertical angular extent in radians. TiledTextureHelper subtracts whole tile
     * angles from it to size the partial first row.
     */
    float getVerticalCircumference();
    /**
     * This is the horizontal angular extent in radians. TiledTextureHelper subtracts whole tile
     * angles from it to size the partial last column.
     */
    float getHorizontalCircumference();

    boolean isFull360();

    /**
     * Draws approriate part of texture(s) on screen.
     * 
     * @param glHolder holds the GL context for rendering.
     * @param vertexShader will be used to compute vertices on screen. Refer {@link VertexShader} for detailed information.
     * @param fragmentShader will be used to compute colors of vertices. Refer {@link FragmentShader} for detailed information.
     */
    boolean draw(GlHolder glHolder, VertexShader vertexShader, FragmentShader fragmentShader);

    /**
     * Frees allocated resources.
     */
    void destroy();

    /**
     * Indicates pause-state transition.
     * <p>
     * Keep connection to the underlying resources and realized GL resources, but it should (i) stop updating things like buffers to resources,
     * and (ii) invoke {@link TiledTextureHelper#unloadAll()} method to free memory and prevent unexpected uploading.
     * </p>
     */
    void pause();

    /**
     * Indicates resume-state transition.
     */
    void resume();

    /**
     * Sets adjusted alpha value.
     * 
     * @param alpha in float unit, ranging from {@code 0.0F} to {@code 1.0F}.
     */
    void setAlpha(float alpha);

    /**
     * @return the semantics provider for playable media
     */
    PlayableMediaBridge getMediaBridge();

    /**
     * This must be non-null when TiledTextureHelper.prepareTiles runs. Its fullPanoWidthPixels
     * converts tile pixels into an angle.
     */
    SphericalMetadata getPhotoSphereMetaData();
}
