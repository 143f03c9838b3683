/*
 * Stand-in for Firebase ML Vision face detection, which no registry serves here. There is no face
 * model on this machine: the detector takes each image and completes its task, finding no face.
 */
package com.google.firebase.ml.vision.common;

public class FirebaseVisionImageMetadata {
    public static final int IMAGE_FORMAT_NV21 = 17;
    public final int format;
    public final int width;
    public final int height;
    public final int rotation;

    private FirebaseVisionImageMetadata(Builder builder) {
        format = builder.format;
        width = builder.width;
        height = builder.height;
        rotation = builder.rotation;
    }

    public static class Builder {
        private int format = IMAGE_FORMAT_NV21;
        private int width;
        private int height;
        private int rotation;

        public Builder setFormat(int format) {
            this.format = format;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        /** 0 to 3: quarter turns of the image. */
        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public FirebaseVisionImageMetadata build() {
            return new FirebaseVisionImageMetadata(this);
        }
    }
}
