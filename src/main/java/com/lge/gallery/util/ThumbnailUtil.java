/*
 * Chooses the screennail size and the tile size and count from the display, using the real metrics
 * that GalleryUtils.initialize passes in. Until initialize runs, the getters return the defaults:
 * no screennail, large tiles, 25 tiles.
 */
package com.lge.gallery.util;

import android.os.Build;
import android.util.DisplayMetrics;

import com.lge.gallery.sys.Config;

public class ThumbnailUtil {
    private static final int HD_SCREENNAIL_SIZE = 1920;
    private static final int MAX_SCREENNAIL_SIZE = 1280;
    private static final int MIN_SCREENNAIL_SIZE = 800;

    /**
     * True from Android N onward, where the tile sizes double.
     */
    private static final boolean IS_OVER_NOS =
            Build.VERSION.SDK_INT > Build.VERSION_CODES.M; // N OS

    /**
     * Each size plus two TILE_BORDER pixels is a power of two: 254+2=256, 510+2=512, 1022+2=1024.
     */
    public static final int TILE_SIZE_SMALL = IS_OVER_NOS ? 510 : 254;
    public static final int TILE_SIZE_LARGE = IS_OVER_NOS ? 1022 : 510;

    private static final int INVALID_SIZE = 0;

    public static final int TILE_BORDER = 1;
    private static int sLargeScreenNailSize = INVALID_SIZE;
    private static int sTileSize = TILE_SIZE_LARGE;
    private static int sTileNumber = 25;

    private static final int HD_PIXELS = 1920;
    private static final int MIN_TILE_NUMBER = 25;
    private static final int MAX_TILE_NUMBER = 50;

    /**
     * Example: for 1080x1920, maxPixels is 1920, so the screennail is 1280 with large tiles and 25
     * of them. For 720x1280 on N or later, tiles are small and 50 of them. For 480x800, the
     * screennail is 800 ≤ 800, so it becomes 0. The HD feature always forces 1920.
     */
    public static void initialize(DisplayMetrics dm) {
        if (dm != null) {
            int maxPixels = Math.max(dm.widthPixels, dm.heightPixels);
            sLargeScreenNailSize = Math.min(MAX_SCREENNAIL_SIZE, maxPixels);

            if (Config.Feature.HD_SCREENNAIL_SIZE) {
                sLargeScreenNailSize = HD_SCREENNAIL_SIZE;
            } else if (sLargeScreenNailSize <= MIN_SCREENNAIL_SIZE) {
                sLargeScreenNailSize = INVALID_SIZE;
            }

            sTileSize = (maxPixels >= HD_PIXELS) ? TILE_SIZE_LARGE : TILE_SIZE_SMALL;
            sTileNumber = (IS_OVER_NOS) && (sTileSize == TILE_SIZE_SMALL) ?
                        MAX_TILE_NUMBER : MIN_TILE_NUMBER;
        }
    }

    public static int getLargeScreenNailSize() {
        return sLargeScreenNailSize;
    }

    public static final int getTileSize(){
        return sTileSize;
    }

    public static int getTileBorder() {
        return TILE_BORDER;
    }

    public static int getTileNumber() {
        return sTileNumber;
    }

}
