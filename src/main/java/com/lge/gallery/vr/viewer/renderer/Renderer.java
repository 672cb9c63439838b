/*
 * Contract for driving a panorama renderer: lifecycle calls, switching between a plain bitmap and
 * a VR image, camera animators, a loading listener and media events.
 */
package com.lge.gallery.vr.viewer.renderer;

import android.graphics.Bitmap;

import com.lge.gallery.vr.viewer.anim.CameraAnimator;
import com.lge.gallery.vr.viewer.ui.common.Event;
import com.lge.gallery.vr.viewer.ui.common.VrImage;

public interface Renderer {

    void resume();

    void pause();

    void destroy();

    void setBitmap(Bitmap bitmap);

    void setVrImage(VrImage image);

    void addAnimator(CameraAnimator animation);

    void removeAnimator(CameraAnimator animation);

    void clearAnimation();

    void setListener(RendererListener listener);

    void triggerEvent(Event type, float x, float y);

}
