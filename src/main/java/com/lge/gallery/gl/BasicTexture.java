/*
 * Base for drawable textures that keeps a weak registry of every instance, so yieldAllTextures()
 * can mark all of them unloaded in one call.
 */
package com.lge.gallery.gl;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A texture: an image of a given size that the canvas can draw. Every live texture is known, so
 * that all of them can give up their GL resources at once when the content pane changes.
 */
public abstract class BasicTexture {

    /**
     * Weak keys mean registration does not keep a texture alive, and collected textures leave the
     * set on their own.
     */
    private static final Set<BasicTexture> sAllTextures =
            Collections.newSetFromMap(new WeakHashMap<BasicTexture, Boolean>());

    protected int mWidth;
    protected int mHeight;
    protected boolean mLoaded;

    protected BasicTexture() {
        // Locked because textures may be built on several threads and a WeakHashMap is not
        // synchronized.
        synchronized (sAllTextures) {
            sAllTextures.add(this);
        }
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /** Gives up the loaded content; it is loaded again when next drawn. */
    public void yield() {
        mLoaded = false;
    }

    /** Drops every loaded texture, for example when the shown page changes. */
    public static void yieldAllTextures() {
        // Iterating under the same lock stops a texture built meanwhile from changing the set
        // during the loop.
        synchronized (sAllTextures) {
            for (BasicTexture texture : sAllTextures) {
                texture.yield();
            }
        }
    }
}
