package com.camera.function.main.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.camera.function.main.ui.module.LineView;

/**
 * State of the tilt (line) blur overlay that the preview's touch handler drives: the band, the
 * drag and resize in progress, and its fade animations.
 */
public final class LineController extends BlurOverlayController {
    public LineView lineView;
    public float lineHeight;
    public final float viewHeight;
    public int resizeEdge;
    public Animation fadeInAnimation;
    public Animation lineFadeInAnimation;
    public Animation lineFadeOutAnimation;

    public LineController(Context context) {
        super(context);
        this.viewHeight = ScreenAdapter.getScreenHeight();
    }

    /** Which edge of the band the touch is on: 1 the top, 2 the bottom; 0 for none. */
    public int getTouchedEdge(MotionEvent event) {
        float slop = touchSlop();
        if (Math.abs(event.getY() - (center.y - lineHeight / 2f)) <= slop) {
            return 1;
        }
        if (Math.abs(event.getY() - (center.y + lineHeight / 2f)) <= slop) {
            return 2;
        }
        return 0;
    }

    @Override
    public void updateView() {
        lineView.setLine(center.y, lineHeight);
        lineView.invalidate();
    }

    @Override
    View overlay() {
        return lineView;
    }

    @Override
    Animation fadeOutAnimation() {
        return lineFadeOutAnimation;
    }
}
