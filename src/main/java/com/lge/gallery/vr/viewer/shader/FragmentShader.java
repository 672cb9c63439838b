/*
 * Holds the fragment shader source, compiles it on request and, once Program has linked it, caches
 * the uniform locations that callers use to set the texture, flag, alpha and colour.
 */
package com.lge.gallery.vr.viewer.shader;

import android.opengl.GLES20;

import com.lge.gallery.vr.viewer.util.GLHelper;

/**
 * With the texture flag 1 it samples unit 0 and multiplies the texel's alpha by uAlpha (rgb is
 * not premultiplied; blending uses SRC_ALPHA, ONE_MINUS_SRC_ALPHA); otherwise it paints uColor.
 */
public class FragmentShader {
    private static final String SOURCE =
            "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform int uTextureFlag;\n"
            + "uniform float uAlpha;\n"
            + "uniform vec4 uColor;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    if (uTextureFlag == 1) {\n"
            + "        vec4 texel = texture2D(uTexture, vTexCoord);\n"
            + "        gl_FragColor = vec4(texel.rgb, texel.a * uAlpha);\n"
            + "    } else {\n"
            + "        gl_FragColor = uColor;\n"
            + "    }\n"
            + "}\n";

    /**
     * -1 until findHandles runs; GL also returns -1 for a uniform the compiler removed, and
     * setting location -1 is silently ignored.
     */
    private int mTextureSampler = -1;
    private int mTextureFlag = -1;
    private int mAlpha = -1;
    private int mColor = -1;

    /**
     * Returns 0 when compiling fails; see GLHelper.loadShader.
     */
    int compile() {
        return GLHelper.loadShader(GLES20.GL_FRAGMENT_SHADER, SOURCE);
    }

    /**
     * Locations belong to one linked program, so they are looked up again after every link.
     */
    void findHandles(int program) {
        mTextureSampler = GLES20.glGetUniformLocation(program, "uTexture");
        mTextureFlag = GLES20.glGetUniformLocation(program, "uTextureFlag");
        mAlpha = GLES20.glGetUniformLocation(program, "uAlpha");
        mColor = GLES20.glGetUniformLocation(program, "uColor");
    }

    public int getTextureSamplerHandle() {
        return mTextureSampler;
    }

    public int getTextureFlagUniformHandle() {
        return mTextureFlag;
    }

    public int getAlphaUniformHandle() {
        return mAlpha;
    }

    public int getColorUniformHandle() {
        return mColor;
    }
}
