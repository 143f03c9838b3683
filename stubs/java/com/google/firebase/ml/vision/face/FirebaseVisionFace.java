/*
 * Stand-in for Firebase ML Vision face detection, which no registry serves here. There is no face
 * model on this machine: the detector takes each image and completes its task, finding no face.
 */
package com.google.firebase.ml.vision.face;

import java.util.Map;

public class FirebaseVisionFace {
    private final Map<Integer, FirebaseVisionFaceContour> contours;

    public FirebaseVisionFace(Map<Integer, FirebaseVisionFaceContour> contours) {
        this.contours = contours;
    }

    public FirebaseVisionFaceContour getContour(int type) {
        return contours.get(type);
    }
}
