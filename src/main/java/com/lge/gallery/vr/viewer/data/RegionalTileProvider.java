/*
 * Splits a large image into square tiles decoded on demand through a region decoder. All tiles use
 * one sample size, chosen so the downsampled image fits the pixel budget. The constructor derives
 * the tile counts once. getTile maps a tile index to a rectangle in the original image and decodes
 * it.
 */
package com.lge.gallery.vr.viewer.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import com.lge.gallery.decoder.GalleryRegionDecoder;
import com.lge.gallery.vr.viewer.util.PanoramaViewerUtils;

public class RegionalTileProvider implements TileProvider {

    private static final String TAG = "RegionalTileProvider";

    private static final boolean IS_OVER_NOS = Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
    /**
     * Tiles are 2048 pixels on platform versions above M and 1024 otherwise.
     */
    public static final int TILE_SIZE = IS_OVER_NOS ? 2048 : 1024;

    private GalleryRegionDecoder mRegionDecoder;
    private final int mOriginalWidth;
    private final int mOriginalHeight;
    private final int mSampleSize;
    private final int mImageWidth;
    private final int mImageHeight;
    private final int mWidthTileCount;
    private final int mHeightTileCount;

    public RegionalTileProvider(GalleryRegionDecoder regionDecoder, int maxTextureSize) {
        mRegionDecoder = regionDecoder;
        mOriginalWidth = mRegionDecoder.getWidth();
        mOriginalHeight = mRegionDecoder.getHeight();

        mSampleSize = PanoramaViewerUtils.computeSampleSizeWithPixels(mOriginalWidth,
                mOriginalHeight, maxTextureSize);
        mImageWidth = mOriginalWidth / mSampleSize;
        mImageHeight = mOriginalHeight / mSampleSize;
        // If an 8000x4000 image gets sample size 2, it becomes 4000x2000, which gives 2 by 1 tiles
        // of 2048.
        mWidthTileCount = (int) Math.ceil((double) mImageWidth / TILE_SIZE);
        mHeightTileCount = (int) Math.ceil((double) mImageHeight / TILE_SIZE);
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
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferQualityOverSpeed = true;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inSampleSize = mSampleSize;
        // Decoding can fail, in which case a warning is logged and null is returned, so callers
        // must handle a null tile.
        Bitmap b = mRegionDecoder.decodeRegion(getTileRect(x, y), opts);

        Tile tile = null;
        if (b == null) {
            Log.w(TAG, "Failed to decode ["  + x + ", " + y + "] = " + getTileRect(x, y));
        } else {
            tile =
                    new Tile(b, x, y, b.getWidth(), b.getHeight(), mSampleSize);
        }
        return tile;
    }

    private Rect getTileRect(int x, int y) {
        // Works in original pixels: one tile spans sample size * TILE_SIZE. With sample 2 and 2048
        // that is 4096, so x = 1 starts at 4096.
        int unitSize = mSampleSize * TILE_SIZE;
        int left = x * unitSize;
        int top = y * unitSize;
        // The last column and row stretch to the original edge, which also takes in pixels dropped
        // by the integer division in the constructor.
        int right = x == (mWidthTileCount - 1) ? mOriginalWidth : left + unitSize;
        int bottom = y == (mHeightTileCount - 1) ? mOriginalHeight : top + unitSize;
        return new Rect(
                left, top, right, bottom);
    }

    @Override
    public int getCurrentTileLevel() {
        // The tile level reported is the sample size.
        return mSampleSize;
    }
}
