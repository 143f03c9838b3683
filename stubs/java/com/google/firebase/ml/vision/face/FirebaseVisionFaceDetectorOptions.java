/*
 * Stand-in for Firebase ML Vision face detection, which no registry serves here. There is no face
 * model on this machine: the detector takes each image and completes its task, finding no face.
 */
package com.google.firebase.ml.vision.face;

public class FirebaseVisionFaceDetectorOptions {
    public static final int FAST = 1;
    public static final int ALL_CONTOURS = 2;
    public final int performanceMode;
    public final int contourMode;

    private FirebaseVisionFaceDetectorOptions(Builder builder) {
        performanceMode = builder.performanceMode;
        contourMode = builder.contourMode;
    }

    public static class Builder {
        private int performanceMode = FAST;
        private int contourMode;

        public Builder setPerformanceMode(int mode) {
            performanceMode = mode;
            return this;
        }

        public Builder setContourMode(int mode) {
            contourMode = mode;
            return this;
        }

        public FirebaseVisionFaceDetectorOptions build() {
            return new FirebaseVisionFaceDetectorOptions(this);
        }
    }
}
