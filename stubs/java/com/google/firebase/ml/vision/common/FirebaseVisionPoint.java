/*
 * Stand-in for Firebase ML Vision face detection, which no registry serves here. There is no face
 * model on this machine: the detector takes each image and completes its task, finding no face.
 */
package com.google.firebase.ml.vision.common;

public class FirebaseVisionPoint {
    private final Float x;
    private final Float y;

    public FirebaseVisionPoint(Float x, Float y) {
        this.x = x;
        this.y = y;
    }

    public Float getX() {
        return x;
    }

    public Float getY() {
        return y;
    }
}
