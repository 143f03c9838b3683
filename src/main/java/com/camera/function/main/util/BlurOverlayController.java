package com.camera.function.main.util;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.animation.Animation;

/**
 * What the round and the tilt (line) blur overlays share: the touch in progress and the fade
 * animations. A fade-in of mode 1 or 4 fades the overlay out again; mode 2 keeps it shown while it
 * is dragged.
 */
public abstract class BlurOverlayController {
    public final Context context;
    public final PointF center = new PointF();
    public final PointF lastTouch = new PointF();
    public final PointF currentTouch = new PointF();
    public boolean moved;
    public boolean resizing;
    public float resizeLastX;
    public float resizeLastY;
    public long downTime;
    private int mode;

    BlurOverlayController(Context context) {
        this.context = context;
    }

    /** Redraws the overlay at the current geometry. */
    public abstract void updateView();

    abstract View overlay();

    abstract Animation fadeOutAnimation();

    float touchSlop() {
        return 30f * context.getResources().getDisplayMetrics().density;
    }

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
                if (animation != fadeOutAnimation() && (mode == 1 || mode == 4)) {
                    startAnimation(overlay(), fadeOutAnimation(), 3);
                }
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
    }
}
