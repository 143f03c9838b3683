/*
 * Keeps a foreground service running that checks the clock on a self-rescheduling Handler loop. In
 * the evening window it counts today's images and videos and posts one notification that opens
 * ImageProductionActivity. onStartCommand posts checkRunnable, and each run queues the next one
 * through handleMessage: 30 minutes later in the afternoon and evening, 2 hours later in the
 * morning. When the shared preference is_send_notification is false inside the window, a run may
 * start ad loading and then launches ServicePhotoCheckTask, whose onPostExecute posts the
 * notification and sets the flag. Outside the window the flag is cleared. onDestroy ends the loop,
 * the task and every notification.
 */
package com.camera.function.main.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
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

public class NotificationService extends Service {

    /**
     * Created while the service is constructed on the main thread, so checkRunnable and the task's
     * onPostExecute run on that thread's looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A message with what 0 delays the next run by 1,800,000 ms (30 minutes), and what 1
            // by 7,200,000 ms (2 hours). Any other value would end the loop.
            if (msg.what == 0) {
                handler.postDelayed(checkRunnable, 1800000L);
            } else if (msg.what == 1) {
                handler.postDelayed(checkRunnable, 7200000L);
            }
        }
    };
    /**
     * One pass of the loop. Every branch sends exactly one message, so each chain started by
     * onStartCommand keeps one pending run.
     */
    private Runnable checkRunnable = new Runnable() {

        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentTime);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int aMpM = calendar.get(Calendar.AM_PM);
            // AM_PM is 1 for PM, where HOUR_OF_DAY runs from 12 to 23, so only runs during hours
            // 21 and 22 count as inside. For example, a run at 22:15 is inside.
            if (aMpM == 1 && (hour >= 9 && hour <= 10 || hour >= 21 && hour <= 22)) {
                boolean isSendNotification = PreferenceManager.getDefaultSharedPreferences(NotificationService.this).getBoolean("is_send_notification", false);
                // Inside the window the next check is queued too; the flag keeps it to one
                // notification per window.
                if (!isSendNotification) {
                    if (!ScreenAdapter.hasNavigationBar(Utils.getApp())) {
                        MixAdIntentService.configUrl = "https://ad-config.example/s9_camera_c_cfg.txt";
                        MixAdIntentService.start(NotificationService.this);
                        AdManager.getInstance(NotificationService.this);
                        AdManager.getInstance(NotificationService.this.getApplicationContext()).loadAd(NotificationService.this, "chaye");
                    }
                    // A count still running from an earlier pass is cancelled, so overlapping
                    // passes do not both post.
                    if (countTask != null) {
                        countTask.cancel(true);
                    }
                    countTask = new ServicePhotoCheckTask();
                    countTask.execute();
                }
                handler.sendEmptyMessage(0);
            } else {
                // Afternoon and evening runs outside the window retry after 30 minutes, so one of
                // them lands inside the window: a run at 20:45 leads to one at 21:15. Morning runs
                // wait 2 hours.
                if (aMpM == 1) {
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(1);
                }
                // Clearing the flag here re-arms the notification for the next window, whatever
                // the photo count was.
                PreferenceManager.getDefaultSharedPreferences(NotificationService.this).edit().putBoolean("is_send_notification", false).apply();
            }
        }
    };


    /**
     * Obtained in onCreate and used to create the channel, to post each notification and for
     * cancelAll in onDestroy.
     */
    private NotificationManager notificationManager;
    /**
     * Downsampled launcher icon, used only on the pre-Lollipop branch of onPostExecute.
     */
    private Bitmap largeIcon;
    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * The counting task that is in flight. checkRunnable replaces it, and onDestroy cancels it.
     */
    private ServicePhotoCheckTask countTask;

    public NotificationService() {
    }

    /**
     * From O on, the service is started through startForegroundService, which onCreate answers
     * with startForeground. An exception from either start call is swallowed.
     */
    public static void startNotificationService(Context context) {
        try {
            Intent intent = new Intent(context, NotificationService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }catch (Exception ignored){

        }
    }

    /**
     * stopService leads to onDestroy, which ends the handler loop and removes all notifications.
     */
    public static void stopNotificationService(Context context) {
        Intent intent = new Intent(context, NotificationService.class);
        context.stopService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service runs only as a started service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        //生成图片bitmap
        decodeOptions.inSampleSize = 3;
        largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher, decodeOptions);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("start_main_activity");
        LocalBroadcastManager.getInstance(this).registerReceiver(startMainReceiver, intentFilter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //通知渠道的id
            String id = "com_s9_camera_push";
            //用户可以看到的通知渠道的名字
            CharSequence name = "New photo push";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            //最后在notificationmanager中创建该通知渠道
            notificationManager.createNotificationChannel(mChannel);
            // After startForegroundService, the service must call startForeground within the
            // system's time limit. Id 3 keeps this ongoing notification apart from the photo
            // notification, id 1.
            startForeground(3, new NotificationCompat.Builder(this, id).setSmallIcon(R.drawable.notification_status_bar_icon).build());
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command posts another immediate run. Because each run queues one follow-up,
        // two start commands leave two independent chains.
        handler.post(checkRunnable);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (startMainReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(startMainReceiver);
        }
        if (handler != null) {
            // A null token removes every pending message and runnable, which ends the loop.
            handler.removeCallbacksAndMessages(null);
        }
        if (countTask != null) {
            countTask.cancel(true);
            countTask = null;
        }
        if (notificationManager != null) {
            // cancelAll also removes the photo notification (id 1) if it is still shown.
            notificationManager.cancelAll();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the foreground notification, id 3.
            stopForeground(true);
        }
    }

    /**
     * Does the same counting and posting as the job service's task, but it also counts videos and
     * does no time check, because checkRunnable has already made it.
     */
    public final class ServicePhotoCheckTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            return countTodayPhotos();
        }

        @Override
        protected void onPostExecute(Object result) {
            int count = (int) result;
            super.onPostExecute(count);
            try {
                // With a count of zero nothing is posted and the flag stays false, so the next
                // pass inside the window, 30 minutes later, counts again.
                if (count > 0) {
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        Intent intent = new Intent(NotificationService.this, ImageProductionActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("notification", "notification");
                        // Request code 0 with flags 0 yields the PendingIntent for this activity
                        // intent. The activity receives the extra notification=notification.
                        PendingIntent pendingIntent = PendingIntent.getActivity(NotificationService.this, 0, intent, 0);
                        NotificationCompat.Builder notification = new NotificationCompat.Builder(NotificationService.this, "com_s9_camera_push");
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
                        // One item gives "1 New photo of today >>", and three give "3 New photos
                        // of today >>".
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
                        // The fixed id 1 makes a new post replace an earlier photo notification.
                        notificationManager.notify(1, printNotification);
                        // Setting the flag stops the remaining passes in this window from counting
                        // and posting again.
                        PreferenceManager.getDefaultSharedPreferences(NotificationService.this).edit().putBoolean("is_send_notification", true).apply();
                    } else {
                        Intent intent = new Intent(NotificationService.this, ImageProductionActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("notification", "notification");
                        PendingIntent pendingIntent = PendingIntent.getActivity(NotificationService.this, 0, intent, 0);
                        // This builder has no channel id because it serves pre-O devices, which
                        // have no channels.
                        NotificationCompat.Builder notification = new NotificationCompat.Builder(NotificationService.this);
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
                        // Priority 2 is the highest level. It controls how prominently the
                        // notification appears on devices that predate channels.
                        notification.setPriority(2);
                        Notification printNotification = notification.build();
                        notificationManager.notify(1, printNotification);
                        PreferenceManager.getDefaultSharedPreferences(NotificationService.this).edit().putBoolean("is_send_notification", true).apply();
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Counts the rows of both the image table and the video table whose DATE_ADDED falls on
         * today's date. Any exception, including a SecurityException without storage permission,
         * returns 0.
         */
        private Integer countTodayPhotos() {
            int result = 0;
            try {
                ContentResolver mContentResolver = getContentResolver();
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
                        // Images carry duration 0, while videos below carry their DURATION column.
                        Image image = new Image(path, time, name, 0);
                        imageList.add(image);
                    }
                    mCursor.close();
                }

                // Videos are appended to the same list, so one image and one video added today
                // give a count of 2.
                Cursor cursor = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]
                                {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media._ID, MediaStore.Video.Media.DURATION}, null, null,
                        MediaStore.Video.Media.DATE_ADDED);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(cursor.
                                getColumnIndex(MediaStore.Video.Media.DATA));
                        String name = cursor.getString(cursor.
                                getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                        long time = cursor.getLong(cursor.
                                getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
                        long duration = cursor.getLong(cursor.
                                getColumnIndex(MediaStore.Video.Media.DURATION));
                        Image image = new Image(path, time, name, duration);
                        imageList.add(image);
                    }
                    cursor.close();
                }

                int size = imageList.size();
                int k;
                // Selection sort by time in ascending order, then reversed to put the newest
                // first. The count is the same for any order.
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
                List<Integer> list = new ArrayList<>();
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd");
                String now = sdf.format(new Date());
                for (int i = 0; i < size; i++) {
                    Image image = imageList.get(i);
                    long time = image.time;
                    // Seconds are scaled to milliseconds: 1,500,000,000 s becomes
                    // 1,500,000,000,000 ms. Year, month and day are compared in the default time
                    // zone.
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

    private BroadcastReceiver startMainReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("start_main_activity")) {
                Intent startMain = new Intent(NotificationService.this, CameraPreviewActivity.class);
                startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
        }
    };

}
