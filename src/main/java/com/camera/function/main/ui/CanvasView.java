package com.camera.function.main.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.camera.function.main.glessential.CameraPreviewController;

/**
 * The overlay above the preview that FocusOverlay draws on: focus ring, focus animation and
 * faces. Measured to the preview's aspect ratio like the GL view.
 */
public final class CanvasView extends View {
    public int ratioWidth;
    public int ratioHeight;
    public double aspectRatio;
    private final CameraPreviewController controller;

    public CanvasView(Context context, CameraPreviewController controller) {
        super(context);
        this.controller = controller;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (ratioWidth == 0 || ratioHeight == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(width, (int) (width / aspectRatio));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        FocusOverlay overlay = controller.focusIndicator;
        overlay.drawFocus(canvas);
        overlay.drawFocusAnimation(canvas);
        overlay.drawFaces(canvas);
        // Redraw while the ring or the faces change over time.
        postInvalidateDelayed(16);
    }
}
