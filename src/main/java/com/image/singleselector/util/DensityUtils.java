package com.image.singleselector.util;

import android.content.Context;

/**
 * Converts density-independent pixels for the screen of the given context.
 */
public final class DensityUtils {

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
