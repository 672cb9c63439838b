package com.lge.gallery.gl;

/**
 * The drawing surface handed to the GL views of a page. Coordinates are in pixels, with the
 * origin at the top left of the GL root view.
 */
public interface GLCanvas {

    /** Draws the texture scaled into the given rectangle. */
    void drawTexture(BasicTexture texture, int x, int y, int width, int height);
}
