/*
 * Builds a sphere mesh split into tiles for a tiled panorama and keeps one TiledTexture per tile
 * in a pool keyed by column, row and tile level. prepareTiles must run first. It turns the
 * provider's tile grid and the image's angular extent into a grid of points on a sphere of the
 * given radius. genrateTextures then cuts that grid into per-tile vertex patches and fills the
 * pool. After that, loadTexture attaches tiles to their patches, uploadAll and unloadAll act on
 * every pooled texture, and clear empties the pool so prepareTiles can run again.
 */
package com.lge.gallery.vr.viewer.ui.common;

import android.util.Log;
import android.util.LongSparseArray;

import com.lge.gallery.data.core.parser.common.SphericalMetadata;
import com.lge.gallery.vr.viewer.data.Point;
import com.lge.gallery.vr.viewer.data.Tile;
import com.lge.gallery.vr.viewer.data.TileProvider;

import java.util.ArrayList;

public class TiledTextureHelper {

    private static final String TAG = TiledTextureHelper.class.getSimpleName();

    private static final float PI_DIV_BY_2 = (float) Math.PI / 2;
    private static final float TWO_PI = (float) Math.PI * 2;

    /**
     * Texture pool which has been initialized by {@link #prepareTiles(TileProvider, VrImage, float)} method.
     */
    private LongSparseArray<TiledTexture> mTexturePool = new LongSparseArray<TiledTexture>();

    private boolean mIsInitialized;
    /**
     * Row count of the last prepared grid, kept so loadTexture can mirror tile rows.
     */
    private int mTileHeightCount;

    public void prepareTiles(TileProvider provider, VrImage image, float radius) {
        final int wtc = provider.getWidthTileCount();
        final int htc = provider.getHeightTileCount();

        mTileHeightCount = htc;

        SphericalMetadata spherical = image.getPhotoSphereMetaData();

        int fullPanoWidth = spherical.fullPanoWidthPixels;
        int tileSizeSum = provider.getTileSize() * provider.getCurrentTileLevel();

        // Angle one full tile spans around the panorama: tile size 512, level 1 and a 4096-pixel
        // wide panorama give 512/4096 × 2π ≈ 0.785 rad.
        float tileUnit = (float)tileSizeSum / (float)fullPanoWidth * TWO_PI; // in Radian

        final float TESSELATION_LEVEL_RAD = 0.05F;
        // Quads per tile edge, so each quad spans at most 0.05 rad: 0.785 rad gives ceil(15.7) =
        // 16. Neighboring tiles share edge vertices, hence the +1 below.
        final int tessel = (int)Math.ceil(tileUnit / TESSELATION_LEVEL_RAD);
        // Vertex count for tessellated plane
        final int vertexWidthCount = wtc * tessel + 1;
        final int vertexHeightCount = htc * tessel + 1;

        final float tw = tileUnit / tessel;
        final float th = tileUnit / tessel;

        // for last tile
        final float ltw = (image.getHorizontalCircumference() - (wtc - 1) * tileUnit);
        final float lth = (image.getVerticalCircumference() - (htc - 1) * tileUnit);

        // The last column and first row are usually partial: ltw and lth are the angles left after
        // the full tiles, and these ratios shrink the vertex step inside those tiles.
        final float rltw = ltw / tileUnit;
        final float rlth = lth / tileUnit;

        final float vs = image.getVerticalStartPos() + image.getVerticalCircumference() - PI_DIV_BY_2;
        final float hs = -image.getHorizontalStartPos();

        // Vertices beyond this column belong to the last (partial) tile column
        final int lastTilePointStartWidth = vertexWidthCount - tessel - 1;

        Log.d(TAG, "tileUnit = " + tileUnit + ", tessel = " + tessel + ", tw = " + tw + ", th = " + th + ", ltw = " + ltw + ", lth = " + lth
            + ", hs = " + hs + ", vs = " + vs);
        Point[][] positionPoints = new Point[vertexWidthCount][vertexHeightCount];
        for (int j = 0; j < vertexHeightCount; j++) {
            final float angleY;
            // The first tile row is the partial one
            if (j < tessel) {
                // Both formulas meet at j = tessel (tessel·th·rlth = lth and tessel·th − (tileUnit
                // − lth) = lth), so the partial first row joins the full rows without a gap.
                angleY = (j * (th * rlth)) - vs;
            } else {
                angleY = (j * th) - vs - (tileUnit - lth);
            }

            for (int i = 0; i < vertexWidthCount; i++) {
                float partX = (i * tw);
                if (i > lastTilePointStartWidth) {
                    // At the last vertex partX = (wtc−1)·tileUnit + ltw, the horizontal
                    // circumference, so the mesh ends exactly at the image's edge.
                    partX = (lastTilePointStartWidth * tw) + ((i - lastTilePointStartWidth) * (tw * rltw));
                }

                float angleX = partX - PI_DIV_BY_2 - (hs - (float) Math.PI);

                // Spherical-to-Cartesian mapping: angleY is elevation and angleX azimuth, giving a
                // unit-sphere point that is then scaled by radius.
                final float y = (float)Math.sin(angleY);
                final float z = (float)Math.sin(angleX);

                final float x = (float)Math.cos(angleY) * (float)Math.cos(angleX);
                final float z2 = (float)Math.cos(angleY) * z;

                positionPoints[i][j] = new Point(x * radius, y * radius, z2 * radius);
            }
        }

        genrateTextures(positionPoints, tessel, provider);
    }

