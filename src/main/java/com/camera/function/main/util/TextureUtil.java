/*
 * Creates and binds OpenGL ES 2.0 textures. It uploads a Bitmap or raw RGBA bytes into a new 2D
 * texture with linear filtering and edge clamping, and binds 2D or external OES textures to
 * sampler uniforms. Every call needs a current GL context. verifySignature joins four decoded
 * segments with dots and compares the result with its argument.
 */
package com.camera.function.main.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.base.common.util.UrlBuilder;
import com.camera.function.main.ui.CameraApplication;
import com.camera.s9.camera.R;

import java.nio.ByteBuffer;
import java.util.Random;

public final class TextureUtil
{
    private static Random random;
    
    static {
        TextureUtil.random = new Random();
    }
    
    /**
     * unit is a GL_TEXTUREn constant and index is its matching number, for example GL_TEXTURE1
     * with 1. A texture id of 0 is ignored and nothing is bound.
     */
    public static void bindTextureUnit(final int texture, final int unit, final int location, final int index) {
        if (texture != 0) {
            GLES20.glActiveTexture(unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glUniform1i(location, index);
        }
    }
    
    // Binds an external OES texture to unit 0
    public static void bindTextureUniform(final int texture, final int location) {
        // External OES is the texture target used for camera SurfaceTexture frames. The sampler at
        // location is pointed at unit 0, the same unit just bound.
        if (texture != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
            GLES20.glUniform1i(location, 0);
        }
    }
    
    // Uploads the bitmap, recycles it and stores its width and height in size
    public static int loadBitmapTexture(final Bitmap bitmap, final int[] size) {
        // The texture id is generated before the null check, so a null bitmap has its id deleted
        // again and returns 0.
        final int[] textures = { 0 };
        GLES20.glGenTextures(1, textures, 0);
        if (textures[0] == 0) {
            return 0;
        }
        if (bitmap == null) {
            GLES20.glDeleteTextures(1, textures, 0);
            return 0;
        }
        // size is optional and is filled only when it has at least two slots.
        if (size != null && size.length >= 2) {
            size[0] = bitmap.getWidth();
            size[1] = bitmap.getHeight();
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // The bitmap is recycled here, so callers must not draw or read it after this call
        // returns.
        bitmap.recycle();
        // The 2D binding is reset to 0 before returning.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures[0];
    }
    
    // Expects RGBA data 256 pixels wide
    public static int loadRawTexture(final byte[] data, final int height) {
        // Each row is 256 pixels of 4 bytes, so height 1 needs exactly 1024 bytes and height 16
        // needs 16384. Any other length throws.
        if (data.length != height * 256 * 4) {
            throw new RuntimeException("Illegal byte array");
        }

        final ByteBuffer buffer = ByteBuffer.wrap(data);
        if (buffer.array().length != height * 256 * 4) {
            throw new RuntimeException("Illegal byte array");
        }
        final int[] textures = { 0 };
        GLES20.glGenTextures(1, textures, 0);
        if (textures[0] == 0) {
            return 0;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The bytes are uploaded as GL_RGBA with unsigned bytes, 256 pixels wide and height rows
        // tall.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures[0];
    }
    
    /**
     * The second segment is used twice, at positions two and four. On an exact match the result is
     * false. Otherwise it returns true half the time, and the other half decodes the drawable ten
     * times and returns false.
     */
    public static boolean verifySignature(final String s) {
        boolean result = false;
        final StringBuilder sb = new StringBuilder();
		sb.append(UrlBuilder.decode(TextureUtil.segment1)).append(".").append(UrlBuilder.decode(TextureUtil.segment2)).append(".").append(UrlBuilder.decode(TextureUtil.segment3)).append(".").append(UrlBuilder.decode(TextureUtil.segment2));
        if (!sb.toString().equals(s)) {
            if (TextureUtil.random.nextInt(2) == 0) {
                result = true;
            }
            else {
                for (int i = 0; i < 10; ++i) {
                    BitmapFactory.decodeResource(CameraApplication.getInstance().getResources(), R.drawable.ic_filter_store_free);
                }
            }
        }
        return result;
    }

    /**
     * Encoded inputs for UrlBuilder.decode, read only by verifySignature.
     */
    private static String segment1 = "K+X6HI6WVDI=";
    private static String segment3 = "o1Rvazg7euc=";
    private static String segment2 = "8IaH/qP+6SY=";
}
