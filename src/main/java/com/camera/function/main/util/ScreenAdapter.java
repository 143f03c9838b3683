/*
 * Overrides display density so that layouts scale to a fixed width of 360 units, and answers
 * device questions about navigation bars, notches and screen size. setupDensity must run first,
 * with the Application: it stores the system metrics and the original density and scaledDensity
 * that adjustDensity reads. Calling adjustDensity earlier leaves systemMetrics null. adjustDensity
 * then writes the new values into the system, activity and application DisplayMetrics. The notch
 * checks probe vendor-specific APIs through reflection and treat any failure as "no notch".
 */
package com.camera.function.main.util;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.base.common.util.UrlBuilder;
import com.camera.function.main.ui.CameraApplication;

import java.lang.reflect.Method;

public final class ScreenAdapter
{
    public static boolean enabled = false;
    /**
     * Stays 0 until setupDensity first stores it, so later setupDensity calls only refresh
     * systemMetrics. adjustDensity uses it as the divisor for the font scale ratio.
     */
    private static float initialDensity;
    /**
     * Refreshed by the configuration callback whenever the font scale changes.
     */
    private static float initialScaledDensity;
    /**
     * Replaced on every setupDensity call. adjustDensity reads the pixel width from it.
     */
    private static DisplayMetrics systemMetrics;

    public static void setupDensity(final Application application)
    {
        systemMetrics = Resources.getSystem().getDisplayMetrics();
        if (ScreenAdapter.initialDensity == 0.0f)
        {
            try
            {
                ScreenAdapter.initialDensity = ScreenAdapter.systemMetrics.density;
                ScreenAdapter.initialScaledDensity = ScreenAdapter.systemMetrics.scaledDensity;
                // Registered only once, because this block runs only while initialDensity is still
                // 0.
                application.registerComponentCallbacks((ComponentCallbacks)new ComponentCallbacks()
                {
                    @Override
                    public final void onConfigurationChanged(final Configuration configuration)
                    {
                        // Track font scale changes made in the system settings
                        if (configuration != null && configuration.fontScale > 0.0f)
                        {
                            ScreenAdapter.initialScaledDensity = Resources.getSystem().getDisplayMetrics().scaledDensity;
                        }
                    }
                    
                    @Override
                    public final void onLowMemory()
                    {
                    }
                });
            }
            catch (Exception | Error ex) {}
        }
    }
    
    // Rescales the system density so that the screen width spans 360 units
    public static void adjustDensity(final Activity activity)
    {
        float density;
        if ("width".equals("width"))
        {
            // Example: a screen 1080 px wide gives 1080 / 360 = 3.0, so densityDpi becomes 480.
            density = ratio((float)ScreenAdapter.systemMetrics.widthPixels, 360.0f);
        }
        else
        {
            density = ratio((float)ScreenAdapter.systemMetrics.heightPixels, 640.0f);
        }
        // Keeps the original ratio of font to layout scaling. With an initial density of 2.75 and
        // a scaledDensity of 3.3 (ratio 1.2), a new density of 3.0 gives a scaledDensity of 3.6.
        final float scaledDensity = ScreenAdapter.initialScaledDensity / ScreenAdapter.initialDensity * density;
        final int densityDpi = (int)(160.0f * density);
        final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Changes are applied only when all three values are positive and no navigation bar is
        // reported. Otherwise every DisplayMetrics is left untouched.
        if (density > 0.0f && densityDpi > 0 && scaledDensity > 0.0f && !hasNavigationBar((Context)activity))
        {
            displayMetrics.density = density;
            displayMetrics.densityDpi = densityDpi;
            displayMetrics.scaledDensity = scaledDensity;
            // The activity and application metrics are both written, so resources reached through
            // either context see the same density.
            for (DisplayMetrics metrics : new DisplayMetrics[]{activity.getResources().getDisplayMetrics(), activity.getApplication().getResources().getDisplayMetrics()}) {
                metrics.density = density;
                metrics.densityDpi = densityDpi;
                metrics.scaledDensity = scaledDensity;
            }
        }
    }
    
