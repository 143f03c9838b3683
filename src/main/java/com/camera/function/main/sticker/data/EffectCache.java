package com.camera.function.main.sticker.data;

import com.blankj.utilcode.util.ZipUtils;

import java.io.IOException;

/**
 * Unpacks a downloaded sticker zip into the sticker folder, where the sticker's own folder then
 * lies. A zip that cannot be read leaves no folder, so the list shows the sticker as not
 * downloaded at its next bind.
 */
public final class EffectCache {

    public static void extract(String zipPath) {
        try {
            ZipUtils.unzipFile(zipPath, EffectDirectory.getRootPath());
        } catch (IOException e) {
        }
    }

    /** The same for the online list's stickers, whose folder (getDirectory) is the same. */
    public static void add(String zipPath) {
        extract(zipPath);
    }
}
