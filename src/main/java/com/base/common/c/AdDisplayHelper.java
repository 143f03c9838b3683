package com.base.common.c;

import android.app.Activity;
import android.view.ViewGroup;

import com.mix.ad.AdManager;

/** Shows a full-screen ad unit over an activity's window, through the ad service. */
public final class AdDisplayHelper {

    public static void showAd(Activity activity, String unit) {
        AdManager.getInstance(activity.getApplicationContext()).showAd(activity, unit,
                (ViewGroup) activity.getWindow().getDecorView(), null);
    }
}
