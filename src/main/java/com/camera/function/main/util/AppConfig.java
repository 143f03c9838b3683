package com.camera.function.main.util;

import android.content.Context;
import android.preference.PreferenceManager;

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
    /**
     * The online sticker list: its length, how many of its first items have a red point, its zips
     * and thumbnails per server. Item N is "new_N.zip", holding the folder new_N, with the
     * thumbnail "new_N.png". The item's name is its zip's, so both servers serve the same names.
     */
    public static int itemCount = 35;
    public static int redPointCount = 0;
    public static ArrayList<String> cnUrls = names("new_", itemCount, ".zip");
    public static ArrayList<String> usUrls = names("new_", itemCount, ".zip");
    public static ArrayList<String> cnThumbUrls = names("new_", itemCount, ".png");
    public static ArrayList<String> usThumbUrls = names("new_", itemCount, ".png");
    /** The effect tabs' lengths: frames and glasses, scenes (after the tile that takes the scene off), summer stickers. */
    public static int stickerCount = 16;
    public static int sceneCount = 13;
    public static int summerStickerCount = 21;
    /**
     * The frame zips and the effect zips per server, item N at index N - 1, as the content server
     * names them: "us/frame_N.zip" holds the folder frame_N, "us/effect_N.zip" those of glasses_N,
     * scenes_N and summer_N (the glasses, scenes and summer lists share these addresses).
     */
    public static ArrayList<String> cnFrameUrls = names("cn/frame_", stickerCount, ".zip");
    public static ArrayList<String> usFrameUrls = names("us/frame_", stickerCount, ".zip");
    public static ArrayList<String> cnEffectUrls = names("cn/effect_", summerStickerCount, ".zip");
    public static ArrayList<String> usEffectUrls = names("us/effect_", summerStickerCount, ".zip");

    private static ArrayList<String> names(String prefix, int count, String suffix) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            names.add(prefix + i + suffix);
        }
        return names;
    }

    /** True when the device has a connected network. */
    public static boolean isNetworkAvailable(Context context) {
        return SdCardUtil.isNetworkAvailable(context);
    }

    /** The download state an item whose folder is absent keeps: "downloading" while its download runs, else none. */
    public static String stateWithoutFolder(Context context, String key) {
        return "downloading".equals(PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)) ? "downloading" : null;
    }
}
