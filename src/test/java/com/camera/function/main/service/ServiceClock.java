package com.camera.function.main.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

/**
 * The clock and main looper the service tests run on. Their package is instrumented (their
 * {@code @Config}), so System.currentTimeMillis() in the services reads Robolectric's clock.
 */
final class ServiceClock {

    /** Moves the clock forward to {@link #at}(days, hour, minute). */
    static void set(int days, int hour, int minute) {
        assertTrue(SystemClock.setCurrentTimeMillis(at(days, hour, minute)));
    }

    /** Today plus days at hour:minute, local time. */
    static long at(int days, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Runs the main looper until done holds (answers of other threads arrive there). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
