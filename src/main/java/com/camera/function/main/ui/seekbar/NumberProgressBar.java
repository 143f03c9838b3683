/*
 * Draws a progress line split by its percentage label. setProgress clamps the value and requests a
 * redraw. onDraw then lays out the reached line, the label and the unreached line from the view
 * width, the label width and the progress.
 */
package com.camera.function.main.ui.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal progress bar with its percentage written where the reached part ends: the
 * reached part left of the number, the rest right of it.
 */
public class NumberProgressBar extends View {
    private static final int REACHED_COLOR = 0xFF3F9FFF;
    private static final int UNREACHED_COLOR = 0xFFCCCCCC;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        barPaint.setStrokeWidth(2 * density);
        textPaint.setColor(REACHED_COLOR);
        textPaint.setTextSize(10 * density);
    }

    /** Percent, kept within 0 to 100. */
    public void setProgress(int progress) {
        // Out-of-range input is clamped, so -5 becomes 0 and 150 becomes 100.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = progress + "%";
        float textWidth = textPaint.measureText(text);
        float gap = textWidth / 4;
        float y = getHeight() / 2f;
        // The label and a gap of a quarter of its width on each side are taken out of the travel,
        // so at 100% the label ends at the right edge. For width 200 and a label 40 wide, the gap
        // is 10. At 50% textStart is 70; at 100% it is 140, and the unreached line then starts at
        // 200.
        float textStart = (getWidth() - textWidth - 2 * gap) * progress / 100f;
        barPaint.setColor(REACHED_COLOR);
        canvas.drawLine(0, y, textStart, y, barPaint);
        // Subtracting half of descent plus ascent, where ascent is negative, centres the glyphs
        // vertically on the line.
        canvas.drawText(text, textStart + gap, y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        barPaint.setColor(UNREACHED_COLOR);
        canvas.drawLine(textStart + textWidth + 2 * gap, y, getWidth(), y, barPaint);
    }
}
