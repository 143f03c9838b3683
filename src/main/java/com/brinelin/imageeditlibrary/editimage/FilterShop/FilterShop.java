package com.brinelin.imageeditlibrary.editimage.FilterShop;

import java.io.File;
import java.util.Arrays;

/**
 * The installed LUT packs: a pack lives in the folder of its name under the parent folder, with
 * its LUT files in "lut" and one thumbnail per LUT in "thumb". Both lists are sorted by file
 * name, so the n-th thumbnail belongs to the n-th LUT.
 */
public final class FilterShop {
    private FilterShop() {
    }

    public static String[] getLutPaths(String parent, String pack) {
        return listFiles(new File(new File(parent, pack), "lut"));
    }

    public static String[] getLutThumbPaths(String parent, String pack) {
        return listFiles(new File(new File(parent, pack), "thumb"));
    }

    /** The files of the folder, sorted by name; none when the folder is missing. */
    private static String[] listFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return new String[0];
        }
        Arrays.sort(files);
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        return paths;
    }
}
