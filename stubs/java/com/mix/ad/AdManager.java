/*
 * Stand-in for the maker's ad service (com.mix.ad). No ad network is here: no ad is ever
 * ready or available, loads do nothing and calls that would show an ad return null.
 */
package com.mix.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class AdManager {
    private static AdManager instance;

    public static void init(Context context) {
        getInstance(context);
    }

    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public boolean isAdAvailable(String unit) {
        return false;
    }

    public boolean isAdReady(String unit) {
        return false;
    }

    public boolean isAdLoaded(String unit) {
        return false;
    }

    public boolean isReady(String unit) {
        return false;
    }

    public void loadAd(Context context, String unit) {
    }

    public NativeAd loadNativeAd(Context context, String unit, ViewGroup container, View.OnClickListener onClose) {
        return null;
    }

    public NativeAd showNativeAd(Context context, String unit, ViewGroup container, View.OnClickListener onClose) {
        return null;
    }

    public NativeAd showAd(Context context, String unit, ViewGroup container, View.OnClickListener onClose) {
        return null;
    }
}
