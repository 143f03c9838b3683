/*
 * Opens a camera by id, orients it for the display, picks the largest preview size and a default
 * focus mode, and forwards face detection results to faceListener. The other methods act only on
 * the open camera, and each returns early or does nothing while camera is null. So open must come
 * first, and release ends the session. Callers exchange focus modes by the app's names in
 * FOCUS_MODES, and each call translates them to Camera.Parameters values. Zoom keeps a fractional
 * zoomLevel alongside the integer zoomIndex that the camera receives.
 */
package com.camera.function.main.camera;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;

import com.camera.function.main.glessential.CameraPreviewController;
import com.camera.function.main.glessential.GLRender;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Opens an android.hardware.Camera and applies the preview, focus and zoom requests of the
 * preview controller. Focus modes go by the app's names (focus_mode_auto, …).
 */
public final class CameraController {
    /**
     * Pairs of app name and platform focus mode. Two names map to FOCUS_MODE_AUTO, so
     * getSupportedFocusModes lists both focus_mode_auto and focus_mode_locked when auto is
     * supported. The order here is the order of that list.
     */
    private static final String[][] FOCUS_MODES = {
            {"focus_mode_auto", Camera.Parameters.FOCUS_MODE_AUTO},
            {"focus_mode_locked", Camera.Parameters.FOCUS_MODE_AUTO},
            {"focus_mode_infinity", Camera.Parameters.FOCUS_MODE_INFINITY},
            {"focus_mode_macro", Camera.Parameters.FOCUS_MODE_MACRO},
            {"focus_mode_fixed", Camera.Parameters.FOCUS_MODE_FIXED},
            {"focus_mode_edof", Camera.Parameters.FOCUS_MODE_EDOF},
            {"focus_mode_continuous_picture", Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE},
            {"focus_mode_continuous_video", Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO}};

    public Camera camera;
    public int displayOrientation;
    public int zoomIndex;
    /**
     * Unrounded zoom position, so that many small zoomBy steps add up instead of each one being
     * lost to rounding.
     */
    private float zoomLevel;
    /**
     * The app name last applied by setFocusMode; null after open until a mode is set.
     */
    private String focusMode;
    public GLRender renderer;
    public CameraPreviewController.OnFrameAvailableListener frameListener;
    public CameraPreviewController.OnViewSizeChangedListener viewSizeChangedListener;
    public FaceListener faceListener;
    private final Activity activity;

    public interface FocusStateListener {
        void onFocusStateChanged(boolean focusing);
    }

    /** Receives the faces the camera reports, in its -1000..1000 space. */
    public interface FaceListener {
        void onUpdate(FaceBox[] faces);
    }

    public static final class FaceBox {
        public final Rect rect;
        public final int score;

        public FaceBox(Rect rect, int score) {
            this.rect = rect;
            this.score = score;
        }
    }

