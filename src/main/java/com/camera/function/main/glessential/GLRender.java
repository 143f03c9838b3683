/*
 * Renders the camera preview. onSurfaceCreated makes an external OES texture and a SurfaceTexture
 * on it and hands that to the CameraController to start the preview. onDrawFrame then latches each
 * new camera image and draws it full-screen through the texture transform. New frames are
 * announced through the controller's frameListener rather than drawn at once. It also holds public
 * state that other classes set and read (surface size, blur settings, chosen filter, sticker,
 * effect and face landmarks), and it stops either recording path, MediaRecorder or VideoWriter;
 * the VideoWriter receives each drawn frame's transform.
 */
package com.camera.function.main.glessential;

import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.camera.function.main.camera.CameraController;
import com.camera.function.main.filter.helper.FilterType;
import com.camera.function.main.recorder.VideoWriter;
import com.camera.function.main.sticker.FrameDetector;
import com.camera.function.main.sticker.data.EffectModel;
import com.camera.function.main.ui.CameraApplication;
import com.camera.function.main.ui.CameraPreviewActivity;
import com.camera.function.main.util.ShaderUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The app's plain renderer: it takes the camera's texture and draws it with one pass-through
 * program made by ShaderUtil, and holds the state its callers set (surface size, camera side,
 * blur geometry, recording). No effect pipeline runs here.
 */
