/*
 * Runs a periodic background check that counts the images added to the device's media store today
 * and, in the evening window, posts one notification that opens ImageProductionActivity.
 * scheduleJob registers job 260 with JobScheduler to run every 90 minutes. Each run enters
 * onStartJob, which may start ad loading and then launches PhotoCheckTask. The task counts in
 * doInBackground, decides on the notification in onPostExecute and closes the run with
 * jobFinished. The shared preference is_send_notification limits posting to one notification per
 * window, and a local broadcast receiver registered for the service's lifetime opens
 * CameraPreviewActivity.
 */
package com.camera.function.main.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.blankj.utilcode.util.Utils;
import com.camera.function.main.ui.CameraPreviewActivity;
import com.camera.function.main.util.ScreenAdapter;
import com.camera.s9.camera.R;
import com.image.singleselector.ImageProductionActivity;
import com.image.singleselector.entry.Image;
import com.mix.ad.AdManager;
import com.mix.ad.service.MixAdIntentService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class NotificationJobService extends JobService {

    /**
     * Saved in onStartJob so that the task's onPostExecute can hand it to jobFinished. A later run
     * overwrites it.
     */
    private JobParameters jobParams;
    private NotificationManager notificationManager;
    /**
     * Launcher icon decoded once at reduced size in onCreate. It is used as the large icon only on
     * the pre-Lollipop branch of onPostExecute.
     */
    private Bitmap largeIcon;
    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * The counting task that is in flight. onStartJob cancels any previous task before replacing
     * it, and onDestroy cancels it.
     */
    private PhotoCheckTask countTask;

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //生成图片bitmap
        decodeOptions.inSampleSize = 3;
        // With inSampleSize above 1, the decoder returns a downsampled bitmap instead of the
        // full-size resource.
        largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher, decodeOptions);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("start_main_activity");

        // Registered here and unregistered in onDestroy, so the launch receiver lives as long as
        // this service instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(startMainReceiver, intentFilter);
        // Channels exist from Android O on. The id created here must match the id that the O
        // branch of onPostExecute passes to NotificationCompat.Builder, or the notification would
        // target a channel that was never created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //通知渠道的id
            String id = "com_s9_camera_push";
            //用户可以看到的通知渠道的名字
            CharSequence name = "New photo push";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            //最后在notificationmanager中创建该通知渠道
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (startMainReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(startMainReceiver);
        }
        // Cancelling with true interrupts doInBackground. A cancelled AsyncTask does not reach
        // onPostExecute, so no notification is posted after the service is gone.
        try {
            if (countTask != null) {
                countTask.cancel(true);
                countTask = null;
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        this.jobParams = jobParameters;
        // Ad loading starts only when ScreenAdapter reports no navigation bar. It runs before, and
        // independently of, the photo count.
        if (!ScreenAdapter.hasNavigationBar(Utils.getApp())) {
            MixAdIntentService.configUrl = "https://ad-config.example/s9_camera_c_cfg.txt";
            MixAdIntentService.start(this);
            AdManager.getInstance(this);
            AdManager.getInstance(getApplicationContext()).loadAd(this, "chaye");
        }
        // A task still running from an earlier start is cancelled, so only one count is active.
        // That cancelled task skips onPostExecute and therefore never calls jobFinished.
        if (countTask != null) {
            countTask.cancel(true);
        }
        countTask = new PhotoCheckTask();
        countTask.execute();
        // Returning true tells JobScheduler that the work continues on the AsyncTask. The run
        // stays open until onPostExecute calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks JobScheduler not to retry a run that it stops early. The periodic
        // schedule still produces the next run.
        return false;
    }

    /**
     * Cancels any pending job 260 and schedules a fresh periodic one, so repeated calls leave a
     * single job with this id.
     */
    public static void scheduleJob(Context context) {
        final JobScheduler jobScheduler = (JobScheduler) context
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
            if (allPendingJobs != null && allPendingJobs.size() > 0) {
                for (JobInfo jobInfo : allPendingJobs) {
                    // Only id 260 is cancelled; jobs with other ids stay scheduled.
                    if (jobInfo.getId() == 260) {
                        jobScheduler.cancel(260);
                        break;
                    }
                }
            }
            JobInfo.Builder builder = new JobInfo.Builder(260, new ComponentName(context.getPackageName(), NotificationJobService.class.getName()));
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setPersisted(true);//设备重启后是否继续执行

            builder.setRequiresCharging(false);

            builder.setPeriodic(5400000L);//周期 1.5 小时

            JobInfo jobInfo = builder.build();
            // A schedule failure is swallowed. After the cancel above, that leaves no job 260 at
            // all.
            try {
                jobScheduler.schedule(jobInfo);
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Performs the same lookup as scheduleJob but without rescheduling. Nothing happens when job
     * 260 is not pending.
     */
    public static void cancelJob(Context context) {
        final JobScheduler jobScheduler = (JobScheduler) context
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
            if (allPendingJobs != null && allPendingJobs.size() > 0) {
                for (JobInfo jobInfo : allPendingJobs) {
                    if (jobInfo.getId() == 260) {
                        jobScheduler.cancel(260);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Raw AsyncTask: doInBackground returns a boxed Integer from countTodayPhotos, and
     * onPostExecute unboxes it with a cast.
     */
    public final class PhotoCheckTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            return countTodayPhotos();
        }

        @Override
        protected void onPostExecute(Object result) {
            // countTodayPhotos returns an Integer on every path, including its catch blocks, so
            // this cast always unboxes a number.
            int count = (int) result;
            super.onPostExecute(count);
            long currentTime = System.currentTimeMillis();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentTime);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int aMpM = calendar.get(Calendar.AM_PM);
            // With a count of zero nothing is posted, and the flag keeps its value even outside
            // the window.
            if (count > 0) {
                try {
                    // AM_PM is 1 for PM, where HOUR_OF_DAY runs from 12 to 23. The test therefore
                    // passes only for hours 21 and 22: for example, 21:40 passes and 20:59 does
                    // not.
                    if (aMpM == 1 && (hour >= 9 && hour <= 10 || hour >= 21 && hour <= 22)) {
                        boolean isSendNotification = PreferenceManager.getDefaultSharedPreferences(NotificationJobService.this).getBoolean("is_send_notification", false);
                        // The flag is set after posting, so later runs in the same window skip. It
                        // is cleared only by a run that has a nonzero count and falls outside the
                        // window.
                        if (!isSendNotification) {
                            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                Intent intent = new Intent(NotificationJobService.this, ImageProductionActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("notification", "notification");
                                // Request code 0 with flags 0 yields the PendingIntent for this
                                // activity intent. The activity receives the extra
                                // notification=notification.
                                PendingIntent pendingIntent = PendingIntent.getActivity(NotificationJobService.this, 0, intent, 0);

                                // The channel id must equal the one created in onCreate.
                                NotificationCompat.Builder notification = new NotificationCompat.Builder(NotificationJobService.this, "com_s9_camera_push");

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    notification.setSmallIcon(R.drawable.notification_status_bar_icon);
                                    notification.setContentIntent(pendingIntent);
                                    notification.setCategory(Notification.CATEGORY_MESSAGE);
                                    notification.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                            R.drawable.ic_launcher));
                                } else {
                                    notification.setSmallIcon(R.drawable.notification_status_bar_icon);
                                    notification.setLargeIcon(largeIcon);
                                }
                                notification.setWhen(System.currentTimeMillis());
                                notification.setDefaults(Notification.FLAG_AUTO_CANCEL);
                                notification.setContentTitle("S9 Camera");
                                // The wording depends on the count: 1 gives "1 New photo of today
                                // >>", and 4 gives "4 New photos of today >>".
                                if (count == 1) {
                                    notification.setTicker("New photo of today");
                                    notification.setContentText(count + " New photo of today >>");
                                } else {
                                    notification.setTicker("New photos of today");
                                    notification.setContentText(count + " New photos of today >>");
                                }
                                notification.setContentIntent(pendingIntent);
                                notification.setAutoCancel(true);
                                Notification printNotification = notification.build();
                                // The fixed id 1 makes a new post replace the previous photo
                                // notification instead of stacking beside it.
                                notificationManager.notify(1, printNotification);

                                // apply updates the in-memory preferences at once and writes to
                                // disk later, so the next run already reads true.
                                PreferenceManager.getDefaultSharedPreferences(NotificationJobService.this).edit().putBoolean("is_send_notification", true).apply();
                            } else {
                                Intent intent = new Intent(NotificationJobService.this, ImageProductionActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("notification", "notification");
                                PendingIntent pendingIntent = PendingIntent.getActivity(NotificationJobService.this, 0, intent, 0);

                                // This builder has no channel id because it serves pre-O devices,
                                // which have no channels.
                                NotificationCompat.Builder notification = new NotificationCompat.Builder(NotificationJobService.this);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    notification.setSmallIcon(R.drawable.notification_status_bar_icon);
                                    notification.setContentIntent(pendingIntent);
                                    notification.setCategory(Notification.CATEGORY_MESSAGE);
                                    notification.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                            R.drawable.ic_launcher));
                                } else {
                                    notification.setSmallIcon(R.drawable.notification_status_bar_icon);
                                    notification.setLargeIcon(largeIcon);
                                }
                                notification.setWhen(System.currentTimeMillis());
                                notification.setDefaults(Notification.FLAG_AUTO_CANCEL);
                                notification.setContentTitle("S9 Camera");
                                if (count == 1) {
                                    notification.setTicker("New photo of today");
                                    notification.setContentText(count + " New photo of today >>");
                                } else {
                                    notification.setTicker("New photos of today");
                                    notification.setContentText(count + " New photos of today >>");
                                }
                                notification.setContentIntent(pendingIntent);
                                notification.setAutoCancel(true);
                                // Priority 2 is the highest level. Before O, priority sets how
                                // prominently the notification appears, the role that channel
                                // importance plays from O on.
                                notification.setPriority(2);
                                Notification printNotification = notification.build();
                                notificationManager.notify(1, printNotification);

                                PreferenceManager.getDefaultSharedPreferences(NotificationJobService.this).edit().putBoolean("is_send_notification", true).apply();
                            }
                        }
                    } else {
                        // Leaving the window re-arms the notification for the next window, but
                        // only on runs that counted at least one photo.
                        PreferenceManager.getDefaultSharedPreferences(NotificationJobService.this).edit().putBoolean("is_send_notification", false).apply();
                    }
                } catch (Exception e) {
                }
            }
            // Reached after every completed count, including zero and swallowed exceptions.
            // Passing false leaves the next run to the job's 90-minute period.
            jobFinished(jobParams, false);
        }

        /**
         * Reads every external image row with its DATE_ADDED and counts the rows whose calendar
         * day equals today. Any exception yields 0, such as the SecurityException the query raises
         * without storage permission.
         */
        private Integer countTodayPhotos() {
            int result = 0;
            try {
                ContentResolver mContentResolver = getContentResolver();
                // A null selection returns all images, ordered by DATE_ADDED ascending.
                Cursor mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media._ID},
                        null, null, MediaStore.Images.Media.DATE_ADDED);

                ArrayList<Image> imageList = new ArrayList<>();
                if (mCursor != null) {
                    while (mCursor.moveToNext()) {
                        // 获取图片的路径
                        String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        String name = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                        long time = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                        // The last argument is 0 because still images have no duration.
                        Image image = new Image(path, time, name, 0);
                        imageList.add(image);
                    }
                    mCursor.close();
                }
                int size = imageList.size();
                int k;
                // Selection sort by time in ascending order, then reversed to put the newest
                // first. The count below comes out the same for any order.
                for (int i = 0; i < size; i++) {
                    k = i;
                    for (int j = i + 1; j < size; j++) {
                        if (imageList.get(j).time < imageList.get(k).time) {
                            k = j;
                        }
                    }
                    Collections.swap(imageList, i, k);
                }
                Collections.reverse(imageList);
                // Indices of today's items are collected, but only their number is used as the
                // result.
                List<Integer> list = new ArrayList<>();
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd");
                String now = sdf.format(new Date());
                for (int i = 0; i < size; i++) {
                    Image image = imageList.get(i);
                    long time = image.time;
                    // DATE_ADDED is in seconds, so it is scaled to milliseconds before formatting:
                    // 1,500,000,000 s becomes 1,500,000,000,000 ms. The "yyyy MM dd" pattern keeps
                    // year, month and day in the default time zone, so an item added on the same
                    // day of an earlier year does not match.
                    if (sdf.format(new Date(time * 1000)).equals(now)) {
                        list.add(i);
                    }
                }
                result = list.size();
            } catch (SecurityException e) {
                result = 0;
            } catch (Exception e) {
                result = 0;
            }
            return result;
        }

    }
    /**
     * Opens CameraPreviewActivity whenever a local broadcast with action start_main_activity
     * arrives. NEW_TASK is required to start an activity from a service context, and CLEAR_TASK
     * replaces any existing task with the new one.
     */
    private BroadcastReceiver startMainReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("start_main_activity")) {
                Intent startMain = new Intent(NotificationJobService.this, CameraPreviewActivity.class);
                startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);

            }

        }
    };
}
