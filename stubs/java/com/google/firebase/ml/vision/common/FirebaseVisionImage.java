/*
 * Stand-in for Firebase ML Vision face detection, which no registry serves here. There is no face
 * model on this machine: the detector takes each image and completes its task, finding no face.
 */
package com.google.firebase.ml.vision.common;

public class FirebaseVisionImage {
    public final byte[] bytes;
    public final FirebaseVisionImageMetadata metadata;

    private FirebaseVisionImage(byte[] bytes, FirebaseVisionImageMetadata metadata) {
        this.bytes = bytes;
        this.metadata = metadata;
    }

    public static FirebaseVisionImage fromByteArray(byte[] bytes, FirebaseVisionImageMetadata metadata) {
        if (bytes == null || bytes.length < metadata.width * metadata.height) {
            throw new IllegalArgumentException("image data smaller than its metadata says");
        }
        return new FirebaseVisionImage(bytes, metadata);
    }
}