public final class GLRender implements GLSurfaceView.Renderer, MediaRecorder.OnErrorListener,
        MediaRecorder.OnInfoListener, SurfaceTexture.OnFrameAvailableListener, FrameDetector.DetectCallback {
    /**
     * Passes the quad through and maps each texture coordinate by the SurfaceTexture transform,
     * which orients and crops the camera image.
     */
    private static final String VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform mat4 textureTransform;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "  gl_Position = position;\n"
            + "  textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n"
            + "}\n";
    /**
     * Camera frames arrive in an external OES texture, which needs this extension and
     * samplerExternalOES instead of sampler2D.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform samplerExternalOES inputImageTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}\n";
    /**
     * Full-screen quad in clip space as a triangle strip (bottom-left, bottom-right, top-left,
     * top-right); TEXTURE gives matching 0..1 coordinates in the same order.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEXTURE = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    public final CameraPreviewActivity activity;
    public final CameraController cameraController;
    public int surfaceWidth;
    public int surfaceHeight;
    public boolean frontCamera;
    public float centerX = 0.5f;
    public float centerY = 0.5f;
    public float roundRadius;
    public float lineSize;
    public final BlurFilter roundFilter = new BlurFilter();
    public final BlurFilter lineFilter = new BlurFilter();
    /** The filter chosen in the filter list (null before any) and, for a LUT filter, its LUT file. */
    public FilterType filterType;
    public String lutPath;
    public String videoPath;
    public MediaRecorder mediaRecorder;
    public VideoWriter videoWriter;
    /** Once the encoder's file is complete, the media scanner reads it again. */
    public VideoWriter.EncoderListener encoderListener = new VideoWriter.EncoderListener() {
        @Override
        public void onStopped(String path) {
            MediaScannerConnection.scanFile(CameraApplication.getInstance(), new String[]{path}, null, null);
        }
    };
    public long recordStartTime;
    /** Finds the face the stickers follow, while a face sticker is chosen. */
    public FrameDetector faceDetector;
    /** The 106 sticker points of the face, and how many faces mapLandmarks found for them. */
    public final PointF[][] stickerPoints = new PointF[1][106];
    public int faceCount;
    /** The sticker chosen in the sticker panel, for the sticker points; null while none is. */
    public EffectModel.EffectInfo sticker;
    /** The effect (glasses, a scene or a summer sticker) and the frame chosen in the sticker panel; null while none is. */
    public EffectModel.EffectInfo effect;
    public EffectModel.EffectInfo frame;

    private SurfaceTexture surfaceTexture;
    private int textureId;
    private int program;
    private final float[] transform = new float[16];
    /**
     * Direct buffers in native byte order, as glVertexAttribPointer requires for reading client
     * memory.
     */
    private final FloatBuffer quad = floatBuffer(QUAD);
    private final FloatBuffer texture = floatBuffer(TEXTURE);

    /** A blur centred on (centerX, centerY) in surface fractions, of the given size. */
    public static final class BlurFilter {
        public boolean enabled;
        public float centerX;
        public float centerY;
        public float size;

        public void setCenter(float x, float y) {
            centerX = x;
            centerY = y;
        }
    }

    public GLRender(CameraPreviewActivity activity, CameraController cameraController) {
        this.activity = activity;
        this.cameraController = cameraController;
        // Fills the single face slot with PointF objects so mapLandmarks can write into them.
        for (int i = 0; i < stickerPoints[0].length; i++) {
            stickerPoints[0][i] = new PointF();
        }
    }

    /** A frame went to face detection: draw again with its points. */
    @Override
    public void onFrameProcessed() {
        // Requests a redraw through the same path as a new camera frame.
        onFrameAvailable(surfaceTexture);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // Allocates 4 bytes per float, and resets the position to 0 so GL reads from the start.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public void setRoundBlurEnabled(boolean enabled) {
        roundFilter.enabled = enabled;
    }

    public void setLineBlurEnabled(boolean enabled) {
        lineFilter.enabled = enabled;
    }

    /** True while a blur filter is on. */
    public boolean isEffectActive() {
        return roundFilter.enabled || lineFilter.enabled;
    }

    /** True when the camera offers the given video size. */
    public static boolean isVideoSizeSupported(int width, int height) {
        // Reaches the camera through the running activity; answers false when there is no activity
        // or no open camera.
        Camera camera = CameraPreviewActivity.getInstance() == null ? null
                : CameraPreviewActivity.getInstance().preview.cameraController.camera;
        if (camera == null) {
            return false;
        }
        List<Camera.Size> sizes = camera.getParameters().getSupportedVideoSizes();
        if (sizes == null) {
            // Cameras that return null for video sizes are checked against their preview sizes
            // instead.
            sizes = camera.getParameters().getSupportedPreviewSizes();
        }
        for (Camera.Size size : sizes) {
            if (size.width == width && size.height == height) {
                return true;
            }
        }
        return false;
    }

    /** Stops whichever recording runs: the camera's MediaRecorder or the encoder. */
    public void stopRecording() {
        // The MediaRecorder path stops only when a recording ran (recordStartTime nonzero) and no
        // encoder is in use. Afterwards the camera is locked again so the app regains it.
        if (mediaRecorder != null && recordStartTime != 0 && videoWriter == null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stopped before any frame was written
            }
            mediaRecorder.reset();
            if (cameraController.camera != null) {
                cameraController.camera.lock();
            }
        }
        if (videoWriter != null) {
            videoWriter.stopRecording();
            videoWriter = null;
        }
        // Clearing recordStartTime and the global flag marks that no recording runs, whichever
        // path was used.
        recordStartTime = 0;
        CameraApplication.isRecording = false;
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        stopRecording();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Reaching the duration or file-size limit ends the recording as an error does.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            stopRecording();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread with a fresh context, so the texture, program and SurfaceTexture
        // are all created here, and the preview starts only once the texture exists.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // Linear filtering for both directions; external textures take no mipmaps.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        program = ShaderUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        cameraController.startPreview(surfaceTexture);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // Only forwards the event; drawing happens when onDrawFrame is called.
        if (cameraController.frameListener != null) {
            cameraController.frameListener.onFrameAvailable();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Kept for mapping the face landmarks in onDrawFrame.
        surfaceWidth = width;
        surfaceHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Read once into a local so that a detector cleared elsewhere after the null check is not
        // used mid-frame.
        FrameDetector detector = faceDetector;
        if (detector != null && cameraController.camera != null) {
            Camera.Size frame = cameraController.camera.getParameters().getPreviewSize();
            // Maps landmarks from preview-frame pixels to surface pixels; faceCount is how many
            // faces were mapped.
            faceCount = detector.mapLandmarks(stickerPoints, surfaceWidth, surfaceHeight, frame.width, frame.height);
        }
        // Before onSurfaceCreated there is no texture to draw.
        if (surfaceTexture == null) {
            return;
        }
        // Latches the newest camera frame into textureId. The transform is read after this call
        // because it describes that frame.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(transform);
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "position");
        int coordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        // Looks up attribute and uniform locations on every frame.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "textureTransform"), 1, false, transform, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // The sampler reads texture unit 0, where the camera texture was just bound.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "inputImageTexture"), 0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glEnableVertexAttribArray(coordinate);
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 0, texture);
        // Four vertices as a strip give two triangles that cover the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coordinate);
        // The encoder gets the same transform so it renders this frame the way the screen shows
        // it.
        if (videoWriter != null) {
            videoWriter.frameAvailable(transform);
        }
    }
}
