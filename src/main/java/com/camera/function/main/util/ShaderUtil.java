/*
 * Builds OpenGL ES 2.0 programs from vertex and fragment shader source and reads shader text from
 * assets. Every GL call here needs a current GL context on the calling thread. createProgram
 * compiles each stage with compileShader, then links them. readAssetText opens an asset and hands
 * it to readStream, which collects the text line by line. Failures give 0 or null without logging.
 */
package com.camera.function.main.util;

import android.content.Context;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ShaderUtil
{
    public static void clearGlError() {
        // glGetError returns one queued error flag per call, so the loop repeats until it returns
        // 0, GL_NO_ERROR.
        while (GLES20.glGetError() != 0) {}
    }
    
    public static int createProgram(final String vertexSource, final String fragmentSource) {
        int program = 0;
        // A null source for either stage returns 0 before any GL object is created.
        if (vertexSource == null || fragmentSource == null) {
            return program;
        }
        final int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader != 0) {
            // The fragment shader is compiled only after the vertex shader succeeds.
            final int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
            if (fragmentShader != 0) {
                final int glCreateProgram = GLES20.glCreateProgram();
                if (glCreateProgram != 0) {
                    GLES20.glAttachShader(glCreateProgram, vertexShader);
                    // Errors from attaching are cleared and discarded, so a problem only shows up
                    // as a failed link.
                    clearGlError();
                    GLES20.glAttachShader(glCreateProgram, fragmentShader);
                    clearGlError();
                    GLES20.glLinkProgram(glCreateProgram);
                    final int[] linkStatus = new int[1];
                    GLES20.glGetProgramiv(glCreateProgram, GLES20.GL_LINK_STATUS, linkStatus, 0);
                    // 1 is GL_TRUE. On a link failure the program is deleted and 0 is returned.
                    if (linkStatus[0] != 1) {
                        GLES20.glDeleteProgram(glCreateProgram);
                        return program;
                    }
                }
                // When glCreateProgram returned 0, this still assigns 0, so the caller sees
                // failure.
                program = glCreateProgram;
            }
        }
        return program;
    }
    
    private static int compileShader(final int type, final String source) {
        int shader = 0;
        final int glCreateShader = GLES20.glCreateShader(type);
        if (glCreateShader != 0) {
            GLES20.glShaderSource(glCreateShader, source);
            GLES20.glCompileShader(glCreateShader);
            final int[] compileStatus = { 0 };
            GLES20.glGetShaderiv(glCreateShader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            // The handle is kept only when the compile status is non-zero. A failed compile
            // deletes the shader and returns 0.
            shader = glCreateShader;
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(glCreateShader);
                shader = 0;
            }
        }
        return shader;
    }
    
    /**
     * A missing or unreadable asset leaves the stream null, and readStream then returns null.
     */
    public static String readAssetText(final Context context, final String fileName) {
        InputStream open;
        try {
            open = context.getResources().getAssets().open(fileName);
        }
        catch (IOException ex) {
            open = null;
        }
        return readStream(open);
    }
    
    private static String readStream(final InputStream inputStream) {
    	String s = null;
        if (inputStream != null) {
            StringBuilder sb;
            String line;
            try {
                final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                sb = new StringBuilder();
                while (true) {
                    line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Every line gets "\n", including the last, so line endings come out as "\n"
                    // whatever the asset used.
                    sb.append(line).append("\n");
                }
                bufferedReader.close();
            }
            catch (IOException ex) {
                // An IOException during reading returns null rather than the partial text.
                return s;
            }
            s = sb.toString();
        }
        return s;
    }
}
