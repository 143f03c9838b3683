package com.brinelin.imageeditlibrary.editimage.utils.download;

import android.content.Context;

import com.base.common.BaseConfig;
import com.base.common.util.UrlBuilder;

import java.io.File;
import java.util.Arrays;

/**
 * The downloadable background sets, types one, three and four (type two is colours), at indexes
 * 0, 1 and 2: each set's zip on the content server, the folder it unpacks to and its pictures.
 */
public final class BackgroundResource {
    private static final String[] SET_NAMES = {"ByTypeOne.zip", "ByTypeThree.zip", "ByTypeFour.zip"};
    private static final String[] TYPE_DIRS = {"type_one", "type_three", "type_four"};

    public static String[] downloadUrls = urls();
    /** The folder inside each set's zip that holds the pictures. */
    public static final String[] resourceNames = {"bg_one", "bg_three", "bg_four"};

    /** Builds the set addresses again, on the content server that the host's config names. */
    public static void init(BaseConfig config) {
        downloadUrls = urls();
    }

    private static String[] urls() {
        String[] urls = new String[SET_NAMES.length];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = UrlBuilder.build(SET_NAMES[i]);
        }
        return urls;
    }

    public static String getTypeOneDir(Context context) {
        return getDir(context, 0).getPath();
    }

    public static String getTypeThreeDir(Context context) {
        return getDir(context, 1).getPath();
    }

    public static String getTypeFourDir(Context context) {
        return getDir(context, 2).getPath();
    }

    public static boolean isTypeOneDownloaded(Context context) {
        return getFiles(context, 0).length > 0;
    }

    public static boolean isTypeThreeDownloaded(Context context) {
        return getFiles(context, 1).length > 0;
    }

    public static boolean isTypeFourDownloaded(Context context) {
        return getFiles(context, 2).length > 0;
    }

    /** The pictures of a set in name order; none while it is not downloaded. */
    public static File[] getFiles(Context context, int set) {
        File[] files = new File(getDir(context, set), resourceNames[set]).listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static File getDir(Context context, int set) {
        return new File(context.getFilesDir(), "background/" + TYPE_DIRS[set]);
    }
}
