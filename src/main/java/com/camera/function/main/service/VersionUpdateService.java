/*
 * Runs a background service that fetches a remote configuration and then keeps checking whether to
 * post an app-update reminder, a morning greeting or an evening premium-offer notification. launch
 * starts the service. onStartCommand fetches the JSON over the network, stores its flags in the
 * default shared preferences and its interval and version in static fields, and then posts
 * checkRunnable after three seconds. Each run of checkRunnable decides which notification, if any,
 * to show and sends a message to handler. The handler reposts the runnable an hour or half an hour
 * later, so the check keeps looping until onDestroy removes it. Tapping the update notification
 * restarts this service with the update_version action, which opens the store listing.
 */
package com.camera.function.main.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.base.common.util.UrlBuilder;
import com.blankj.utilcode.util.AppUtils;
import com.camera.function.main.ui.CameraPreviewActivity;
import com.camera.function.main.util.AppConfig;
import com.camera.s9.camera.R;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

public class VersionUpdateService extends Service {
    /**
     * Latest version name from the remote config, compared as a float against the installed
     * version; it is set only in the fetch callback before checkRunnable is first posted, and
     * cleared in onDestroy.
     */
    private static String latestVersion;
    /**
     * Minimum number of seconds between update reminders, kept as text from the update_time key
     * and parsed with Long.valueOf on each check, so a value that is not a whole number makes that
     * call throw.
     */
    private static String updateInterval;
    /**
     * Obtained in onCreate and used for the channel, for every notify call and for cancelAll in
     * onDestroy.
     */
    private NotificationManager notificationManager;

