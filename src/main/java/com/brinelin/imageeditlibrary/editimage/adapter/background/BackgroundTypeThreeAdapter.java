package com.brinelin.imageeditlibrary.editimage.adapter.background;

import android.content.Context;

import com.brinelin.imageeditlibrary.editimage.fragment.BackgroundSelectListener;

/**
 * Lists background set three as BackgroundTypeOneAdapter lists set one.
 */
public class BackgroundTypeThreeAdapter extends BackgroundTypeOneAdapter {

    public BackgroundTypeThreeAdapter(Context context, BackgroundSelectListener listener) {
        super(context, listener, 1);
    }
}
