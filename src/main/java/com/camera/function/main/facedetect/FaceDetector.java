/*
 * Runs face contour detection on camera preview frames and turns the first detected face into a
 * fixed table of sticker points in view coordinates. start() builds the detector and a thread
 * whose run() sets running; only after that does detect() accept frames, submitting one NV21 frame
 * at a time and using busy, under lock, to drop frames while a task is outstanding. onSuccess and
 * onFailure clear busy and then store or clear faces under the class monitor, which mapLandmarks
 * also holds while it scales, offsets and, for the front camera, mirrors the contour points into
 * the caller's array. stop() and reset() close the detector and clear faces; reset() also forgets
 * the stored frame size so the next frame stores it again.
 */
package com.camera.function.main.facedetect;

import android.content.SharedPreferences;
import android.graphics.PointF;
import android.preference.PreferenceManager;

import com.blankj.utilcode.util.SizeUtils;
import com.camera.function.main.constant.Rotation;
import com.camera.function.main.sticker.FrameDetector;
import com.camera.function.main.ui.CameraApplication;
import com.camera.function.main.ui.CameraPreviewActivity;
import com.camera.function.main.ui.PrefKeys;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.google.firebase.ml.vision.common.FirebaseVisionPoint;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceContour;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;

import java.io.IOException;
import java.util.List;

/**
 * Acts as its own task listener and thread body: detect() passes this object to the detection task
 * for both outcomes, and start() passes it to a new Thread so run() can set running. Two monitors
 * are in use: lock guards running and busy, and FaceDetector.class guards faces and the
 * CameraApplication.isPremium flag kept in step with it.
 */
public class FaceDetector implements FrameDetector, OnFailureListener, OnSuccessListener, Runnable {

    /**
     * Rotation of the last stored frame as an int. It is only compared against the incoming
     * rotation to decide whether to store new frame fields; the image metadata in detect() does
     * not read it.
     */
    private int rotation = 0;
    /**
     * Frame width and height from detect(), not the view size. Both start at -1 and reset() puts
     * them back to -1, a value no real frame size matches, so the next detect() call always stores
     * fresh values. mapLandmarks divides the view size by these fields to get its scale factors.
     */
    private int previewWidth = -1;
    private int previewHeight = -1;
    /**
     * Guards running and busy. detect() holds it for the whole submission, so a frame cannot be
     * submitted while stop() is clearing state, and the task callbacks take it only to clear busy.
     */
    final Object lock = new Object();
    /**
     * False until the thread started by start() runs run(). detect() returns at once while it is
     * false, so frames that arrive between start() and that thread running are dropped. stop()
     * sets it back to false.
     */
    private boolean running = false;
    /**
     * True from the moment detect() submits a frame until onSuccess or onFailure runs. While it is
     * set, detect() skips frames, so at most one detection task is outstanding per instance.
     */
    private boolean busy = false;
    private int mode = 0;
    private FrameDetector.DetectCallback callback;
    /**
     * Set from detect()'s frontCamera argument. It selects mirroring and the picture-size key read in
     * mapLandmarks.
     */
    private boolean frontCamera;
    /**
     * Result list of the last successful detection, or null when none is usable. onSuccess only
     * stores a non-empty list, so mapLandmarks can read element 0 whenever it is non-null. Every
     * write happens under FaceDetector.class.
     */
    private List<FirebaseVisionFace> faces;

    /**
     * Created in start(), or lazily in detect() after reset() has set it to null; both paths use
     * the same FAST, all-contours options. stop() closes it but leaves the reference in place.
     */
    private FirebaseVisionFaceDetector detector;

