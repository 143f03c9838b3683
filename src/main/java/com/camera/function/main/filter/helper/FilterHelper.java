package com.camera.function.main.filter.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brinelin.imageeditlibrary.editimage.FilterShop.FilterShop;
import com.camera.function.main.ui.CameraApplication;
import com.camera.s9.camera.R;

import java.util.ArrayList;

/**
 * Names and thumbnails of the filters, and the LUT types of the installed packs. The tables
 * follow FilterType's order; the LUT types follow the order of PACKS.
 */
public final class FilterHelper {
    private static final String[] NAMES = {"Store", "Original",
            "Pink", "Rococo", "Rosy", "Nature", "Color", "Gray Scale", "Romance", "Nostalgia", "Sakura", "Urban",
            "Refraction", "Toaster", "Sunset", "Reminiscence", "Sunrise", "Vignette", "Crayon", "Walden", "Sundown", "Printing",
            "Valencia", "Helsinki", "Clean", "Athens", "Inkwell", "Fiji", "Black Cat", "Black White", "Grass", "Lolita",
            "Outside R", "Mono", "Life", "Portrait B", "Portrait M", "Seaside",
            "Foodie", "Still Life", "Architecture", "Outside V", "Season"};
    private static final int[] THUMBNAILS = {R.drawable.ic_filter_store_prime, R.drawable.filter_thumb_original,
            R.drawable.filter_thumb_pink, R.drawable.filter_thumb_rococo, R.drawable.filter_thumb_rosy,
            R.drawable.filter_thumb_nature, R.drawable.filter_thumb_color, R.drawable.filter_thumb_gray_scale,
            R.drawable.filter_thumb_romance, R.drawable.filter_thumb_nostalgia, R.drawable.filter_thumb_sakura,
            R.drawable.filter_thumb_urban, R.drawable.filter_thumb_refraction, R.drawable.filter_thumb_toaster,
            R.drawable.filter_thumb_sunset, R.drawable.filter_thumb_reminiscence, R.drawable.filter_thumb_sunrise,
            R.drawable.filter_thumb_vignette, R.drawable.filter_thumb_crayon, R.drawable.filter_thumb_walden,
            R.drawable.filter_thumb_sundown, R.drawable.filter_thumb_printing, R.drawable.filter_thumb_valencia,
            R.drawable.filter_thumb_helsinki, R.drawable.filter_thumb_clean, R.drawable.filter_thumb_athens,
            R.drawable.filter_thumb_inkwell, R.drawable.filter_thumb_fiji, R.drawable.filter_thumb_black_cat,
            R.drawable.filter_thumb_black_white, R.drawable.filter_thumb_grass, R.drawable.filter_thumb_lolita};
    /** The packs' preference keys, which are also their folders under the app's files. */
    private static final String[] PACKS = {"outside_r", "blackwhite", "life", "portrait_b", "portrait_m", "seaside_a",
            "foodie_a", "stilllife_c", "architecture_m", "outside_v", "season"};

    private FilterHelper() {
    }

    public static String getFilterName(FilterType type) {
        return NAMES[type.ordinal()];
    }

    /** A built-in filter's thumbnail; a LUT filter has none here, its pack holds the thumbnails. */
    public static Bitmap getFilterThumbnail(Context context, FilterType type) {
        if (isLutFilter(type)) {
            return null;
        }
        return BitmapFactory.decodeResource(context.getResources(), THUMBNAILS[type.ordinal()]);
    }

    public static boolean isLutFilter(FilterType type) {
        return type.ordinal() >= FilterType.LUT_OUTSIDE_R.ordinal();
    }

    /** One type per LUT file of the pack, as FilterShop lists them; none for an unknown pack. */
    public static ArrayList<FilterType> getLutFilterTypes(String pack) {
        ArrayList<FilterType> types = new ArrayList<>();
        for (int i = 0; i < PACKS.length; i++) {
            if (PACKS[i].equals(pack)) {
                String parent = CameraApplication.getInstance().getFilesDir().getAbsolutePath();
                FilterType type = FilterType.values()[FilterType.LUT_OUTSIDE_R.ordinal() + i];
                for (int n = FilterShop.getLutPaths(parent, pack).length; n > 0; n--) {
                    types.add(type);
                }
            }
        }
        return types;
    }
}
