/*
 * Encodes the renderer's output as 720x1280 H.264 for a VideoWriter. After each drawn frame, the
 * GL thread calls encodeFrame, which reads the frame's RGBA pixels, converts them to NV12 in the
 * codec's input buffer, and drains encoded output into the muxer. Unlike the sound track, it has
 * no thread of its own: stop sends end of stream, drains, releases the codec and reports to the
 * writer on the calling thread.
 */
package com.camera.function.main.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The picture track of a VideoWriter: reads each frame the renderer drew and encodes it as
 * H.264. The front camera's frames are mirrored, as the preview shows them.
 */
public final class RecordingTracker extends VideoWriter.Track {
    private static final int WIDTH = 720;
    private static final int HEIGHT = 1280;
    private final VideoWriter writer;
    private final VideoWriter.EncoderListener listener;
    private final boolean mirror;
    private final int[] trackIndex = {-1};
    /**
     * One RGBA frame, 720 * 1280 * 4 = 3,686,400 bytes, reused for every frame.
     */
    private final ByteBuffer pixels = ByteBuffer.allocateDirect(WIDTH * HEIGHT * 4).order(ByteOrder.nativeOrder());
    private MediaCodec codec;
    private volatile boolean recording;

    public RecordingTracker(VideoWriter writer, VideoWriter.EncoderListener listener, boolean mirror) {
        this.writer = writer;
        this.listener = listener;
        this.mirror = mirror;
        writer.join(this);
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 4000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    @Override
    void start() {
        codec.start();
        recording = true;
    }

    /** Runs on the GL thread right after the renderer drew the frame. */
    void encodeFrame() {
        if (!recording) {
            return;
        }
        // A zero timeout keeps the GL thread from waiting. When no input buffer is free the frame
        // is skipped, but output is still drained below.
        int index = codec.dequeueInputBuffer(0);
        if (index >= 0) {
            pixels.clear();
            // Reads a 720x1280 block from the lower-left corner of whatever framebuffer is bound
            // when this runs.
            GLES20.glReadPixels(0, 0, WIDTH, HEIGHT, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            ByteBuffer input = codec.getInputBuffer(index);
            toNv12(input);
            // An NV12 frame is the Y plane plus half as many chroma bytes: 720 * 1280 * 3 / 2 =
            // 1,382,400.
            codec.queueInputBuffer(index, 0, WIDTH * HEIGHT * 3 / 2, writer.presentationTimeUs(), 0);
        }
        writer.drain(codec, trackIndex);
    }

    /** GL rows run bottom-up; NV12 is a Y plane followed by interleaved U and V. */
    private void toNv12(ByteBuffer out) {
        int uv = WIDTH * HEIGHT;
        for (int y = 0; y < HEIGHT; y++) {
            // Output row y comes from GL row HEIGHT - 1 - y, which turns the bottom-up rows
            // upright.
            int row = (HEIGHT - 1 - y) * WIDTH * 4;
            for (int x = 0; x < WIDTH; x++) {
                // With mirror set, column x takes its pixel from column WIDTH - 1 - x.
                int p = row + (mirror ? WIDTH - 1 - x : x) * 4;
                int r = pixels.get(p) & 0xff;
                int g = pixels.get(p + 1) & 0xff;
                int b = pixels.get(p + 2) & 0xff;
                // Integer BT.601 luma; the sum is shifted before 16 is added, since + binds
                // tighter than >>. White, r = g = b = 255: (220 * 255 + 128) >> 8 = 219, plus 16
                // gives 235.
                out.put(y * WIDTH + x, (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16));
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // Each 2x2 block takes U and V from its top-left pixel only. For y = 2, x = 4
                    // the pair lands at 921600 + 720 + 4, U first, then V.
                    int at = uv + y / 2 * WIDTH + x;
                    out.put(at, (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128));
                    out.put(at + 1, (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128));
                }
            }
        }
    }

    @Override
    void stop() {
        recording = false;
        // Waits up to 10 ms for a buffer to carry end of stream, then drains for at most 100 tries
        // until drain sees it.
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, writer.presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        for (int tries = 0; tries < 100 && !writer.drain(codec, trackIndex); tries++) {
        }
        codec.stop();
        codec.release();
        // The writer finishes the file only when every joined track has reported here.
        writer.trackStopped(listener);
    }
}