    /**
     * The callback's onFrameProcessed() is called after each frame that detect() actually submits;
     * skipped frames produce no call.
     */
    public FaceDetector(FrameDetector.DetectCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void start() {
        // FAST performance mode with ALL_CONTOURS is what mapLandmarks depends on: it reads the
        // ALL_POINTS contour of the first face, so without contour mode that list would not carry
        // the points it indexes.
        FirebaseVisionFaceDetectorOptions.Builder builder = new FirebaseVisionFaceDetectorOptions.Builder();
        builder.setPerformanceMode(FirebaseVisionFaceDetectorOptions.FAST);
        builder.setContourMode(FirebaseVisionFaceDetectorOptions.ALL_CONTOURS);
        FirebaseVisionFaceDetectorOptions options = builder.build();
        // The detector exists before the thread is started, so a frame arriving right after run()
        // sets running finds it ready. Calling start() again after stop() builds a new detector
        // and a new thread.
        this.detector = FirebaseVision.getInstance().getVisionFaceDetector(options);
        (new Thread(this, "FaceDetector")).start();
    }

    @Override
    public final void stop() {
        // Holding lock keeps a concurrent detect() from submitting a frame to the detector while
        // it is being closed here. A second stop() call finds running already false and returns
        // without touching anything.
        synchronized (this.lock) {
            if (!this.running) {
                return;
            }

            // busy is cleared so that, after a later start(), detect() is not held back by a task
            // that never reported back.
            this.busy = false;
            this.running = false;
            try {
                if (this.detector != null) {
                    // Any IOException from close() is ignored, so the rest of the shutdown
                    // (clearing faces and the premium flag) still runs.
                    this.detector.close();
                }
            } catch (IOException e) {
            }

            // The class monitor is taken inside lock here. onSuccess and onFailure take the two
            // monitors one after the other rather than nested, so this nesting order does not meet
            // an opposite order in this class.
            synchronized (FaceDetector.class) {
                this.faces = null;
            }
            // Kept in step with faces: each place in this class that sets faces to null also
            // clears this flag, and onSuccess sets it only when it stores a non-empty face list.
            CameraApplication.isPremium = false;
        }
    }

    @Override
    public final void reset() {
        // Setting -1 guarantees the change test in detect() succeeds on the next frame, so width,
        // height, rotation and frontCamera are all stored again even if the preview size is
        // unchanged.
        this.previewHeight = -1;
        this.previewWidth = -1;

        try {
            if (this.detector != null) {
                this.detector.close();
            }
        } catch (IOException e) {
        }
        // detect() builds a new detector in place of the closed one.
        this.detector = null;

        // Clearing faces makes mapLandmarks return 0 (or 1 under isFirstLaunch) until a new
        // detection succeeds, instead of mapping points from a frame taken before the reset.
        synchronized (FaceDetector.class) {
            this.faces = null;
        }
        CameraApplication.isPremium = false;
    }

    @Override
    public final void setMode(int mode) {
        if (mode != this.mode) {
            this.mode = mode;
        }

    }

    @Override
    public final void detect(int width, int height, Rotation rotation, boolean frontCamera, byte[] frame) {
        // The whole body runs under lock, so the running and busy checks, the busy update and the
        // task submission form one step with respect to stop() and the task callbacks.
        synchronized (this.lock) {
            if (!this.running) {
                return;
            }

            // A frame is submitted only when no task is outstanding and
            // CameraApplication.isFirstLaunch is false; otherwise it is dropped with no callback.
            // While isFirstLaunch is set no detection happens at all, and mapLandmarks reports 1
            // regardless.
            if (!this.busy && !CameraApplication.isFirstLaunch) {
                // The stored frame fields change only when width, height or rotation differs from
                // the last stored values; frontCamera is stored in the same step. Example: after
                // reset() the fields are -1, so a 1280x720 frame passes this test and stores 1280,
                // 720 and the rotation.
                if (this.previewWidth != width || this.previewHeight != height || this.rotation != rotation.asInt()) {
                    this.rotation = rotation.asInt();
                    this.previewWidth = width;
                    this.previewHeight = height;
                    this.frontCamera = frontCamera;
                }

                // Set before the task is created so that any frame arriving while this task runs
                // is skipped; only the task's success or failure listener clears it.
                this.busy = true;

                if (this.frontCamera) {
                    // The two camera branches differ only in the value passed to setRotation(): 3 here and 1
                    // in the other branch.
                    FirebaseVisionImage image = FirebaseVisionImage.fromByteArray(frame, (new FirebaseVisionImageMetadata.Builder()).setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21).setWidth(this.previewWidth).setHeight(this.previewHeight).setRotation(3).build());
                    // Needed after reset(), which closes and nulls the detector; the options match
                    // those in start() so both paths produce the same kind of result.
                    if (this.detector == null) {
                        FirebaseVisionFaceDetectorOptions.Builder builder = new FirebaseVisionFaceDetectorOptions.Builder();
                        builder.setPerformanceMode(FirebaseVisionFaceDetectorOptions.FAST);
                        builder.setContourMode(FirebaseVisionFaceDetectorOptions.ALL_CONTOURS);
                        FirebaseVisionFaceDetectorOptions options = builder.build();
                        this.detector = FirebaseVision.getInstance().getVisionFaceDetector(options);
                    }

                    // The frame bytes must be NV21 data for previewWidth x previewHeight as stored
                    // above. Listeners added without an executor run on the main thread, so
                    // onSuccess and onFailure run there, not on the thread calling detect().
                    this.detector.detectInImage(image).addOnSuccessListener(this).addOnFailureListener(this);
                } else {
                    // Back camera path: same NV21 metadata built from the stored size, with its
                    // own fixed rotation value; the rotation argument of detect() serves only the
                    // change test above.
                    FirebaseVisionImage image = FirebaseVisionImage.fromByteArray(frame, (new FirebaseVisionImageMetadata.Builder()).setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21).setWidth(this.previewWidth).setHeight(this.previewHeight).setRotation(1).build());
                    if (this.detector == null) {
                        FirebaseVisionFaceDetectorOptions.Builder builder = new FirebaseVisionFaceDetectorOptions.Builder();
                        builder.setPerformanceMode(FirebaseVisionFaceDetectorOptions.FAST);
                        builder.setContourMode(FirebaseVisionFaceDetectorOptions.ALL_CONTOURS);
                        FirebaseVisionFaceDetectorOptions options = builder.build();
                        this.detector = FirebaseVision.getInstance().getVisionFaceDetector(options);
                    }

                    this.detector.detectInImage(image).addOnSuccessListener(this).addOnFailureListener(this);
                }

                // busy stays set until the task's onSuccess or onFailure clears it.

                this.callback.onFrameProcessed();
            }

        }
    }

    /**
     * Maps the contour points of the first detected face onto the sticker points in view coordinates.
     * Returns 1 if points were mapped or {@link CameraApplication#isFirstLaunch} is set, else 0.
     */
    @Override
    public final int mapLandmarks(PointF[][] landmarkOut, int inputWidth, int inputHeight, int previewWidth, int previewHeight) {
        // The class monitor keeps faces from being replaced by onSuccess or cleared by stop(),
        // reset() or onFailure while the points are being read. All scale and offset values are
        // recomputed on every call from current preferences and screen state.
        synchronized (FaceDetector.class) {

            float scaleH;
            float scaleV;
            // View width is paired with frame height and view height with frame width, treating
            // the frame as a quarter turn from the view. Example: frame 1280x720 and view
            // 1080x1920 take the else branch, giving scaleH = 1080 / 720 = 1.5 and scaleV = 1920 /
            // 1280 = 1.5. A smaller view takes the same ratios: view 480x640 gives scaleH = 480 /
            // 720 = 0.67 and scaleV = 640 / 1280 = 0.5.
            if (inputWidth <= this.previewHeight || inputHeight <= this.previewWidth) {
                scaleH = 1.0F * (inputWidth * 1.0F / this.previewHeight);
                scaleV = inputHeight * 1.0F / this.previewWidth * 1.0F;
            } else {
                scaleH = 1.0F * (inputWidth * 1.0F / this.previewHeight);
                scaleV = inputHeight * 1.0F / this.previewWidth * 1.0F;
            }

            // Offsets depend on the screen aspect ratio and the chosen picture or video size
            String videoSize;
            // All four values stay 0 only in the case of the widest band where the aspect string
            // is none of the three handled values; getAspectRatio returns only "1x1", "4x3" or
            // "fs", so in practice each path assigns them.
            int xOffset = 0;
            int horizontalOffset = 0;
            int eyeShiftX = 0;
            int otherEyeShiftX = 0;
            String pictureSize;
            String aspect;
            SharedPreferences prefs;

            // Three screen bands select the offsets: ratio above 1.9, ratio strictly between 1.8
            // and 1.9, and everything else. A ratio of exactly 1.9 or exactly 1.8 falls into the
            // last band.
            if (CameraPreviewActivity.screenAspectRatio > 1.9) {
                prefs = PreferenceManager.getDefaultSharedPreferences(CameraApplication.getInstance());
                // The picture size key depends on the stored frontCamera. When the key is missing
                // the default " " maps straight to "fs" without calling getAspectRatio; any other
                // value is split and classified there.
                pictureSize = prefs.getString(this.frontCamera ? PrefKeys.frontPictureSizeKey() : PrefKeys.backPictureSizeKey(), " ");
                if (pictureSize.equals(" ")) {
                    aspect = "fs";
                } else {
                    aspect = getAspectRatio(pictureSize);
                }

                // In video mode the picture aspect is ignored and the video size preferences
                // decide the shifts instead.
                if (CameraPreviewActivity.isVideoMode()) {
                    // Both the back and the front video size keys are read, whichever camera is
                    // active; a missing key counts as "video_size_hd". The outer test passes only
                    // when neither value is fhd or hd, and the inner one only when neither is vga.
                    videoSize = prefs.getString(PrefKeys.backVideoSizeKey(), "video_size_hd");
                    String otherVideoSize = prefs.getString(PrefKeys.frontVideoSizeKey(), "video_size_hd");
                    if (!videoSize.equals("video_size_fhd") && !videoSize.equals("video_size_hd") && !otherVideoSize.equals("video_size_fhd") && !otherVideoSize.equals("video_size_hd")) {
                        if (!videoSize.equals("video_size_vga") && !otherVideoSize.equals("video_size_vga")) {
                            // The offset is half the width difference, less SizeUtils.dp2px(8.0F);
                            // previewWidth here is the caller's argument. Example: view width 1080
                            // and preview width 1000 give (1080 - 1000) / 2 = 40 before the
                            // subtraction. Integer division drops the half, so 1081 also gives 40.
                            xOffset = (inputWidth - previewWidth) / 2 - SizeUtils.dp2px(8.0F);
                            // horizontalOffset is half the height difference between the view and
                            // the caller's preview height, and it is subtracted from every mapped
                            // y. Example: view height 1920 and preview height 1800 give (1920 -
                            // 1800) / 2 = 60.
                            horizontalOffset = (inputHeight - previewHeight) / 2;
                            // dp2px converts density-independent pixels to device pixels, so the
                            // shift grows with screen density. Example: at a density of 3.0,
                            // dp2px(2.0F) is 6, so eyeShiftX is -6 and moves the eyeShiftX slots 6
                            // pixels left before mirroring is accounted for.
                            eyeShiftX = -SizeUtils.dp2px(2.0F);
                            // In this band only the case where neither video size is fhd, hd or
                            // vga uses -SizeUtils.dp2px(12.0F) for otherEyeShiftX. The other video cases use
                            // -SizeUtils.dp2px(10.0F).
                            otherEyeShiftX = -SizeUtils.dp2px(12.0F);
                        } else {
                            xOffset = (inputWidth - previewWidth) / 2 - SizeUtils.dp2px(8.0F);
                            horizontalOffset = (inputHeight - previewHeight) / 2;
                            eyeShiftX = -SizeUtils.dp2px(2.0F);
                            otherEyeShiftX = -SizeUtils.dp2px(10.0F);
                        }
                    } else {
                        xOffset = (inputWidth - previewWidth) / 2 - SizeUtils.dp2px(8.0F);
                        horizontalOffset = (inputHeight - previewHeight) / 2;
                        eyeShiftX = -SizeUtils.dp2px(2.0F);
                        otherEyeShiftX = -SizeUtils.dp2px(10.0F);
                    }
                } else if (aspect.equals("fs")) {
                    // In this band every photo aspect subtracts dp2px(8.0F) from xOffset. Example
                    // at density 3.0: view width 1080 and preview width 1000 give 40 - 24 = 16.
                    xOffset = (inputWidth - previewWidth) / 2 - SizeUtils.dp2px(8.0F);
                    horizontalOffset = (inputHeight - previewHeight) / 2;
                    eyeShiftX = -SizeUtils.dp2px(2.0F);
                    otherEyeShiftX = -SizeUtils.dp2px(10.0F);
                } else if (aspect.equals("4x3")) {
                    xOffset = (inputWidth - previewWidth) / 2 - SizeUtils.dp2px(8.0F);
                    horizontalOffset = (inputHeight - previewHeight) / 2;
                    eyeShiftX = -SizeUtils.dp2px(2.0F);
                    otherEyeShiftX = -SizeUtils.dp2px(10.0F);
                } else {
                    // Reached only when aspect is "1x1", since getAspectRatio returns just the
                    // three strings tested in this chain.
                    if (aspect.equals("1x1")) {
                        xOffset = (inputWidth - previewWidth) / 2 - SizeUtils.dp2px(8.0F);
                        horizontalOffset = (inputHeight - previewHeight) / 2;
                        eyeShiftX = -SizeUtils.dp2px(2.0F);
                        otherEyeShiftX = -SizeUtils.dp2px(12.0F);
                    }
                }
            } else if (CameraPreviewActivity.screenAspectRatio > 1.8 && CameraPreviewActivity.screenAspectRatio < 1.9) {
                prefs = PreferenceManager.getDefaultSharedPreferences(CameraApplication.getInstance());
                pictureSize = prefs.getString(this.frontCamera ? PrefKeys.frontPictureSizeKey() : PrefKeys.backPictureSizeKey(), " ");
                if (pictureSize.equals(" ")) {
                    aspect = "fs";
                } else {
                    aspect = getAspectRatio(pictureSize);
                }

                if (CameraPreviewActivity.isVideoMode()) {
                    videoSize = prefs.getString(PrefKeys.backVideoSizeKey(), "video_size_hd");
                    String otherVideoSize = prefs.getString(PrefKeys.frontVideoSizeKey(), "video_size_hd");
                    if (!videoSize.equals("video_size_fhd") && !videoSize.equals("video_size_hd") && !otherVideoSize.equals("video_size_fhd") && !otherVideoSize.equals("video_size_hd")) {
                        if (!videoSize.equals("video_size_vga") && !otherVideoSize.equals("video_size_vga")) {
                            // This band subtracts dp2px(6.0F) from xOffset in every case, against
                            // 8 dp in the wider band and 4 dp in the last one. Example at density
                            // 3.0: view width 1080 and preview width 1000 give 40 - 18 = 22.
                            xOffset = (inputWidth - previewWidth) / 2 - SizeUtils.dp2px(6.0F);
                            horizontalOffset = (inputHeight - previewHeight) / 2;
                            eyeShiftX = -SizeUtils.dp2px(2.0F);
                            otherEyeShiftX = -SizeUtils.dp2px(10.0F);
                        } else {
                            xOffset = (inputWidth - previewWidth) / 2 - SizeUtils.dp2px(6.0F);
                            horizontalOffset = (inputHeight - previewHeight) / 2;
                            eyeShiftX = -SizeUtils.dp2px(2.0F);
                            otherEyeShiftX = -SizeUtils.dp2px(10.0F);
                        }
                    } else {
                        // In this band the fhd or hd video case and the "fs" picture case use the
                        // smaller shifts -SizeUtils.dp2px(1.0F) and -SizeUtils.dp2px(2.0F). The rest use -SizeUtils.dp2px(2.0F) and
                        // -SizeUtils.dp2px(10.0F).
                        xOffset = (inputWidth - previewWidth) / 2 - SizeUtils.dp2px(6.0F);
                        horizontalOffset = (inputHeight - previewHeight) / 2;
                        eyeShiftX = -SizeUtils.dp2px(1.0F);
                        otherEyeShiftX = -SizeUtils.dp2px(2.0F);
                    }
                } else if (aspect.equals("fs")) {
                    xOffset = (inputWidth - previewWidth) / 2 - SizeUtils.dp2px(6.0F);
                    horizontalOffset = (inputHeight - previewHeight) / 2;
                    eyeShiftX = -SizeUtils.dp2px(1.0F);
                    otherEyeShiftX = -SizeUtils.dp2px(2.0F);
                } else if (aspect.equals("4x3")) {
                    xOffset = (inputWidth - previewWidth) / 2 - SizeUtils.dp2px(6.0F);
                    horizontalOffset = (inputHeight - previewHeight) / 2;
                    eyeShiftX = -SizeUtils.dp2px(2.0F);
                    otherEyeShiftX = -SizeUtils.dp2px(10.0F);
                } else {
                    if (aspect.equals("1x1")) {
                        xOffset = (inputWidth - previewWidth) / 2 - SizeUtils.dp2px(6.0F);
                        horizontalOffset = (inputHeight - previewHeight) / 2;
                        eyeShiftX = -SizeUtils.dp2px(2.0F);
                        otherEyeShiftX = -SizeUtils.dp2px(10.0F);
                    }
                }
            } else {
                // Screens at or below 1.8, and at exactly 1.9, skip the preference reads entirely.
                // Here eyeShiftX is positive: at density 3.0 it is +12 and otherEyeShiftX is -15,
                // so the two shift groups move in opposite directions.
                xOffset = (inputWidth - previewWidth) / 2 - SizeUtils.dp2px(4.0F);
                horizontalOffset = (inputHeight - previewHeight) / 2;
                eyeShiftX = SizeUtils.dp2px(4.0F);
                otherEyeShiftX = -SizeUtils.dp2px(5.0F);
            }

            // 1 means landmarkOut now holds points for a face, or isFirstLaunch is set; 0 means no
            // face is stored and nothing was written.
            int result;
            if (this.frontCamera) {
                // faces is non-null only after a non-empty success, so get(0) below always finds
                // an element; any further faces in the list are ignored.
                if (this.faces != null) {
                    // Indices up to 130 are read below, so the contour list needs at least 131
                    // points; a shorter list makes get() throw IndexOutOfBoundsException while the
                    // class monitor is held.
                    List<FirebaseVisionPoint> points = this.faces.get(0).getContour(FirebaseVisionFaceContour.ALL_POINTS).getPoints();

                    // Only landmarkOut[0] is written. Its array must already hold at least 106
                    // non-null PointF objects, because the method sets their x and y fields rather
                    // than allocating new points.
                    for (int j = 0; j <= 0; ++j) {
                        PointF[] facePoints = landmarkOut[j];

                        // The loop body does not use k, so each pass writes the same values and
                        // the outcome equals a single pass. When the point list is empty no slot
                        // is written, yet the method still returns 1.
                        for (int k = 0; k < points.size(); ++k) {
                            // front camera: x is mirrored
                            facePoints[0].x = inputWidth - points.get(7).getX() * scaleH - xOffset;
                            facePoints[0].y = points.get(7).getY() * scaleV - horizontalOffset;
                            facePoints[1].x = inputWidth - points.get(7).getX() * scaleH - xOffset;
                            facePoints[1].y = points.get(7).getY() * scaleV - horizontalOffset;
                            // Several output slots share a source point: slots 0, 1, 3, 5, 7 to 9,
                            // 13 and 15 all take point 7, and slots 17, 19, 23 to 25, 27 and 29 to
                            // 32 all take point 29, so those slots coincide.
                            facePoints[2].x = inputWidth - points.get(8).getX() * scaleH - xOffset;
                            facePoints[2].y = points.get(8).getY() * scaleV - horizontalOffset;
                            facePoints[3].x = inputWidth - points.get(7).getX() * scaleH - xOffset;
                            facePoints[3].y = points.get(7).getY() * scaleV - horizontalOffset;
                            // Each front-camera x is inputWidth minus the scaled x minus xOffset.
                            // Example: inputWidth 1080, point x 200, scaleH 1.5 and xOffset 10
                            // give 1080 - 300 - 10 = 770.
                            facePoints[4].x = inputWidth - points.get(10).getX() * scaleH - xOffset;
                            facePoints[4].y = points.get(10).getY() * scaleV - horizontalOffset;
                            facePoints[5].x = inputWidth - points.get(7).getX() * scaleH - xOffset;
                            facePoints[5].y = points.get(7).getY() * scaleV - horizontalOffset;
                            facePoints[6].x = inputWidth - points.get(11).getX() * scaleH - xOffset;
                            facePoints[6].y = points.get(11).getY() * scaleV - horizontalOffset;
                            facePoints[7].x = inputWidth - points.get(7).getX() * scaleH - xOffset;
                            facePoints[7].y = points.get(7).getY() * scaleV - horizontalOffset;
                            facePoints[8].x = inputWidth - points.get(7).getX() * scaleH - xOffset;
                            facePoints[8].y = points.get(7).getY() * scaleV - horizontalOffset;
                            facePoints[9].x = inputWidth - points.get(7).getX() * scaleH - xOffset;
                            facePoints[9].y = points.get(7).getY() * scaleV - horizontalOffset;
                            facePoints[10].x = inputWidth - points.get(13).getX() * scaleH - xOffset;
                            facePoints[10].y = points.get(13).getY() * scaleV - horizontalOffset;
                            facePoints[11].x = inputWidth - points.get(14).getX() * scaleH - xOffset;
                            facePoints[11].y = points.get(14).getY() * scaleV - horizontalOffset;
                            facePoints[12].x = inputWidth - points.get(15).getX() * scaleH - xOffset;
                            facePoints[12].y = points.get(15).getY() * scaleV - horizontalOffset;
                            facePoints[13].x = inputWidth - points.get(7).getX() * scaleH - xOffset;
                            facePoints[13].y = points.get(7).getY() * scaleV - horizontalOffset;
                            facePoints[14].x = inputWidth - points.get(16).getX() * scaleH - xOffset;
                            facePoints[14].y = points.get(16).getY() * scaleV - horizontalOffset;
                            facePoints[15].x = inputWidth - points.get(7).getX() * scaleH - xOffset;
                            facePoints[15].y = points.get(7).getY() * scaleV - horizontalOffset;
                            facePoints[16].x = inputWidth - points.get(18).getX() * scaleH - xOffset;
                            facePoints[16].y = points.get(18).getY() * scaleV - horizontalOffset;
                            facePoints[17].x = inputWidth - points.get(29).getX() * scaleH - xOffset;
                            facePoints[17].y = points.get(29).getY() * scaleV - horizontalOffset;
                            facePoints[18].x = inputWidth - points.get(20).getX() * scaleH - xOffset;
                            facePoints[18].y = points.get(20).getY() * scaleV - horizontalOffset;
                            facePoints[19].x = inputWidth - points.get(29).getX() * scaleH - xOffset;
                            facePoints[19].y = points.get(29).getY() * scaleV - horizontalOffset;
                            facePoints[20].x = inputWidth - points.get(21).getX() * scaleH - xOffset;
                            facePoints[20].y = points.get(21).getY() * scaleV - horizontalOffset;
                            facePoints[21].x = inputWidth - points.get(22).getX() * scaleH - xOffset;
                            facePoints[21].y = points.get(22).getY() * scaleV - horizontalOffset;
                            facePoints[22].x = inputWidth - points.get(23).getX() * scaleH - xOffset;
                            facePoints[22].y = points.get(23).getY() * scaleV - horizontalOffset;
                            facePoints[23].x = inputWidth - points.get(29).getX() * scaleH - xOffset;
                            facePoints[23].y = points.get(29).getY() * scaleV - horizontalOffset;
                            facePoints[24].x = inputWidth - points.get(29).getX() * scaleH - xOffset;
                            facePoints[24].y = points.get(29).getY() * scaleV - horizontalOffset;
                            facePoints[25].x = inputWidth - points.get(29).getX() * scaleH - xOffset;
                            facePoints[25].y = points.get(29).getY() * scaleV - horizontalOffset;
                            facePoints[26].x = inputWidth - points.get(25).getX() * scaleH - xOffset;
                            facePoints[26].y = points.get(25).getY() * scaleV - horizontalOffset;
                            facePoints[27].x = inputWidth - points.get(29).getX() * scaleH - xOffset;
                            facePoints[27].y = points.get(29).getY() * scaleV - horizontalOffset;
                            facePoints[28].x = inputWidth - points.get(26).getX() * scaleH - xOffset;
                            facePoints[28].y = points.get(26).getY() * scaleV - horizontalOffset;
                            facePoints[29].x = inputWidth - points.get(29).getX() * scaleH - xOffset;
                            facePoints[29].y = points.get(29).getY() * scaleV - horizontalOffset;
                            facePoints[30].x = inputWidth - points.get(28).getX() * scaleH - xOffset;
                            facePoints[30].y = points.get(28).getY() * scaleV - horizontalOffset;
                            facePoints[31].x = inputWidth - points.get(29).getX() * scaleH - xOffset;
                            facePoints[31].y = points.get(29).getY() * scaleV - horizontalOffset;
                            facePoints[32].x = inputWidth - points.get(29).getX() * scaleH - xOffset;
                            facePoints[32].y = points.get(29).getY() * scaleV - horizontalOffset;
                            facePoints[33].x = inputWidth - points.get(46).getX() * scaleH - xOffset;
                            facePoints[33].y = points.get(46).getY() * scaleV - horizontalOffset;
                            facePoints[34].x = inputWidth - points.get(47).getX() * scaleH - xOffset;
                            facePoints[34].y = points.get(47).getY() * scaleV - horizontalOffset;
                            facePoints[35].x = inputWidth - points.get(48).getX() * scaleH - xOffset;
                            facePoints[35].y = points.get(48).getY() * scaleV - horizontalOffset;
                            facePoints[36].x = inputWidth - points.get(49).getX() * scaleH - xOffset;
                            facePoints[36].y = points.get(49).getY() * scaleV - horizontalOffset;
                            facePoints[37].x = inputWidth - points.get(50).getX() * scaleH - xOffset;
                            facePoints[37].y = points.get(50).getY() * scaleV - horizontalOffset;
                            facePoints[38].x = inputWidth - points.get(40).getX() * scaleH - xOffset;
                            facePoints[38].y = points.get(40).getY() * scaleV - horizontalOffset;
                            facePoints[39].x = inputWidth - points.get(39).getX() * scaleH - xOffset;
                            facePoints[39].y = points.get(39).getY() * scaleV - horizontalOffset;
                            facePoints[40].x = inputWidth - points.get(38).getX() * scaleH - xOffset;
                            facePoints[40].y = points.get(38).getY() * scaleV - horizontalOffset;
                            facePoints[41].x = inputWidth - points.get(37).getX() * scaleH - xOffset;
                            facePoints[41].y = points.get(37).getY() * scaleV - horizontalOffset;
                            facePoints[42].x = inputWidth - points.get(36).getX() * scaleH - xOffset;
                            facePoints[42].y = points.get(36).getY() * scaleV - horizontalOffset;
                            // Slots 43 to 45 and 78 to 79 all take point 126, and slots 48 to 50
                            // take point 129, so each of those groups lands on one spot.
                            facePoints[43].x = inputWidth - points.get(126).getX() * scaleH - xOffset;
                            facePoints[43].y = points.get(126).getY() * scaleV - horizontalOffset;
                            facePoints[44].x = inputWidth - points.get(126).getX() * scaleH - xOffset;
                            facePoints[44].y = points.get(126).getY() * scaleV - horizontalOffset;
                            facePoints[45].x = inputWidth - points.get(126).getX() * scaleH - xOffset;
                            facePoints[45].y = points.get(126).getY() * scaleV - horizontalOffset;
                            facePoints[46].x = inputWidth - points.get(127).getX() * scaleH - xOffset;
                            // Only slot 46 gets a further -SizeUtils.dp2px(10.0F) in y. Slots 80 to 83 use the
                            // same point 127 without it.
                            facePoints[46].y = points.get(127).getY() * scaleV - horizontalOffset - SizeUtils.dp2px(10.0F);
                            facePoints[47].x = inputWidth - points.get(130).getX() * scaleH - xOffset;
                            facePoints[47].y = points.get(130).getY() * scaleV - horizontalOffset;
                            facePoints[48].x = inputWidth - points.get(129).getX() * scaleH - xOffset;
                            facePoints[48].y = points.get(129).getY() * scaleV - horizontalOffset;
                            facePoints[49].x = inputWidth - points.get(129).getX() * scaleH - xOffset;
                            facePoints[49].y = points.get(129).getY() * scaleV - horizontalOffset;
                            facePoints[50].x = inputWidth - points.get(129).getX() * scaleH - xOffset;
                            facePoints[50].y = points.get(129).getY() * scaleV - horizontalOffset;
                            facePoints[51].x = inputWidth - points.get(128).getX() * scaleH - xOffset;
                            facePoints[51].y = points.get(128).getY() * scaleV - horizontalOffset;
                            // eyeShiftX is added only to x, in slots 52 to 57, 72 to 74 and 104; y
                            // is left unshifted. It is applied after mirroring, so a negative
                            // shift moves these points left on screen.
                            facePoints[52].x = inputWidth - points.get(80).getX() * scaleH - xOffset + eyeShiftX;
                            facePoints[52].y = points.get(80).getY() * scaleV - horizontalOffset;
                            facePoints[53].x = inputWidth - points.get(77).getX() * scaleH - xOffset + eyeShiftX;
                            facePoints[53].y = points.get(77).getY() * scaleV - horizontalOffset;
                            facePoints[54].x = inputWidth - points.get(75).getX() * scaleH - xOffset + eyeShiftX;
                            facePoints[54].y = points.get(75).getY() * scaleV - horizontalOffset;
                            facePoints[55].x = inputWidth - points.get(72).getX() * scaleH - xOffset + eyeShiftX;
                            facePoints[55].y = points.get(72).getY() * scaleV - horizontalOffset;
                            facePoints[56].x = inputWidth - points.get(85).getX() * scaleH - xOffset + eyeShiftX;
                            facePoints[56].y = points.get(85).getY() * scaleV - horizontalOffset;
                            facePoints[57].x = inputWidth - points.get(83).getX() * scaleH - xOffset + eyeShiftX;
                            facePoints[57].y = points.get(83).getY() * scaleV - horizontalOffset;
                            // otherEyeShiftX is added to x in slots 58 to 63, 75 to 77 and 105,
                            // the second group of shifted points. In the widest band it is the
                            // shift that depends on video size and photo aspect.
                            facePoints[58].x = inputWidth - points.get(64).getX() * scaleH - xOffset + otherEyeShiftX;
                            facePoints[58].y = points.get(64).getY() * scaleV - horizontalOffset;
                            facePoints[59].x = inputWidth - points.get(61).getX() * scaleH - xOffset + otherEyeShiftX;
                            facePoints[59].y = points.get(61).getY() * scaleV - horizontalOffset;
                            facePoints[60].x = inputWidth - points.get(59).getX() * scaleH - xOffset + otherEyeShiftX;
                            facePoints[60].y = points.get(59).getY() * scaleV - horizontalOffset;
                            facePoints[61].x = inputWidth - points.get(56).getX() * scaleH - xOffset + otherEyeShiftX;
                            facePoints[61].y = points.get(56).getY() * scaleV - horizontalOffset;
                            facePoints[62].x = inputWidth - points.get(69).getX() * scaleH - xOffset + otherEyeShiftX;
                            facePoints[62].y = points.get(69).getY() * scaleV - horizontalOffset;
                            facePoints[63].x = inputWidth - points.get(67).getX() * scaleH - xOffset + otherEyeShiftX;
                            facePoints[63].y = points.get(67).getY() * scaleV - horizontalOffset;
                            facePoints[64].x = inputWidth - points.get(52).getX() * scaleH - xOffset;
                            facePoints[64].y = points.get(52).getY() * scaleV - horizontalOffset;
                            facePoints[65].x = inputWidth - points.get(53).getX() * scaleH - xOffset;
                            facePoints[65].y = points.get(53).getY() * scaleV - horizontalOffset;
                            facePoints[66].x = inputWidth - points.get(54).getX() * scaleH - xOffset;
                            facePoints[66].y = points.get(54).getY() * scaleV - horizontalOffset;
                            facePoints[67].x = inputWidth - points.get(55).getX() * scaleH - xOffset;
                            facePoints[67].y = points.get(55).getY() * scaleV - horizontalOffset;
                            facePoints[68].x = inputWidth - points.get(45).getX() * scaleH - xOffset;
                            facePoints[68].y = points.get(45).getY() * scaleV - horizontalOffset;
                            facePoints[69].x = inputWidth - points.get(44).getX() * scaleH - xOffset;
                            facePoints[69].y = points.get(44).getY() * scaleV - horizontalOffset;
                            facePoints[70].x = inputWidth - points.get(43).getX() * scaleH - xOffset;
                            facePoints[70].y = points.get(43).getY() * scaleV - horizontalOffset;
                            facePoints[71].x = inputWidth - points.get(42).getX() * scaleH - xOffset;
                            facePoints[71].y = points.get(42).getY() * scaleV - horizontalOffset;
                            facePoints[72].x = inputWidth - points.get(76).getX() * scaleH - xOffset + eyeShiftX;
                            facePoints[72].y = points.get(76).getY() * scaleV - horizontalOffset;
                            facePoints[73].x = inputWidth - points.get(84).getX() * scaleH - xOffset + eyeShiftX;
                            facePoints[73].y = points.get(84).getY() * scaleV - horizontalOffset;
                            facePoints[74].x = inputWidth - points.get(76).getX() * scaleH - xOffset + eyeShiftX;
                            // The y is the midpoint of the mapped y of points 76 and 84, written
                            // as half the difference plus the lower term. Example: mapped y 400
                            // for point 76 and 440 for point 84 give (440 - 400) / 2 + 400 = 420.
                            facePoints[74].y = (points.get(84).getY() * scaleV - horizontalOffset - (points.get(76).getY() * scaleV - horizontalOffset)) / 2.0F + (points.get(76).getY() * scaleV - horizontalOffset);
                            facePoints[75].x = inputWidth - points.get(60).getX() * scaleH - xOffset + otherEyeShiftX;
                            facePoints[75].y = points.get(60).getY() * scaleV - horizontalOffset;
                            facePoints[76].x = inputWidth - points.get(68).getX() * scaleH - xOffset + otherEyeShiftX;
                            facePoints[76].y = points.get(68).getY() * scaleV - horizontalOffset;
                            facePoints[77].x = inputWidth - points.get(60).getX() * scaleH - xOffset + otherEyeShiftX;
                            // Same midpoint rule for points 60 and 68, with x taken from point 60
                            // plus otherEyeShiftX.
                            facePoints[77].y = (points.get(68).getY() * scaleV - horizontalOffset - (points.get(60).getY() * scaleV - horizontalOffset)) / 2.0F + (points.get(60).getY() * scaleV - horizontalOffset);
                            facePoints[78].x = inputWidth - points.get(126).getX() * scaleH - xOffset;
                            facePoints[78].y = points.get(126).getY() * scaleV - horizontalOffset;
                            facePoints[79].x = inputWidth - points.get(126).getX() * scaleH - xOffset;
                            facePoints[79].y = points.get(126).getY() * scaleV - horizontalOffset;
                            // Slots 80 to 83 take point 127 with no extra y shift, unlike slot 46,
                            // which takes the same point.
                            facePoints[80].x = inputWidth - points.get(127).getX() * scaleH - xOffset;
                            facePoints[80].y = points.get(127).getY() * scaleV - horizontalOffset;
                            facePoints[81].x = inputWidth - points.get(127).getX() * scaleH - xOffset;
                            facePoints[81].y = points.get(127).getY() * scaleV - horizontalOffset;
                            facePoints[82].x = inputWidth - points.get(127).getX() * scaleH - xOffset;
                            facePoints[82].y = points.get(127).getY() * scaleV - horizontalOffset;
                            facePoints[83].x = inputWidth - points.get(127).getX() * scaleH - xOffset;
                            facePoints[83].y = points.get(127).getY() * scaleV - horizontalOffset;
                            // Slots 84 to 103 carry no eye shift; only xOffset and
                            // horizontalOffset apply, and source indices run downward within each
                            // group.
                            facePoints[84].x = inputWidth - points.get(98).getX() * scaleH - xOffset;
                            facePoints[84].y = points.get(98).getY() * scaleV - horizontalOffset;
                            facePoints[85].x = inputWidth - points.get(96).getX() * scaleH - xOffset;
                            facePoints[85].y = points.get(96).getY() * scaleV - horizontalOffset;
                            facePoints[86].x = inputWidth - points.get(94).getX() * scaleH - xOffset;
                            facePoints[86].y = points.get(94).getY() * scaleV - horizontalOffset;
                            facePoints[87].x = inputWidth - points.get(93).getX() * scaleH - xOffset;
                            facePoints[87].y = points.get(93).getY() * scaleV - horizontalOffset;
                            facePoints[88].x = inputWidth - points.get(92).getX() * scaleH - xOffset;
                            facePoints[88].y = points.get(92).getY() * scaleV - horizontalOffset;
                            facePoints[89].x = inputWidth - points.get(90).getX() * scaleH - xOffset;
                            facePoints[89].y = points.get(90).getY() * scaleV - horizontalOffset;
                            facePoints[90].x = inputWidth - points.get(88).getX() * scaleH - xOffset;
                            facePoints[90].y = points.get(88).getY() * scaleV - horizontalOffset;
                            facePoints[91].x = inputWidth - points.get(124).getX() * scaleH - xOffset;
                            facePoints[91].y = points.get(124).getY() * scaleV - horizontalOffset;
                            facePoints[92].x = inputWidth - points.get(122).getX() * scaleH - xOffset;
                            facePoints[92].y = points.get(122).getY() * scaleV - horizontalOffset;
                            facePoints[93].x = inputWidth - points.get(121).getX() * scaleH - xOffset;
                            facePoints[93].y = points.get(121).getY() * scaleV - horizontalOffset;
                            facePoints[94].x = inputWidth - points.get(120).getX() * scaleH - xOffset;
                            facePoints[94].y = points.get(120).getY() * scaleV - horizontalOffset;
                            facePoints[95].x = inputWidth - points.get(118).getX() * scaleH - xOffset;
                            facePoints[95].y = points.get(118).getY() * scaleV - horizontalOffset;
                            facePoints[96].x = inputWidth - points.get(107).getX() * scaleH - xOffset;
                            facePoints[96].y = points.get(107).getY() * scaleV - horizontalOffset;
                            facePoints[97].x = inputWidth - points.get(105).getX() * scaleH - xOffset;
                            facePoints[97].y = points.get(105).getY() * scaleV - horizontalOffset;
                            facePoints[98].x = inputWidth - points.get(103).getX() * scaleH - xOffset;
                            facePoints[98].y = points.get(103).getY() * scaleV - horizontalOffset;
                            facePoints[99].x = inputWidth - points.get(101).getX() * scaleH - xOffset;
                            facePoints[99].y = points.get(101).getY() * scaleV - horizontalOffset;
                            facePoints[100].x = inputWidth - points.get(99).getX() * scaleH - xOffset;
                            facePoints[100].y = points.get(99).getY() * scaleV - horizontalOffset;
                            facePoints[101].x = inputWidth - points.get(114).getX() * scaleH - xOffset;
                            facePoints[101].y = points.get(114).getY() * scaleV - horizontalOffset;
                            facePoints[102].x = inputWidth - points.get(112).getX() * scaleH - xOffset;
                            facePoints[102].y = points.get(112).getY() * scaleV - horizontalOffset;
                            facePoints[103].x = inputWidth - points.get(110).getX() * scaleH - xOffset;
                            facePoints[103].y = points.get(110).getY() * scaleV - horizontalOffset;
                            // Slots 104 and 105 repeat the values of slots 74 and 77 exactly: same
                            // x from points 76 and 60 with their shifts, and the same midpoint y.
                            facePoints[104].x = inputWidth - points.get(76).getX() * scaleH - xOffset + eyeShiftX;
                            facePoints[104].y = (points.get(84).getY() * scaleV - horizontalOffset - (points.get(76).getY() * scaleV - horizontalOffset)) / 2.0F + (points.get(76).getY() * scaleV - horizontalOffset);
                            facePoints[105].x = inputWidth - points.get(60).getX() * scaleH - xOffset + otherEyeShiftX;
                            facePoints[105].y = (points.get(68).getY() * scaleV - horizontalOffset - (points.get(60).getY() * scaleV - horizontalOffset)) / 2.0F + (points.get(60).getY() * scaleV - horizontalOffset);
                        }
                    }

                    // Set whenever faces was non-null, even if the contour list was empty and
                    // nothing was written.
                    result = 1;
                } else if (CameraApplication.isFirstLaunch) {
                    result = 1;
                } else {
                    result = 0;
                }
            } else if (this.faces != null) {
                // Back camera: the same slot-to-point table as above, but x is not mirrored, so
                // the scaled x goes straight in. The same precondition holds: at least 131 contour
                // points and 106 PointF objects in landmarkOut[0].
                List<FirebaseVisionPoint> points = this.faces.get(0).getContour(FirebaseVisionFaceContour.ALL_POINTS).getPoints();

                for (int j = 0; j <= 0; ++j) {
                    PointF[] facePoints = landmarkOut[j];

                    for (int k = 0; k < points.size(); ++k) {
                        // Each back-camera x is the scaled x minus xOffset. Example: point x 200,
                        // scaleH 1.5 and xOffset 10 give 300 - 10 = 290, against 770 on the
                        // mirrored path with inputWidth 1080.
                        facePoints[0].x = points.get(7).getX() * scaleH - xOffset;
                        facePoints[0].y = points.get(7).getY() * scaleV - horizontalOffset;
                        facePoints[1].x = points.get(7).getX() * scaleH - xOffset;
                        facePoints[1].y = points.get(7).getY() * scaleV - horizontalOffset;
                        facePoints[2].x = points.get(8).getX() * scaleH - xOffset;
                        facePoints[2].y = points.get(8).getY() * scaleV - horizontalOffset;
                        facePoints[3].x = points.get(7).getX() * scaleH - xOffset;
                        facePoints[3].y = points.get(7).getY() * scaleV - horizontalOffset;
                        facePoints[4].x = points.get(10).getX() * scaleH - xOffset;
                        facePoints[4].y = points.get(10).getY() * scaleV - horizontalOffset;
                        facePoints[5].x = points.get(7).getX() * scaleH - xOffset;
                        facePoints[5].y = points.get(7).getY() * scaleV - horizontalOffset;
                        facePoints[6].x = points.get(11).getX() * scaleH - xOffset;
                        facePoints[6].y = points.get(11).getY() * scaleV - horizontalOffset;
                        facePoints[7].x = points.get(7).getX() * scaleH - xOffset;
                        facePoints[7].y = points.get(7).getY() * scaleV - horizontalOffset;
                        facePoints[8].x = points.get(7).getX() * scaleH - xOffset;
                        facePoints[8].y = points.get(7).getY() * scaleV - horizontalOffset;
                        facePoints[9].x = points.get(7).getX() * scaleH - xOffset;
                        facePoints[9].y = points.get(7).getY() * scaleV - horizontalOffset;
                        facePoints[10].x = points.get(13).getX() * scaleH - xOffset;
                        facePoints[10].y = points.get(13).getY() * scaleV - horizontalOffset;
                        facePoints[11].x = points.get(14).getX() * scaleH - xOffset;
                        facePoints[11].y = points.get(14).getY() * scaleV - horizontalOffset;
                        facePoints[12].x = points.get(15).getX() * scaleH - xOffset;
                        facePoints[12].y = points.get(15).getY() * scaleV - horizontalOffset;
                        facePoints[13].x = points.get(7).getX() * scaleH - xOffset;
                        facePoints[13].y = points.get(7).getY() * scaleV - horizontalOffset;
                        facePoints[14].x = points.get(16).getX() * scaleH - xOffset;
                        facePoints[14].y = points.get(16).getY() * scaleV - horizontalOffset;
                        facePoints[15].x = points.get(7).getX() * scaleH - xOffset;
                        facePoints[15].y = points.get(7).getY() * scaleV - horizontalOffset;
                        facePoints[16].x = points.get(18).getX() * scaleH - xOffset;
                        facePoints[16].y = points.get(18).getY() * scaleV - horizontalOffset;
                        facePoints[17].x = points.get(29).getX() * scaleH - xOffset;
                        facePoints[17].y = points.get(29).getY() * scaleV - horizontalOffset;
                        facePoints[18].x = points.get(20).getX() * scaleH - xOffset;
                        facePoints[18].y = points.get(20).getY() * scaleV - horizontalOffset;
                        facePoints[19].x = points.get(29).getX() * scaleH - xOffset;
                        facePoints[19].y = points.get(29).getY() * scaleV - horizontalOffset;
                        facePoints[20].x = points.get(21).getX() * scaleH - xOffset;
                        facePoints[20].y = points.get(21).getY() * scaleV - horizontalOffset;
                        facePoints[21].x = points.get(22).getX() * scaleH - xOffset;
                        facePoints[21].y = points.get(22).getY() * scaleV - horizontalOffset;
                        facePoints[22].x = points.get(23).getX() * scaleH - xOffset;
                        facePoints[22].y = points.get(23).getY() * scaleV - horizontalOffset;
                        facePoints[23].x = points.get(29).getX() * scaleH - xOffset;
                        facePoints[23].y = points.get(29).getY() * scaleV - horizontalOffset;
                        facePoints[24].x = points.get(29).getX() * scaleH - xOffset;
                        facePoints[24].y = points.get(29).getY() * scaleV - horizontalOffset;
                        facePoints[25].x = points.get(29).getX() * scaleH - xOffset;
                        facePoints[25].y = points.get(29).getY() * scaleV - horizontalOffset;
                        facePoints[26].x = points.get(25).getX() * scaleH - xOffset;
                        facePoints[26].y = points.get(25).getY() * scaleV - horizontalOffset;
                        facePoints[27].x = points.get(29).getX() * scaleH - xOffset;
                        facePoints[27].y = points.get(29).getY() * scaleV - horizontalOffset;
                        facePoints[28].x = points.get(26).getX() * scaleH - xOffset;
                        facePoints[28].y = points.get(26).getY() * scaleV - horizontalOffset;
                        facePoints[29].x = points.get(29).getX() * scaleH - xOffset;
                        facePoints[29].y = points.get(29).getY() * scaleV - horizontalOffset;
                        facePoints[30].x = points.get(28).getX() * scaleH - xOffset;
                        facePoints[30].y = points.get(28).getY() * scaleV - horizontalOffset;
                        facePoints[31].x = points.get(29).getX() * scaleH - xOffset;
                        facePoints[31].y = points.get(29).getY() * scaleV - horizontalOffset;
                        facePoints[32].x = points.get(29).getX() * scaleH - xOffset;
                        facePoints[32].y = points.get(29).getY() * scaleV - horizontalOffset;
                        facePoints[33].x = points.get(46).getX() * scaleH - xOffset;
                        facePoints[33].y = points.get(46).getY() * scaleV - horizontalOffset;
                        facePoints[34].x = points.get(47).getX() * scaleH - xOffset;
                        facePoints[34].y = points.get(47).getY() * scaleV - horizontalOffset;
                        facePoints[35].x = points.get(48).getX() * scaleH - xOffset;
                        facePoints[35].y = points.get(48).getY() * scaleV - horizontalOffset;
                        facePoints[36].x = points.get(49).getX() * scaleH - xOffset;
                        facePoints[36].y = points.get(49).getY() * scaleV - horizontalOffset;
                        facePoints[37].x = points.get(50).getX() * scaleH - xOffset;
                        facePoints[37].y = points.get(50).getY() * scaleV - horizontalOffset;
                        facePoints[38].x = points.get(40).getX() * scaleH - xOffset;
                        facePoints[38].y = points.get(40).getY() * scaleV - horizontalOffset;
                        facePoints[39].x = points.get(39).getX() * scaleH - xOffset;
                        facePoints[39].y = points.get(39).getY() * scaleV - horizontalOffset;
                        facePoints[40].x = points.get(38).getX() * scaleH - xOffset;
                        facePoints[40].y = points.get(38).getY() * scaleV - horizontalOffset;
                        facePoints[41].x = points.get(37).getX() * scaleH - xOffset;
                        facePoints[41].y = points.get(37).getY() * scaleV - horizontalOffset;
                        facePoints[42].x = points.get(36).getX() * scaleH - xOffset;
                        facePoints[42].y = points.get(36).getY() * scaleV - horizontalOffset;
                        facePoints[43].x = points.get(126).getX() * scaleH - xOffset;
                        facePoints[43].y = points.get(126).getY() * scaleV - horizontalOffset;
                        facePoints[44].x = points.get(126).getX() * scaleH - xOffset;
                        facePoints[44].y = points.get(126).getY() * scaleV - horizontalOffset;
                        facePoints[45].x = points.get(126).getX() * scaleH - xOffset;
                        facePoints[45].y = points.get(126).getY() * scaleV - horizontalOffset;
                        facePoints[46].x = points.get(127).getX() * scaleH - xOffset;
                        // Slot 46 gets the same extra dp2px(10.0F) upward shift in y as on the
                        // front path; at density 3.0 that is 30 pixels.
                        facePoints[46].y = points.get(127).getY() * scaleV - horizontalOffset - SizeUtils.dp2px(10.0F);
                        facePoints[47].x = points.get(130).getX() * scaleH - xOffset;
                        facePoints[47].y = points.get(130).getY() * scaleV - horizontalOffset;
                        facePoints[48].x = points.get(129).getX() * scaleH - xOffset;
                        facePoints[48].y = points.get(129).getY() * scaleV - horizontalOffset;
                        facePoints[49].x = points.get(129).getX() * scaleH - xOffset;
                        facePoints[49].y = points.get(129).getY() * scaleV - horizontalOffset;
                        facePoints[50].x = points.get(129).getX() * scaleH - xOffset;
                        facePoints[50].y = points.get(129).getY() * scaleV - horizontalOffset;
                        facePoints[51].x = points.get(128).getX() * scaleH - xOffset;
                        facePoints[51].y = points.get(128).getY() * scaleV - horizontalOffset;
                        // Both shift groups are added after scaling here too; with no mirroring, a
                        // negative shift still moves points left on screen.
                        facePoints[52].x = points.get(80).getX() * scaleH - xOffset + eyeShiftX;
                        facePoints[52].y = points.get(80).getY() * scaleV - horizontalOffset;
                        facePoints[53].x = points.get(77).getX() * scaleH - xOffset + eyeShiftX;
                        facePoints[53].y = points.get(77).getY() * scaleV - horizontalOffset;
                        facePoints[54].x = points.get(75).getX() * scaleH - xOffset + eyeShiftX;
                        facePoints[54].y = points.get(75).getY() * scaleV - horizontalOffset;
                        facePoints[55].x = points.get(72).getX() * scaleH - xOffset + eyeShiftX;
                        facePoints[55].y = points.get(72).getY() * scaleV - horizontalOffset;
                        facePoints[56].x = points.get(85).getX() * scaleH - xOffset + eyeShiftX;
                        facePoints[56].y = points.get(85).getY() * scaleV - horizontalOffset;
                        facePoints[57].x = points.get(83).getX() * scaleH - xOffset + eyeShiftX;
                        facePoints[57].y = points.get(83).getY() * scaleV - horizontalOffset;
                        facePoints[58].x = points.get(64).getX() * scaleH - xOffset + otherEyeShiftX;
                        facePoints[58].y = points.get(64).getY() * scaleV - horizontalOffset;
                        facePoints[59].x = points.get(61).getX() * scaleH - xOffset + otherEyeShiftX;
                        facePoints[59].y = points.get(61).getY() * scaleV - horizontalOffset;
                        facePoints[60].x = points.get(59).getX() * scaleH - xOffset + otherEyeShiftX;
                        facePoints[60].y = points.get(59).getY() * scaleV - horizontalOffset;
                        facePoints[61].x = points.get(56).getX() * scaleH - xOffset + otherEyeShiftX;
                        facePoints[61].y = points.get(56).getY() * scaleV - horizontalOffset;
                        facePoints[62].x = points.get(69).getX() * scaleH - xOffset + otherEyeShiftX;
                        facePoints[62].y = points.get(69).getY() * scaleV - horizontalOffset;
                        facePoints[63].x = points.get(67).getX() * scaleH - xOffset + otherEyeShiftX;
                        facePoints[63].y = points.get(67).getY() * scaleV - horizontalOffset;
                        facePoints[64].x = points.get(52).getX() * scaleH - xOffset;
                        facePoints[64].y = points.get(52).getY() * scaleV - horizontalOffset;
                        facePoints[65].x = points.get(53).getX() * scaleH - xOffset;
                        facePoints[65].y = points.get(53).getY() * scaleV - horizontalOffset;
                        facePoints[66].x = points.get(54).getX() * scaleH - xOffset;
                        facePoints[66].y = points.get(54).getY() * scaleV - horizontalOffset;
                        facePoints[67].x = points.get(55).getX() * scaleH - xOffset;
                        facePoints[67].y = points.get(55).getY() * scaleV - horizontalOffset;
                        facePoints[68].x = points.get(45).getX() * scaleH - xOffset;
                        facePoints[68].y = points.get(45).getY() * scaleV - horizontalOffset;
                        facePoints[69].x = points.get(44).getX() * scaleH - xOffset;
                        facePoints[69].y = points.get(44).getY() * scaleV - horizontalOffset;
                        facePoints[70].x = points.get(43).getX() * scaleH - xOffset;
                        facePoints[70].y = points.get(43).getY() * scaleV - horizontalOffset;
                        facePoints[71].x = points.get(42).getX() * scaleH - xOffset;
                        facePoints[71].y = points.get(42).getY() * scaleV - horizontalOffset;
                        facePoints[72].x = points.get(76).getX() * scaleH - xOffset + eyeShiftX;
                        facePoints[72].y = points.get(76).getY() * scaleV - horizontalOffset;
                        facePoints[73].x = points.get(84).getX() * scaleH - xOffset + eyeShiftX;
                        facePoints[73].y = points.get(84).getY() * scaleV - horizontalOffset;
                        facePoints[74].x = points.get(76).getX() * scaleH - xOffset + eyeShiftX;
                        // Midpoint y of points 76 and 84, computed as on the front path.
                        facePoints[74].y = (points.get(84).getY() * scaleV - horizontalOffset - (points.get(76).getY() * scaleV - horizontalOffset)) / 2.0F + (points.get(76).getY() * scaleV - horizontalOffset);
                        facePoints[75].x = points.get(60).getX() * scaleH - xOffset + otherEyeShiftX;
                        facePoints[75].y = points.get(60).getY() * scaleV - horizontalOffset;
                        facePoints[76].x = points.get(68).getX() * scaleH - xOffset + otherEyeShiftX;
                        facePoints[76].y = points.get(68).getY() * scaleV - horizontalOffset;
                        facePoints[77].x = points.get(60).getX() * scaleH - xOffset + otherEyeShiftX;
                        facePoints[77].y = (points.get(68).getY() * scaleV - horizontalOffset - (points.get(60).getY() * scaleV - horizontalOffset)) / 2.0F + (points.get(60).getY() * scaleV - horizontalOffset);
                        facePoints[78].x = points.get(126).getX() * scaleH - xOffset;
                        facePoints[78].y = points.get(126).getY() * scaleV - horizontalOffset;
                        facePoints[79].x = points.get(126).getX() * scaleH - xOffset;
                        facePoints[79].y = points.get(126).getY() * scaleV - horizontalOffset;
                        facePoints[80].x = points.get(127).getX() * scaleH - xOffset;
                        facePoints[80].y = points.get(127).getY() * scaleV - horizontalOffset;
                        facePoints[81].x = points.get(127).getX() * scaleH - xOffset;
                        facePoints[81].y = points.get(127).getY() * scaleV - horizontalOffset;
                        facePoints[82].x = points.get(127).getX() * scaleH - xOffset;
                        facePoints[82].y = points.get(127).getY() * scaleV - horizontalOffset;
                        facePoints[83].x = points.get(127).getX() * scaleH - xOffset;
                        facePoints[83].y = points.get(127).getY() * scaleV - horizontalOffset;
                        facePoints[84].x = points.get(98).getX() * scaleH - xOffset;
                        facePoints[84].y = points.get(98).getY() * scaleV - horizontalOffset;
                        facePoints[85].x = points.get(96).getX() * scaleH - xOffset;
                        facePoints[85].y = points.get(96).getY() * scaleV - horizontalOffset;
                        facePoints[86].x = points.get(94).getX() * scaleH - xOffset;
                        facePoints[86].y = points.get(94).getY() * scaleV - horizontalOffset;
                        facePoints[87].x = points.get(93).getX() * scaleH - xOffset;
                        facePoints[87].y = points.get(93).getY() * scaleV - horizontalOffset;
                        facePoints[88].x = points.get(92).getX() * scaleH - xOffset;
                        facePoints[88].y = points.get(92).getY() * scaleV - horizontalOffset;
                        facePoints[89].x = points.get(90).getX() * scaleH - xOffset;
                        facePoints[89].y = points.get(90).getY() * scaleV - horizontalOffset;
                        facePoints[90].x = points.get(88).getX() * scaleH - xOffset;
                        facePoints[90].y = points.get(88).getY() * scaleV - horizontalOffset;
                        facePoints[91].x = points.get(124).getX() * scaleH - xOffset;
                        facePoints[91].y = points.get(124).getY() * scaleV - horizontalOffset;
                        facePoints[92].x = points.get(122).getX() * scaleH - xOffset;
                        facePoints[92].y = points.get(122).getY() * scaleV - horizontalOffset;
                        facePoints[93].x = points.get(121).getX() * scaleH - xOffset;
                        facePoints[93].y = points.get(121).getY() * scaleV - horizontalOffset;
                        facePoints[94].x = points.get(120).getX() * scaleH - xOffset;
                        facePoints[94].y = points.get(120).getY() * scaleV - horizontalOffset;
                        facePoints[95].x = points.get(118).getX() * scaleH - xOffset;
                        facePoints[95].y = points.get(118).getY() * scaleV - horizontalOffset;
                        facePoints[96].x = points.get(107).getX() * scaleH - xOffset;
                        facePoints[96].y = points.get(107).getY() * scaleV - horizontalOffset;
                        facePoints[97].x = points.get(105).getX() * scaleH - xOffset;
                        facePoints[97].y = points.get(105).getY() * scaleV - horizontalOffset;
                        facePoints[98].x = points.get(103).getX() * scaleH - xOffset;
                        facePoints[98].y = points.get(103).getY() * scaleV - horizontalOffset;
                        facePoints[99].x = points.get(101).getX() * scaleH - xOffset;
                        facePoints[99].y = points.get(101).getY() * scaleV - horizontalOffset;
                        facePoints[100].x = points.get(99).getX() * scaleH - xOffset;
                        facePoints[100].y = points.get(99).getY() * scaleV - horizontalOffset;
                        facePoints[101].x = points.get(114).getX() * scaleH - xOffset;
                        facePoints[101].y = points.get(114).getY() * scaleV - horizontalOffset;
                        facePoints[102].x = points.get(112).getX() * scaleH - xOffset;
                        facePoints[102].y = points.get(112).getY() * scaleV - horizontalOffset;
                        facePoints[103].x = points.get(110).getX() * scaleH - xOffset;
                        facePoints[103].y = points.get(110).getY() * scaleV - horizontalOffset;
                        facePoints[104].x = points.get(76).getX() * scaleH - xOffset + eyeShiftX;
                        facePoints[104].y = (points.get(84).getY() * scaleV - horizontalOffset - (points.get(76).getY() * scaleV - horizontalOffset)) / 2.0F + (points.get(76).getY() * scaleV - horizontalOffset);
                        facePoints[105].x = points.get(60).getX() * scaleH - xOffset + otherEyeShiftX;
                        facePoints[105].y = (points.get(68).getY() * scaleV - horizontalOffset - (points.get(60).getY() * scaleV - horizontalOffset)) / 2.0F + (points.get(60).getY() * scaleV - horizontalOffset);
                    }
                }

                // As on the front path, 1 is returned whenever faces was set, regardless of how
                // many points were written.
                result = 1;
            } else {
                // No stored face: the result follows isFirstLaunch alone, and landmarkOut keeps
                // whatever values it held before.
                if (CameraApplication.isFirstLaunch) {
                    result = 1;
                } else {
                    result = 0;
                }
            }

            return result;
        }
    }

    @Override
    public final void onSuccess(Object result) {
        // The Task result from detectInImage is a list of faces; the raw listener type hands it
        // over as Object, so it is cast back here without a check.
        List<FirebaseVisionFace> detectedFaces = (List) result;
        synchronized (this.lock) {
            // busy is cleared under lock before faces is updated, so detect() may submit the next
            // frame while this result is still being stored; the two steps use different monitors.
            this.busy = false;
        }
        synchronized (FaceDetector.class) {
            // An empty result clears faces, so mapLandmarks stops reusing points from an earlier
            // frame. CameraApplication.isPremium follows whether faces is set here.
            // A task that ends after stop() leaves the cleared state as it is.
            if (detectedFaces.size() > 0 && this.running) {
                this.faces = detectedFaces;
                CameraApplication.isPremium = true;
            } else {
                this.faces = null;
                CameraApplication.isPremium = false;
            }

        }
    }

    @Override
    public final void onFailure(Exception e) {
        synchronized (this.lock) {
            this.busy = false;
        }
        synchronized (FaceDetector.class) {
            this.faces = null;
            CameraApplication.isPremium = false;
        }
    }

    @Override
    public void run() {
        // Sets running so detect() starts accepting frames; the thread does nothing else and ends
        // right away.
        this.running = true;
    }

    private static String getAspectRatio(String aspectRatio) {
        // The preference value is expected as two integers separated by one space; the first is
        // divided by the second, so the order matters.
        String[] parts = aspectRatio.split(" ");
        String result;
        // A value without a space yields fewer than two parts and is treated as "4x3".
        if (parts.length < 2) {
            result = "4x3";
        } else {
            // Both parts are converted to double before dividing to keep the fraction; a part that
            // is not an integer makes Integer.valueOf throw NumberFormatException. A second part
            // of 0 gives an infinite or NaN ratio, which matches neither tolerance and ends as
            // "fs".
            double ratio = (double) Integer.valueOf(parts[0]) / (double) Integer.valueOf(parts[1]);
            double epsilon = 0.05;
            double ratio_1_1 = 1.0;
            double ratio_4_3 = 1.3333333730697632;
            // A ratio within 0.05 of a target matches it. Examples: "720 720" gives 1.0 and "1x1";
            // "1440 1080" gives 1.333 and "4x3"; "1280 720" gives 1.778 and "fs"; "720 1280" gives
            // 0.5625 and also "fs".
            result = Math.abs(ratio - ratio_1_1) < epsilon ? "1x1" : (Math.abs(ratio - ratio_4_3) < epsilon ? "4x3" : "fs");
        }

        return result;
    }
}
