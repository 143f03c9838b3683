/*
 * Lets the user pinch-zoom the image on top of the base class's layout. A ScaleGestureDetector
 * feeds each scale step into the inherited suppMatrix, and applyMatrix combines it with the base
 * matrix for display.
 */
package com.brinelin.imageeditlibrary.editimage.view.imagezoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * ImageViewTouchBase that the user zooms with two fingers, from the laid out size up to
 * MAX_SCALE times it, while scaling is enabled.
 */
public class ImageViewTouch extends ImageViewTouchBase {
    private static final float MAX_SCALE = 4f;
    private final ScaleGestureDetector scaleDetector;
    private boolean scaleEnabled = true;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float[] values = new float[9];
                suppMatrix.getValues(values);
                float current = values[android.graphics.Matrix.MSCALE_X];
                // Clamps the new scale to 1..MAX_SCALE. For example, current 3.5 times a factor of
                // 1.5 gives 5.25, which is cut to 4, so the post-scale ratio becomes 4/3.5 and the
                // focus point stays fixed on screen.
                float next = Math.max(1f, Math.min(MAX_SCALE, current * detector.getScaleFactor()));
                suppMatrix.postScale(next / current, next / current, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!scaleEnabled) {
            return super.onTouchEvent(event);
        }
        // While scaling is enabled, every event is consumed here, so the base ImageView never
        // receives touches.
        scaleDetector.onTouchEvent(event);
        return true;
    }
}
