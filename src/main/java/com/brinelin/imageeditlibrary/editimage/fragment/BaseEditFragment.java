package com.brinelin.imageeditlibrary.editimage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brinelin.imageeditlibrary.BaseCommonActivity;

/**
 * 编辑图片处理basefragment
 */
public abstract class BaseEditFragment extends Fragment {

    /**
     * Set from i() in c() and cleared in v(); null outside that span.
     */
    protected BaseCommonActivity activity;

    @Override
    public void c(final Bundle savedInstanceState) {
        super.c(savedInstanceState);
        // Kept if already set.
        if (activity == null) {
            activity = (BaseCommonActivity) i();
        }
    }

    public void v() {
        super.v();
        activity = null;
    }

}
