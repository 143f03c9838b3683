/*
 * Records mono 16-bit microphone audio at 44.1 kHz and encodes it as AAC for a VideoWriter. The
 * constructor joins the writer, which then calls prepare, start and stop in turn. start launches a
 * thread whose run loop reads PCM, queues it to the encoder stamped with the writer's clock, and
 * drains the encoded output into the muxer. stop only clears the flag. The thread itself ends the
 * stream, releases the recorder and codec, and reports to trackStopped, so the file is finished
 * only after that.
 */
package com.camera.function.main.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The sound track of a VideoWriter: records the microphone on its own thread and encodes it as
 * AAC, stamped on the writer's clock so that it keeps time with the picture.
 */
public final class RecordingTimer extends VideoWriter.Track implements Runnable {
    private static final int SAMPLE_RATE = 44100;
    private final VideoWriter writer;
    private final VideoWriter.EncoderListener listener;
    /**
     * A one-element array, so drain can store the muxer track index once the encoder reports its
     * format. It stays -1 until then, and drain writes no samples while it is -1.
     */
    private final int[] trackIndex = {-1};
    private MediaCodec codec;
    private AudioRecord audio;
    private Thread thread;
    /**
     * Written by whoever calls stop and read by the recording thread, hence volatile.
     */
    private volatile boolean recording;

    public RecordingTimer(VideoWriter writer, VideoWriter.EncoderListener listener) {
        this.writer = writer;
        this.listener = listener;
        writer.join(this);
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The platform minimum buffer is raised to at least 4096 bytes.
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audio = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096));
    }

    @Override
    void start() {
        // The codec and the recorder are running before the flag is set and the thread starts, so
        // the loop's first read and queue find both started.
        codec.start();
        audio.startRecording();
        recording = true;
        thread = new Thread(this, "RecordingTimer");
        thread.start();
    }

    @Override
    public void run() {
        // 2048 bytes holds 1024 16-bit mono samples, about 23 ms at 44100 Hz.
        byte[] buffer = new byte[2048];
        while (recording) {
            int read = audio.read(buffer, 0, buffer.length);
            // If the read returns nothing or an error, or no input buffer frees up within 10 ms,
            // the chunk is dropped, but draining still runs.
            int index = read > 0 ? codec.dequeueInputBuffer(10000) : -1;
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                input.put(buffer, 0, read);
                // The timestamp is the time since startRecording in microseconds, taken when the
                // chunk is queued, not counted from samples.
                codec.queueInputBuffer(index, 0, read, writer.presentationTimeUs(), 0);
            }
            writer.drain(codec, trackIndex);
        }
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, writer.presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        // Drains until the end-of-stream buffer comes out, for at most 100 tries of up to 10 ms
        // wait each.
        for (int tries = 0; tries < 100 && !writer.drain(codec, trackIndex); tries++) {
        }
        audio.stop();
        audio.release();
        codec.stop();
        codec.release();
        // Reported only after everything is released; the writer closes the file when this is the
        // last track to stop.
        writer.trackStopped(listener);
    }

    @Override
    void stop() {
        recording = false;
    }
}
