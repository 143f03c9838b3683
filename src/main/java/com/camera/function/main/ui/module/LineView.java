/*
 * Draws two full-width horizontal lines a band apart, centred on a y position. The owner moves the
 * lines with setLine and then calls invalidate, because setLine only stores the values.
 */
package com.camera.function.main.ui.module;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** The tilt (line) blur's band: two lines around the sharp horizontal strip. */
public final class LineView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float centerY;
    public float lineHeight;

    public LineView(Context context, int width, int height) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3f);
        centerY = height / 2f;
        // The lines start centred, with a band 40% of the view's height: for a height of 1000,
        // centerY is 500 and the lines fall at 300 and 700.
        lineHeight = height * 0.4f;
    }

    /**
     * Only stores the values; nothing is redrawn until the caller invalidates the view.
     */
    public void setLine(float y, float height) {
        centerY = y;
        lineHeight = height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = centerY - lineHeight / 2f;
        float bottom = centerY + lineHeight / 2f;
        canvas.drawLine(0, top, getWidth(), top, paint);
        canvas.drawLine(0, bottom, getWidth(), bottom, paint);
    }
}
