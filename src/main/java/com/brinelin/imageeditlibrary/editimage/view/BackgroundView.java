package com.brinelin.imageeditlibrary.editimage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the photo on a background: a square as wide as the photo's longer side, filled with a
 * colour or a picture, with the photo in its middle. The square stands where the photo was shown
 * (the rect fields) and shrinks to fit the view. getCompoundBitmap() draws the same square at
 * the photo's size.
 */
public class BackgroundView extends View {
    public RectF bitmapRect;
    public float rectLeft, rectTop, rectRight, rectBottom;
    /** The photo, scaled to bitmapRect. */
    public Bitmap sourceBitmap;
    public int bitmapWidth, bitmapHeight;
    public Bitmap fillBitmap;
    private String fillBitmapType;
    private boolean isFillColor = true;
    private int fillColor = Color.WHITE;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix fillMatrix = new Matrix();

    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The set the fill pictures come from; a picture of another set is dropped. */
    public void setFillBitmapType(String type) {
        if (!type.equals(fillBitmapType)) {
            fillBitmap = null;
        }
        fillBitmapType = type;
    }

    public void setIsFillColor(boolean isFillColor) {
        this.isFillColor = isFillColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setFillBitmap(Bitmap bitmap) {
        fillBitmap = bitmap;
    }

    public void refresh() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sourceBitmap == null) {
            return;
        }
        int side = Math.max(bitmapWidth, bitmapHeight);
        float scale = Math.min(1f, Math.min(getWidth(), getHeight()) / (float) side);
        float half = side * scale / 2;
        canvas.save();
        canvas.translate((rectLeft + rectRight) / 2 - half, (rectTop + rectBottom) / 2 - half);
        canvas.scale(scale, scale);
        drawSquare(canvas, side);
        canvas.restore();
    }

    /** The photo on its background at the photo's own size; null while there is no photo. */
    public Bitmap getCompoundBitmap() {
        if (sourceBitmap == null) {
            return null;
        }
        int side = Math.max(bitmapWidth, bitmapHeight);
        Bitmap result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        drawSquare(new Canvas(result), side);
        return result;
    }

    /** The background fills the square alone, the photo stands in its middle. */
    private void drawSquare(Canvas canvas, int side) {
        canvas.clipRect(0, 0, side, side);
        if (isFillColor || fillBitmap == null) {
            canvas.drawColor(fillColor);
        } else {
            // The picture covers the square, its middle kept.
            float scale = Math.max(side / (float) fillBitmap.getWidth(), side / (float) fillBitmap.getHeight());
            fillMatrix.setScale(scale, scale);
            fillMatrix.postTranslate((side - fillBitmap.getWidth() * scale) / 2, (side - fillBitmap.getHeight() * scale) / 2);
            canvas.drawBitmap(fillBitmap, fillMatrix, paint);
        }
        canvas.drawBitmap(sourceBitmap, (side - bitmapWidth) / 2f, (side - bitmapHeight) / 2f, paint);
    }
}