    public CameraController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the id of the first camera facing the requested way, or -1 when none does.
     */
    public static int findCamera(boolean front) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Opens the camera, turns the preview upright for the display and reports the preview size
     * (portrait: width and height swapped) to the view-size listener.
     */
    public void open(int id) {
        // Releases any camera already open, so open can be called again to switch cameras.
        release();
        camera = Camera.open(id);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: break;
        }
        // Front cameras are mirrored, so their sum is negated. A front sensor at 270 with the
        // display at 90 gives (360 - 0) % 360 = 0. A back sensor at 90 with the display at 0 gives
        // 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            displayOrientation = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(displayOrientation);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = largestPreviewSize(parameters);
        parameters.setPreviewSize(size.width, size.height);
        camera.setParameters(parameters);
        // Zoom starts from the camera's current value, or 0 where zoom is not supported, and
        // zoomLevel restarts there too.
        zoomIndex = parameters.isZoomSupported() ? parameters.getZoom() : 0;
        zoomLevel = zoomIndex;
        // Clears the previous camera's mode first. If neither preferred mode is supported it stays
        // null, and getFocusMode answers "".
        focusMode = null;
        List<String> modes = getSupportedFocusModes();
        if (modes.contains("focus_mode_continuous_picture")) {
            setFocusMode("focus_mode_continuous_picture");
        } else if (modes.contains("focus_mode_auto")) {
            setFocusMode("focus_mode_auto");
        }
        camera.setFaceDetectionListener(new Camera.FaceDetectionListener() {
            @Override
            public void onFaceDetection(Camera.Face[] faces, Camera camera) {
                if (faceListener != null) {
                    FaceBox[] boxes = new FaceBox[faces.length];
                    for (int i = 0; i < faces.length; i++) {
                        boxes[i] = new FaceBox(faces[i].rect, faces[i].score);
                    }
                    faceListener.onUpdate(boxes);
                }
            }
        });
        if (viewSizeChangedListener != null) {
            boolean portrait = displayOrientation == 90 || displayOrientation == 270;
            // At 90 or 270 degrees the preview is shown rotated, so width and height are swapped:
            // a 1920x1080 preview at 90 is reported as 1080 wide and 1920 high.
            viewSizeChangedListener.onViewSizeChanged(portrait ? size.height : size.width,
                    portrait ? size.width : size.height);
        }
    }

    private static Camera.Size largestPreviewSize(Camera.Parameters parameters) {
        // Starts from the current preview size. A listed size replaces it only when its pixel area
        // is strictly larger, so among equal areas the earlier one wins.
        Camera.Size best = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (best == null || size.width * size.height > best.width * best.height) {
                    best = size;
                }
            }
        }
        return best;
    }

    /** Starts the preview on the renderer's texture, with face detection where supported. */
    public void startPreview(SurfaceTexture texture) {
        // Without an open camera, or if the texture cannot be attached, the preview does not start
        // and nothing is reported.
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            return;
        }
        camera.startPreview();
        // Face detection starts only when the camera can detect at least one face.
        if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
            camera.startFaceDetection();
        }
    }

    public void release() {
        if (camera != null) {
            // Clears the preview callback before stopping, then releases the camera and drops the
            // reference so later calls see no camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public List<String> getSupportedFocusModes() {
        List<String> names = new ArrayList<>();
        List<String> supported = camera == null ? null : camera.getParameters().getSupportedFocusModes();
        // Returns an empty list when no camera is open or the camera lists no modes.
        if (supported == null) {
            return names;
        }
        for (String[] mode : FOCUS_MODES) {
            if (supported.contains(mode[1])) {
                names.add(mode[0]);
            }
        }
        return names;
    }

    public String getFocusMode() {
        return focusMode == null ? "" : focusMode;
    }

    public void setFocusMode(String name) {
        for (String[] mode : FOCUS_MODES) {
            // An unknown name or a closed camera changes nothing; focusMode is updated only after
            // the parameters have been applied.
            if (mode[0].equals(name) && camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFocusMode(mode[1]);
                camera.setParameters(parameters);
                focusMode = name;
            }
        }
    }

    /** A tap to focus needs auto mode while the camera focuses continuously. */
    public boolean needsAutoFocusMode() {
        return "focus_mode_continuous_picture".equals(focusMode) || "focus_mode_continuous_video".equals(focusMode);
    }

    public boolean supportsAutoFocus() {
        if (camera == null) {
            return false;
        }
        // Reads the platform's current mode, not the app name, so focus_mode_locked also counts
        // because it maps to auto.
        String mode = camera.getParameters().getFocusMode();
        return Camera.Parameters.FOCUS_MODE_AUTO.equals(mode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(mode);
    }

    public void autoFocus(Camera.AutoFocusCallback callback) {
        if (camera != null) {
            camera.autoFocus(callback);
        }
    }

    public void cancelAutoFocus() {
        if (camera != null) {
            camera.cancelAutoFocus();
        }
    }

    public void setFocusStateListener(final FocusStateListener listener) {
        if (camera == null) {
            return;
        }
        // A null listener clears the camera's callback. Otherwise each start or stop of focus
        // movement is passed on as true or false.
        camera.setAutoFocusMoveCallback(listener == null ? null : new Camera.AutoFocusMoveCallback() {
            @Override
            public void onAutoFocusMoving(boolean start, Camera camera) {
                listener.onFocusStateChanged(start);
            }
        });
    }

    /** Focuses and meters on the given area of the camera's -1000..1000 space. */
    public void setFocusArea(Rect area) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // A single area with weight 1000, applied to focus and to metering wherever the camera
        // supports each.
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(area, 1000));
        if (parameters.getMaxNumFocusAreas() > 0) {
            parameters.setFocusAreas(areas);
        }
        if (parameters.getMaxNumMeteringAreas() > 0) {
            parameters.setMeteringAreas(areas);
        }
        camera.setParameters(parameters);
    }

    /** Zooms by a fraction of the whole zoom range: 0.1 goes a tenth of the way in. */
    public void zoomBy(float step) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported()) {
            return;
        }
        int maxZoom = parameters.getMaxZoom();
        // With maxZoom 30, zoomLevel 10 and step 0.1, the level becomes 10 + 3 = 13, clamped to
        // 0..30, then rounded for setZoom. Negative steps zoom out.
        zoomLevel = Math.max(0f, Math.min(maxZoom, zoomLevel + step * maxZoom));
        zoomIndex = Math.round(zoomLevel);
        parameters.setZoom(zoomIndex);
        camera.setParameters(parameters);
    }
}
