package com.brinelin.imageeditlibrary.editimage.adapter.background;

import android.content.Context;

import com.brinelin.imageeditlibrary.editimage.fragment.BackgroundSelectListener;

/**
 * Lists background set four as BackgroundTypeOneAdapter lists set one.
 */
public class BackgroundTypeFourAdapter extends BackgroundTypeOneAdapter {

    public BackgroundTypeFourAdapter(Context context, BackgroundSelectListener listener) {
        super(context, listener, 2);
    }
}
