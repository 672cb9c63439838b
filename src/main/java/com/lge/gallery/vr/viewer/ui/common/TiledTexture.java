/*
 * One tile of a sphere mesh: a square grid of stacks x stacks cells, drawn as indexed triangles
 * with its own GL texture. The constructor builds the indices and texture coordinates, and
 * fillVertext() must then supply the 3D positions before draw(). upload() turns the tile's bitmap
 * into a texture tied to one GlHolder. isLoaded() holds only for that same holder, so on a new GL
 * surface the texture counts as absent and upload() creates it again. unload() deletes the texture
 * on the current context.
 */
package com.lge.gallery.vr.viewer.ui.common;

import android.opengl.GLES20;

import com.lge.gallery.vr.viewer.data.Point;
import com.lge.gallery.vr.viewer.data.Tile;
import com.lge.gallery.vr.viewer.geometry.Vertex;
import com.lge.gallery.vr.viewer.util.GLHelper;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class TiledTexture {
    private static final boolean DEBUG = false;
    private static final String TAG = "TiledTexture";
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTexCoordBuffer;
    private ShortBuffer mIndicesBuffer;
    private int[] mTextureIds = new int[1];
    private Tile mTile;
    private final int mPosition;
    private final int mNumberOfVertex;
    private final int mIndicCount;
    protected WeakReference<GlHolder> mCanvasRef = null;
    private int mCurrentVertexOffset = 0;

    public TiledTexture(int position, int stacks) {
        mPosition = position;
        // With stacks=2 the grid is 3x3, giving 9 vertices, and its 4 cells of two triangles need
        // 24 indices. Indices are stored as shorts and drawn as GL_UNSIGNED_SHORT, so the vertex
        // count must stay within 65536.
        mNumberOfVertex = (stacks + 1) * (stacks + 1);
        mIndicCount = stacks * stacks * 3 * 2;

        initialize();


        ShortBuffer indicesBuffer = mIndicesBuffer;

        int bufferPosition = 0;
        for (int j = 0; j < stacks; ++j) {
            for (int k = 0; k < stacks; ++k) {
                // l is the top-left corner of cell (j,k) in the row-major grid; the cell splits
                // into triangles (l, l+1, l+stacks+1) and (l+stacks+1, l+1, l+stacks+2). For
                // stacks=2, cell (0,0) gives 0,1,3 and 3,1,4.
                int l = j * (stacks + 1) + k;
                indicesBuffer.put(bufferPosition++, (short) (l + 0));
                indicesBuffer.put(bufferPosition++, (short) (l + 1));
                indicesBuffer.put(bufferPosition++, (short) (l + stacks + 1));
                indicesBuffer.put(bufferPosition++, (short) (l + stacks + 1));
                indicesBuffer.put(bufferPosition++, (short) (l + 1));
                indicesBuffer.put(bufferPosition++, (short) (l + stacks + 1 + 1));
            }
        }


        bufferPosition = 0;
        for (int j = 0; j <= stacks; ++j) {
            for (int k = 0; k <= stacks; ++k) {
                float texCoordU = (float) k / stacks;
                float texCoordV = (float) j / stacks;
                mTexCoordBuffer.put(bufferPosition++, texCoordU);
                // V is stored as 1 - j/stacks, so grid row 0 gets V=1 and the last row gets V=0.
                mTexCoordBuffer.put(bufferPosition++, 1 - texCoordV);
            }
        }
    }

    private void initialize() {
        // Sizes are in bytes: two 4-byte floats per vertex for texture coordinates and one 2-byte
        // short per index, in native byte order for GL.
        mTexCoordBuffer = ByteBuffer.allocateDirect(mNumberOfVertex * 2 * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

        mIndicesBuffer = ByteBuffer.allocateDirect(mIndicCount * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
    }

    public void setAssociatedCanvas(GlHolder canvas) {
        // Held weakly so that the texture does not keep a GL holder alive.
        mCanvasRef = (canvas == null) ? null : new WeakReference<GlHolder>(canvas);
    }

    public void draw(int positionHandle, int textureCoorHandle, int textureId, int textureSamplerHandle,
            int textureFlagHandle) {
        // Back faces are culled, so the winding of the indices decides which side of the mesh is
        // seen.
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);

        ((Buffer) mVertexBuffer).position(0);
        // GL reads client-side arrays from each buffer's current position, hence the resets to 0
        // before every pointer call. A negative handle skips that attribute.
        if (positionHandle >= 0) {
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false,
                    3 * 4, mVertexBuffer);
            GLES20.glEnableVertexAttribArray(positionHandle);
        }

        // Texture unit 0 and a flag of 1 are set only for a positive texture id; with 0, the
        // sampler and flag uniforms keep their previous values.
        if (textureId > 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

            GLES20.glUniform1i(textureSamplerHandle, 0);
            GLES20.glUniform1i(textureFlagHandle, 1);
        }

        ((Buffer) mTexCoordBuffer).position(0);
        if (textureCoorHandle >= 0) {
            GLES20.glVertexAttribPointer(textureCoorHandle, 2, GLES20.GL_FLOAT, false,
                    0, mTexCoordBuffer);
            GLES20.glEnableVertexAttribArray(textureCoorHandle);
        }

        ((Buffer) mIndicesBuffer).position(0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndicCount,
                GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
    }

    public void fillVertext(Point[] vertics) {
        // Reallocated on every call. It holds mNumberOfVertex points of three floats each, 12
        // bytes per point, which draw() reads with a 12-byte stride.
        mVertexBuffer = ByteBuffer.allocateDirect(mNumberOfVertex * 3 * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        mCurrentVertexOffset = 0;
        for (int i = 0; i < vertics.length; i++) {
            Point point = vertics[i];
            point.fill(mVertexBuffer, mCurrentVertexOffset);
            mCurrentVertexOffset += 3;
            final Vertex vertex = new Vertex(point.x, point.y, point.z);
            vertex.normalize();
        }
    }

    public void setTile(Tile tile) {
        mTile = tile;
    }

    public int upload(GlHolder canvas) {
        // Creates a texture only when a tile is set and none exists for this holder yet; the
        // return value is the current id, which is 0 if no texture was ever created.
        if (!isLoaded(canvas) && mTile != null) {
            setAssociatedCanvas(canvas);
            mTextureIds[0] = GLHelper.createTexture(mTile.getBitmap());
        }
        return mTextureIds[0];
    }

    public void unload() {
        // Issues GL calls, so it needs the context that owns the texture; resetting the id to 0
        // makes repeated calls do nothing.
        if (mTextureIds[0] > 0) {
            GLES20.glDeleteTextures(1, mTextureIds, 0);
            mTextureIds[0] = 0;
        }
    }

    public int getTextureId() {
        return mTextureIds[0];
    }

    public boolean isLoaded(GlHolder canvas) {
        WeakReference<GlHolder> ref = mCanvasRef;
        // Compares holders by identity, not equality.
        return (mTextureIds[0] > 0 && ref != null && ref.get() == canvas);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        unload();
    }
}
