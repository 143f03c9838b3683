/*
 * Robolectric test that starts whichever activity the manifest marks as the launcher and saves a
 * PNG of its drawn window.
 */
package com.camera.function.main.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its launcher does, under Robolectric: the host lists the app's process and
 * gives the shadow camera its devices (HostedCameraApplication), then the launcher activity runs
 * its real lifecycle, and a screenshot of its window is written to target/app-start.png.
 *
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The component comes from the package manager's launch intent, so the test follows the
        // manifest instead of naming an activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs the lifecycle through create, start, resume and visible, and the same
        // launch intent is passed to the activity.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // Idling lets posted layout and startup work run before the window is drawn.
        ShadowLooper.idleMainLooper();
        // The output folder comes from app.build.dir, or "target" if that property is not set.
        File shot = new File(System.getProperty("app.build.dir", "target"), "app-start.png");
        screenshot(activity, shot);
        assertTrue(shot.length() > 0);
        System.out.println("App started: " + activity.getClass().getName() + "; screenshot written to "
                + shot.getAbsolutePath());
    }

    static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // With w360dp-h780dp-xxhdpi (density 3), the display is 1080 by 2340 pixels, and the decor
        // view is measured to exactly that size.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Drawing needs a measured and laid-out view; without the two steps above, the decor view
        // could draw at zero size.
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
