/*
 * The swatch and the hand-on both read the colors entry at the list position, so list position n
 * is always entry n of the array.
 */
package com.brinelin.imageeditlibrary.editimage.adapter.background;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.brinelin.imageeditlibrary.R;
import com.brinelin.imageeditlibrary.editimage.fragment.BackgroundSelectListener;

/**
 * Lists the background colours of type two (R.array.background_colors, hex without '#'); the
 * first is white.
 */
public class BackgroundTypeTwoAdapter extends BackgroundListAdapter {
    public String[] colors;

    public BackgroundTypeTwoAdapter(Context context, BackgroundSelectListener listener) {
        super(context, listener);
        colors = context.getResources().getStringArray(R.array.background_colors);
    }

    @Override
    void show(ImageView image, int position) {
        // An entry "FF0000" is parsed as "#FF0000", which is opaque red. Color.parseColor throws
        // IllegalArgumentException on an entry it cannot read.
        image.setImageDrawable(new ColorDrawable(Color.parseColor("#" + colors[position])));
    }

    @Override
    void picked(int position) {
        listener.onColorSelected(position, colors[position]);
    }

    @Override
    public int getItemCount() {
        // While colors is null, the list shows no items.
        return colors == null ? 0 : colors.length;
    }
}
