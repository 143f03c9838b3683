package com.camera.function.main.sticker.data;

import com.camera.function.main.ui.CameraApplication;

import java.io.File;

/**
 * The sticker folder under the app's files. Every downloaded sticker, and every downloaded tab,
 * is unpacked into a folder of its own name here.
 */
public final class EffectDirectory {

    public static String getRootPath() {
        File dir = new File(CameraApplication.getInstance().getFilesDir(), "sticker");
        dir.mkdirs();
        return dir.getPath();
    }

    /** The online list's stickers lie in the same folder. */
    public static String getDirectory() {
        return getRootPath();
    }
}
