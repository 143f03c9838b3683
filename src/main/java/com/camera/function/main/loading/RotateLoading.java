package com.camera.function.main.loading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Spinning loader: two arcs turn round the view while it is started. A stopped loader draws
 * nothing, so it can stay in a layout over what it waits for.
 */
public class RotateLoading extends View {
    private static final int ARC_COLOR = 0xFF3F9FFF;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int angle;
    private boolean isStart;

    public RotateLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(ARC_COLOR);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float inset = paint.getStrokeWidth();
        arcRect.set(inset, inset, w - inset, h - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isStart) {
            return;
        }
        canvas.drawArc(arcRect, angle, 100, false, paint);
        canvas.drawArc(arcRect, angle + 180, 100, false, paint);
        // 10 degrees a frame; the next frame is asked for until stop().
        angle = (angle + 10) % 360;
        postInvalidateOnAnimation();
    }

    public void start() {
        isStart = true;
        invalidate();
    }

    public void stop() {
        isStart = false;
        invalidate();
    }

    public boolean isStart() {
        return isStart;
    }
}
