/*
 * Draws a stroked white circle. The owner sets its centre and radius with setCircle and then calls
 * invalidate, because setCircle only stores the values.
 */
package com.camera.function.main.ui.module;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** The round blur's circle: the sharp area that stays clear of the blur. */
public final class RoundView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float centerX;
    public float centerY;
    public float radius;

    public RoundView(Context context, int width, int height) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        centerX = width / 2f;
        centerY = height / 2f;
        // The starting radius follows the width: a 1080 px wide view starts centred with a 432 px
        // radius.
        radius = width * 0.4f;
    }

    /**
     * Only stores the values; nothing is redrawn until the caller invalidates the view.
     */
    public void setCircle(float x, float y, float r) {
        centerX = x;
        centerY = y;
        radius = r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, paint);
    }
}
