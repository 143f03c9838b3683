/*
 * Bare fragment base whose constructor and lifecycle overrides only call through to Fragment,
 * adding no state or behaviour.
 */
package com.brinelin.imageeditlibrary.editimage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class PlainFragment extends Fragment {

    public PlainFragment() {
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onDestroy() {
        super.onDestroy();
    }

}
