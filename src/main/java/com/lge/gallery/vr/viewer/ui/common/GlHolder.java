/*
 * Wraps a GL10 so that textures can record which GL surface they were uploaded for; TiledTexture
 * compares holders by identity.
 */
package com.lge.gallery.vr.viewer.ui.common;

import javax.microedition.khronos.opengles.GL10;

public class GlHolder {
    public final GL10 gl10;

    public GlHolder(GL10 gl10) {
        this.gl10 = gl10;
    }
}
