package com.camera.function.main.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.camera.function.main.ui.module.RoundView;

/**
 * State of the round blur overlay that the preview's touch handler drives: the circle, the
 * drag and resize in progress, and its fade animations.
 */
public final class RoundController extends BlurOverlayController {
    public RoundView roundView;
    public float radius;
    public int resizeCorner;
    public Animation fadeInAnimation;
    public Animation photoFadeInAnimation;
    public Animation photoFadeOutAnimation;

    public RoundController(Context context) {
        super(context);
    }

    /**
     * Which corner of the circle's bounding square the touch is on: 1 top left, 2 top right,
     * 3 bottom left, 4 bottom right; 0 for none.
     */
    public int getTouchedCorner(MotionEvent event) {
        float slop = touchSlop();
        float[][] corners = {{center.x - radius, center.y - radius}, {center.x + radius, center.y - radius},
                {center.x - radius, center.y + radius}, {center.x + radius, center.y + radius}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(event.getX() - corners[i][0]) <= slop && Math.abs(event.getY() - corners[i][1]) <= slop) {
                return i + 1;
            }
        }
        return 0;
    }

    @Override
    public void updateView() {
        roundView.setCircle(center.x, center.y, radius);
        roundView.invalidate();
    }

    @Override
    View overlay() {
        return roundView;
    }

    @Override
    Animation fadeOutAnimation() {
        return photoFadeOutAnimation;
    }
}
