package com.camera.function.main.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * App-wide switches. Nothing in this build sets them, so they keep their defaults: a release
 * build with the plain content server.
 */
public final class AppConfig {
    public static boolean isDebug = false;
    public static boolean featureEnabled = false;

    /** True when the device has a connected network. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
