package com.camera.function.main.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the encoder branch's recording: the tracks that join it (RecordingTracker for the
 * picture, RecordingTimer for the sound) are muxed into one MP4 at the given path.
 */
public final class VideoWriter {
    /** Told when the file is complete. */
    public interface EncoderListener {
        void onStopped(String path);
    }

    public final String path;
    private final MediaMuxer muxer;
    private final List<Track> tracks = new ArrayList<>();
    private int addedTracks;
    private int stoppedTracks;
    private boolean muxing;
    long startNanos;

    /** One encoder feeding the writer. */
    abstract static class Track {
        abstract void prepare() throws IOException;

        abstract void start();

        abstract void stop();
    }

    public VideoWriter(String path) throws IOException {
        this.path = path;
        new File(path).getParentFile().mkdirs();
        this.muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public void setOrientation(int degrees) {
        muxer.setOrientationHint(degrees);
    }

    void join(Track track) {
        tracks.add(track);
    }

    public void prepare() throws IOException {
        for (Track track : tracks) {
            track.prepare();
        }
    }

    public void startRecording() {
        startNanos = System.nanoTime();
        for (Track track : tracks) {
            track.start();
        }
    }

    public void stopRecording() {
        for (Track track : tracks) {
            track.stop();
        }
    }

    /** The renderer drew a frame: the picture track takes it. */
    public void frameAvailable(float[] transform) {
        for (Track track : tracks) {
            if (track instanceof RecordingTracker) {
                ((RecordingTracker) track).encodeFrame();
            }
        }
    }

    long presentationTimeUs() {
        return (System.nanoTime() - startNanos) / 1000;
    }

    /** Muxing starts once every track has given its format. */
    synchronized int addTrack(MediaFormat format) {
        int index = muxer.addTrack(format);
        if (++addedTracks == tracks.size()) {
            muxer.start();
            muxing = true;
            notifyAll();
        }
        return index;
    }

    synchronized void writeSample(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        while (!muxing) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                return;
            }
        }
        muxer.writeSampleData(track, data, info);
    }

    /** The file is closed when the last track ends. */
    synchronized void trackStopped(EncoderListener listener) {
        if (++stoppedTracks == tracks.size()) {
            if (muxing) {
                muxer.stop();
            }
            muxer.release();
            if (listener != null) {
                listener.onStopped(path);
            }
        }
    }

    /** Moves whatever the codec has encoded into the file; true once it reached the end. */
    boolean drain(MediaCodec codec, int[] trackIndex) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int index = codec.dequeueOutputBuffer(info, 10000);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                trackIndex[0] = addTrack(codec.getOutputFormat());
            } else if (index >= 0) {
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (!config && info.size > 0 && trackIndex[0] >= 0) {
                    writeSample(trackIndex[0], codec.getOutputBuffer(index), info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return true;
                }
            }
        }
    }
}
