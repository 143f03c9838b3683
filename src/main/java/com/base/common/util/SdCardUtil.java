package com.base.common.util;

import android.os.Environment;

public final class SdCardUtil {

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
