/*
 * A GLSurfaceView whose height follows a set aspect ratio and whose content can be shifted down.
 * Callers set ratioWidth, ratioHeight and aspectRatio, and topOffset with offsetApplied, and the
 * values take effect on the next measure and layout pass.
 */
package com.camera.function.main.glessential;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The GL preview surface, measured to the camera preview's aspect ratio (width / height) and
 * shifted down by topOffset when the controller applies it.
 */
public final class GLRootView extends GLSurfaceView {
    public int ratioWidth;
    public int ratioHeight;
    public double aspectRatio;
    public int topOffset;
    public boolean offsetApplied;
    public OnOffsetChangedListener offsetListener;

    public interface OnOffsetChangedListener {
        void onOffsetChanged(int offset);
    }

    public GLRootView(Context context) {
        super(context);
    }

    public GLRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The normal measure applies until both ratio sides are set. After that, height is width /
        // aspectRatio: 1080 wide at 0.75 gives 1440 high.
        if (ratioWidth == 0 || ratioHeight == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(width, (int) (width / aspectRatio));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The translation is set again on every layout, so clearing offsetApplied puts the view
        // back at 0 on the next layout pass.
        setTranslationY(offsetApplied ? topOffset : 0);
    }
}
