/*
 * Lazily creates one shared holder of the thumbnail tile sizes and of a BitmapPool of tile
 * bitmaps, sized from ThumbnailUtil at first use.
 */
package com.lge.gallery.ui;

import com.lge.gallery.data.util.BitmapPool;
import com.lge.gallery.util.ThumbnailUtil;

public class GlobalTilePoolManager {

    private static final int BITMAP_POOL_SIZE_LARGE = 64;
    private static final int BITMAP_POOL_SIZE_SMALL = 32;

    private static final int TILE_BORDER = ThumbnailUtil.getTileBorder();

    private int mTileContentSize;
    private int mTileBitmapSize;

    private BitmapPool mTilePool;

    private static GlobalTilePoolManager sInstance = null;

    private GlobalTilePoolManager() {
        mTileContentSize = ThumbnailUtil.getTileSize();
        // Each tile bitmap adds the border on both sides; e.g. content 254 with border 1 gives
        // 256. The pool size is 64 for the small tile size and 32 for any other size.
        mTileBitmapSize = mTileContentSize + TILE_BORDER * 2;

        mTilePool = new BitmapPool(
                mTileBitmapSize, mTileBitmapSize,
                mTileContentSize == ThumbnailUtil.TILE_SIZE_SMALL ? BITMAP_POOL_SIZE_LARGE : BITMAP_POOL_SIZE_SMALL);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized GlobalTilePoolManager getInstance() {
        if (sInstance == null) {
            sInstance = new GlobalTilePoolManager();
        }
        return sInstance;
    }

    public int getContentSize() {
        return mTileContentSize;
    }

    public int getTileBitmapSize() {
        return mTileBitmapSize;
    }

    public int getTileBorderSize() {
        return TILE_BORDER;
    }

    public BitmapPool getTilePool() {
        return mTilePool;
    }
}
