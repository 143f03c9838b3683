package com.camera.function.main.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.Collections;

/**
 * CameraApplication as the host starts it: the host's part (listing the app's process under
 * the given name, the device's memory and its cameras) is done first, then the app's own onCreate runs.
 */
public class HostedCameraApplication extends CameraApplication {

    @Override
    public void onCreate() {
        listProcess(this, getPackageName());
        HostCamera.addDevices();
        super.onCreate();
    }

    static void listProcess(Context context, String processName) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                processName, Process.myPid(), null);
        ShadowActivityManager host = Shadows.shadowOf(
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        host.setProcesses(Collections.singletonList(info));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L * 1024 * 1024 * 1024;
        host.setMemoryInfo(memory);
    }
}
