/*
 * These Robolectric tests cover the main camera screen on a 360x780 dp screen at density 1, so dp
 * equal px, with native graphics so drawn overlay pixels can be read. Each test launches the
 * screen on the back camera and keeps its preview controller, and the screen is torn down after
 * the test. Helpers send synthetic single- or two-finger events to the GL preview view and draw
 * the focus and face overlays into a bitmap. The tests cover preview sizing, tap focus and its
 * overlay, pinch zoom, swipes, round and line blur, camera controls and the formatting rules.
 */
package com.camera.function.main.glessential;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.camera.function.main.camera.CameraController;
import com.camera.function.main.feedback.FeedBackMoreActivity;
import com.camera.function.main.ui.CameraApplication;
import com.camera.function.main.ui.CameraPreviewActivity;
import com.camera.function.main.ui.module.CollageMaskView;
import com.camera.function.main.util.FormatUtil;
import com.camera.s9.camera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-mdpi")
public class CameraScreenTest {
    private ActivityController<CameraPreviewActivity> screen;
    private CameraPreviewActivity activity;
    private CameraPreviewController preview;

    @Before
    public void launch() {
        // The flag is static, so it is reset to keep a front camera from an earlier test out of
        // this one.
        CameraApplication.isFrontCamera = false;
        screen = Robolectric.buildActivity(CameraPreviewActivity.class).setup();
        activity = screen.get();
        preview = activity.preview;
        // Lets the startup work the screen posts finish before any assertion.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void close() {
        // Full teardown releases the camera so the next test opens it anew.
        screen.pause().stop().destroy();
    }

    private ShadowCamera camera() {
        // Looked up on each call because switching camera replaces the camera object.
        return Shadows.shadowOf(preview.cameraController.camera);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One pointer, with the down time equal to the event time; the event is recycled once it
        // has been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        preview.glRootView.dispatchTouchEvent(event);
        event.recycle();
    }

    private void gesture(float x1, float y1, float x2, float y2) {
        // Only a down and an up are sent, so a gesture is judged by its two endpoints alone.
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    private Bitmap drawOverlay() {
        // 360x640 matches the preview area, not the whole 780 px screen.
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        preview.focusIndicator.drawFocus(canvas);
        preview.focusIndicator.drawFaces(canvas);
        return bitmap;
    }

    @Test
    public void startOpensCameraAndSizesPreviewToItsRatio() {
        assertNotNull(preview.cameraController.camera);
        // Id 0 is the back camera, shown at 90 degrees.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(90, camera().getDisplayOrientation());
        assertEquals(1080.0 / 1920, preview.glRootView.aspectRatio, 1e-9);
        // 16:9 on a 360x780 screen: (int) (780 * 0.5625 - 360) / 2
        assertTrue(preview.glRootView.offsetApplied);
        // 780 * 0.5625 = 438.75; minus 360 gives 78.75, cut to 78, and 78 / 2 = 39.
        assertEquals(39, preview.glRootView.topOffset);
        assertEquals(View.VISIBLE, preview.canvasView.getVisibility());
        assertEquals("16:9", activity.ratioButton.getText().toString());
    }

    @Test
    public void tapFocusesThereAndOverlayShowsTheResult() throws Exception {
        // A down and an up at one point count as a tap, so focus goes there.
        gesture(100, 200, 100, 200);
        assertTrue(preview.hasFocusArea);
        assertEquals(100, preview.focusX);
        assertEquals(200, preview.focusY);
        assertTrue(camera().hasRequestedAutoFocus());
        Camera.Area area = preview.cameraController.camera.getParameters().getFocusAreas().get(0);
        // The tap becomes a 200x200 focus area in the camera's own coordinates.
        assertTrue(area.rect.width() == 200 && area.rect.height() == 200);

        // A successful autofocus result switches the overlay paint to the success colour on the
        // next draw.
        camera().invokeAutoFocusCallback(true, preview.cameraController.camera);
        assertTrue(preview.isFocusSuccess());
        Thread.sleep(5);
        drawOverlay();
        int success = activity.getResources().getColor(R.color.color_focus_success);
        assertEquals(success, preview.focusIndicator.paint.getColor());
        // The value is set while drawing and stays strictly between 0 and 100 here.
        assertTrue(CameraPreviewActivity.focusShootLeft > 0 && CameraPreviewActivity.focusShootLeft < 100);

        gesture(250, 450, 250, 450);
        // A second tap elsewhere that fails to focus gives the failed colour on the next draw.
        camera().invokeAutoFocusCallback(false, preview.cameraController.camera);
        assertTrue(preview.isFocusFailed());
        Thread.sleep(5);
        drawOverlay();
        assertEquals(activity.getResources().getColor(R.color.color_focus_failed), preview.focusIndicator.paint.getColor());
    }

    /** On this tall screen the preview is shifted down by 39 px, and so are the overlays over it. */
    @Test
    public void aTapOnTheShiftedPreviewDrawsTheRingWhereTheFingerWas() throws Exception {
        View frame = activity.findViewById(R.id.preview);
        long now = SystemClock.uptimeMillis();
        MotionEvent tap = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0);
        // The tap goes to the preview container rather than the GL view, and the same event is
        // reused with its action changed to up.
        frame.dispatchTouchEvent(tap);
        tap.setAction(MotionEvent.ACTION_UP);
        frame.dispatchTouchEvent(tap);
        camera().invokeAutoFocusCallback(true, preview.cameraController.camera);
        Thread.sleep(5);
        Bitmap screen = Bitmap.createBitmap(360, 780, Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(screen));
        int top = -1;
        int bottom = -1;
        // Scans column x = 100 for painted pixels, and the middle of the highest and lowest ones
        // gives the ring's centre on the screen.
        for (int y = 0; y < 780; y++) {
            if (screen.getPixel(100, y) != 0) {
                top = top < 0 ? y : top;
                bottom = y;
            }
        }
        // The centre lands within 2 px of y = 300, where the finger was, despite the 39 px shift.
        assertEquals(300, (top + bottom) / 2, 2);
        assertEquals(39f, preview.roundController.roundView.getTranslationY(), 0f);
        assertEquals(39f, preview.lineController.lineView.getTranslationY(), 0f);
    }

