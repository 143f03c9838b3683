package com.base.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.base.common.ShareTarget;

import java.util.ArrayList;
import java.util.List;

public final class SdCardUtil {

    /** The apps found by the last queryShareTargets of the share screen. */
    public static List<ShareTarget> shareTargets;

    /** Set when the share screen is reached from the home screen rather than from the camera. */
    public static boolean isFromHome;

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The installed apps that take an image share, one entry per sharing activity. */
    public static List<ShareTarget> queryShareTargets(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        List<ShareTarget> targets = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            targets.add(new ShareTarget(info.activityInfo.packageName));
        }
        return targets;
    }

    /** True while the device has a connected network. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
