/*
 * Robolectric shadow for android.hardware.Camera that returns a real JPEG for each picture and
 * gives the parameters zoom, focus, exposure-lock, preview-size and face-count values on the first
 * read. takePicture encodes a solid 64x48 bitmap and keeps the bytes in the static lastPicture so
 * tests can compare them with the saved file. It then calls the shutter and JPEG callbacks in that
 * order. addDevices registers a back camera (id 0, orientation 90) and a front camera (id 1,
 * orientation 270).
 */
package com.camera.function.main.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * The host's camera device: the shadow camera with a phone's abilities (zoom, continuous focus,
 * exposure lock, faces, a 16:9 preview, a JPEG for each picture).
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    /** The JPEG the camera gave for its last picture. */
    public static byte[] lastPicture;

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(40, 120, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        lastPicture = out.toByteArray();
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            // The callback gets a copy, so code that edits those bytes cannot change lastPicture,
            // which tests compare with the written file.
            jpeg.onPictureTaken(lastPicture.clone(), camera);
        }
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        // The defaults are written only when zoom-supported is absent, then stored through
        // setParameters, so a read that finds the key returns the stored parameters as they are.
        if (parameters.get("zoom-supported") == null) {
            parameters.set("zoom-supported", "true");
            parameters.set("zoom", "0");
            // max-zoom 4 is the last index into the five zoom-ratios entries, which run from 100
            // (1x) to 300 (3x).
            parameters.set("max-zoom", "4");
            parameters.set("zoom-ratios", "100,150,200,250,300");
            parameters.set("focus-mode-values", "auto,continuous-picture,infinity");
            parameters.set("auto-exposure-lock-supported", "true");
            parameters.set("preview-size-values", "640x480,1920x1080");
            parameters.set("max-num-detected-faces-hw", "4");
            super.setParameters(parameters);
        }
        return parameters;
    }

    /** The back camera (id 0) and the front camera (id 1) of a phone held upright. */
    static void addDevices() {
        // Clearing first drops camera info left by an earlier setup, so only ids 0 and 1 are
        // listed.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }
}