    @Test
    public void pinchZoomsAndShowsTheRatioHint() {
        long down = SystemClock.uptimeMillis();
        pinch(down, MotionEvent.ACTION_DOWN, 1, 150, 250);
        // The second finger's down carries pointer index 1 in the action's pointer-index bits.
        pinch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 150, 250);
        // Moves spread the two fingers from 260 to 400 px apart around x = 300, for example 170
        // and 430 first, then 100 and 500 last.
        for (int spread = 260; spread <= 400; spread += 20) {
            pinch(down, MotionEvent.ACTION_MOVE, 2, 300 - spread / 2, 300 + spread / 2);
        }
        assertTrue(preview.cameraController.zoomIndex > 0);
        // The zoom index the controller keeps is the one set on the camera.
        assertEquals(preview.cameraController.zoomIndex, preview.cameraController.camera.getParameters().getZoom());
        ShadowLooper.idleMainLooper();
        // The hint is a toast with a custom view whose first line is "x " followed by the zoom
        // ratio to one decimal.
        CameraPreviewController.TextOverlayView hint = (CameraPreviewController.TextOverlayView) ShadowToast.getLatestToast().getView();
        assertEquals("x " + FormatUtil.formatOneDecimal(preview.getZoomRatio()), hint.lines[0]);
    }

    private void pinch(long down, int action, int pointers, float x1, float x2) {
        // Builds an event for one or two pointers with ids 0 and 1. Every pointer is a finger at y
        // = 300, and only the first `pointers` values of x are used.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        float[] xs = {x1, x2};
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 300;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments are meta state, button state, x and y precision, device id, edge
        // flags, source and flags.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        preview.glRootView.dispatchTouchEvent(event);
        event.recycle();
        // Advances the main looper by 16 ms after each event, so the handlers and any delayed
        // posts the gesture schedules have run.
        ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void swipesSwitchModeAndCamera() {
        boolean video = CameraPreviewActivity.isVideoMode();
        // A 150 px swipe to the left toggles video mode, and a 150 px swipe to the right toggles
        // it back.
        gesture(300, 300, 150, 300);
        assertEquals(!video, CameraPreviewActivity.isVideoMode());
        gesture(100, 300, 250, 300);
        assertEquals(video, CameraPreviewActivity.isVideoMode());

        // A 200 px swipe down opens the front camera, id 1, and tells the renderer. A swipe up
        // goes back to id 0.
        gesture(100, 100, 100, 300);
        assertTrue(CameraApplication.isFrontCamera);
        assertTrue(preview.renderer.frontCamera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        gesture(100, 300, 100, 100);
        assertFalse(CameraApplication.isFrontCamera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void movesShortOfASwipeButPastTheTapSlopDoNothing() {
        // At density 1: tap slop 31.5 px, horizontal swipe 93.5 px, vertical swipe 124.5 px.
        boolean video = CameraPreviewActivity.isVideoMode();
        // 90 px across is under the 93.5 px swipe, and 120 px down is under the 124.5 px swipe.
        // Both are past the 31.5 px tap slop, so neither is a swipe or a tap.
        gesture(100, 300, 190, 300);
        gesture(100, 300, 100, 420);
        assertEquals(video, CameraPreviewActivity.isVideoMode());
        assertFalse(CameraApplication.isFrontCamera);
        assertFalse(preview.hasFocusArea);
        // 20 px is within the tap slop, so this counts as a tap and sets a focus area.
        gesture(100, 300, 120, 300);
        assertTrue(preview.hasFocusArea);
    }

    @Test
    public void roundBlurMovesAndResizesAndLineBlurFollows() {
        // The first click on the blur button turns on round blur: the renderer's round filter and
        // the circle overlay.
        activity.blurButton.performClick();
        assertTrue(activity.isRoundBlurMode());
        assertTrue(preview.renderer.roundFilter.enabled);
        assertEquals(View.VISIBLE, preview.roundController.roundView.getVisibility());
        // The circle starts at the screen centre, radius 40% of the width: (180, 390), 144.
        assertEquals(144f, preview.roundController.radius, 0.01f);

        // Drag the bottom-right corner out by (20, 20): distance 144*sqrt2 -> 164*sqrt2.
        touch(MotionEvent.ACTION_DOWN, 324, 534);
        // (324, 534) is the centre (180, 390) plus (144, 144); moving it to (344, 554) gives an
        // offset of (164, 164), so the radius becomes 164.
        touch(MotionEvent.ACTION_MOVE, 344, 554);
        touch(MotionEvent.ACTION_UP, 344, 554);
        assertEquals(164f, preview.roundController.radius, 0.01f);
        // The renderer gets the radius as a fraction of the surface width.
        assertEquals(164f / preview.renderer.surfaceWidth, preview.renderer.roundRadius, 1e-6f);

        // A drag shrinking it far stops at 40 px.
        touch(MotionEvent.ACTION_DOWN, 344, 554);
        // (190, 400) is only (10, 10) from the centre, about 14 px, so the radius is held at the
        // 40 px minimum.
        touch(MotionEvent.ACTION_MOVE, 190, 400);
        touch(MotionEvent.ACTION_UP, 190, 400);
        assertEquals(40f, preview.roundController.radius, 0.01f);

        // A tap recentres the circle on the tap point.
        gesture(100, 150, 100, 150);
        assertEquals(100f, preview.roundController.center.x, 0.01f);
        assertEquals(150f, preview.roundController.center.y, 0.01f);

        // A second click leaves round blur for line blur and hides the circle.
        activity.blurButton.performClick();
        assertFalse(activity.isRoundBlurMode());
        assertTrue(activity.isLineBlurMode());
        assertEquals(View.GONE, preview.roundController.roundView.getVisibility());
        assertTrue(preview.renderer.lineFilter.enabled);
        gesture(50, 500, 50, 500);
        assertEquals(500f, preview.lineController.center.y, 0.01f);
        // The line's y is passed to the renderer as a fraction of the surface height, flipped so
        // that the top of the view maps to 1.
        assertEquals(1f - 500f / preview.renderer.surfaceHeight, preview.renderer.lineFilter.centerY, 1e-6f);
    }

    @Test
    public void exposureFocusModeAndCollageControls() {
        // Each click on the exposure view toggles the auto-exposure lock.
        activity.exposureView.performClick();
        assertTrue(preview.cameraController.camera.getParameters().getAutoExposureLock());
        activity.exposureView.performClick();
        assertFalse(preview.cameraController.camera.getParameters().getAutoExposureLock());

        assertEquals("focus_mode_continuous_picture", preview.cameraController.getFocusMode());
        // The settings button moves from continuous-picture focus to auto focus, sets "auto" on
        // the camera and starts an autofocus.
        activity.settingsButton.performClick();
        assertEquals("focus_mode_auto", preview.cameraController.getFocusMode());
        assertEquals("auto", preview.cameraController.camera.getParameters().getFocusMode());
        assertTrue(camera().hasRequestedAutoFocus());

        // The ratio button cycles from 16:9 to 1:1, with the square collage mask, and then to 4:3.
        activity.ratioButton.performClick();
        assertEquals(CollageMaskView.SQUARE, preview.collageMaskView.collageFlag);
        assertEquals("1:1", activity.ratioButton.getText().toString());
        activity.ratioButton.performClick();
        assertEquals("4:3", activity.ratioButton.getText().toString());

        activity.findViewById(R.id.feedback_button).performClick();
        Intent feedback = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("feedback.intent.openactivity", feedback.getAction());
        // The intent carries the product name that the feedback screen keys its data on, and it
        // resolves to that screen.
        assertEquals("s9 camera", feedback.getStringExtra("product_name"));
        assertEquals(FeedBackMoreActivity.class.getName(),
                activity.getPackageManager().resolveActivity(feedback, 0).activityInfo.name);
    }

    @Test
    public void facesOfScoreFiftyOrMoreAreDrawn() {
        // Two boxes centred at (-400, -400) and (400, 400) with scores 60 and 40.
        CameraController.FaceBox sure = new CameraController.FaceBox(new Rect(-600, -600, -200, -200), 60);
        CameraController.FaceBox unsure = new CameraController.FaceBox(new Rect(200, 200, 600, 600), 40);
        preview.cameraController.faceListener.onUpdate(new CameraController.FaceBox[]{sure, unsure});
        // The listener stores both faces as given; the score only matters when drawing.
        assertArrayEquals(new CameraController.FaceBox[]{sure, unsure}, CameraPreviewController.faces);
        Bitmap overlay = drawOverlay();
        float[] p = {-400, -400, 400, 400};
        preview.updateTouchMatrix();
        // The face centres are mapped into view pixels with the same matrix the overlay uses.
        preview.touchMatrix.mapPoints(p);
        assertTrue(Arrays.toString(p), overlay.getPixel((int) p[0], (int) p[1]) != 0);
        // The box with score 60 has a painted pixel at its centre, while the one with score 40
        // leaves its centre empty.
        assertEquals(0, overlay.getPixel((int) p[2], (int) p[3]));
        // faces is static, so it is cleared to keep these boxes out of later tests.
        CameraPreviewController.faces = null;
    }

    @Test
    public void aspectRatioZoomRatioAndFocusModeRules() {
        // 1920:800 reduces by 160 to 12:5. 1010x1000 is close enough to give 1:1, and zero sizes
        // give "0:0".
        assertEquals("12:5", CameraPreviewController.formatAspectRatio(1920, 800));
        assertEquals("1:1", CameraPreviewController.formatAspectRatio(1010, 1000));
        assertEquals("4:3", CameraPreviewController.formatAspectRatio(1600, 1200));
        assertEquals("0:0", CameraPreviewController.formatAspectRatio(0, 0));

        // Index 9 gives 3.0x and index 1 gives 1.5x.
        preview.cameraController.zoomIndex = 9;
        assertEquals(3.0f, preview.getZoomRatio(), 0f);
        preview.cameraController.zoomIndex = 1;
        assertEquals(1.5f, preview.getZoomRatio(), 0f);

        int index = preview.focusModes.indexOf("focus_mode_auto");
        // Choosing auto focus starts an autofocus.
        preview.setFocusModeIndex(index, false, true);
        assertTrue(camera().hasRequestedAutoFocus());
        // The result clears the shadow camera's pending request, so the next check shows whether
        // the repeated choice starts a new one.
        camera().invokeAutoFocusCallback(true, preview.cameraController.camera);
        preview.setFocusModeIndex(index, false, true);
        // Choosing the same auto mode again does not start another autofocus.
        assertFalse(camera().hasRequestedAutoFocus());
        // Setting macro focus returns false here.
        assertFalse(preview.setFocusMode("focus_mode_macro", false, true));
    }
}
