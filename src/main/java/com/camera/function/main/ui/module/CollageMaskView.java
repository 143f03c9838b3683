package com.camera.function.main.ui.module;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Masks the preview down to the collage frame: flag 0 shows it whole, 1 masks it to 1:1 and 2
 * to 4:3 (width:height as held in portrait, 3:4), with opaque bars above and below.
 */
public final class CollageMaskView extends View {
    public static final int FULL = 0;
    public static final int SQUARE = 1;
    public static final int FOUR_THREE = 2;
    private final Paint paint = new Paint();
    public int collageFlag = FULL;

    public CollageMaskView(Context context) {
        super(context);
        paint.setColor(Color.BLACK);
    }

    public void setCollageFlag(int flag) {
        collageFlag = flag;
        invalidate();
    }

    /** Height of the unmasked frame for the given width. */
    public static int frameHeight(int flag, int width, int height) {
        if (flag == SQUARE) {
            return Math.min(width, height);
        }
        if (flag == FOUR_THREE) {
            return Math.min(width * 4 / 3, height);
        }
        return height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int bar = (getHeight() - frameHeight(collageFlag, getWidth(), getHeight())) / 2;
        if (bar > 0) {
            canvas.drawRect(0, 0, getWidth(), bar, paint);
            canvas.drawRect(0, getHeight() - bar, getWidth(), getHeight(), paint);
        }
    }
}
