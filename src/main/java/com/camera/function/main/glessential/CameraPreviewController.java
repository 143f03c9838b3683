/*
 * Builds the camera preview screen. The constructor wires a CameraController, a GLRender attached
 * to the GLRootView, and CanvasView, CollageMaskView, RoundView and LineView overlays added to the
 * activity's preview FrameLayout. Camera frames request a GL render, and camera size reports
 * resize the GL and canvas views on the UI thread. Touches go through the pinch detector, then the
 * round or line blur controller, and what is left becomes a swipe or a tap for the registered
 * listeners. Focus progress lives in focusState, focusStartTime and currentFocusIndex, changed by
 * triggerAutoFocus, setFocusState and resetState, while a delayed runnable restores the chosen
 * focus mode. startRecording writes video through either the GL-fed VideoWriter or MediaRecorder.
 */
package com.camera.function.main.glessential;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.base.common.util.SdCardUtil;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.Utils;
import com.camera.function.main.camera.CameraController;
import com.camera.function.main.recorder.RecordingTimer;
import com.camera.function.main.recorder.RecordingTracker;
import com.camera.function.main.recorder.VideoWriter;
import com.camera.function.main.ui.CameraApplication;
import com.camera.function.main.ui.CameraPreviewActivity;
import com.camera.function.main.ui.CanvasView;
import com.camera.function.main.ui.FocusOverlay;
import com.camera.function.main.ui.PreviewState;
import com.camera.function.main.ui.module.CollageMaskView;
import com.camera.function.main.ui.module.LineView;
import com.camera.function.main.ui.module.RoundView;
import com.camera.function.main.util.FormatUtil;
import com.camera.function.main.util.LineController;
import com.camera.function.main.util.MediaFileUtils;
import com.camera.function.main.util.MediaStorage;
import com.camera.function.main.util.RoundController;
import com.camera.function.main.util.ScreenAdapter;
import com.camera.function.main.util.TextureUtil;
import com.camera.s9.camera.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class CameraPreviewController {
    /**
     * Latest face boxes from FacesReceiver. The field is static, so every controller instance
     * reads the same array, and each update swaps in a new array rather than editing this one.
     */
    public static CameraController.FaceBox[] faces;
    public List<String> colorEffectModes;
    public int colorMode;
    public int exposureCompensation;
    public List<String> flashModes;
    public GLRootView glRootView;
    public CameraPreviewActivity activity;
    public int maxZoomIndex;
    public float zoomStep;
    public List<String> whiteBalanceModes;
    public List<String> antibandingModes;
    public boolean focusLockEnabled;
    public boolean torchEnabled;
    public RoundController roundController;
    public LineController lineController;
    public boolean previewFrozen;
    public CanvasView canvasView;
    public final PreviewState previewState;
    public FocusOverlay focusIndicator;
    /**
     * Start point of the current gesture. It is set on a single-pointer down, and set again on
     * every non-up event while a pinch is active so the pinch does not count as a swipe. The up
     * handler measures swipe and tap distance from here.
     */
    float touchDownX;
    float touchDownY;
    public CollageMaskView collageMaskView;
    /**
     * Current auto-exposure lock request, flipped by toggleAutoExposureLock before the camera
     * parameters are written.
     */
    public boolean autoExposureLocked;
    /**
     * Checked first by toggleAutoExposureLock; while false, the toggle does nothing.
     */
    public boolean autoExposureLockSupported;
    public boolean hasFocusArea;
    public int focusX;
    public int focusY;
    public int frameCount;

    /**
     * Receives the GL view's width and height at the end of each camera size report, read before
     * the layout requested in that report has run.
     */
    public interface OnSurfaceSizeChangedListener {
        void onSurfaceSizeChanged(int width, int height);
    }

    /**
     * Gets an up event only when it was not a swipe, stayed within the tap slop, no pinch was in
     * progress, and neither blur overlay consumed the gesture.
     */
    public interface OnTouchEventListener {
        void onTouchEvent(MotionEvent event);
    }

    /**
     * Swipe callbacks fire on up. Vertical travel over 4 × 31 dp is checked first, then horizontal
     * travel over 3 × 31 dp.
     */
    public interface OnSwipeListener {
        void onSwipeUp();

        void onSwipeDown();

        void onSwipeLeft();

        void onSwipeRight();
    }

    public OnSwipeListener swipeListener;
    public OnTouchEventListener touchListener;
    public OnSurfaceSizeChangedListener viewSizeListener;
    /**
     * Implemented in the constructor. The reported width and height set the aspect ratio of the GL
     * and canvas views, and negative values throw on the UI thread.
     */
    public interface OnViewSizeChangedListener {
        void onViewSizeChanged(int width, int height);
    }

    /**
     * Stores the latest detected faces in the static field faces. Each update replaces the array
     * with a new one of the same length, so later writes to the caller's array are not seen. A
     * null argument throws.
     */
    public static final class FacesReceiver implements CameraController.FaceListener {
        @Override
        public final void onUpdate(CameraController.FaceBox[] faceBoxArr) {
            // Only references are copied, so the FaceBox objects are shared with the caller and
            // only the array is new. Readers holding the previous array keep seeing the old boxes.
            faces = new CameraController.FaceBox[faceBoxArr.length];
            System.arraycopy(faceBoxArr, 0, faces, 0, faceBoxArr.length);
        }
    }

    /**
     * Installed on cameraController in the constructor to request a GL render for each new camera
     * frame; skipped when there is no GLRootView.
     */
    public interface OnFrameAvailableListener {
        void onFrameAvailable();
    }

    /**
     * Toast content that draws its text lines over a rounded translucent box centered in the toast
     * canvas and pushed down by offset dp. Line geometry is recomputed on every draw, so replacing
     * lines and calling invalidate is enough to show new text.
     */
    final class TextOverlayView extends View {
        /**
         * Not final, so ToastRunnable can swap in new text on a reused toast.
         */
        String[] lines;
        /**
         * Offset in dp, converted to pixels with the display density on each draw.
         */
        final int offset;
        private final Paint paint = new Paint();
        private final Rect bounds = new Rect();
        private final Rect textBounds = new Rect();
        private final RectF background = new RectF();

        /**
         * Text is split on newlines. String.split drops trailing empty pieces, so a trailing
         * newline adds no blank line, and an empty text still yields one empty line.
         */
        public TextOverlayView(String text, Context context, int offset) {
            super(context);
            this.offset = offset;
            this.lines = text.split("\n");
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            // Falls back to a density of 1 when there is no activity, so sizes are then in raw
            // pixels.
            float density = 1.0f;
            if (activity != null) {
                density = activity.getResources().getDisplayMetrics().density;
            }
            // Text size of 14 dp, rounded by the added 0.5: at density 3 this is 42.5 px.
            this.paint.setTextSize((14.0f * density) + 0.5f);
            this.paint.setShadowLayer(1.0f, 0.0f, 1.0f, -16777216);
            // i works as a first-line flag: the first line's bounds are copied, and every later
            // line widens the union.
            int i = 1;
            for (String line : this.lines) {
                this.paint.getTextBounds(line, 0, line.length(), this.textBounds);
                if (i != 0) {
                    this.bounds.set(this.textBounds);
                    i = 0;
                } else {
                    this.bounds.top = Math.min(this.textBounds.top, this.bounds.top);
                    this.bounds.bottom = Math.max(this.textBounds.bottom, this.bounds.bottom);
                    this.bounds.left = Math.min(this.textBounds.left, this.bounds.left);
                    this.bounds.right = Math.max(this.textBounds.right, this.bounds.right);
                }
            }
            // Use a fixed line height so every line gets the same spacing.
            this.paint.getTextBounds("Ap", 0, 2, this.textBounds);
            // Only top and bottom are replaced; left and right keep the union across all lines
            // measured above.
            this.bounds.top = this.textBounds.top;
            this.bounds.bottom = this.textBounds.bottom;
            // The vertical extent grows by half the extra lines' height on each side, using
            // integer division. Example: 3 lines of height 40 move top up by 40 and bottom down by
            // 40, so the box spans 120; with 2 lines of height 41, each side moves by 20.
            int lineHeight = this.bounds.bottom - this.bounds.top;
            this.bounds.bottom += (this.lines.length - 1) * lineHeight / 2;
            this.bounds.top -= (this.lines.length - 1) * lineHeight / 2;
            // Padding of 14 dp around the text, and the offset in pixels, each rounded with the
            // added 0.5.
            int padding = (int) ((density * 14.0f) + 0.5f);
            int offsetPx = (int) ((this.offset * density) + 0.5f);
            canvas.save();
            // Horizontal box edges: text starts at half the canvas width minus half the text
            // width. bounds.left and bounds.right then shift the edges for glyph bearings, and
            // padding widens the box.
            this.background.left = canvas.getWidth() / 2 - this.bounds.width() / 2 + this.bounds.left - padding;
            // Vertical box edges use the canvas center plus the measured top and bottom, where top
            // is negative above the baseline, then add padding and the downward offset.
            this.background.top = canvas.getHeight() / 2 + this.bounds.top - padding + offsetPx;
            this.background.right = canvas.getWidth() / 2 - this.bounds.width() / 2 + this.bounds.right + padding;
            this.background.bottom = padding + (canvas.getHeight() / 2 + this.bounds.bottom) + offsetPx;
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(getResources().getColor(R.color.translucent60_background));
            float cornerRadius = (density * 8.0f) + 0.5f;
            canvas.drawRoundRect(this.background, cornerRadius, cornerRadius, this.paint);
            this.paint.setColor(-1);
            // The first baseline sits half the extra lines above center so the block is centered.
            // Example: 3 lines, height 40, offset 0 put baselines at center minus 40, center, and
            // center plus 40.
            int textY = canvas.getHeight() / 2 + offsetPx - (this.lines.length - 1) * lineHeight / 2;
            for (String line : this.lines) {
                // Every line starts at the same x, so lines are left-aligned inside the centered
                // box.
                canvas.drawText(line, canvas.getWidth() / 2 - this.bounds.width() / 2, textY, this.paint);
                textY += lineHeight;
            }
            canvas.restore();
        }
    }

    /**
     * Time of the last focus result from setFocusState; -1 while none has arrived or a new
     * auto-focus is running.
     */
    public long focusStartTime;
    public long lastCaptureTime;
    public int sceneIndex;
    public List<String> supportedSceneModes;
    public List<Camera.Size> supportedPictureSizes;
    public int currentFocusIndex;
    public List<String> focusModes;
    /**
     * Focus progress: 0 while an auto-focus runs, 1 after success or an assumed lock, 2 after
     * failure, 3 when idle.
     */
    public int focusState;
    /**
     * When triggerAutoFocus last started an auto-focus; -1 until then.
     */
    public long lastFocusTime;
    public GLRender renderer;
    public CameraController cameraController;
    /**
     * While true, each real focus result passed to setFocusState also cancels the camera's
     * auto-focus.
     */
    public boolean autoFocusActive;
    /**
     * Volatile, so a write from one thread is seen by readers on another.
     */
    public volatile int cameraState;
    /**
     * Lets triggerAutoFocus report an immediate success on cameras without auto-focus support;
     * cleared by resetFocusAreas.
     */
    public boolean focusLockRequested;
    public ScaleGestureDetector scaleDetector;
    public boolean focusEnabled;
    boolean zooming;
    /**
     * Last state reported by the continuous-focus listener, kept in step with
     * focusIndicator.showContinuousFocus.
     */
    boolean continuousFocusing;
    /**
     * Toast last shown by ToastRunnable.
     */
    Toast toast;
    /**
     * Zoom ratios in hundredths, indexed by the controller's zoomIndex and read by getZoomRatio.
     */
    public List<Integer> zoomValues;
    public int captureMode;
    public int captureBusy;
    public boolean pendingCapture;
    /**
     * Set when triggerAutoFocus moved the camera to focus_mode_auto. The restore runnable only
     * switches back while this is true, and clears it when it does.
     */
    boolean autoFocusModeSwitched;
    /**
     * Bound to the looper of the thread that builds the controller; runs the delayed focus
     * restore.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Pending restore posted by setFocusState; cancelPendingFocus removes it and nulls this field.
     */
    Runnable focusResetRunnable;
    public Matrix previewMatrix;
    /**
     * Maps camera focus-area coordinates to view pixels; rebuilt by updateTouchMatrix.
     */
    public Matrix touchMatrix;

    /**
     * Must run on a thread with a Looper, because mainHandler is created during field
     * initialization, and after the activity layout is set, because it looks up R.id.preview.
     * Overlays are added to that layout in the order canvas, collage mask, round, line, so each
     * later view sits above the earlier ones. A null GLRootView is tolerated: GL setup and touch
     * handling are then skipped.
     */
    public CameraPreviewController(CameraPreviewActivity cameraPreviewActivity, GLRootView gLRootView) {
        previewMatrix = new Matrix();
        touchMatrix = new Matrix();
        // Starts idle (3), with no focus times and no selected focus mode (-1).
        focusState = 3;
        focusStartTime = -1;
        currentFocusIndex = -1;
        focusEnabled = true;
        cameraState = 0;
        lastFocusTime = -1;
        glRootView = gLRootView;
        activity = cameraPreviewActivity;
        // The canvas view stays invisible until the first size report makes it visible.
        canvasView = new CanvasView(cameraPreviewActivity.getApplicationContext(), this);
        previewState = new PreviewState();
        canvasView.setVisibility(View.INVISIBLE);
        FrameLayout frameLayout = (FrameLayout) cameraPreviewActivity.findViewById(R.id.preview);
        focusIndicator = new FocusOverlay(cameraPreviewActivity);
        frameLayout.addView(canvasView);
        collageMaskView = new CollageMaskView(cameraPreviewActivity);
        frameLayout.addView(collageMaskView);
        if (glRootView != null) {
            this.glRootView.setEGLContextClientVersion(2);
            // Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no
            // stencil buffer, before setRenderer is called below.
            glRootView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        }
        cameraController = new CameraController(this.activity);
        cameraController.frameListener = new OnFrameAvailableListener() {
            @Override
            public final void onFrameAvailable() {
                if (glRootView != null) {
                    glRootView.requestRender();
                }
            }
        };
        // View changes are posted with runOnUiThread, so the report may come from any thread. A
        // zero height makes the aspect ratio infinite, or NaN when width is also zero, since the
        // division is done in double.
        cameraController.viewSizeChangedListener = new OnViewSizeChangedListener() {
            @Override
            public final void onViewSizeChanged(final int width, final int height) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (glRootView != null) {
                            // Negative sizes throw here, inside the runnable already running on
                            // the UI thread.
                            if (width < 0 || height < 0) {
                                throw new IllegalArgumentException("Size cannot be negative.");
                            }
                            boolean shifted;
                            glRootView.ratioWidth = width;
                            glRootView.ratioHeight = height;
                            // Example: a 1080 by 1920 report gives aspectRatio 0.5625, whose
                            // inverse of 1.778 matches 16:9 within 0.05.
                            glRootView.aspectRatio = (double) glRootView.ratioWidth / glRootView.ratioHeight;
                            // Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT.
                            glRootView.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
                            // A 16:9 preview on a taller screen is shifted by a top offset.
                            if (Math.abs(1.0d / glRootView.aspectRatio - 1.7777777910232544d) < 0.05d) {
                                int screenHeight = ScreenAdapter.getScreenHeight();
                                int screenWidth = ScreenAdapter.getScreenWidth();
                                if ((double) screenHeight / screenWidth - 1.7777777910232544d > 0.05d) {
                                    // Example: on a 1080 by 2340 screen, 2340 / 1080 = 2.17
                                    // exceeds 16:9 by more than 0.05. With aspectRatio 0.5625,
                                    // 2340 × 0.5625 − 1080 = 236.25, which is cast to 236 and
                                    // halved to a topOffset of 118.
                                    glRootView.topOffset = (int) (screenHeight * glRootView.aspectRatio - screenWidth) / 2;
                                    shifted = true;
                                } else {
                                    shifted = false;
                                }
                            } else {
                                shifted = false;
                            }
                            // The offset listener gets topOffset when shifted and 0 otherwise, so
                            // a later non-16:9 size clears an earlier shift.
                            if (shifted) {
                                glRootView.offsetApplied = true;
                                if (glRootView.offsetListener != null) {
                                    glRootView.offsetListener.onOffsetChanged(glRootView.topOffset);
                                }
                            } else {
                                glRootView.offsetApplied = false;
                                if (glRootView.offsetListener != null) {
                                    glRootView.offsetListener.onOffsetChanged(0);
                                }
                            }
                            glRootView.requestLayout();
                        }
                        // The canvas view gets the same ratio and layout params but no top offset,
                        // and stays visible from the first report on.
                        if (canvasView != null) {
                            CanvasView canvasView = CameraPreviewController.this.canvasView;
                            if (width < 0 || height < 0) {
                                throw new IllegalArgumentException("Size cannot be negative.");
                            }
                            canvasView.ratioWidth = width;
                            canvasView.ratioHeight = height;
                            canvasView.aspectRatio = (double) canvasView.ratioWidth / canvasView.ratioHeight;
                            canvasView.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
                            canvasView.requestLayout();
                            canvasView.setVisibility(View.VISIBLE);
                        }
                        // Reports the GL view's current size. The layout requested above runs
                        // later, so this may still be the previous size.
                        if (viewSizeListener != null && glRootView != null) {
                            viewSizeListener.onSurfaceSizeChanged(glRootView.getWidth(), glRootView.getHeight());
                        }
                    }
                });
            }
        };
        scaleDetector = new ScaleGestureDetector(this.activity, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                // getScaleFactor is relative to the previous scale event, so subtracting 1 gives a
                // step such as 0.05 for a 5 percent spread, or a negative step for a pinch.
                float scaleFactor = scaleGestureDetector.getScaleFactor() - 1.0f;
                zooming = true;
                cameraController.zoomBy(scaleFactor);
                // The hint is built from getZoomRatio after the step, so it shows the ratio for
                // the controller's new zoom index.
                activity.showHint("x " + FormatUtil.formatOneDecimal(getZoomRatio()));
                return true;
            }

            @Override
            public final boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                // Returning true accepts the gesture, so onScale events follow.
                return true;
            }

            @Override
            public final void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            }
        });
        renderer = new GLRender(this.activity, cameraController);
        if (glRootView != null) {
            glRootView.setRenderer(renderer);
            // Render mode 0; renders are requested from frameListener above each time a camera
            // frame arrives.
            glRootView.setRenderMode(0);
            glRootView.setClickable(false);
            if (Build.VERSION.SDK_INT >= 11) {
                // Keeps the EGL context across pause; the call exists from API 11 on.
                glRootView.setPreserveEGLContextOnPause(true);
            }
            // Each event goes to the pinch detector first. Then, in round or line blur mode with
            // no menu or panel showing, it goes to that overlay's controller. Down and move events
            // the overlay does not consume only update the gesture start. On up, the distance from
            // the start decides between swipe, dropped drag and tap. A tap, or an up the overlay
            // consumed, pushes the overlay geometry to the renderer, and only an unconsumed tap
            // reaches touchListener.
            glRootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View view, MotionEvent motionEvent) {
                    // Every early exit returns true; the final return gives false for
                    // single-pointer events.
                    boolean result = true;
                    if (CameraPreviewController.this.scaleDetector != null) {
                        CameraPreviewController.this.scaleDetector.onTouchEvent(motionEvent);
                    }
                    // The round or line blur overlay gets the gesture first; false means it consumed it.
                    boolean passThrough = true;
                    if (activity != null) {
                        if (activity.isRoundBlurMode()) {
                            if (!activity.menuShowing && !activity.isPanelShowing()) {
                                RoundController roundController = CameraPreviewController.this.roundController;
                                switch (motionEvent.getActionMasked()) {
                                    // ACTION_DOWN records the start. With one pointer it clears
                                    // the moved flag, notes the time, and begins a resize when
                                    // getTouchedCorner reports a nonzero corner.
                                    case 0:
                                        roundController.lastTouch.x = motionEvent.getX();
                                        roundController.lastTouch.y = motionEvent.getY();
                                        if (motionEvent.getPointerCount() == 1) {
                                            roundController.moved = false;
                                            roundController.downTime = System.currentTimeMillis();
                                            if (roundController.getTouchedCorner(motionEvent) != 0) {
                                                roundController.resizing = true;
                                                roundController.resizeCorner = roundController.getTouchedCorner(motionEvent);
                                                roundController.resizeLastX = motionEvent.getX();
                                                roundController.resizeLastY = motionEvent.getY();
                                            }
                                        }
                                        break;
                                    // ACTION_UP ends any resize. A single-pointer tap with no
                                    // movement recenters the circle on the finger and fades it in.
                                    // After movement with the circle visible, the photo fades in,
                                    // the view updates, and the gesture is consumed.
                                    case 1:
                                        if (roundController.resizing) {
                                            roundController.resizing = false;
                                        }
                                        if (motionEvent.getPointerCount() == 1) {
                                            if (!roundController.moved) {
                                                roundController.center.x = motionEvent.getX();
                                                roundController.center.y = motionEvent.getY();
                                                roundController.startAnimation(roundController.roundView, roundController.fadeInAnimation, 4);
                                            } else if (roundController.roundView.getVisibility() == 0) {
                                                roundController.startAnimation(roundController.roundView, roundController.photoFadeInAnimation, 1);
                                                roundController.updateView();
                                                passThrough = false;
                                            }
                                        }
                                        break;
                                    case 2:
                                        // A lastTouch of -1, -1 is the marker left by
                                        // ACTION_POINTER_UP: the next move only re-anchors, so the
                                        // circle does not jump to the remaining finger.
                                        if (roundController.lastTouch.x == -1.0f && roundController.lastTouch.y == -1.0f) {
                                            roundController.lastTouch.x = motionEvent.getX();
                                            roundController.lastTouch.y = motionEvent.getY();
                                        } else if (motionEvent.getPointerCount() == 1) {
                                            roundController.currentTouch.x = motionEvent.getX();
                                            roundController.currentTouch.y = motionEvent.getY();
                                            // Resizing: the first move fades the photo and marks
                                            // the gesture as moved.
                                            if (roundController.resizing) {
                                                if (!roundController.moved) {
                                                    roundController.moved = true;
                                                    roundController.startAnimation(roundController.roundView, roundController.photoFadeInAnimation, 2);
                                                }
                                                float f = roundController.center.x;
                                                float f2 = roundController.center.y;
                                                float f3 = roundController.center.x;
                                                float f4 = roundController.center.y;
                                                // Corners 1 to 4 are top-left, top-right,
                                                // bottom-left and bottom-right of the circle's
                                                // bounding square, with y growing downward. Any
                                                // other value leaves the corner at the center.
                                                switch (roundController.resizeCorner) {
                                                    case 1:
                                                        f3 = roundController.center.x - roundController.radius;
                                                        f4 = roundController.center.y - roundController.radius;
                                                        break;
                                                    case 2:
                                                        f3 = roundController.center.x + roundController.radius;
                                                        f4 = roundController.center.y - roundController.radius;
                                                        break;
                                                    case 3:
                                                        f3 = roundController.center.x - roundController.radius;
                                                        f4 = roundController.center.y + roundController.radius;
                                                        break;
                                                    case 4:
                                                        f3 = roundController.center.x + roundController.radius;
                                                        f4 = roundController.center.y + roundController.radius;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // Scale the radius by how far the dragged corner moved from the center.
                                                float f7 = roundController.currentTouch.x - roundController.resizeLastX;
                                                float f8 = roundController.currentTouch.y - roundController.resizeLastY;
                                                float oldDx = f3 - f;
                                                float oldDy = f4 - f2;
                                                float newDx = f7 + f3 - f;
                                                float newDy = f8 + f4 - f2;
                                                float oldDistance = (float) Math.sqrt(oldDx * oldDx + oldDy * oldDy);
                                                // Example: radius 100 with corner 4 at center plus
                                                // (100, 100), distance 141.4. A drag of (10, 10)
                                                // puts it at (110, 110), distance 155.6, so the
                                                // radius becomes 155.6 / 141.4 × 100 = 110. The
                                                // result is then clamped to at least 40 px.
                                                roundController.radius = (float) Math.sqrt(newDx * newDx + newDy * newDy) / oldDistance * roundController.radius;
                                                roundController.radius = Math.max(roundController.radius, 40.0f);
                                                roundController.updateView();
                                                // Storing the current point as the new base makes
                                                // each move apply only its own increment.
                                                roundController.resizeLastX = roundController.currentTouch.x;
                                                roundController.resizeLastY = roundController.currentTouch.y;
                                                passThrough = false;
                                            } else if (Math.abs(roundController.currentTouch.x - roundController.lastTouch.x) > 1.0E-8d && Math.abs(roundController.currentTouch.y - roundController.lastTouch.y) > 1.0E-8d && System.currentTimeMillis() - roundController.downTime > 100) {
                                                if (!roundController.moved) {
                                                    roundController.moved = true;
                                                    if (roundController.roundView.getVisibility() == 0) {
                                                        roundController.startAnimation(roundController.roundView, roundController.photoFadeInAnimation, 2);
                                                    }
                                                }
                                                // The center follows the finger only while the
                                                // circle is visible; a hidden circle leaves the
                                                // event unconsumed.
                                                if (roundController.roundView.getVisibility() == 0) {
                                                    roundController.center.x += roundController.currentTouch.x - roundController.lastTouch.x;
                                                    roundController.center.y += roundController.currentTouch.y - roundController.lastTouch.y;
                                                    roundController.lastTouch.x = roundController.currentTouch.x;
                                                    roundController.lastTouch.y = roundController.currentTouch.y;
                                                    roundController.updateView();
                                                    passThrough = false;
                                                }
                                            }
                                        }
                                        break;
                                    // ACTION_POINTER_UP sets the re-anchor marker.
                                    case 6:
                                        roundController.lastTouch.x = -1.0f;
                                        roundController.lastTouch.y = -1.0f;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (activity.isLineBlurMode() && !activity.menuShowing && !activity.isPanelShowing()) {
                            LineController lineController = CameraPreviewController.this.lineController;
                            switch (motionEvent.getActionMasked()) {
                                // ACTION_DOWN: as in round mode, a nonzero getTouchedEdge with one
                                // pointer starts resizing that edge.
                                case 0:
                                    lineController.lastTouch.x = motionEvent.getX();
                                    lineController.lastTouch.y = motionEvent.getY();
                                    if (motionEvent.getPointerCount() == 1) {
                                        lineController.moved = false;
                                        lineController.downTime = System.currentTimeMillis();
                                        if (lineController.getTouchedEdge(motionEvent) != 0) {
                                            lineController.resizing = true;
                                            lineController.resizeEdge = lineController.getTouchedEdge(motionEvent);
                                            lineController.resizeLastX = motionEvent.getX();
                                            lineController.resizeLastY = motionEvent.getY();
                                        }
                                    }
                                    break;
                                // ACTION_UP: a tap recenters the band on the finger and fades it
                                // in. After movement, the visible band fades out and the gesture
                                // is consumed.
                                case 1:
                                    if (lineController.resizing) {
                                        lineController.resizing = false;
                                    }
                                    if (motionEvent.getPointerCount() == 1) {
                                        if (!lineController.moved) {
                                            lineController.center.x = motionEvent.getX();
                                            lineController.center.y = motionEvent.getY();
                                            lineController.startAnimation(lineController.lineView, lineController.fadeInAnimation, 1);
                                        } else if (lineController.lineView.getVisibility() == 0) {
                                            lineController.startAnimation(lineController.lineView, lineController.lineFadeOutAnimation, 3);
                                            passThrough = false;
                                        }
                                    }
                                    break;
                                case 2:
                                    if (lineController.lastTouch.x == -1.0f && lineController.lastTouch.y == -1.0f) {
                                        lineController.lastTouch.x = motionEvent.getX();
                                        lineController.lastTouch.y = motionEvent.getY();
                                    } else if (motionEvent.getPointerCount() == 1) {
                                        lineController.currentTouch.x = motionEvent.getX();
                                        lineController.currentTouch.y = motionEvent.getY();
                                        if (lineController.resizing) {
                                            if (!lineController.moved) {
                                                lineController.moved = true;
                                                lineController.startAnimation(lineController.lineView, lineController.lineFadeInAnimation, 2);
                                            }
                                            float y_4 = lineController.center.y;
                                            float y_5_2 = lineController.center.y;
                                            // Edge 1 is the top of the band (center minus half the
                                            // height) and edge 2 the bottom. Other values leave
                                            // the edge at the center.
                                            if (lineController.resizeEdge == 1) {
                                                y_5_2 = lineController.center.y - lineController.lineHeight / 2.0f;
                                            } else if (lineController.resizeEdge == 2) {
                                                y_5_2 = lineController.center.y + lineController.lineHeight / 2.0f;
                                            }
                                            // Grow or shrink the band depending on whether the dragged edge moved away from the center.
                                            float y_5 = lineController.currentTouch.y - lineController.resizeLastY + y_5_2;
                                            float oldOffset = y_5_2 - y_4;
                                            float newOffset = y_5 - y_4;
                                            // delta is half the absolute change in edge offset, so
                                            // the height moves by the full drag. Example: with
                                            // height 200 and the bottom edge at +100, dragging
                                            // down 20 gives an offset of 120, larger than 100, so
                                            // the height grows by 20 to 220. Dragging up 20
                                            // shrinks it to 180.
                                            float delta = (float) Math.sqrt((newOffset - oldOffset) / 2.0f * ((newOffset - oldOffset) / 2.0f));
                                            if (Math.sqrt(newOffset * newOffset) > Math.sqrt(oldOffset * oldOffset)) {
                                                lineController.lineHeight += delta * 2.0f;
                                            } else if (Math.sqrt(newOffset * newOffset) < Math.sqrt(oldOffset * oldOffset)) {
                                                lineController.lineHeight -= delta * 2.0f;
                                            }
                                            // The band stays between 20 and 60 percent of
                                            // viewHeight, for example 200 to 600 px for a 1000 px
                                            // view.
                                            lineController.lineHeight = Math.max(lineController.lineHeight, lineController.viewHeight * 0.2f);
                                            lineController.lineHeight = Math.min(lineController.lineHeight, lineController.viewHeight * 0.6f);
                                            lineController.updateView();
                                            lineController.resizeLastX = lineController.currentTouch.x;
                                            lineController.resizeLastY = lineController.currentTouch.y;
                                            passThrough = false;
                                        } else if ((Math.abs(lineController.currentTouch.x - lineController.lastTouch.x) > 1.0E-8d && Math.abs(lineController.currentTouch.y - lineController.lastTouch.y) > 1.0E-8d) || System.currentTimeMillis() - lineController.downTime > 300) {
                                            if (!lineController.moved) {
                                                lineController.moved = true;
                                                lineController.startAnimation(lineController.lineView, lineController.fadeInAnimation, 2);
                                            }
                                            lineController.currentTouch.x = motionEvent.getX();
                                            lineController.currentTouch.y = motionEvent.getY();
                                            lineController.center.x += lineController.currentTouch.x - lineController.lastTouch.x;
                                            lineController.center.y += lineController.currentTouch.y - lineController.lastTouch.y;
                                            lineController.lastTouch.x = lineController.currentTouch.x;
                                            lineController.lastTouch.y = lineController.currentTouch.y;
                                            lineController.updateView();
                                            passThrough = false;
                                        }
                                    }
                                    break;
                                case 6:
                                    lineController.lastTouch.x = -1.0f;
                                    lineController.lastTouch.y = -1.0f;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (passThrough) {
                        // Unconsumed non-up events only track the gesture start and return true.
                        if (motionEvent.getAction() != 1) {
                            if (motionEvent.getAction() == 0 && motionEvent.getPointerCount() == 1 && motionEvent.getAction() == 0) {
                                CameraPreviewController.this.touchDownX = motionEvent.getX();
                                CameraPreviewController.this.touchDownY = motionEvent.getY();
                            }
                            if (CameraPreviewController.this.zooming) {
                                CameraPreviewController.this.touchDownX = motionEvent.getX();
                                CameraPreviewController.this.touchDownY = motionEvent.getY();
                            }
                            return result;
                        }
                        float x = motionEvent.getX();
                        float y = motionEvent.getY();
                        float dx = x - CameraPreviewController.this.touchDownX;
                        float dy = y - CameraPreviewController.this.touchDownY;
                        float distanceSquared = dx * dx + dy * dy;
                        // Thresholds come from a 31 dp base. At density 3 the tap slop is 93.5 px,
                        // a vertical swipe needs 372.5 px and a horizontal one 279.5 px.
                        float density = CameraApplication.getInstance().getResources().getDisplayMetrics().density;
                        float tapSlop = 31.0f * density + 0.5f;
                        float verticalSwipe = 31.0f * density * 4.0f + 0.5f;
                        float horizontalSwipe = density * 31.0f * 3.0f + 0.5f;
                        // Vertical travel is tested first, so a diagonal drag past both thresholds
                        // counts as up or down. A swipe returns without any tap handling.
                        if (dy > 0.0f) {
                            if (dy > verticalSwipe) {
                                if (CameraPreviewController.this.swipeListener != null) {
                                    CameraPreviewController.this.swipeListener.onSwipeDown();
                                }
                                return result;
                            }
                        } else if (-dy > verticalSwipe) {
                            if (CameraPreviewController.this.swipeListener != null) {
                                CameraPreviewController.this.swipeListener.onSwipeUp();
                            }
                            return result;
                        }
                        if (dx > 0.0f) {
                            if (dx > horizontalSwipe) {
                                if (CameraPreviewController.this.swipeListener != null) {
                                    CameraPreviewController.this.swipeListener.onSwipeRight();
                                }
                                return result;
                            }
                        } else if (-dx > horizontalSwipe) {
                            if (CameraPreviewController.this.swipeListener != null) {
                                CameraPreviewController.this.swipeListener.onSwipeLeft();
                            }
                            return result;
                        }
                        // Squared distance avoids a square root. A move of (60, 80) gives 10000,
                        // above 93.5² ≈ 8742, so at density 3 it is neither swipe nor tap and is
                        // dropped.
                        if (distanceSquared > tapSlop * tapSlop) {
                            return result;
                        }
                    }
                    // A pinch counts as over once an event gets this far, so later single-finger
                    // events track the start again.
                    if (CameraPreviewController.this.zooming) {
                        CameraPreviewController.this.zooming = false;
                    }
                    // Reached by a tap and by an up the overlay consumed. Both need no pinch in
                    // progress and a touchListener, and only then is the blur geometry sent to the
                    // renderer.
                    if (CameraPreviewController.this.scaleDetector != null && !CameraPreviewController.this.scaleDetector.isInProgress() && CameraPreviewController.this.touchListener != null && motionEvent.getAction() == 1) {
                        if (activity != null) {
                            if (activity.isRoundBlurMode()) {
                                float centerX = CameraPreviewController.this.roundController.center.x;
                                float centerY = CameraPreviewController.this.roundController.center.y;
                                float radius = CameraPreviewController.this.roundController.radius;
                                GLRender gLRender = CameraPreviewController.this.renderer;
                                // Round geometry is normalized to the GL surface: radius and x by
                                // width, y by height, with y flipped. Example: surface 1080 by
                                // 1920, center (540, 480) and radius 432 give center (0.5, 0.75)
                                // and size 0.4.
                                float size = radius / gLRender.surfaceWidth;
                                float relativeX = centerX / gLRender.surfaceWidth;
                                float relativeY = centerY / gLRender.surfaceHeight;
                                gLRender.centerX = relativeX;
                                gLRender.centerY = 1.0f - relativeY;
                                gLRender.roundRadius = size;
                                gLRender.roundFilter.setCenter(gLRender.centerX, gLRender.centerY);
                                gLRender.roundFilter.size = gLRender.roundRadius;
                            } else if (activity.isLineBlurMode()) {
                                float centerX = CameraPreviewController.this.lineController.center.x;
                                float centerY = CameraPreviewController.this.lineController.center.y;
                                float lineHeight = CameraPreviewController.this.lineController.lineHeight;
                                GLRender gLRender = CameraPreviewController.this.renderer;
                                // The band height is normalized by surface height instead; for
                                // example, 576 px on a 1920 px surface gives 0.3.
                                float size = lineHeight / gLRender.surfaceHeight;
                                float relativeX = centerX / gLRender.surfaceWidth;
                                float relativeY = centerY / gLRender.surfaceHeight;
                                gLRender.centerX = relativeX;
                                gLRender.centerY = 1.0f - relativeY;
                                gLRender.lineSize = size;
                                gLRender.lineFilter.setCenter(gLRender.centerX, gLRender.centerY);
                                gLRender.lineFilter.size = gLRender.lineSize;
                            }
                        }
                        // An up the overlay consumed stops here without reaching touchListener.
                        if (!passThrough) {
                            return result;
                        }
                        CameraPreviewController.this.touchListener.onTouchEvent(motionEvent);
                    }
                    // Single-pointer events return false from here; multi-pointer events return
                    // true.
                    if (motionEvent.getPointerCount() == 1) {
                        result = false;
                    }
                    return result;
                }
            });
            glRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    if (scaleDetector.isInProgress()) {
                    }
                }
            });
            glRootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View view) {
                    if (scaleDetector.isInProgress()) {
                    }
                    return true;
                }
            });
        }
        // cameraController gets the renderer after GL setup, whether or not a GLRootView exists.
        cameraController.renderer = renderer;
        // An OutOfMemoryError thrown while building the full-screen overlays is swallowed, which
        // can leave roundController and lineController null.
        try {
            FrameLayout frameLayout_2 = (FrameLayout) cameraPreviewActivity.findViewById(R.id.preview);
            // Width and height both come from the display's real size on API 17 and later, which
            // includes system bars; earlier releases use getSize.
            WindowManager windowManager = (WindowManager) Utils.getApp().getSystemService("window");
            Point point = new Point();
            if (Build.VERSION.SDK_INT >= 17) {
                windowManager.getDefaultDisplay().getRealSize(point);
            } else {
                windowManager.getDefaultDisplay().getSize(point);
            }
            int width = point.x;
            WindowManager windowManager2 = (WindowManager) Utils.getApp().getSystemService("window");
            Point point2 = new Point();
            if (Build.VERSION.SDK_INT >= 17) {
                windowManager2.getDefaultDisplay().getRealSize(point2);
            } else {
                windowManager2.getDefaultDisplay().getSize(point2);
            }
            int height = point2.y;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            // Gravity 17 centers each full-display overlay in the preview frame.
            layoutParams.gravity = 17;
            // Round and line overlays start GONE; showRoundView and showLineView bring them up.
            RoundView roundView = new RoundView(this.activity, width, height);
            roundView.setVisibility(View.GONE);
            roundView.setLayoutParams(layoutParams);
            frameLayout_2.addView(roundView);
            // Each controller gets its view and three animations, each passed through
            // setupAnimation, before any touch reaches it.
            this.roundController = new RoundController(this.activity);
            RoundController round = this.roundController;
            round.roundView = roundView;
            round.fadeInAnimation = AnimationUtils.loadAnimation(round.context, R.anim.anim_alpha_in);
            round.photoFadeOutAnimation = AnimationUtils.loadAnimation(round.context, R.anim.anim_photo_alpha_out);
            round.photoFadeInAnimation = AnimationUtils.loadAnimation(round.context, R.anim.anim_photo_alpha_in);
            round.setupAnimation(round.fadeInAnimation);
            round.setupAnimation(round.photoFadeOutAnimation);
            round.setupAnimation(round.photoFadeInAnimation);
            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(width, height);
            layoutParams2.gravity = 17;
            LineView lineView = new LineView(this.activity, width, height);
            lineView.setVisibility(View.GONE);
            lineView.setLayoutParams(layoutParams2);
            frameLayout_2.addView(lineView);
            this.lineController = new LineController(this.activity);
            LineController line = this.lineController;
            line.lineView = lineView;
            line.lineFadeInAnimation = AnimationUtils.loadAnimation(line.context, R.anim.line_alpha_in);
            line.fadeInAnimation = AnimationUtils.loadAnimation(line.context, R.anim.alpha_in_line);
            line.lineFadeOutAnimation = AnimationUtils.loadAnimation(line.context, R.anim.line_alpha_out);
            line.setupAnimation(line.lineFadeInAnimation);
            line.setupAnimation(line.fadeInAnimation);
            line.setupAnimation(line.lineFadeOutAnimation);
        } catch (OutOfMemoryError e) {
        }
    }

    /**
     * Returns false and changes nothing when focusModes is null or lacks the name; otherwise it
     * applies the mode by index. When z2 is true, an auto-focus follows unless the mode is
     * focus_mode_locked.
     */
    public final boolean setFocusMode(String str, boolean z, boolean z2) {
        int indexOf = this.focusModes != null ? this.focusModes.indexOf(str) : -1;
        if (indexOf == -1) {
            return false;
        }
        setFocusModeIndex(indexOf, z, z2);
        return true;
    }

    /**
     * Selecting the current index, or having no focusModes, does nothing, so re-selecting the same
     * mode does not interrupt focus. currentFocusIndex is updated even without a camera
     * controller.
     */
    public final void setFocusModeIndex(int i, boolean z, boolean z2) {
        if (this.focusModes != null && i != this.currentFocusIndex) {
            this.currentFocusIndex = i;
            String str = this.focusModes.get(this.currentFocusIndex);
            if (!z) {
                activity.getResources().getStringArray(R.array.focus_mode_entries);
                String[] stringArray = activity.getResources().getStringArray(R.array.focus_mode_values);
                for (int i2 = 0; i2 < stringArray.length && !str.equals(stringArray[i2]); i2++) {
                }
            }
            if (this.cameraController != null) {
                // Order: the running auto-focus is cancelled and the state reset first.
                // setFocusState may post a restore runnable, which cancelPendingFocus then
                // removes, and clearing the switched flag keeps anything from reverting the new
                // mode.
                this.cameraController.cancelAutoFocus();
                setFocusState(false, true);
                cancelPendingFocus();
                this.autoFocusModeSwitched = false;
                this.cameraController.setFocusMode(str);
                // The continuous-focus listener and focus areas follow the new mode before any new
                // auto-focus starts.
                updateContinuousFocus();
                resetFocusAreas();
                if (z2 && !str.equals("focus_mode_locked")) {
                    triggerAutoFocus();
                }
            }
        }
    }

    /**
     * Zoom values are in hundredths: 250 at the current zoomIndex gives 2.5. An index past the end
     * uses the last value, and without zoomValues or a controller the ratio is 1.
     */
    public final float getZoomRatio() {
        float f = 1.0f;
        if (this.zoomValues == null || this.cameraController == null) {
            return f;
        }
        int i = this.cameraController.zoomIndex;
        if (this.zoomValues.size() > i) {
            f = this.zoomValues.get(i).intValue() / 100.0f;
        } else {
            f = this.zoomValues.get(this.zoomValues.size() - 1).intValue() / 100.0f;
        }
        return f;
    }

    /**
     * Passes the collage flag straight to the mask overlay created in the constructor.
     */
    public final void setCollageMode(int i) {
        if (this.collageMaskView != null) {
            this.collageMaskView.setCollageFlag(i);
        }
    }

    /**
     * Acts only when TextureUtil.verifySignature returns false for the app package. It then stops
     * renderer recording and sends a local start_sleep_timer broadcast.
     */
    public final void startSleepTimer() {
        if (!TextureUtil.verifySignature(AppUtils.getAppPackageName())) {
            if (this.renderer != null) {
                this.renderer.stopRecording();
            }
            LocalBroadcastManager.getInstance(CameraApplication.getInstance()).sendBroadcast(new Intent("start_sleep_timer"));
        }
    }

    /**
     * Runs only when MediaFileUtils.isSignatureMismatch returns false. It stamps lastCaptureTime,
     * builds the output path, then records either through the GL-fed VideoWriter or through
     * MediaRecorder on the camera. Any exception undoes the start with recordingFailed and returns
     * before the stop_sleep_timer broadcast and the analytics event. Without a renderer, only
     * those two run.
     */
    public final void startRecording() {
        if (!MediaFileUtils.isSignatureMismatch(AppUtils.getAppPackageName())) {
            this.lastCaptureTime = System.currentTimeMillis();
            if (this.renderer != null) {
                GLRender gLRender = this.renderer;
                try {
                    if (gLRender.activity != null) {
                        // Output goes to the activity's storage location when there is an
                        // activity; otherwise it goes to a DCIM subfolder chosen by SD card
                        // availability. The file name comes from newVideoFileName.
                        gLRender.videoPath = MediaStorage.getStorageFile(gLRender.activity.storageLocation.getPath()).getAbsolutePath() + MediaFileUtils.newVideoFileName();
                    } else if (SdCardUtil.isAvailable()) {
                        gLRender.videoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "Camera" + MediaFileUtils.newVideoFileName();
                    } else {
                        gLRender.videoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "s9 camera" + MediaFileUtils.newVideoFileName();
                    }
                    // Without an activity the path is built but nothing records, and the method
                    // still broadcasts and logs.
                    if (gLRender.activity != null) {
                        // Effects and the front camera record through the GL encoder; otherwise MediaRecorder records the camera directly.
                        if (gLRender.activity.filterApplied || gLRender.activity.beautyEnabled || gLRender.activity.isMirrorEnabled() || gLRender.activity.stickerEnabled || gLRender.activity.isFrameEnabled() || gLRender.activity.makeupEnabled || gLRender.activity.isRoundBlurMode() || gLRender.activity.isLineBlurMode() || gLRender.isEffectActive() || gLRender.activity.isEffectEnabled()) {
                            gLRender.activity.onGlRecordingStarted();
                            int orientation = gLRender.activity.orientationListener.orientation;
                            // GL path: a VideoWriter at the path takes the current device
                            // orientation. The tracker and timer are built with the writer and
                            // encoderListener, then the writer is prepared and started and the
                            // start time stamped.
                            gLRender.videoWriter = new VideoWriter(gLRender.videoPath);
                            gLRender.videoWriter.setOrientation(orientation);
                            new RecordingTracker(gLRender.videoWriter, gLRender.encoderListener, gLRender.frontCamera);
                            new RecordingTimer(gLRender.videoWriter, gLRender.encoderListener);
                            gLRender.videoWriter.prepare();
                            gLRender.videoWriter.startRecording();
                            gLRender.recordStartTime = System.currentTimeMillis();
                        } else if (gLRender.frontCamera) {
                            gLRender.activity.onGlRecordingStarted();
                            int orientation = gLRender.activity.orientationListener.orientation;
                            gLRender.videoWriter = new VideoWriter(gLRender.videoPath);
                            gLRender.videoWriter.setOrientation(orientation);
                            new RecordingTracker(gLRender.videoWriter, gLRender.encoderListener, gLRender.frontCamera);
                            new RecordingTimer(gLRender.videoWriter, gLRender.encoderListener);
                            gLRender.videoWriter.prepare();
                            gLRender.videoWriter.startRecording();
                            gLRender.recordStartTime = System.currentTimeMillis();
                        } else {
                            // MediaRecorder path for the rear camera without effects: the toolbar
                            // buttons are hidden before recording starts.
                            CameraPreviewActivity cameraPreviewActivity = gLRender.activity;
                            if (cameraPreviewActivity.filterButton != null) {
                                cameraPreviewActivity.filterButton.setVisibility(View.INVISIBLE);
                            }
                            if (cameraPreviewActivity.flashButton != null) {
                                cameraPreviewActivity.flashButton.setVisibility(View.INVISIBLE);
                            }
                            if (cameraPreviewActivity.timerButton != null) {
                                cameraPreviewActivity.timerButton.setVisibility(View.INVISIBLE);
                            }
                            if (cameraPreviewActivity.ratioButton != null) {
                                cameraPreviewActivity.ratioButton.setVisibility(View.INVISIBLE);
                            }
                            if (cameraPreviewActivity.settingsButton != null) {
                                cameraPreviewActivity.settingsButton.setVisibility(View.INVISIBLE);
                            }
                            if (cameraPreviewActivity.galleryButton != null) {
                                cameraPreviewActivity.galleryButton.setVisibility(View.INVISIBLE);
                            }
                            if (cameraPreviewActivity.switchCameraButton != null) {
                                cameraPreviewActivity.switchCameraButton.setVisibility(View.INVISIBLE);
                            }
                            cameraPreviewActivity.onMediaRecordingStarted();
                            int orientation = gLRender.activity.orientationListener.orientation;
                            Camera camera = gLRender.cameraController.camera;
                            if (camera != null) {
                                // The camera is unlocked so MediaRecorder can use it, and
                                // recordingFailed locks it again. A null camera skips recording,
                                // yet the broadcast and event below still happen.
                                camera.unlock();
                                // One MediaRecorder is kept on the renderer and reset before each
                                // use, which clears the previous configuration.
                                if (gLRender.mediaRecorder == null) {
                                    gLRender.mediaRecorder = new MediaRecorder();
                                }
                                // MediaRecorder needs the camera and sources set before
                                // setProfile, and the output file before prepare, so this order
                                // matters.
                                gLRender.mediaRecorder.reset();
                                gLRender.mediaRecorder.setCamera(camera);
                                gLRender.mediaRecorder.setVideoSource(1);
                                gLRender.mediaRecorder.setAudioSource(5);
                                if (Build.VERSION.SDK_INT >= 22) {
                                    // The audio sample rate is overridden only on API 22 and
                                    // later.
                                    gLRender.mediaRecorder.setAudioSamplingRate(11025);
                                }
                                if (gLRender.frontCamera) {
                                    // Front camera size preference, default video_size_hd. Each
                                    // choice sets its preferred profile, then its exact size when
                                    // isVideoSizeSupported allows. If that profile is missing, it
                                    // falls back to profile 5, then 4, without a size. An
                                    // unrecognized value sets no profile.
                                    String string = PreferenceManager.getDefaultSharedPreferences(CameraApplication.getInstance()).getString("front_camera_video_size", "video_size_hd");
                                    if (string != null) {
                                        if (string.equals("video_size_fhd")) {
                                            if (CamcorderProfile.hasProfile(6)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(6));
                                                if (GLRender.isVideoSizeSupported(1920, 1080)) {
                                                    gLRender.mediaRecorder.setVideoSize(1920, 1080);
                                                }
                                            } else if (CamcorderProfile.hasProfile(5)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(5));
                                            } else if (CamcorderProfile.hasProfile(4)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(4));
                                            }
                                        } else if (string.equals("video_size_1_1")) {
                                            if (CamcorderProfile.hasProfile(5)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(5));
                                                if (GLRender.isVideoSizeSupported(1440, 1440)) {
                                                    gLRender.mediaRecorder.setVideoSize(1440, 1440);
                                                }
                                            } else if (CamcorderProfile.hasProfile(5)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(5));
                                            } else if (CamcorderProfile.hasProfile(4)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(4));
                                            }
                                        } else if (string.equals("video_size_hd")) {
                                            if (CamcorderProfile.hasProfile(5)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(5));
                                                if (GLRender.isVideoSizeSupported(1280, 720)) {
                                                    gLRender.mediaRecorder.setVideoSize(1280, 720);
                                                }
                                            } else if (CamcorderProfile.hasProfile(5)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(5));
                                            } else if (CamcorderProfile.hasProfile(4)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(4));
                                            }
                                        } else if (string.equals("video_size_vga")) {
                                            if (CamcorderProfile.hasProfile(4)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(4));
                                                if (GLRender.isVideoSizeSupported(640, 480)) {
                                                    gLRender.mediaRecorder.setVideoSize(640, 480);
                                                }
                                            } else if (CamcorderProfile.hasProfile(5)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(5));
                                            } else if (CamcorderProfile.hasProfile(4)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(4));
                                            }
                                        }
                                    } else if (CamcorderProfile.hasProfile(5)) {
                                        gLRender.mediaRecorder.setProfile(CamcorderProfile.get(5));
                                        if (GLRender.isVideoSizeSupported(1280, 720)) {
                                            gLRender.mediaRecorder.setVideoSize(1280, 720);
                                        }
                                    } else if (CamcorderProfile.hasProfile(5)) {
                                        gLRender.mediaRecorder.setProfile(CamcorderProfile.get(5));
                                    } else if (CamcorderProfile.hasProfile(4)) {
                                        gLRender.mediaRecorder.setProfile(CamcorderProfile.get(4));
                                    }
                                } else {
                                    // Rear camera preference, default video_size_fhd, with the
                                    // same profile and size rules; a null value takes the full-HD
                                    // choice.
                                    String string = PreferenceManager.getDefaultSharedPreferences(CameraApplication.getInstance()).getString("rear_camera_video_size", "video_size_fhd");
                                    if (string != null) {
                                        if (string.equals("video_size_fhd")) {
                                            if (CamcorderProfile.hasProfile(6)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(6));
                                                if (GLRender.isVideoSizeSupported(1920, 1080)) {
                                                    gLRender.mediaRecorder.setVideoSize(1920, 1080);
                                                }
                                            } else if (CamcorderProfile.hasProfile(5)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(5));
                                            } else if (CamcorderProfile.hasProfile(4)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(4));
                                            }
                                        } else if (string.equals("video_size_1_1")) {
                                            if (CamcorderProfile.hasProfile(5)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(5));
                                                if (GLRender.isVideoSizeSupported(1440, 1440)) {
                                                    gLRender.mediaRecorder.setVideoSize(1440, 1440);
                                                }
                                            } else if (CamcorderProfile.hasProfile(5)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(5));
                                            } else if (CamcorderProfile.hasProfile(4)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(4));
                                            }
                                        } else if (string.equals("video_size_hd")) {
                                            if (CamcorderProfile.hasProfile(5)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(5));
                                                if (GLRender.isVideoSizeSupported(1280, 720)) {
                                                    gLRender.mediaRecorder.setVideoSize(1280, 720);
                                                }
                                            } else if (CamcorderProfile.hasProfile(5)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(5));
                                            } else if (CamcorderProfile.hasProfile(4)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(4));
                                            }
                                        } else if (string.equals("video_size_vga")) {
                                            if (CamcorderProfile.hasProfile(4)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(4));
                                                if (GLRender.isVideoSizeSupported(640, 480)) {
                                                    gLRender.mediaRecorder.setVideoSize(640, 480);
                                                }
                                            } else if (CamcorderProfile.hasProfile(5)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(5));
                                            } else if (CamcorderProfile.hasProfile(4)) {
                                                gLRender.mediaRecorder.setProfile(CamcorderProfile.get(4));
                                            }
                                        }
                                    } else if (CamcorderProfile.hasProfile(6)) {
                                        gLRender.mediaRecorder.setProfile(CamcorderProfile.get(6));
                                        if (GLRender.isVideoSizeSupported(1920, 1080)) {
                                            gLRender.mediaRecorder.setVideoSize(1920, 1080);
                                        }
                                    } else if (CamcorderProfile.hasProfile(5)) {
                                        gLRender.mediaRecorder.setProfile(CamcorderProfile.get(5));
                                    } else if (CamcorderProfile.hasProfile(4)) {
                                        gLRender.mediaRecorder.setProfile(CamcorderProfile.get(4));
                                    }
                                }
                                // The output path must be set before prepare.
                                gLRender.mediaRecorder.setOutputFile(gLRender.videoPath);
                                // Orientation hints depend on the camera and two global flags.
                                // Front with isPreviewing maps 0, 90, 180, 270 to 90, 0, 270, 180,
                                // and front otherwise to 270, 180, 90, 0. Rear with isRecording
                                // maps them to 270, 0, 90, 180, and rear otherwise to 90, 180,
                                // 270, 0. Other orientation values set no hint.
                                if (gLRender.frontCamera) {
                                    if (CameraApplication.isPreviewing) {
                                        switch (orientation) {
                                            case 0:
                                                gLRender.mediaRecorder.setOrientationHint(90);
                                                break;
                                            case 90:
                                                gLRender.mediaRecorder.setOrientationHint(0);
                                                break;
                                            case 180:
                                                gLRender.mediaRecorder.setOrientationHint(270);
                                                break;
                                            case 270:
                                                gLRender.mediaRecorder.setOrientationHint(180);
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        switch (orientation) {
                                            case 0:
                                                gLRender.mediaRecorder.setOrientationHint(270);
                                                break;
                                            case 90:
                                                gLRender.mediaRecorder.setOrientationHint(180);
                                                break;
                                            case 180:
                                                gLRender.mediaRecorder.setOrientationHint(90);
                                                break;
                                            case 270:
                                                gLRender.mediaRecorder.setOrientationHint(0);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else if (CameraApplication.isRecording) {
                                    switch (orientation) {
                                        case 0:
                                            gLRender.mediaRecorder.setOrientationHint(270);
                                            break;
                                        case 90:
                                            gLRender.mediaRecorder.setOrientationHint(0);
                                            break;
                                        case 180:
                                            gLRender.mediaRecorder.setOrientationHint(90);
                                            break;
                                        case 270:
                                            gLRender.mediaRecorder.setOrientationHint(180);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    switch (orientation) {
                                        case 0:
                                            gLRender.mediaRecorder.setOrientationHint(90);
                                            break;
                                        case 90:
                                            gLRender.mediaRecorder.setOrientationHint(180);
                                            break;
                                        case 180:
                                            gLRender.mediaRecorder.setOrientationHint(270);
                                            break;
                                        case 270:
                                            gLRender.mediaRecorder.setOrientationHint(0);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // The renderer receives recorder error and info events.
                                gLRender.mediaRecorder.setOnErrorListener(gLRender);
                                gLRender.mediaRecorder.setOnInfoListener(gLRender);
                                // prepare precedes start, and recordStartTime is stamped only
                                // after start returns.
                                gLRender.mediaRecorder.prepare();
                                gLRender.mediaRecorder.start();
                                gLRender.recordStartTime = System.currentTimeMillis();
                            }
                        }
                    }
                } catch (IOException e) {
                    // Each failure rolls back through recordingFailed and returns, skipping the
                    // broadcast and the analytics event.
                    recordingFailed(gLRender);
                    return;
                } catch (RuntimeException e_2) {
                    recordingFailed(gLRender);
                    return;
                } catch (Exception e2) {
                    recordingFailed(gLRender);
                    return;
                }
            }
            // Successful or skipped starts send stop_sleep_timer locally, then log one of two
            // analytics events, chosen by CameraApplication.isFlashOn.
            LocalBroadcastManager.getInstance(CameraApplication.getInstance()).sendBroadcast(new Intent("stop_sleep_timer"));
            if (CameraApplication.isFlashOn) {
                MobclickAgent.onEvent(CameraApplication.getInstance(), "main_longclick_shutter");
            } else {
                MobclickAgent.onEvent(CameraApplication.getInstance(), "main_click_videoshutter");
            }
        }
    }

    /**
     * Undoes a recording start that threw: nothing records, the camera is locked again and the
     * controls hidden for the recording come back.
     */
    private static void recordingFailed(GLRender gLRender) {
        // reset runs before camera.lock(), so the recorder no longer holds the camera when it is
        // locked again.
        if (gLRender.mediaRecorder != null) {
            gLRender.mediaRecorder.reset();
        }
        if (gLRender.cameraController.camera != null) {
            gLRender.cameraController.camera.lock();
        }
        gLRender.videoWriter = null;
        // Clears the global recording flag that the rear-camera orientation choice in
        // startRecording also reads.
        CameraApplication.isRecording = false;
        if (gLRender.activity != null) {
            gLRender.activity.showRecordingControls();
        }
    }

    /**
     * reset sets the state to 3 without a timestamp. Otherwise a success stores 1 (reported
     * by isFocusLocked and isFocusSuccess), a failure 2 (isFocusFailed), and records the time.
     */
    public final void setFocusState(boolean success, boolean reset) {
        if (reset) {
            this.focusState = 3;
        } else {
            this.focusState = success ? 1 : 2;
            this.focusStartTime = System.currentTimeMillis();
        }
        // getCurrentFocusMode is null when there is no controller, so the cameraController use in
        // the next condition is reached only when a controller exists.
        String currentFocusMode = getCurrentFocusMode();
        if (currentFocusMode != null && this.cameraController.getFocusMode().equals("focus_mode_auto")) {
            // Return to the selected focus mode a while after a manual auto-focus.
            this.focusResetRunnable = new Runnable() {
                @Override
                public final void run() {
                    focusResetRunnable = null;
                    CameraPreviewController cameraPreviewController = CameraPreviewController.this;
                    String currentFocusMode = cameraPreviewController.getCurrentFocusMode();
                    // Restores only when the camera is not already in the chosen mode, continuous
                    // picture is supported, and triggerAutoFocus made the switch. A
                    // RuntimeException from setFocusMode is reported as an analytics event with
                    // its message.
                    if (cameraPreviewController.cameraController != null && currentFocusMode != null
                            && !cameraPreviewController.cameraController.getFocusMode().equals(currentFocusMode)
                            && cameraPreviewController.supportsFocusMode("focus_mode_continuous_picture")
                            && cameraPreviewController.autoFocusModeSwitched) {
                        cameraPreviewController.autoFocusModeSwitched = false;
                        cameraPreviewController.cameraController.cancelAutoFocus();
                        cameraPreviewController.focusState = 3;
                        try {
                            cameraPreviewController.cameraController.setFocusMode(currentFocusMode);
                        } catch (RuntimeException e) {
                            MobclickAgent.onEvent(CameraApplication.getInstance(), "continuous_focus_value", e.getMessage());
                        }
                    }
                }
            };
            // The restore runs 3 s after the result, on mainHandler's thread.
            this.mainHandler.postDelayed(this.focusResetRunnable, 3000L);
        }
        // A real result, not a reset, also cancels the camera auto-focus while autoFocusActive is
        // set.
        if (this.autoFocusActive && !reset && this.cameraController != null) {
            this.cameraController.cancelAutoFocus();
        }
    }

    /**
     * Does nothing when no restore is pending, so repeated calls are harmless.
     */
    private void cancelPendingFocus() {
        if (this.focusResetRunnable != null) {
            this.mainHandler.removeCallbacks(this.focusResetRunnable);
            this.focusResetRunnable = null;
        }
    }

    /**
     * Returns focus to idle: no pending restore, no result time, state 3, continuous indicator
     * hidden, and the focus overlay reset. focusIndicator must be non-null, and the constructor
     * sets it.
     */
    public final void resetState() {
        cancelPendingFocus();
        this.focusStartTime = -1;
        this.focusState = 3;
        if (this.continuousFocusing) {
            this.continuousFocusing = false;
            this.focusIndicator.showContinuousFocus(false);
        }
        this.focusIndicator.reset();
    }

    /**
     * Rebuilds touchMatrix to map camera area coordinates, -1000 to 1000 on both axes, to
     * GLRootView pixels. Steps: flip y for the front camera, rotate by the display orientation,
     * scale by size / 2000, then move the origin to the view center. Each post call applies after
     * the previous step, so the order matters. Example: for width 1080, x 1000 maps to 1000 × 0.54
     * + 540 = 1080 and x -1000 to 0. Without a GLRootView, only the flip and rotation apply.
     */
    public final void updateTouchMatrix() {
        this.touchMatrix.reset();
        Matrix matrix = this.touchMatrix;
        float f = 1.0f;
        if (this.renderer.frontCamera) {
            f = -1.0f;
        }
        matrix.setScale(1.0f, f);
        this.touchMatrix.postRotate((float) this.cameraController.displayOrientation);
        if (this.glRootView != null) {
            this.touchMatrix.postScale(((float) this.glRootView.getWidth()) / 2000.0f, ((float) this.glRootView.getHeight()) / 2000.0f);
            this.touchMatrix.postTranslate(((float) this.glRootView.getWidth()) / 2.0f, ((float) this.glRootView.getHeight()) / 2.0f);
        }
    }

    /**
     * Starts a one-shot auto-focus. A pending restore is cancelled first. If the controller needs
     * auto mode and the device lists it, the camera switches to focus_mode_auto, and
     * autoFocusModeSwitched lets the later restore undo that.
     */
    public final void triggerAutoFocus() {
        if (this.cameraController != null) {
            cancelPendingFocus();
            if (this.cameraController.needsAutoFocusMode() && supportsFocusMode("focus_mode_auto")) {
                this.cameraController.setFocusMode("focus_mode_auto");
                this.autoFocusModeSwitched = true;
            }
            // With auto-focus support, the state goes to 0 with no result time, any running focus
            // is cancelled, and the callback reports the result through setFocusState, which may
            // schedule the restore. Without support, a requested focus lock counts as an immediate
            // success; otherwise nothing changes.
            if (this.cameraController.supportsAutoFocus()) {
                this.focusState = 0;
                this.focusStartTime = -1;
                this.lastFocusTime = System.currentTimeMillis();
                this.cameraController.cancelAutoFocus();
                Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
                    @Override
                    public final void onAutoFocus(boolean success, Camera camera) {
                        setFocusState(success, false);
                    }
                };
                this.cameraController.autoFocus(autoFocusCallback);
            } else if (this.focusLockRequested) {
                this.focusState = 1;
                this.focusStartTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Same test as isFocusSuccess: state 1 comes from a successful callback or from a focus lock
     * assumed without auto-focus support.
     */
    public final boolean isFocusLocked() {
        return this.focusState == 1;
    }

    public final boolean isFocusSuccess() {
        return this.focusState == 1;
    }

    /**
     * State 2 is set only by a failed auto-focus result in setFocusState.
     */
    public final boolean isFocusFailed() {
        return this.focusState == 2;
    }

    /**
     * The indicator is cleared first, so a continuous-focus display does not outlive a mode
     * change. A listener is installed only for focus_mode_continuous_picture while not capturing;
     * in every other case any listener is removed.
     */
    public final void updateContinuousFocus() {
        if (this.continuousFocusing) {
            this.continuousFocusing = false;
            this.focusIndicator.showContinuousFocus(false);
        }
        String currentFocusMode = this.currentFocusIndex != -1 ? this.focusModes.get(this.currentFocusIndex) : null;
        if (this.cameraController == null || currentFocusMode == null || !currentFocusMode.equals("focus_mode_continuous_picture") || CameraPreviewActivity.isCapturing()) {
            if (this.cameraController != null) {
                this.cameraController.setFocusStateListener(null);
            }
            return;
        }
        this.cameraController.setFocusStateListener(new CameraController.FocusStateListener() {
            @Override
            public final void onFocusStateChanged(boolean focusing) {
                // The indicator is updated only on a change, so repeated reports of the same state
                // are ignored.
                if (focusing != continuousFocusing) {
                    continuousFocusing = focusing;
                    if (focusIndicator != null) {
                        focusIndicator.showContinuousFocus(focusing);
                    }
                }
            }
        });
    }

    /**
     * False when the list is null; the name must match a listed mode exactly.
     */
    final boolean supportsFocusMode(String str) {
        return this.focusModes != null && this.focusModes.indexOf(str) != -1;
    }

    /**
     * False when no scene modes are known; otherwise an exact match in the list.
     */
    public final boolean supportsSceneMode(String str) {
        return this.supportedSceneModes != null && this.supportedSceneModes.indexOf(str) != -1;
    }

    /**
     * Null when there is no controller, no mode list, no selection (-1) or an index beyond the
     * list; otherwise the selected mode name.
     */
    public final String getCurrentFocusMode() {
        return this.cameraController != null ? (this.focusModes == null || this.currentFocusIndex == -1 || this.focusModes.size() <= this.currentFocusIndex) ? null : this.focusModes.get(this.currentFocusIndex) : null;
    }

    /**
     * Clears focus and metering areas only where the device supports them (maximum above 0), and
     * writes parameters only when something changed. Any exception is ignored. The lock request
     * and idle state are reset either way, as long as a controller exists.
     */
    public final void resetFocusAreas() {
        if (this.cameraController != null) {
            CameraController cameraController = this.cameraController;
            try {
                // Parameters are read, edited and written back as a whole; nothing is changed
                // without an open camera.
                if (cameraController.camera != null) {
                    Camera.Parameters parameters = cameraController.camera.getParameters();
                    boolean changed = false;
                    if (parameters.getMaxNumFocusAreas() > 0) {
                        parameters.setFocusAreas(null);
                        changed = true;
                    }
                    if (parameters.getMaxNumMeteringAreas() > 0) {
                        parameters.setMeteringAreas(null);
                        changed = true;
                    }
                    if (changed) {
                        cameraController.camera.setParameters(parameters);
                    }
                }
            } catch (Exception e) {
            }
            this.focusLockRequested = false;
            this.focusState = 3;
        }
    }

    /**
     * Does nothing without a controller or auto-exposure lock support. Otherwise it flips
     * autoExposureLocked, cancels focus and resets the focus state, then writes the new lock to
     * the camera parameters. Exceptions are ignored.
     */
    public final void toggleAutoExposureLock() {
        if (this.cameraController != null) {
            try {
                if (this.autoExposureLockSupported) {
                    this.autoExposureLocked = !this.autoExposureLocked;
                    this.cameraController.cancelAutoFocus();
                    setFocusState(false, true);
                    CameraController cameraController = this.cameraController;
                    if (cameraController.camera != null) {
                        Camera.Parameters parameters = cameraController.camera.getParameters();
                        parameters.setAutoExposureLock(this.autoExposureLocked);
                        cameraController.camera.setParameters(parameters);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Showing enables round blur in the renderer, centers the circle on the screen with a radius
     * of 40 percent of screen width, and fades it in. The halves use integer division before the
     * float cast. Example: a 1080 by 2340 screen gives center (540, 1170) and radius 432. Hiding
     * disables the blur, stops any animation and sets the view GONE. Exceptions, such as from a
     * null controller, are ignored.
     */
    public final void showRoundView(boolean show) {
        try {
            if (show) {
                this.renderer.setRoundBlurEnabled(true);
                RoundController roundController = this.roundController;
                float screenWidth = (float) (ScreenAdapter.getScreenWidth() / 2);
                float screenHeight = (float) (ScreenAdapter.getScreenHeight() / 2);
                float screenWidth2 = ((float) ScreenAdapter.getScreenWidth()) * 0.4f;
                roundController.center.x = screenWidth;
                roundController.center.y = screenHeight;
                roundController.radius = screenWidth2;
                // setCircle gets the same center and radius stored in the controller, so the drawn
                // circle matches the touch geometry.
                roundController.roundView.setCircle(screenWidth, screenHeight, screenWidth2);
                roundController.roundView.invalidate();
                roundController = this.roundController;
                roundController.startAnimation(roundController.roundView, roundController.photoFadeInAnimation, 1);
            } else {
                this.renderer.setRoundBlurEnabled(false);
                RoundController roundController2 = this.roundController;
                roundController2.roundView.clearAnimation();
                roundController2.roundView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Works like showRoundView but is sized from the GL view, not the screen. The band is centered
     * at half the view height with a height of 40 percent of it; for example, 1440 px gives center
     * 720 and height 576. Without a GLRootView, the renderer's line blur is still enabled but the
     * band is not placed.
     */
    public final void showLineView(boolean show) {
        try {
            if (show) {
                this.renderer.setLineBlurEnabled(true);
                if (this.glRootView != null) {
                    LineController lineController = this.lineController;
                    float width = (float) (this.glRootView.getWidth() / 2);
                    float height = (float) (this.glRootView.getHeight() / 2);
                    float height2 = ((float) this.glRootView.getHeight()) * 0.4f;
                    lineController.center.x = width;
                    lineController.center.y = height;
                    lineController.lineHeight = height2;
                    // setLine gets only the vertical center and height; the horizontal center is
                    // kept in the controller alone.
                    lineController.lineView.setLine(height, height2);
                    lineController.lineView.invalidate();
                    lineController = this.lineController;
                    lineController.startAnimation(lineController.lineView, lineController.lineFadeInAnimation, 1);
                }
            } else {
                this.renderer.setLineBlurEnabled(false);
                LineController lineController2 = this.lineController;
                lineController2.lineView.clearAnimation();
                lineController2.lineView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ratios within 0.05 of 1, 4:3 or 16:9 get those labels, so 1920 by 1080 gives 16:9.
     * Orientation matters: 1080 by 1920 is 0.5625, falls through to the reduction, and gives 9:16.
     */
    public static String formatAspectRatio(int i, int i2) {
        double d = ((double) i) / ((double) i2);
        if (Math.abs(d - 1.0d) < 0.05d) {
            return "1:1";
        }
        if (Math.abs(d - 1.3333333730697632d) < 0.05d) {
            return "4:3";
        }
        if (Math.abs(d - 1.7777777910232544d) < 0.05d) {
            return "16:9";
        }
        // Reduce by the greatest common divisor.
        int i_2 = i;
        int i2_3 = i2;
        // Euclid's algorithm. Example 2560 by 1080: remainders 400, 280, 120, 40, 0 leave a
        // divisor of 40, so the result is 64:27. A zero height skips the loop, so 5 by 0 gives
        // 1:0.
        while (i2_3 > 0) {
            int i2_4 = i_2 % i2_3;
            i_2 = i2_3;
            i2_3 = i2_4;
        }
        // A divisor of 0 or less, as when both sizes are 0, returns the raw numbers.
        if (i_2 <= 0) {
            return i + ":" + i2;
        }
        return (i / i_2) + ":" + (i2 / i_2);
    }
}
