/*
 * Cuts one in-memory bitmap into tiles on request. The constructor fixes the grid from the bitmap
 * size, and getTile crops the cell at column x, row y, always at sample level 1.
 */
package com.lge.gallery.vr.viewer.data;

import android.graphics.Bitmap;

/**
 * Tiles a bitmap already in memory, for formats the region decoder cannot read. Tiles are
 * RegionalTileProvider.TILE_SIZE squares at level 1, the last row and column partial. A bitmap no
 * larger than one tile gives a single tile, which the sphere stretches over the whole crop. A null
 * bitmap gives no tiles.
 */
public class BitmapTileProvider implements TileProvider {
    private static final int TILE_SIZE = RegionalTileProvider.TILE_SIZE;

    private final Bitmap mBitmap;
    private final int mWidthTileCount;
    private final int mHeightTileCount;

    public BitmapTileProvider(Bitmap bitmap) {
        mBitmap = bitmap;
        // Ceiling division: with a tile size of 512, a width of 1300 gives (1300 + 511) / 512 = 3
        // columns.
        mWidthTileCount = bitmap == null ? 0 : (bitmap.getWidth() + TILE_SIZE - 1) / TILE_SIZE;
        mHeightTileCount = bitmap == null ? 0 : (bitmap.getHeight() + TILE_SIZE - 1) / TILE_SIZE;
    }

    @Override
    public int getTileSize() {
        return TILE_SIZE;
    }

    @Override
    public int getWidthTileCount() {
        return mWidthTileCount;
    }

    @Override
    public int getHeightTileCount() {
        return mHeightTileCount;
    }

    @Override
    public Tile getTile(int x, int y) {
        int left = x * TILE_SIZE;
        int top = y * TILE_SIZE;
        // Clips the last column and row: in that example column 2 starts at 1024 and is 1300 -
        // 1024 = 276 wide.
        int width = Math.min(TILE_SIZE, mBitmap.getWidth() - left);
        int height = Math.min(TILE_SIZE, mBitmap.getHeight() - top);
        // A one-tile grid hands back the bitmap itself rather than a cropped copy.
        Bitmap bitmap = mWidthTileCount == 1 && mHeightTileCount == 1
                ? mBitmap : Bitmap.createBitmap(mBitmap, left, top, width, height);
        return new Tile(bitmap, x, y, width, height, 1);
    }

    @Override
    public int getCurrentTileLevel() {
        return 1;
    }
}
