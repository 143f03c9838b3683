package com.base.common.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Reports how long a download took to the analytics service, as the value of the event
 * "download_time" in milliseconds.
 */
public final class DownloadTimeUtil {

    public static void record(Context context, long millis) {
        MobclickAgent.onEventValue(context, "download_time", new HashMap<String, String>(), (int) millis);
    }
}
