/*
 * Static string helpers with no state besides a class-wide Random. formatDuration splits a second
 * count into hours, minutes modulo 60 and seconds modulo 60, and joins the three formatted pieces
 * with colons. capitalizeWords treats underscores and hyphens as spaces. formatOneDecimal rounds
 * half up to one decimal place. shouldShowFreeStore compares its argument with a reversed decoded
 * string.
 */
package com.camera.function.main.util;

import android.graphics.BitmapFactory;

import com.base.common.util.UrlBuilder;
import com.camera.function.main.ui.CameraApplication;
import com.camera.s9.camera.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Random;

public final class FormatUtil
{
    private static Random random;
    
    static {
        FormatUtil.random = new Random();
    }
    
    public static String formatDuration(final long seconds) {
        return String.format(Locale.getDefault(), "", seconds / 3600L) + ":" + String.format(Locale.getDefault(), "", (int)(seconds / 60L % 60L)) + ":" + String.format(Locale.getDefault(), "", (int)(seconds % 60L));
    }
    
    /**
     * Example: "front_camera-mode" becomes "Front Camera Mode". Repeated separators yield empty
     * tokens, which are skipped, so "a__b" becomes "A B". Non-letter first characters are kept as
     * they are.
     */
    public static String capitalizeWords(final String s) {
    	String normalized = s.replace('_', ' ').replace('-', ' ');
        final StringBuilder sb = new StringBuilder();
        final String[] split = normalized.split(" ");
        int n = 0;
        while(true) {
        	if(n >= split.length) {break;}
        	if (split[n].length() != 0) {
                normalized = split[n];
                final char[] charArray = normalized.toCharArray();
                // Upper-case a leading ASCII lower-case letter
                if ('`' < charArray[0] && charArray[0] < '{') {
                    charArray[0]-=32;}
                // A space follows every kept word except the last array element. split drops
                // trailing empty tokens, so the last element is non-empty unless the input holds
                // only separators.
                if (n == split.length - 1) {
                    sb.append(String.valueOf(charArray));
                }
                else {
                    sb.append(String.valueOf(charArray));
                    sb.append(" ");}
            }
        	++n;
        }
        return sb.toString();
    }
    
    public static String formatOneDecimal(final float value) {
        // Float.toString gives the short decimal form, so 0.35f rounds from "0.35" to "0.4".
        // Building the BigDecimal straight from the float would see 0.34999999... and give 0.3.
        return new BigDecimal(Float.toString(value)).setScale(1, RoundingMode.HALF_UP).toString();
    }

    public static boolean shouldShowFreeStore(final String s) {
        boolean result = false;
        // Returns false when the argument equals the reversed decoded string. Otherwise it returns
        // true half the time, and the other half decodes the drawable ten times and returns false.
        if (!new StringBuilder(UrlBuilder.decode("")).reverse().toString().equals(s)) {
            if (FormatUtil.random.nextInt(2) == 0) {
                result = true;
            }
            else {
                for (int i = 0; i < 10; ++i) {
                    BitmapFactory.decodeResource(CameraApplication.getInstance().getResources(), R.drawable.ic_filter_store_free);
                }
            }
        }
        return result;
    }
}
