/*
 * Base for editor tool fragments that gives subclasses a typed handle to the host
 * BaseCommonActivity. The cast throws ClassCastException under any other host, and a handle that
 * is already set is kept as it is.
 */
package com.brinelin.imageeditlibrary.editimage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brinelin.imageeditlibrary.BaseCommonActivity;

/**
 * 编辑图片处理basefragment
 */
public abstract class BaseEditFragment extends Fragment {

    /**
     * Set from getActivity() in onActivityCreated() and cleared in onDestroy(); null outside
     * that span.
     */
    protected BaseCommonActivity activity;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (activity == null) {
            activity = (BaseCommonActivity) getActivity();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        activity = null;
    }

}
