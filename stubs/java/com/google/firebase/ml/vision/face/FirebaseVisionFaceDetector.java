/*
 * Stand-in for Firebase ML Vision face detection, which no registry serves here. There is no face
 * model on this machine: the detector takes each image and completes its task, finding no face.
 */
package com.google.firebase.ml.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class FirebaseVisionFaceDetector implements Closeable {
    private boolean closed;

    /** The options choose speed and contours; with no model here they change nothing. */
    public FirebaseVisionFaceDetector(FirebaseVisionFaceDetectorOptions options) {
    }

    /** Completes with the faces found: none, as there is no model here; fails once closed. */
    public Task<List<FirebaseVisionFace>> detectInImage(FirebaseVisionImage image) {
        Task<List<FirebaseVisionFace>> task = new Task<>();
        if (closed) {
            task.fail(new IllegalStateException("detector closed"));
        } else {
            task.succeed(Collections.<FirebaseVisionFace>emptyList());
        }
        return task;
    }

    @Override
    public void close() throws IOException {
        closed = true;
    }
}
