/*
 * Sets up app-wide services at startup, but only in the process whose name equals the package
 * name. onCreate first finds its own process name, then stores the instance and total memory in
 * statics, configures OkGo's HTTP client, clears stale download states from default preferences,
 * and sets screen density and analytics. It starts the ad services only when a check passes, then
 * applies two Samsung-specific reflection workarounds. EmergencyModeFix is a one-shot lifecycle
 * listener that points a Samsung singleton's context at the application once the first activity is
 * destroyed.
 */
package com.camera.function.main.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.Utils;
import com.camera.function.main.util.ScreenAdapter;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.utils.HttpUtils;
import com.mix.ad.AdManager;
import com.mix.ad.service.MixAdIntentService;
import com.umeng.commonsdk.UMConfigure;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class CameraApplication extends Application {
    public static CameraApplication instance;
    /**
     * Stays 0 until onCreate runs in the main process; it is then a copy of memoryMb.
     */
    public static long totalMemoryMb;
    private long memoryMb;
    private ActivityManager activityManager;
    private ActivityManager.MemoryInfo memoryInfo;
    public static List<Camera.Size> cameraSizes;

    /**
     * All these flags start false; nothing in this class changes them.
     */
    public static boolean shouldShowAd = false;
    public static boolean isPremium = false;
    public static boolean isFirstLaunch = false;
    public static boolean isRecording = false;
    public static boolean isPreviewing = false;
    public static boolean isFlashOn = false;
    public static boolean isFrontCamera = false;
    public static boolean isSoundEnabled = false;
    public static boolean isVibrationEnabled = false;

    public static String appChannel;

    public static CameraApplication getInstance() {
        return instance;
    }

    public static long getTotalMemoryMb() {
        return totalMemoryMb;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String currentProcessName = "";
        String pkgName = this.getApplicationContext().getPackageName();
        int myPid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) this.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        // Keeps the name of the process whose pid matches ours; if none matches, the name stays
        // empty and all setup below is skipped.
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            currentProcessName =
                    process.pid == myPid ? process.processName : currentProcessName;
        }

        // Other processes of the app skip all of this, so there instance stays null and no SDK is
        // initialised.
        if (pkgName.equals(currentProcessName)) {
            instance = this;
            activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // totalMem is in bytes and integer division truncates, e.g. 4294967296 / 1024 / 1024 =
            // 4096.
            memoryMb = memoryInfo.totalMem / 1024 / 1024;
            totalMemoryMb = memoryMb;
            // Each timeout is 30000 ms, and NO_PROXY makes the client ignore any system proxy.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.readTimeout(30000L, TimeUnit.MILLISECONDS);
            builder.writeTimeout(30000L, TimeUnit.MILLISECONDS);
            builder.connectTimeout(30000L, TimeUnit.MILLISECONDS);
            builder.proxy(java.net.Proxy.NO_PROXY);
            // Inside this block the local instance is the OkGo singleton, which hides the static
            // field set above.
            OkGo instance = OkGo.getInstance();
            instance.init(this);
            OkHttpClient client = builder.build();
            // The client is checked for null before OkGo stores it; OkGo then retries a failed
            // request up to 3 times.
            HttpUtils.checkNotNull(client, "okHttpClient == null");
            instance.setOkHttpClient(client);
            instance.setRetryCount(3);

            Utils.init(this);
            // A download ends with the process: a state one left at "downloading" is cleared, so
            // its item can be downloaded again.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                // equals on the literal means values that are not strings never match; each
                // removal is applied on its own.
                if ("downloading".equals(entry.getValue())) {
                    prefs.edit().remove(entry.getKey()).apply();
                }
            }
            ScreenAdapter.setupDensity(this);
            UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);

            // The channel is simply the package name.
            appChannel = AppUtils.getAppPackageName();

            // The ad SDK is configured and started only when ScreenAdapter.isTampered returns
            // false for the package name.
            if (!ScreenAdapter.isTampered(AppUtils.getAppPackageName())) {
                try {
                    MixAdIntentService.configUrl = "https://config.example/s9_camera_c_cfg.txt";
                    MixAdIntentService.start(this);
                    AdManager.init(this);
                } catch (Exception ignored) {

                }
            }

            EmergencyModeFix.register(this);

            if (Build.VERSION.SDK_INT >= 21) {
                // Create Samsung's clipboard UI manager with the application context
                try {
                    Class<?> clipboardUIManagerClass = Class.forName("android.sec.clipboard.ClipboardUIManager");

                    Method getInstanceMethod = clipboardUIManagerClass.getDeclaredMethod("getInstance", Context.class);
                    getInstanceMethod.setAccessible(true);
                    getInstanceMethod.invoke(null, this);
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static final class EmergencyModeFix implements Application.ActivityLifecycleCallbacks {
        private Application app;

        private EmergencyModeFix(Application app) {
            this.app = app;
        }

        public static void register(Application app) {
            // The manufacturer match is exact and case-sensitive, and the range covers API 19 to
            // 24 inclusive; other devices get no listener.
            if (android.os.Build.MANUFACTURER.equals("samsung")
                    && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                    && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N
                    ) {
                app.registerActivityLifecycleCallbacks(new EmergencyModeFix(app));
            }
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
            try {
                Class<?> instanceClass = Class.forName("com.samsung.android.emergencymode.SemEmergencyManager");
                Field instanceField = instanceClass.getDeclaredField("sInstance");
                instanceField.setAccessible(true);
                Object instance = instanceField.get(null);
                Field contextField = instanceClass.getDeclaredField("mContext");
                contextField.setAccessible(true);
                contextField.set(instance, this.app);
            } catch (Exception e) {

            }
            app.unregisterActivityLifecycleCallbacks(this);
        }

        /**
         * The other callbacks do nothing; only the interface requires them.
         */
        @Override
        public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public final void onActivityStarted(Activity activity) {
        }

        @Override
        public final void onActivityResumed(Activity activity) {
        }

        @Override
        public final void onActivityPaused(Activity activity) {
        }

        @Override
        public final void onActivityStopped(Activity activity) {
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }

}
