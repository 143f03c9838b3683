package com.camera.function.main.sticker;

import android.graphics.PointF;

import com.camera.function.main.constant.Rotation;

/** Finds faces in preview frames for the face stickers and maps them to the sticker points. */
public interface FrameDetector {

    /** Told after each frame that was handed to detection. */
    interface DetectCallback {
        void onFrameProcessed();
    }

    void start();

    void stop();

    void reset();

    void setMode(int mode);

    /** A preview frame (NV21) of the given size, its rotation and whether the front camera took it. */
    void detect(int width, int height, Rotation rotation, boolean frontCamera, byte[] frame);

    /** Fills the sticker points for a view of the given size; 0 when there is no face. */
    int mapLandmarks(PointF[][] landmarkOut, int inputWidth, int inputHeight, int previewWidth, int previewHeight);
}
