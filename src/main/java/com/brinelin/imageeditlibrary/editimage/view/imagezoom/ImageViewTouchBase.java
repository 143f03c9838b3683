package com.brinelin.imageeditlibrary.editimage.view.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that lays its bitmap out by a display type and tells where the bitmap shows. The
 * shown matrix is the display type's base matrix with the user's zoom (suppMatrix) after it.
 */
public class ImageViewTouchBase extends ImageView {

    public enum DisplayType {
        /** The bitmap at its own size at the top left. */
        NONE,
        /** The whole bitmap as large as the view allows, in the middle. */
        FIT_TO_SCREEN
    }

    protected final Matrix suppMatrix = new Matrix();
    private final Matrix baseMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private DisplayType displayType = DisplayType.NONE;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setDisplayType(DisplayType type) {
        displayType = type;
        resetMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        resetMatrix();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            resetMatrix();
        }
    }

    /** Lays the bitmap out anew by the display type; the user's zoom is dropped. */
    private void resetMatrix() {
        baseMatrix.reset();
        suppMatrix.reset();
        RectF bounds = getDrawableRect();
        if (bounds != null && displayType == DisplayType.FIT_TO_SCREEN) {
            baseMatrix.setRectToRect(bounds, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    protected void applyMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        setImageMatrix(displayMatrix);
    }

    /** Where the bitmap shows in the view; null without one. */
    public RectF getBitmapRect() {
        RectF rect = getDrawableRect();
        if (rect != null) {
            displayMatrix.mapRect(rect);
        }
        return rect;
    }

    private RectF getDrawableRect() {
        Drawable drawable = getDrawable();
        return drawable == null ? null : new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }
}