    /**
     * A zero divisor yields 0, which then fails the positive check in adjustDensity.
     */
    private static float ratio(final float value, float divisor) {
        if (divisor != 0.0f) {
            divisor = value / divisor;
        }
        else {
            divisor = 0.0f;
        }
        return divisor;
    }
    
    /**
     * Starts from the framework resource config_showNavigationBar. Any exception returns the value
     * found so far.
     */
    public static boolean hasNavigationBar(final Context context) {
        boolean booleanValue = false;
        try {
            final Resources resources = context.getResources();
            final int identifier = resources.getIdentifier("config_showNavigationBar", "bool", "android");
            if (identifier > 0) {
                booleanValue = resources.getBoolean(identifier);
            }
            // The emulator property overrides the resource value
            final Class<?> forName = Class.forName("android.os.SystemProperties");
            final String s = (String)forName.getMethod("get", String.class).invoke(forName, "qemu.hw.mainkeys");
            // "1" means hardware keys are present, so no bar is shown, and "0" forces a bar. Any
            // other value keeps the resource answer.
            if ("1".equals(s)) {
                booleanValue = false;
            }
            else if ("0".equals(s)) {
                booleanValue = true;
            }
            return booleanValue;
        }
        catch (Exception ex) {
            return booleanValue;
        }
    }
    
    /**
     * Falls back to the system resource metrics when any exception is thrown, for example when the
     * application instance or the window service is unavailable.
     */
    public static int getScreenWidth() {
        int i = 0;
        try {
            final WindowManager windowManager = (WindowManager)CameraApplication.getInstance().getSystemService("window");
            final DisplayMetrics outMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(outMetrics);
            i = outMetrics.widthPixels;
        }
        catch (Exception e) {
            i = Resources.getSystem().getDisplayMetrics().widthPixels;
        }
        return i;
    }

    public static int getScreenHeight() {
        int i = 0;
        try {
            final WindowManager windowManager = (WindowManager)CameraApplication.getInstance().getSystemService("window");
            final DisplayMetrics outMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(outMetrics);
            i = outMetrics.heightPixels;
        }
        catch (Exception e) {
            i = Resources.getSystem().getDisplayMetrics().heightPixels;
        }
        return i;
    }
    
    /**
     * True whenever the argument differs from the reversed decoded string.
     */
    public static boolean isTampered(final String s) {
        return !new StringBuilder(UrlBuilder.decode("")).reverse().toString().equals(s);
    }
    
    // Checks vendor-specific notch flags first, then the display cutout on API 28+
    public static boolean hasNotch(final Activity activity) {
        // The first check reads an integer system property through getSystemPropertyInt and treats
        // a value of 1 as a notch. Any vendor check that succeeds returns true at once.
        if (getSystemPropertyInt("ro.miui.notch", activity) != 1 && !hasHuaweiNotch((Context)activity) && !hasVivoNotch(activity)) {
            final View decorView = activity.getWindow().getDecorView();
            DisplayCutout displayCutout;
            Label_0154: {
                // The cutout is read only on API 28 and later, and only once the decor view
                // reports root insets, which it does not do before it is attached.
                if (decorView != null && Build.VERSION.SDK_INT >= 28) {
                    final WindowInsets rootWindowInsets = decorView.getRootWindowInsets();
                    if (rootWindowInsets != null) {
                        displayCutout = rootWindowInsets.getDisplayCutout();
                        break Label_0154;
                    }
                }
                displayCutout = null;
            }
            // With no cutout, two more vendor checks decide the answer.
            return displayCutout != null || hasOppoNotch(activity) || hasXiaomiNotch((Context)activity);
        }
        return true;
    }
    
    /**
     * Reads an integer system property through reflection, only for one manufacturer. Other
     * devices and any failure return 0.
     */
    private static int getSystemPropertyInt(final String key, final Activity activity) {
        int intValue = 0;
        if (isXiaomi()) {
            try {
                final Class<?> loadClass = activity.getClassLoader().loadClass("android.os.SystemProperties");
                // The second argument is the default that getInt returns when the property is
                // unset.
                intValue = (int)loadClass.getMethod("getInt", String.class, Integer.TYPE).invoke(loadClass, new String(key), new Integer(0));
            }
            catch (Exception ex) {}
        }
        return intValue;
    }
    
