/*
 * Background job that builds a fresh TiledTextureHelper for one VrImage. It asks the subclass for
 * a TileProvider tied to the job context, prepares the sphere mesh at the stored radius, then
 * loads every tile of the grid into it. The returned helper is kept so the next run can release
 * it.
 */
package com.lge.gallery.vr.viewer.ui.common;

import com.lge.gallery.util.ThreadPool;
import com.lge.gallery.vr.viewer.data.Tile;
import com.lge.gallery.vr.viewer.data.TileProvider;

abstract class TiledTextureLoader implements ThreadPool.Job<TiledTextureHelper> {

    private final VrImage mImage;
    private final float mRadius;

    private TiledTextureHelper mTiledTextureHolder;

    /**
     * Creates a {@link TileProvider} which provides {@link Tile}s into {@link ThreadPool.Job}
     * 
     * @return {@link TileProvider} implementation
     */
    protected abstract TileProvider createTileProvider(ThreadPool.JobContext jobContext);

    /**
     * Creates a new {@link TiledTextureLoader} instance.
     */
    public TiledTextureLoader(VrImage image, float radius) {
        mImage = image;
        mRadius = radius;
    }

    @Override
    public TiledTextureHelper run(ThreadPool.JobContext jc) {
        TileProvider provider = createTileProvider(jc);

        // A repeated run first clears the previously returned helper, unloading its textures,
        // before a new one replaces it.
        if (mTiledTextureHolder != null) {
            mTiledTextureHolder.clear();
            mTiledTextureHolder = null;
        }

        TiledTextureHelper helper = new TiledTextureHelper();
        helper.prepareTiles(provider, mImage, mRadius);

        for (int w = 0; w < provider.getWidthTileCount(); w++) {
            for (int h = 0; h < provider.getHeightTileCount(); h++) {
                Tile tile = provider.getTile(w, h);
                helper.loadTexture(tile);
            }
        }

        mTiledTextureHolder = helper;
        return mTiledTextureHolder;
    }
}
