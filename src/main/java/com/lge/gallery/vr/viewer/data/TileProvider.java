/*
 * The contract between an image source and the renderer: callers read the grid size, then ask for
 * each tile by column and row within 0 to count - 1.
 */
package com.lge.gallery.vr.viewer.data;

/**
 * Cuts a panorama into square tiles. One tile covers getTileSize() × getCurrentTileLevel() pixels
 * of the full image; tile row 0 is the top of the image, and the last column and row may be
 * partial.
 */
public interface TileProvider {

    int getTileSize();

    int getWidthTileCount();

    int getHeightTileCount();

    /**
     * Returns the tile at column x and row y, or null when it cannot be decoded.
     */
    Tile getTile(int x, int y);

    /**
     * The sample size the tiles are decoded at.
     */
    int getCurrentTileLevel();
}
