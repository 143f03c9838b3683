package com.camera.function.main.util;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.camera.function.main.ui.module.RoundView;

/**
 * State of the round blur overlay that the preview's touch handler drives: the circle, the
 * drag and resize in progress, and its fade animations.
 */
public final class RoundController {
    public final Context context;
    public RoundView roundView;
    public final PointF center = new PointF();
    public final PointF lastTouch = new PointF();
    public final PointF currentTouch = new PointF();
    public float radius;
    public boolean moved;
    public boolean resizing;
    public int resizeCorner;
    public float resizeLastX;
    public float resizeLastY;
    public long downTime;
    public Animation fadeInAnimation;
    public Animation photoFadeInAnimation;
    public Animation photoFadeOutAnimation;
    private int mode;

    public RoundController(Context context) {
        this.context = context;
    }

    /**
     * Which corner of the circle's bounding square the touch is on: 1 top left, 2 top right,
     * 3 bottom left, 4 bottom right; 0 for none.
     */
    public int getTouchedCorner(MotionEvent event) {
        float slop = 30f * context.getResources().getDisplayMetrics().density;
        float[][] corners = {{center.x - radius, center.y - radius}, {center.x + radius, center.y - radius},
                {center.x - radius, center.y + radius}, {center.x + radius, center.y + radius}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(event.getX() - corners[i][0]) <= slop && Math.abs(event.getY() - corners[i][1]) <= slop) {
                return i + 1;
            }
        }
        return 0;
    }

    public void updateView() {
        roundView.setCircle(center.x, center.y, radius);
        roundView.invalidate();
    }

    /** Mode 2 keeps the circle shown while it is dragged; 1 and 4 fade it out afterwards. */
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
                if (animation != photoFadeOutAnimation && (mode == 1 || mode == 4)) {
                    startAnimation(roundView, photoFadeOutAnimation, 3);
                }
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
    }
}