    /**
     * Starts the service with the version action, which onStartCommand treats as the fetch path;
     * any exception from starting is swallowed, so callers get no sign of failure.
     */
    public static void launch(Context context) {
        try {
            Intent intent = new Intent(context, VersionUpdateService.class);
            intent.setAction("version");
            // startForegroundService exists from O onward, and onCreate answers it with
            // startForeground; older versions use a plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Decode options for the reduced launcher bitmap; inSampleSize is set in onCreate before the
     * decode.
     */
    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * Subsampled launcher icon, decoded once in onCreate and used as the large icon only before
     * Lollipop; newer versions decode the full-size icon for each notification.
     */
    private Bitmap largeIcon;


    /**
     * Binding is not supported; the service is only ever started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Prepares everything the notification code needs before any start command arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // An inSampleSize above 1 asks the decoder for a bitmap smaller than the full resource in
        // each dimension.
        decodeOptions.inSampleSize = 3;
        largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher, decodeOptions);
        // On O and later every notification must belong to a channel, so the channel is created
        // here, before startForeground and before any builder that names it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com_s9_camera_version", "Version update", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            // Id 5: ids 2 to 4 are the update, greeting and offer notifications.
            startForeground(5, new NotificationCompat.Builder(this, "com_s9_camera_version").setSmallIcon(R.drawable.notification_status_bar_icon).build());
        }
    }


    /**
     * Schedules the next run of checkRunnable: message 599, sent from the AM branch, waits one
     * hour, and message 600, sent from the PM branch, waits half an hour; other codes are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 599) {
                handler.postDelayed(checkRunnable, 3600L * 1000);
            } else if (msg.what == 600) {
                // 3600L * 1000 / 2 is 1,800,000 ms, thirty minutes; the long literal keeps the
                // product in long arithmetic.
                handler.postDelayed(checkRunnable, 3600L * 1000 / 2);
            }
        }
    };
    /**
     * One check cycle covers the update reminder first and then the time-of-day greeting or offer.
     * Unless parsing the stored values throws, every run ends by sending 599 or 600 to handler,
     * which reposts it, so a single post starts a repeating loop.
     */
    Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // Time of the last reminder, the last store visit or the first start; a missing value
            // reads as 0, which makes the elapsed time huge so the interval test passes.
            long first_start_time = PreferenceManager.getDefaultSharedPreferences(VersionUpdateService.this).getLong("first_start_time", 0);
            // Elapsed time is cut to whole seconds before it is compared with updateInterval.
            // Example: a first_start_time two hours ago gives 7200, so with update_time 86400
            // nothing happens until a full day has passed.
            if ((System.currentTimeMillis() - first_start_time) / 1000 >= Long.valueOf(updateInterval)) {
                String appVersion = AppUtils.getAppVersionName();
                // Versions are compared as floats, e.g. latest "2.1" against installed "2.0" gives
                // 2.1 > 2.0 and enters the reminder branch; an equal or lower latest version skips
                // it without resetting the timer.
                if (Float.valueOf(latestVersion) > Float.valueOf(appVersion)) {
                    // Stored from the last fetched config; when no value is stored it reads
                    // "false" and no reminder is shown.
                    String needUpdate = PreferenceManager.getDefaultSharedPreferences(VersionUpdateService.this).getString("need_update", "false");

                    if (needUpdate.equals("true")) {
                        try {
                            // Both branches build the same reminder; the O branch ties it to the
                            // channel created in onCreate, and the older branch has no channel and
                            // sets a priority instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Intent intent1 = new Intent(VersionUpdateService.this, VersionUpdateService.class);
                                intent1.setAction("update_version");
                                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The tap restarts this service with the update_version action
                                // rather than opening an activity, so onStartCommand can open the
                                // store and reset the timer.
                                PendingIntent pendingIntent = PendingIntent.getService(VersionUpdateService.this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(VersionUpdateService.this, "com_s9_camera_version");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    mBuilder.setSmallIcon(R.drawable.notification_status_bar_icon);
                                    mBuilder.setContentIntent(pendingIntent);
                                    mBuilder.setCategory("msg");
                                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(VersionUpdateService.this.getResources(), R.drawable.ic_launcher));
                                } else {
                                    mBuilder.setSmallIcon(R.drawable.notification_status_bar_icon);
                                    mBuilder.setLargeIcon(largeIcon);
                                }
                                mBuilder.setWhen(System.currentTimeMillis());
                                mBuilder.setDefaults(16);
                                mBuilder.setContentTitle("S9 Camera");
                                mBuilder.setContentText("A new version was found, please upgrade>>");
                                mBuilder.setContentIntent(pendingIntent);
                                mBuilder.setAutoCancel(true);
                                Notification notification = mBuilder.build();
                                // Id 2 is reused for every reminder, so a new one replaces any
                                // that is still showing instead of stacking.
                                notificationManager.notify(2, notification);
                            } else {
                                Intent intent1 = new Intent(VersionUpdateService.this, VersionUpdateService.class);
                                intent1.setAction("update_version");
                                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                PendingIntent pendingIntent = PendingIntent.getService(VersionUpdateService.this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(VersionUpdateService.this);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    mBuilder.setSmallIcon(R.drawable.notification_status_bar_icon);
                                    mBuilder.setContentIntent(pendingIntent);
                                    mBuilder.setCategory("msg");
                                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(VersionUpdateService.this.getResources(), R.drawable.ic_launcher));
                                } else {
                                    // Before Lollipop the subsampled icon from onCreate is used
                                    // and no category is set.
                                    mBuilder.setSmallIcon(R.drawable.notification_status_bar_icon);
                                    mBuilder.setLargeIcon(largeIcon);
                                }
                                mBuilder.setWhen(System.currentTimeMillis());
                                mBuilder.setDefaults(16);
                                mBuilder.setContentTitle("S9 Camera");
                                mBuilder.setContentText("A new version was found, please upgrade>>");
                                mBuilder.setContentIntent(pendingIntent);
                                mBuilder.setAutoCancel(true);
                                mBuilder.setPriority(2);
                                Notification notification = mBuilder.build();
                                notificationManager.notify(2, notification);
                            }
                        } catch (Exception e) {

                        }
                        /**
                         * 统计在状态栏发送通知
                         */
                        MobclickAgent.onEvent(VersionUpdateService.this, "push_show_update");
                    }

                    // Restarts the interval clock whenever a newer version exists, even when
                    // need_update is not "true", so the next reminder waits another full
                    // update_time.
                    PreferenceManager.getDefaultSharedPreferences(VersionUpdateService.this).edit().putLong("first_start_time", System.currentTimeMillis()).apply();

                }
            }

            // Greeting in the morning (8-10), premium offer in the evening (21-22); check again later either way
            long sysTime = System.currentTimeMillis();
            // HOUR_OF_DAY runs from 0 to 23; AM covers hours 0 to 11 and PM covers hours 12 to 23.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(sysTime);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
                // Outside the window the once-per-window flag is cleared, so the greeting can fire
                // again on the next morning. Example: a run at 7:30 clears it, and the run an hour
                // later at 8:30 finds it false and may notify.
                if (hour < 8 || hour > 10) {
                    handler.sendEmptyMessage(599);
                    PreferenceManager.getDefaultSharedPreferences(VersionUpdateService.this).edit().putBoolean("is_send_hello_notification", false).apply();
                } else {
                    handler.sendEmptyMessage(599);
                    // Set after the first run inside the window, so later runs before 11:00 do not
                    // repeat the greeting.
                    boolean is_send_hello_notification = PreferenceManager.getDefaultSharedPreferences(VersionUpdateService.this).getBoolean("is_send_hello_notification", false);
                    if (!is_send_hello_notification) {
                        // The remote send_greet_push flag gates only the notification; the sent
                        // flag is set below either way.
                        String send_greet = PreferenceManager.getDefaultSharedPreferences(VersionUpdateService.this).getString("send_greet_push", "false");
                        if (send_greet.equals("true")) {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // Tapping opens CameraPreviewActivity in a fresh task,
                                    // carrying the greet action.
                                    Intent intent1 = new Intent(VersionUpdateService.this, CameraPreviewActivity.class);
                                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent1.setAction("notification_action_greet");
                                    // Flags 0 means a matching pending intent with the same action
                                    // and request code is reused as it is.
                                    PendingIntent pendingIntent = PendingIntent.getActivity(VersionUpdateService.this, 0, intent1, 0);
                                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(VersionUpdateService.this, "com_s9_camera_version");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        mBuilder.setSmallIcon(R.drawable.notification_status_bar_icon);
                                        mBuilder.setContentIntent(pendingIntent);
                                        mBuilder.setCategory("msg");
                                        mBuilder.setLargeIcon(BitmapFactory.decodeResource(VersionUpdateService.this.getResources(), R.drawable.ic_launcher));
                                    } else {
                                        mBuilder.setSmallIcon(R.drawable.notification_status_bar_icon);
                                        mBuilder.setLargeIcon(largeIcon);
                                    }
                                    mBuilder.setWhen(System.currentTimeMillis());
                                    mBuilder.setDefaults(16);
                                    mBuilder.setContentTitle("\uD83C\uDF1E\uD83C\uDF1E\uD83C\uDF1EGood morning");
                                    mBuilder.setContentText("\uD83C\uDF1E\uD83C\uDF1E\uD83C\uDF1EHave a nice day");
                                    mBuilder.setContentIntent(pendingIntent);
                                    mBuilder.setAutoCancel(true);
                                    Notification notification = mBuilder.build();
                                    notificationManager.notify(3, notification);
                                } else {
                                    Intent intent1 = new Intent(VersionUpdateService.this, CameraPreviewActivity.class);
                                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent1.setAction("notification_action_greet");
                                    PendingIntent pendingIntent = PendingIntent.getActivity(VersionUpdateService.this, 0, intent1, 0);
                                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(VersionUpdateService.this);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        mBuilder.setSmallIcon(R.drawable.notification_status_bar_icon);
                                        mBuilder.setContentIntent(pendingIntent);
                                        mBuilder.setCategory("msg");
                                        mBuilder.setLargeIcon(BitmapFactory.decodeResource(VersionUpdateService.this.getResources(), R.drawable.ic_launcher));
                                    } else {
                                        mBuilder.setSmallIcon(R.drawable.notification_status_bar_icon);
                                        mBuilder.setLargeIcon(largeIcon);
                                    }
                                    mBuilder.setWhen(System.currentTimeMillis());
                                    mBuilder.setDefaults(16);
                                    mBuilder.setContentTitle("\uD83C\uDF1E\uD83C\uDF1E\uD83C\uDF1EGood morning");
                                    mBuilder.setContentText("\uD83C\uDF1E\uD83C\uDF1E\uD83C\uDF1EHave a nice day");
                                    mBuilder.setContentIntent(pendingIntent);
                                    mBuilder.setAutoCancel(true);
                                    mBuilder.setPriority(2);
                                    Notification notification = mBuilder.build();
                                    notificationManager.notify(3, notification);
                                }
                            } catch (Exception e) {

                            }
                            /**
                             * 统计在状态栏发送通知
                             */
                            MobclickAgent.onEvent(VersionUpdateService.this, "push_show_greet");
                        }
                        // Written after the attempt even when building or posting threw, since
                        // that exception is caught above.
                        PreferenceManager.getDefaultSharedPreferences(VersionUpdateService.this).edit().putBoolean("is_send_hello_notification", true).apply();
                    }

                }
            } else {
                // In the PM half the window is hours 21 and 22, from 21:00 to 22:59; checks run
                // every half hour here, so the first one inside the window lands within thirty
                // minutes of 21:00.
                if (hour < 21 || hour > 22) {
                    handler.sendEmptyMessage(600);
                    PreferenceManager.getDefaultSharedPreferences(VersionUpdateService.this).edit().putBoolean("is_send_prime_notification", false).apply();
                } else {
                    handler.sendEmptyMessage(600);
                    boolean is_send_prime_notification = PreferenceManager.getDefaultSharedPreferences(VersionUpdateService.this).getBoolean("is_send_prime_notification", false);
                    if (!is_send_prime_notification) {
                        String send_prime = PreferenceManager.getDefaultSharedPreferences(VersionUpdateService.this).getString("send_prime_push", "false");
                        // Users who removed ads or hold the monthly premium flag never get the
                        // offer, whatever the remote flag says.
                        boolean is_remove_ad = PreferenceManager.getDefaultSharedPreferences(VersionUpdateService.this).getBoolean("is_remove_ad", false) || PreferenceManager.getDefaultSharedPreferences(VersionUpdateService.this).getBoolean("is_prime_month", false);

                        // The remote send_prime_push flag and the absence of both purchase flags
                        // are each required; the sent flag below is still set when either check
                        // fails.
                        if (send_prime.equals("true") && !is_remove_ad) {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    Intent intent1 = new Intent(VersionUpdateService.this, CameraPreviewActivity.class);
                                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent1.setAction("notification_action_prime");
                                    PendingIntent pendingIntent = PendingIntent.getActivity(VersionUpdateService.this, 0, intent1, 0);
                                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(VersionUpdateService.this, "com_s9_camera_version");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        mBuilder.setSmallIcon(R.drawable.notification_status_bar_icon);
                                        mBuilder.setContentIntent(pendingIntent);
                                        mBuilder.setCategory("msg");
                                        mBuilder.setLargeIcon(BitmapFactory.decodeResource(VersionUpdateService.this.getResources(), R.drawable.ic_launcher));
                                    } else {
                                        mBuilder.setSmallIcon(R.drawable.notification_status_bar_icon);
                                        mBuilder.setLargeIcon(largeIcon);
                                    }
                                    mBuilder.setWhen(System.currentTimeMillis());
                                    mBuilder.setDefaults(16);
                                    mBuilder.setContentTitle("50% Special Offer");
                                    mBuilder.setContentText("Join the yearly Premium Plan now");
                                    mBuilder.setContentIntent(pendingIntent);
                                    mBuilder.setAutoCancel(true);
                                    Notification notification = mBuilder.build();
                                    // Id 4 keeps the offer apart from the greeting and the
                                    // reminder, so each can show at the same time.
                                    notificationManager.notify(4, notification);
                                } else {
                                    Intent intent1 = new Intent(VersionUpdateService.this, CameraPreviewActivity.class);
                                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent1.setAction("notification_action_prime");
                                    PendingIntent pendingIntent = PendingIntent.getActivity(VersionUpdateService.this, 0, intent1, 0);
                                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(VersionUpdateService.this);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        mBuilder.setSmallIcon(R.drawable.notification_status_bar_icon);
                                        mBuilder.setContentIntent(pendingIntent);
                                        mBuilder.setCategory("msg");
                                        mBuilder.setLargeIcon(BitmapFactory.decodeResource(VersionUpdateService.this.getResources(), R.drawable.ic_launcher));
                                    } else {
                                        mBuilder.setSmallIcon(R.drawable.notification_status_bar_icon);
                                        mBuilder.setLargeIcon(largeIcon);
                                    }
                                    mBuilder.setWhen(System.currentTimeMillis());
                                    mBuilder.setDefaults(16);
                                    mBuilder.setContentTitle("50% Special Offer");
                                    mBuilder.setContentText("Join the yearly Premium Plan now");
                                    mBuilder.setContentIntent(pendingIntent);
                                    mBuilder.setAutoCancel(true);
                                    mBuilder.setPriority(2);
                                    Notification notification = mBuilder.build();
                                    notificationManager.notify(4, notification);
                                }
                            } catch (Exception e) {

                            }
                            /**
                             * 统计在状态栏发送通知
                             */
                            MobclickAgent.onEvent(VersionUpdateService.this, "push_show_prime");
                        }
                        PreferenceManager.getDefaultSharedPreferences(VersionUpdateService.this).edit().putBoolean("is_send_prime_notification", true).apply();
                    }
                }

            }

        }
    };


    /**
     * Has two paths: update_version comes from tapping the reminder, and any other non-null
     * action, such as version from launch, records the first start and fetches the remote config.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system passes when it recreates a sticky service, skips all the
        // work below.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("update_version")) {
                    MobclickAgent.onEvent(this, "main_click_update");
                    Intent intent2 = new Intent(Intent.ACTION_VIEW);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // First tries the store app directly, through a market URI restricted to its
                    // package.
                    intent2.setData(Uri.parse("market://details?id=" + "com.camera.s9.camera"));
                    intent2.setPackage("com.android.vending");

                    // If no activity handles that, the same listing opens as a web URL with the
                    // package cleared so any browser can take it; a second failure is ignored.
                    if (!tryStartActivity(VersionUpdateService.this, intent2)) {
                        intent2.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "com.camera.s9.camera"));
                        intent2.setPackage(null);
                        tryStartActivity(VersionUpdateService.this, intent2);
                    }
                    // Tapping counts as handling the reminder, so the interval clock restarts and
                    // no reminder appears for another full update_time.
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("first_start_time", System.currentTimeMillis()).apply();
                } else {
                    // first_start_service defaults to true, so only the very first start writes
                    // first_start_time; later starts leave the clock as the reminder logic set it.
                    boolean first_start_service1 = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("first_start_service", true);
                    if (first_start_service1) {
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("first_start_time", System.currentTimeMillis()).apply();
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("first_start_service", false).apply();
                    }
                    try {
                        // Debug and release builds issue the same request and handle the reply in
                        // the same way.
                        if (AppConfig.isDebug) {
                            if (AppConfig.isNetworkAvailable(this)) {
                                // The GET is asynchronous and the callback runs later; without a
                                // network nothing is fetched and this start never posts
                                // checkRunnable.
                                OkGo.<String>get(UrlBuilder.getUrl(""))
                                        .execute(new StringCallback() {
                                            @Override
                                            public void onSuccess(Response<String> response) {
                                                String data = response.body().toString();
                                                if (data != null) {
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(data);
                                                        // getString throws JSONException when a key is
                                                        // missing, and that is caught below, so a partial
                                                        // reply stores no flags and schedules no check.
                                                        String need_update = jsonObject.getString("need_update");
                                                        String send_greet_push = jsonObject.getString("send_greet_push");
                                                        String send_prime_push = jsonObject.getString("send_prime_push");
                                                        // The statics are filled before checkRunnable is
                                                        // posted, and the runnable's parsing depends on that
                                                        // order.
                                                        updateInterval = jsonObject.getString("update_time");
                                                        latestVersion = jsonObject.getString("version");
                                                        PreferenceManager.getDefaultSharedPreferences(VersionUpdateService.this).edit().putString("need_update", need_update).apply();
                                                        PreferenceManager.getDefaultSharedPreferences(VersionUpdateService.this).edit().putString("send_greet_push", send_greet_push).apply();
                                                        PreferenceManager.getDefaultSharedPreferences(VersionUpdateService.this).edit().putString("send_prime_push", send_prime_push).apply();
                                                        // The first check runs three seconds after the
                                                        // reply; from then on the handler messages keep it
                                                        // repeating.
                                                        handler.postDelayed(checkRunnable, 3 * 1000);
                                                    } catch (JSONException e) {
                                                    }
                                                }
                                            }
                                        });
                            }
                        } else {
                            if (AppConfig.isNetworkAvailable(this)) {
                                OkGo.<String>get(UrlBuilder.getUrl(""))
                                        .execute(new StringCallback() {
                                            @Override
                                            public void onSuccess(Response<String> response) {
                                                String data = response.body().toString();
                                                if (data != null) {
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(data);
                                                        String need_update = jsonObject.getString("need_update");
                                                        String send_greet_push = jsonObject.getString("send_greet_push");
                                                        String send_prime_push = jsonObject.getString("send_prime_push");
                                                        updateInterval = jsonObject.getString("update_time");
                                                        latestVersion = jsonObject.getString("version");
                                                        PreferenceManager.getDefaultSharedPreferences(VersionUpdateService.this).edit().putString("need_update", need_update).apply();
                                                        PreferenceManager.getDefaultSharedPreferences(VersionUpdateService.this).edit().putString("send_greet_push", send_greet_push).apply();
                                                        PreferenceManager.getDefaultSharedPreferences(VersionUpdateService.this).edit().putString("send_prime_push", send_prime_push).apply();
                                                        handler.postDelayed(checkRunnable, 3 * 1000);
                                                    } catch (JSONException e) {
                                                    }
                                                }
                                            }
                                        });
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }


        // Returns the base Service start mode, which decides whether the system recreates the
        // service after killing it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // A null token removes every pending checkRunnable post and every queued 599 or 600
            // message, so no check runs after destruction.
            if (handler != null)
                handler.removeCallbacksAndMessages(null);
            // cancelAll clears this app's notifications, including any reminder, greeting or offer
            // still showing.
            if (notificationManager != null)
                notificationManager.cancelAll();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Passing true also removes the foreground notification posted in onCreate.
                stopForeground(true);
            }
            // The statics outlive the instance, so they are cleared here; the next start refills
            // them from a fresh fetch before it posts any check.
            latestVersion = null;
            updateInterval = null;
        } catch (Exception e) {

        }
    }

    /**
     * Returns false only when no activity matches the intent; any other exception from
     * startActivity propagates to the caller.
     */
    private static boolean tryStartActivity(Context context, Intent intent) {
        boolean started = false;
        try {
            context.startActivity(intent);
            started = true;
        } catch (ActivityNotFoundException e) {
        }
        return started;
    }
}
