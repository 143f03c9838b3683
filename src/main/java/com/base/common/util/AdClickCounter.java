package com.base.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.Set;

/**
 * Counts what happens to the ads. closeCount and count count the closes of native ads (the
 * callers open the prime page at every third); trackAdShow records each shown ad per unit and place.
 */
public final class AdClickCounter {
    public static int closeCount;
    public static int count;

    // Units whose impressions are not recorded. None is listed in this build.
    private static final Set<String> BLACK_AD_UNITS = Collections.emptySet();

    /** Adds one to the stored count of shows of the unit at the place ("ad_show_<unit>_<place>"). */
    public static void trackAdShow(Context context, String unit, String place) {
        String key = "ad_show_" + unit + "_" + place;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt(key, pref.getInt(key, 0) + 1).apply();
    }

    public static boolean isBlackAdUnit(String unit) {
        return BLACK_AD_UNITS.contains(unit);
    }
}
