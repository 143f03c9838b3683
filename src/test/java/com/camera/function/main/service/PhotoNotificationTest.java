/*
 * Tests the photo reminder under Robolectric. A stub media provider holds image and video rows,
 * ServiceClock sets the time, and idling the main looper runs the service's timed checks and any
 * AsyncTask results. The tests expect the service and the job to count today's media and post the
 * reminder under id 1 once per evening window. They also expect the reminder to re-arm after the
 * window and its tap intent to open the photo grid. The last test checks that scheduling replaces
 * pending jobs and that cancelling one leaves the other in place.
 */
package com.camera.function.main.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;

import com.camera.s9.camera.R;
import com.image.singleselector.ImageProductionActivity;
import com.image.singleselector.entry.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.umeng", "com.camera.function.main.service"})
public class PhotoNotificationTest {

    /** The media store: rows of {table ("images" or "video"), path, DATE_ADDED in seconds}. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates and the test helpers share one list;
         * it outlives each test, which is why setUp clears it.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) {
                if (row[0].equals(uri.getPathSegments().get(1))) {
                    Object[] values = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        // Columns are filled by name: date_added gets the stored seconds, duration
                        // a fixed 1000, and every other projected column, whatever it is, gets the
                        // path.
                        values[i] = columns[i].equals("date_added") ? row[2] : columns[i].equals("duration") ? 1000 : row[1];
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // Registers the stub under the media authority, so MediaStore URIs resolve to it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        MediaProvider.rows.clear();
        // AsyncTask background work runs on the calling thread, so an idle of the main looper is
        // all that is left to deliver results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        manager = app.getSystemService(NotificationManager.class);
        notifications = shadowOf(manager);
    }

    // DATE_ADDED holds seconds, so the millis are divided and truncated to whole seconds.
    private static void media(String table, String path, long millis) {
        MediaProvider.rows.add(new Object[]{table, path, millis / 1000});
    }

    // Null when nothing is posted under id; a posted notification without text gives the string
    // "null".
    private String text(int id) {
        Notification notification = notifications.getNotification(id);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void photoServicePostsOncePerEveningWindowAndOpensPhotos() {
        // One photo from yesterday and three items from today, one of them a video, so the evening
        // count should be 3 and the grid should hold 4.
        media("images", "/dcim/old.jpg", ServiceClock.at(-1, 12, 0));
        media("images", "/dcim/a.jpg", ServiceClock.at(0, 8, 0));
        media("video", "/dcim/b.mp4", ServiceClock.at(0, 9, 0));
        media("images", "/dcim/c.jpg", ServiceClock.at(0, 8, 30));
        // 20:45 is before the window, so the first check must post nothing.
        ServiceClock.set(0, 20, 45);
        NotificationService.startNotificationService(app);
        // Built from the intent startNotificationService sent, so the service receives that same
        // intent.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle();
        assertNull(text(1));
        // The service runs in the foreground on the push channel even before any reminder is due.
        assertEquals("com_s9_camera_push", shadowOf(service.get()).getLastForegroundNotification().getChannelId());

        // 30 minutes later the check runs again, inside the 21:00-22:59 window
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        // At 21:15 all three of today's items count, the video included; yesterday's photo does
        // not.
        Notification notification = notifications.getNotification(1);
        assertEquals("S9 Camera", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("3 New photos of today >>", text(1));
        assertTrue(prefs.getBoolean("is_send_notification", false));

        manager.cancelAll();
        // With the flag set, a fresh start inside the same window must not post again.
        service.startCommand(0, 2);
        idle();
        assertNull(text(1));
        // the checks go on through the window and re-arm the notification after it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(135));
        assertNull(text(1));
        assertFalse(prefs.getBoolean("is_send_notification", true));

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("notification", open.getStringExtra("notification"));
        ImageProductionActivity activity = Robolectric.buildActivity(ImageProductionActivity.class, open).create().get();
        GridView grid = (GridView) activity.findViewById(R.id.image_grid);
        // All four items show, newest first: the 9:00 video at position 0 and yesterday's photo
        // last at position 3.
        assertEquals(4, grid.getCount());
        assertEquals("/dcim/b.mp4", ((Image) grid.getItemAtPosition(0)).path);
        assertEquals("/dcim/old.jpg", ((Image) grid.getItemAtPosition(3)).path);
    }

    @Test
    public void countTodayPhotosLeavesOutOtherDays() {
        media("images", "/dcim/old.jpg", ServiceClock.at(-1, 21, 30));
        media("video", "/dcim/old.mp4", ServiceClock.at(-1, 21, 30));
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        media("images", "/dcim/last-year.jpg", lastYear.getTimeInMillis());
        // 21:30 is inside the window, so only the zero count for today keeps the reminder off and
        // the flag unset.
        ServiceClock.set(0, 21, 30);
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        idle();
        assertNull(text(1));
        assertFalse(prefs.getBoolean("is_send_notification", false));
    }

    @Test
    public void photoJobCountsImagesInWindowAndRearmsOutside() {
        media("images", "/dcim/a.jpg", ServiceClock.at(0, 8, 0));
        media("video", "/dcim/b.mp4", ServiceClock.at(0, 9, 0));
        // The flag starts set, so the afternoon run has something to clear.
        prefs.edit().putBoolean("is_send_notification", true).apply();
        NotificationJobService job = Robolectric.buildService(NotificationJobService.class).create().get();

        // 15:30 is outside the window: the run clears the flag, posts nothing and finishes the
        // job.
        ServiceClock.set(0, 15, 30);
        // True means the work goes on after return; getIsJobFinished then shows whether
        // jobFinished was called.
        assertTrue(job.onStartJob(null));
        idle();
        assertNull(text(1));
        assertFalse(prefs.getBoolean("is_send_notification", true));
        assertTrue(shadowOf(job).getIsJobFinished());

        // Inside the window the job counts only images: a.jpg alone gives 1 and the singular
        // wording, while the video is left out, unlike in the service's count.
        ServiceClock.set(0, 21, 30);
        job.onStartJob(null);
        idle();
        assertEquals("1 New photo of today >>", text(1));
        assertTrue(prefs.getBoolean("is_send_notification", false));
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
    }

    @Test
    public void schedulingKeepsOnePendingJobEach() {
        // Scheduling each job twice must replace rather than add, leaving two pending jobs, one
        // per service.
        NotificationJobService.scheduleJob(app);
        NotificationJobService.scheduleJob(app);
        VersionUpdateJobService.scheduleUpdateJob(app);
        VersionUpdateJobService.scheduleUpdateJob(app);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        assertEquals(2, scheduler.getAllPendingJobs().size());
        JobInfo photoJob = scheduler.getPendingJob(260);
        assertEquals(NotificationJobService.class.getName(), photoJob.getService().getClassName());
        // 5400000 ms is a 90-minute period.
        assertEquals(5400000L, photoJob.getIntervalMillis());
        assertTrue(photoJob.isPersisted());
        assertEquals(VersionUpdateJobService.class.getName(), scheduler.getPendingJob(0x105).getService().getClassName());

        // Cancelling the photo job leaves the update job pending.
        NotificationJobService.cancelJob(app);
        assertNull(scheduler.getPendingJob(260));
        assertEquals(1, scheduler.getAllPendingJobs().size());
    }
}
