package com.brinelin.imageeditlibrary.editimage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Adds nothing; both callbacks only forward to Fragment.
 */
public abstract class PlainFragment extends Fragment {

    public PlainFragment() {
    }

    @Override
    public void c(final Bundle savedInstanceState) {
        super.c(savedInstanceState);
    }

    public void v() {
        super.v();
    }

}