    /**
     * Each tile takes (tessellation+1)² points in row-major order from column w·tessellation and
     * row h·tessellation, so adjacent tiles reuse the same boundary Point objects.
     */
    private void genrateTextures(Point[][] positionPoints, int tessellation, TileProvider provider) {
        final int wtc = provider.getWidthTileCount();
        final int htc = provider.getHeightTileCount();
        TiledTexture[][] textureSet = new TiledTexture[wtc][htc];
        for (int h = 0, ph = 0; h < htc; h++, ph += tessellation) {
            for (int w = 0, pw = 0; w < wtc; w++, pw += tessellation) {
                textureSet[w][h] = new TiledTexture((w * htc) + h, tessellation);

                ArrayList<Point> pointList = new ArrayList<Point>();
                for (int ty = 0; ty < tessellation + 1; ty++) {
                    for (int tx = 0; tx < tessellation + 1; tx++) {
                        final int ipw = pw + tx;
                        final int iph = ph + ty;

                        pointList.add(positionPoints[ipw][iph]);
                    }
                }
                textureSet[w][h].fillVertext(pointList.toArray(new Point[0]));
            }
        }

        // Column-then-row order yields ascending keys (column sits in the high bits), so append
        // adds each entry at the end and getTexture(pos) walks tiles in this order.
        for (int w = 0; w < wtc; w++) {
            for (int h = 0; h < htc; h++) {
                mTexturePool.append(makeTileKey(w, h, provider.getCurrentTileLevel()), textureSet[w][h]);
            }
        }

        mIsInitialized = true;
    }

    public boolean isReady() {
        return mIsInitialized;
    }

    public int countTextures() {
        return mTexturePool.size();
    }

    @Override
    public LongSparseArray<TiledTexture> clone() {
        // Returns a copy of the texture pool, not of the helper.
        return mTexturePool.clone();
    }

    public synchronized void loadTexture(Tile tile) {
        if (mIsInitialized && tile != null) {
            // Provider rows run opposite to mesh rows: with 4 rows, vertical offset 0 maps to mesh
            // row 3. Null tiles are ignored, as is every call before prepareTiles or after clear.
            TiledTexture texture = mTexturePool.get(makeTileKey(tile.getHorizontalOffset(), mTileHeightCount - tile.getVerticalOffset() - 1, tile.getLevel()));
            texture.setTile(tile);
        }
    }

    public synchronized void unloadAll() {
        for (int i = 0; i < mTexturePool.size(); i++) {
            mTexturePool.valueAt(i).unload();
        }
    }

    public synchronized void uploadAll(GlHolder glHolder) {
        for (int i = 0; i < mTexturePool.size(); i++) {
            mTexturePool.valueAt(i).upload(glHolder);
        }
    }

    public synchronized void clear() {
        unloadAll();
        mTexturePool.clear();
        mIsInitialized = false;
    }

    /**
     * pos is a position in the pool's key order (0 to countTextures()−1), not a tile key.
     */
    public synchronized TiledTexture getTexture(int pos) {
        return mTexturePool.valueAt(pos);
    }

    /**
     * Column goes in bits 32 and up, row in bits 16–31 and level in bits 0–15. Column 2, row 3,
     * level 1 give 0x200030001. Row and level must fit in 16 bits.
     */
    private static long makeTileKey(int x, int y, int level) {
        long result = x;
        result = (result << 16) | y;
        result = (result << 16) | level;
        return result;
    }
}
