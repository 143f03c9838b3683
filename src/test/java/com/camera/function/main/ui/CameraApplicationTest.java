/*
 * Robolectric tests of the application's startup in its own process and in another process.
 * RemoteProcessApplication registers a ":remote" process for itself before the normal onCreate
 * runs.
 */
package com.camera.function.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.lzy.okgo.OkGo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.Proxy;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class CameraApplicationTest {

    /** The same app started by the host in one of its other processes. */
    public static class RemoteProcessApplication extends CameraApplication {
        @Override
        public void onCreate() {
            HostedCameraApplication.listProcess(this, getPackageName() + ":remote");
            super.onCreate();
        }
    }

    @Test
    public void startInOwnProcessSetsUpAppAndHttpClient() {
        assertSame(RuntimeEnvironment.getApplication(), CameraApplication.getInstance());
        // The test environment is expected to report 4096 MB of total memory.
        assertEquals(4096, CameraApplication.getTotalMemoryMb());
        OkHttpClient client = OkGo.getInstance().getOkHttpClient();
        assertEquals(30000, client.readTimeoutMillis());
        assertEquals(30000, client.writeTimeoutMillis());
        assertEquals(30000, client.connectTimeoutMillis());
        assertSame(Proxy.NO_PROXY, client.proxy());
        assertEquals(3, OkGo.getInstance().getRetryCount());
        assertSame(RuntimeEnvironment.getApplication(), OkGo.getInstance().getContext());
    }

    @Test
    @Config(application = RemoteProcessApplication.class)
    public void startInAnotherProcessSkipsSetup() {
        // In the other process, neither the app instance nor the OkGo context points at this
        // application, so both setups were skipped.
        assertNotSame(RuntimeEnvironment.getApplication(), CameraApplication.getInstance());
        assertNotSame(RuntimeEnvironment.getApplication(), OkGo.getInstance().getContext());
    }
}