    private static boolean hasXiaomiNotch(final Context context) {
        boolean result = false;
        try {
            if (isXiaomi() && Build.VERSION.SDK_INT >= 26) {
                // Looks up the framework dimension notch_height, on API 26 and later only. A
                // positive pixel size counts as a notch.
                final int identifier = context.getResources().getIdentifier("notch_height", "dimen", "android");
                int dimensionPixelSize;
                if (identifier > 0) {
                    dimensionPixelSize = context.getResources().getDimensionPixelSize(identifier);
                }
                else {
                    dimensionPixelSize = 0;
                }
                if (dimensionPixelSize > 0) {
                    result = true;
                }
            }
        }
        catch (Exception ex) {}
        return result;
    }
    
    /**
     * The loop body returns on both paths, so it runs once. Devices without this class throw on
     * loadClass and get false.
     */
    private static boolean hasHuaweiNotch(final Context context) {
        while (true) {
            boolean booleanValue = false;
            try {
                final Class<?> loadClass = context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
                final Method method = loadClass.getMethod("hasNotchInScreen", (Class<?>[])new Class[0]);
                if (method != null) {
                    booleanValue = (boolean)method.invoke(loadClass, new Object[0]);
                }
                return booleanValue;
            }
            catch (Exception ex) {
                return false;
            }
        }
    }

    /**
     * Scans the declared methods for one named isFeatureSupport, ignoring case, and calls the
     * first match statically with 32. No match, or any exception, gives false.
     */
    private static boolean hasVivoNotch(final Context context) {
        boolean booleanValue = false;
        try {
            final Class<?> loadClass = context.getClassLoader().loadClass("android.util.FtFeature");
            final Method[] declaredMethods = loadClass.getDeclaredMethods();
            if (declaredMethods != null) {
                for (int i = 0; i < declaredMethods.length; i++) {
                    final Method method = declaredMethods[i];
                    // Feature flag 32 marks a notched screen
                    if (method != null && method.getName().equalsIgnoreCase("isFeatureSupport")) {
                        return (boolean)method.invoke(loadClass, 32);
                    }
                }
            }
            booleanValue = false;
        }
        catch (Exception ex) {}
        return booleanValue;
    }
    
    private static boolean hasOppoNotch(final Context context) {
        boolean hasSystemFeature = false;
        try {
            // Asks PackageManager for a vendor system feature. Any exception gives false.
            hasSystemFeature = context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
            return hasSystemFeature;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Compares Build.MANUFACTURER exactly and case-sensitively.
     */
    private static boolean isXiaomi() {
        return "Xiaomi".equals(Build.MANUFACTURER);
    }
    
    /**
     * Checks only the direct children of the decor view, looking for one whose resource entry name
     * is navigationBarBackground. A null decor view, no match or any exception gives false.
     */
    public static boolean hasNavigationBarView(final Activity activity) {
        boolean found = false;
        Label_0095: {
            try {
                final ViewGroup viewGroup = (ViewGroup)activity.getWindow().getDecorView();
                if (viewGroup == null) {
                    break Label_0095;
                }
                int n = 0;
                while (true) {
                    while (n < viewGroup.getChildCount()) {
                        viewGroup.getChildAt(n).getContext().getPackageName();
                        // -1 is View.NO_ID, so children without an id are skipped.
                        if (viewGroup.getChildAt(n).getId() != -1) {
                            // getResourceEntryName throws for ids it cannot resolve, and the catch
                            // then ends the whole search with false.
                            if ("navigationBarBackground".equals(activity.getResources().getResourceEntryName(viewGroup.getChildAt(n).getId()))) {
                                found = true;
                                return found;
                            }
                        }
                        ++n;
                    }
                    break;
                }
            }
            catch (Exception ex) {
                return false;
            }
        }
        found = false;
        return found;
    }
}
