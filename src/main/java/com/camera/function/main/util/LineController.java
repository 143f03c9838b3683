package com.camera.function.main.util;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.camera.function.main.ui.module.LineView;

/**
 * State of the tilt (line) blur overlay that the preview's touch handler drives: the band, the
 * drag and resize in progress, and its fade animations.
 */
public final class LineController {
    public final Context context;
    public LineView lineView;
    public final PointF center = new PointF();
    public final PointF lastTouch = new PointF();
    public final PointF currentTouch = new PointF();
    public float lineHeight;
    public final float viewHeight;
    public boolean moved;
    public boolean resizing;
    public int resizeEdge;
    public float resizeLastX;
    public float resizeLastY;
    public long downTime;
    public Animation fadeInAnimation;
    public Animation lineFadeInAnimation;
    public Animation lineFadeOutAnimation;
    private int mode;

    public LineController(Context context) {
        this.context = context;
        this.viewHeight = ScreenAdapter.getScreenHeight();
    }

    /** Which edge of the band the touch is on: 1 the top, 2 the bottom; 0 for none. */
    public int getTouchedEdge(MotionEvent event) {
        float slop = 30f * context.getResources().getDisplayMetrics().density;
        if (Math.abs(event.getY() - (center.y - lineHeight / 2f)) <= slop) {
            return 1;
        }
        if (Math.abs(event.getY() - (center.y + lineHeight / 2f)) <= slop) {
            return 2;
        }
        return 0;
    }

    public void updateView() {
        lineView.setLine(center.y, lineHeight);
        lineView.invalidate();
    }

    /** Mode 2 keeps the band shown while it is dragged; 1 fades it out afterwards, 3 now. */
    public void startAnimation(View view, Animation animation, int mode) {
        this.mode = mode;
        updateView();
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    public void setupAnimation(final Animation animation) {
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                if (animation != lineFadeOutAnimation && mode == 1) {
                    startAnimation(lineView, lineFadeOutAnimation, 3);
                }
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
    }
}
