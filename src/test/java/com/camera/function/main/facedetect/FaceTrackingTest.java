/*
 * These Robolectric tests cover the face detector that sticker effects use. The first test drives
 * the whole camera screen: it picks a sticker, then pushes preview frames through the shadow
 * camera until a result clears CameraApplication.isPremium. It then checks that the renderer reads
 * zero faces, that a camera switch reaches the same detector and that pause drops it. The other
 * tests call FaceDetector directly to cover skipped frames, landmark scaling and the aspect-ratio
 * strings. The tests share static CameraApplication flags, and any test that changes one sets it
 * back.
 */
package com.camera.function.main.facedetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.support.v7.widget.RecyclerView;

import com.camera.function.main.constant.Rotation;
import com.camera.function.main.sticker.FrameDetector;
import com.camera.function.main.sticker.data.EffectDirectory;
import com.camera.s9.camera.R;
import com.camera.function.main.ui.CameraApplication;
import com.camera.function.main.ui.CameraPreviewActivity;
import com.google.firebase.ml.vision.common.FirebaseVisionPoint;
import com.google.firebase.ml.vision.face.FirebaseVisionFace;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceContour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceTrackingTest {

    /**
     * Counts finished detections through the detector's callback; each processed frame adds one,
     * and the tests compare the count after each step to see whether a frame was taken or skipped.
     */
    static final class Counter implements FrameDetector.DetectCallback {
        int frames;

        @Override
        public void onFrameProcessed() {
            frames++;
        }
    }

    /**
     * Offers a 4x2 frame (4 * 2 * 3 / 2 = 12 bytes) every 5 ms, up to 200 times, and stops once
     * any frame has finished, so when it returns in time the count is exactly 1.
     */
    private static void awaitRunning(FaceDetector detector, Counter counter) throws InterruptedException {
        for (int i = 0; i < 200 && counter.frames == 0; i++) {
            Thread.sleep(5);
            detector.detect(4, 2, Rotation.ROTATION_90, false, new byte[12]);
        }
    }

    @Test
    public void faceStickerSendsPreviewFramesToTheDetectorUntilCleared() throws Exception {
        // setup() runs create, start and resume, so the preview, its renderer and the camera exist
        // before the sticker is chosen.
        ActivityController<CameraPreviewActivity> screen = Robolectric.buildActivity(CameraPreviewActivity.class).setup();
        CameraPreviewActivity activity = screen.get();
        // A downloaded face sticker, chosen in the sticker panel.
        assertTrue(new File(EffectDirectory.getRootPath(), "50109_12").mkdirs());
        activity.findViewById(R.id.sticker_button).performClick();
        // Idling after the click and again after notifyDataSetChanged lets the list lay out, so a
        // view holder exists at position 0 before it is clicked.
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.stickerList;
        list.getAdapter().notifyDataSetChanged();
        ShadowLooper.idleMainLooper();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(activity.stickerEnabled);
        // Kept so the camera switch below can be checked to reuse this same instance.
        FrameDetector detector = activity.preview.renderer.faceDetector;
        assertNotNull(detector);
        ShadowCamera camera = Shadows.shadowOf(activity.preview.cameraController.camera);
        // One 4:2:0-sized preview buffer: 1920 * 1080 * 3 / 2 = 3,110,400 bytes.
        byte[] frame = new byte[1920 * 1080 * 3 / 2];
        // A frame that reaches detection ends in its result: no face, so isPremium is cleared.
        CameraApplication.isPremium = true;
        // Feeds a frame every 5 ms, up to 200 times, and stops as soon as a detection result has
        // cleared the flag.
        for (int i = 0; i < 200 && CameraApplication.isPremium; i++) {
            Thread.sleep(5);
            camera.invokePreviewCallback(frame);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(CameraApplication.isPremium);
        // Preset to -1 so the assert proves onDrawFrame wrote the count and did not just leave it
        // at a default 0.
        activity.preview.renderer.faceCount = -1;
        activity.preview.renderer.onDrawFrame(null);
        assertEquals(0, activity.preview.renderer.faceCount);

        // After a switch to the front camera the running detector takes frames as front-camera ones.
        activity.switchCameraButton.performClick();
        assertSame(detector, activity.preview.renderer.faceDetector);
        Shadows.shadowOf(activity.preview.cameraController.camera).invokePreviewCallback(frame);
        // frontCamera is private, so reflection reads the side that the detector applies to
        // incoming frames.
        Field side = FaceDetector.class.getDeclaredField("frontCamera");
        side.setAccessible(true);
        assertTrue(side.getBoolean(detector));
        // Resets the static flag so later tests start on the back camera.
        CameraApplication.isFrontCamera = false;

        screen.pause();
        // Pausing the screen releases the detector from the renderer.
        assertNull(activity.preview.renderer.faceDetector);
        screen.stop().destroy();
    }

    @Test
    public void framesBeforeStartWhileFirstLaunchOrAfterStopAreSkipped() throws Exception {
        Counter counter = new Counter();
        FaceDetector detector = new FaceDetector(counter);
        // Before start() every frame is dropped, so the count stays 0.
        detector.detect(4, 2, Rotation.ROTATION_90, false, new byte[12]);
        assertEquals(0, counter.frames);

        detector.start();
        awaitRunning(detector, counter);
        assertEquals(1, counter.frames);
        // a frame that comes while the last one is still being detected is skipped
        detector.detect(4, 2, Rotation.ROTATION_90, false, new byte[12]);
        assertEquals(1, counter.frames);
        // Lets any result posted to the main looper arrive before the next steps.
        ShadowLooper.idleMainLooper();

        // The flag is restored right after the call, so only this one frame is covered by the
        // first-launch skip.
        CameraApplication.isFirstLaunch = true;
        detector.detect(4, 2, Rotation.ROTATION_90, false, new byte[12]);
        CameraApplication.isFirstLaunch = false;
        assertEquals(1, counter.frames);

        // A front-camera frame at 270 degrees is taken, and its completion reaches the counter
        // once the main looper has run.
        detector.detect(4, 2, Rotation.ROTATION_270, true, new byte[12]);
        ShadowLooper.idleMainLooper();
        assertEquals(2, counter.frames);
        // Returns 0, so no entry of the array, whose elements are all null, is touched.
        assertEquals(0, detector.mapLandmarks(new android.graphics.PointF[1][106], 1080, 1920, 1080, 1920));

        detector.stop();
        // After stop() frames are dropped again, so the count stays at 2.
        detector.detect(4, 2, Rotation.ROTATION_90, false, new byte[12]);
        assertEquals(2, counter.frames);
    }

    @Test
    public void landmarksScaleDownToAViewSmallerThanTheFrame() throws Exception {
        Counter counter = new Counter();
        FaceDetector detector = new FaceDetector(counter);
        detector.start();
        awaitRunning(detector, counter);
        ShadowLooper.idleMainLooper();
        // The frame is 1280x720 and is turned by 270 degrees, so landmarks are placed in a
        // 720x1280 upright frame.
        detector.detect(1280, 720, Rotation.ROTATION_270, true, new byte[1280 * 720 * 3 / 2]);
        ShadowLooper.idleMainLooper();
        List<FirebaseVisionPoint> points = new ArrayList<>();
        // All 131 contour points sit at (100, 200), so whichever point feeds landmark 0, its y is
        // 200.
        for (int i = 0; i < 131; i++) {
            points.add(new FirebaseVisionPoint(100f, 200f));
        }
        // Delivering the result directly stands in for the detection callback with one face.
        detector.onSuccess(Collections.singletonList(new FirebaseVisionFace(
                Collections.singletonMap(FirebaseVisionFaceContour.ALL_POINTS, new FirebaseVisionFaceContour(points)))));
        PointF[][] out = new PointF[1][106];
        for (int i = 0; i < 106; i++) {
            out[0][i] = new PointF();
        }
        // a 360x640 view shows the 720x1280 frame at half size
        assertEquals(1, detector.mapLandmarks(out, 360, 640, 360, 640));
        // 200 * (640 / 1280) = 100.
        assertEquals(100f, out[0][0].y, 0.01f);
    }

    @Test
    public void aspectRatioOfAPictureSize() throws Exception {
        // The method is private and static, so it is called by reflection with a null receiver.
        Method aspect = FaceDetector.class.getDeclaredMethod("getAspectRatio", String.class);
        aspect.setAccessible(true);
        // Inputs are "width height": 1440x1080 gives "4x3", a square gives "1x1", and 1920x1080 or
        // zero sizes give "fs". A string with a single number also falls back to "4x3".
        assertEquals("4x3", aspect.invoke(null, "1440 1080"));
        assertEquals("1x1", aspect.invoke(null, "1080 1080"));
        assertEquals("fs", aspect.invoke(null, "1920 1080"));
        assertEquals("fs", aspect.invoke(null, "0 0"));
        assertEquals("4x3", aspect.invoke(null, "1080"));
    }
}
