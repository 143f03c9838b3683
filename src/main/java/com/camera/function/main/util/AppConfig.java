package com.camera.function.main.util;

import android.content.Context;

import com.base.common.util.SdCardUtil;

import java.util.ArrayList;

/**
 * App-wide switches. Nothing in this build sets them, so they keep their defaults: a release
 * build with the plain content server.
 */
public final class AppConfig {
    public static boolean isDebug = false;
    public static boolean featureEnabled = false;
    /** Which of the two download servers the sticker lists start from: false is the US one. */
    public static boolean useCnServer = false;
    /** Set when a download failed or took over 30 s and the lists switched server; a finished download clears it. */
    public static boolean serverBusy = false;
    /** The label of the server-timeout events. */
    public static String eventLabel = "";
    /** The online sticker list: its length, how many of its first items have a red point, its zips and thumbnails per server. */
    public static int itemCount = 0;
    public static int redPointCount = 0;
    public static ArrayList<String> cnUrls = new ArrayList<>();
    public static ArrayList<String> usUrls = new ArrayList<>();
    public static ArrayList<String> cnThumbUrls = new ArrayList<>();
    public static ArrayList<String> usThumbUrls = new ArrayList<>();

    /** True when the device has a connected network. */
    public static boolean isNetworkAvailable(Context context) {
        return SdCardUtil.isNetworkAvailable(context);
    }
}
