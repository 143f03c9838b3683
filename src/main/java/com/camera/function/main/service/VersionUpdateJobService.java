/*
 * Checks a remote endpoint for a newer app version and, when the server allows it, posts a
 * notification whose tap opens the app's store page. scheduleUpdateJob registers a persisted
 * periodic job; each run enters onStartJob, then fetchVersionInfo, which stores the response in
 * the static fields and shared preferences and posts checkUpdateRunnable two seconds later. The
 * runnable compares timing and versions, may call showUpdateNotification, and ends the job through
 * jobFinished. The same service also handles the notification's "update_version" start intent in
 * onStartCommand. The preference key "first_start_time" is the shared clock: it is set on first
 * start and reset after each notification.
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
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.base.common.util.UrlBuilder;
import com.blankj.utilcode.util.AppUtils;
import com.camera.function.main.util.AppConfig;
import com.camera.s9.camera.R;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新版本服务
 */
public class VersionUpdateJobService extends JobService {

    /**
     * Static so the network callback can write it and checkUpdateRunnable can read it. onDestroy
     * sets it back to null, which makes the runnable skip the check.
     */
    private static String remoteVersion;
    /**
     * Minimum number of seconds that must pass since "first_start_time" before a notification may
     * be shown, kept as the server's string and parsed by Long.valueOf in the runnable.
     */
    private static String updateTime;
    /**
     * Launcher icon decoded at reduced size in onCreate. It is used only by the pre-Lollipop
     * notification branches.
     */
    private Bitmap largeIcon;
    private NotificationManager notificationManager;
    /**
     * Saved by onStartJob so that the later asynchronous callbacks can pass it to jobFinished.
     */
    private JobParameters jobParameters;
    /**
     * With inSampleSize set to 3 in onCreate, a 192-pixel-wide icon decodes to about 64 pixels
     * wide.
     */
    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * Created when the service is constructed, so the delayed runnable runs on that thread's
     * looper.
     */
    private Handler handler = new Handler();
    private Runnable checkUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Elapsed time is measured from this stored moment. For example, if it was stamped
                // 7,200,000 ms ago, the result is 7200 seconds, which passes an updateTime of
                // "3600".
                long firstStart_Time = PreferenceManager.getDefaultSharedPreferences(VersionUpdateJobService.this)
                        .getLong("first_start_time", 0);
                // A null updateTime means no response has been stored yet, so nothing is shown. A
                // non-numeric value throws NumberFormatException, which is caught below.
                if (updateTime != null && (System.currentTimeMillis() - firstStart_Time) / 1000 >= Long.valueOf(updateTime)) {
                    String currentVersion = AppUtils.getAppVersionName();
                    // Versions are compared as floats, so "2.1" from the server against "2.0"
                    // installed takes this branch.
                    if (remoteVersion != null && Float.valueOf(remoteVersion) > Float.valueOf(currentVersion)) {
                        // The server's "need_update" flag, saved by fetchVersionInfo, gates only
                        // the notification and its analytics event.
                        if (PreferenceManager.getDefaultSharedPreferences(VersionUpdateJobService.this).getString("need_update", "false")
                                .equals("true")) {
                            showUpdateNotification(VersionUpdateJobService.this);
                            MobclickAgent.onEvent(VersionUpdateJobService.this, "push_show_update");
                        }
                        // This runs whenever the remote version is newer, even if the notification
                        // was suppressed. It restarts the updateTime wait in both cases.
                        PreferenceManager.getDefaultSharedPreferences(VersionUpdateJobService.this).edit()
                                .putLong("first_start_time", System.currentTimeMillis()).apply();
                    }
                }
                // A false argument means this run is not retried. The periodic schedule still
                // fires the next run.
                jobFinished(jobParameters, false);
            } catch (NumberFormatException e1) {
                jobFinished(jobParameters, false);
            } catch (Exception e) {
                jobFinished(jobParameters, false);
            }
        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification manager is looked up once here and reused by showUpdateNotification
        // through the service instance.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        decodeOptions.inSampleSize = 3;
        largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher, decodeOptions);
        // Channels exist only from Android O. The channel id must match the one passed to the
        // builder in showUpdateNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel versionUpdateChannel = new NotificationChannel("com_s9_camera_version", "Version update",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(versionUpdateChannel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // This action arrives from the notification's PendingIntent built in
                // showUpdateNotification.
                if (action.equals("update_version")) {
                    MobclickAgent.onEvent(this, "main_click_update");
                    Intent updateIntent = new Intent(Intent.ACTION_VIEW);
                    updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    updateIntent.setData(Uri.parse("market://details?id=" + "com.camera.s9.camera"));
                    // The package is set first so the store app opens the market link directly. If
                    // no activity can handle it, the web URL with no package lets any browser
                    // handle the link.
                    updateIntent.setPackage("com.android.vending");
                    if (!tryStartActivity(this, updateIntent)) {
                        updateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "com.camera.s9.camera"));
                        updateIntent.setPackage(null);
                        tryStartActivity(this, updateIntent);
                    }
                } else {
                    // Only the first non-update start stamps "first_start_time". Later starts keep
                    // the existing stamp, so the updateTime wait is counted from the first start.
                    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("first_start_service", true)) {
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("first_start_time", System.currentTimeMillis())
                                .apply();
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("first_start_service", false).apply();
                    }
                    // A fetch started from here has no jobParameters unless onStartJob has already
                    // run on this instance.
                    fetchVersionInfo(this);
                }
            }

        }

        // The return value is whatever the base class gives. This method does not choose a restart
        // policy.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (handler != null) {
                // Removing pending callbacks stops checkUpdateRunnable from running after the
                // service is gone.
                handler.removeCallbacksAndMessages(null);
            }
            remoteVersion = null;
            updateTime = null;
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        this.jobParameters = jobParameters;
        fetchVersionInfo(this);
        // Returning true tells the scheduler the work continues asynchronously. Each path in
        // fetchVersionInfo and the runnable is what reports completion.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the scheduler not to retry a run it stopped early.
        return false;
    }

    /**
     * Builds and posts the notification in one of two ways: with the version channel from O
     * onward, or with the channel-less builder plus a priority on older releases. Any exception is
     * swallowed, so a failure here neither posts the notification nor resets the timer.
     */
    static void showUpdateNotification(VersionUpdateJobService service) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                Intent intent = new Intent(service, VersionUpdateJobService.class);
                intent.setAction("update_version");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent for this
                // service intent, updating its extras in place.
                PendingIntent pendingUpdateIntent = PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "com_s9_camera_version");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.notification_status_bar_icon);
                    builder.setContentIntent(pendingUpdateIntent);
                    builder.setCategory("msg");
                    // On this branch the icon is decoded again at full size instead of reusing the
                    // sampled field.
                    Bitmap largeIcon = BitmapFactory.decodeResource(service.getResources(), R.drawable.ic_launcher);
                    builder.setLargeIcon(largeIcon);
                } else {
                    builder.setSmallIcon(R.drawable.notification_status_bar_icon);
                    builder.setLargeIcon(service.largeIcon);
                }

                builder.setWhen(System.currentTimeMillis());
                builder.setDefaults(16);
                builder.setContentTitle("S9 Camera");
                builder.setContentText("A new version was found, please upgrade>>");
                builder.setContentIntent(pendingUpdateIntent);
                builder.setAutoCancel(true);

                Notification localNotification = builder.build();

                // A fixed id of 2 means a new update notification replaces an earlier one instead
                // of stacking.
                service.notificationManager.notify(2, localNotification);
            } else {

                Intent intent = new Intent(service, VersionUpdateJobService.class);
                intent.setAction("update_version");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingUpdateIntent = PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The single-argument builder has no channel. This is the path for releases before
                // O, where channels do not exist.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.notification_status_bar_icon);
                    builder.setContentIntent(pendingUpdateIntent);
                    builder.setCategory("msg");
                    Bitmap largeIcon = BitmapFactory.decodeResource(service.getResources(), R.drawable.ic_launcher);
                    builder.setLargeIcon(largeIcon);
                } else {
                    builder.setSmallIcon(R.drawable.notification_status_bar_icon);
                    builder.setLargeIcon(service.largeIcon);
                }

                builder.setWhen(System.currentTimeMillis());
                builder.setDefaults(16);
                builder.setContentTitle("S9 Camera");
                builder.setContentText("A new version was found, please upgrade>>");
                builder.setContentIntent(pendingUpdateIntent);
                builder.setAutoCancel(true);
                builder.setPriority(2);

                @SuppressWarnings("deprecation")
                Notification localNotification = builder.build();

                service.notificationManager.notify(2, localNotification);
            }

            // Stamping the time after posting means the next notification needs another full
            // updateTime interval.
            PreferenceManager.getDefaultSharedPreferences(service).edit().putLong("first_start_time", System.currentTimeMillis()).apply();

        } catch (Exception e) {
        }

    }

    /**
     * Reschedules the job from scratch on every call. Any pending job with id 0x105 is cancelled
     * first and a new one is registered under that same id, so at most one exists.
     */
    public static void scheduleUpdateJob(Context context) {
        try {
            JobScheduler mJobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
            if (mJobScheduler != null) {
                List<JobInfo> jobs = mJobScheduler.getAllPendingJobs();
                if (jobs != null && jobs.size() > 0) {
                    for (JobInfo job : jobs) {
                        if (job.getId() == 0x105) {
                            mJobScheduler.cancel(0x105);
                            break;
                        }
                    }
                }
                JobInfo.Builder builder = new JobInfo.Builder(0x105, new ComponentName(context, VersionUpdateJobService.class));
                // NETWORK_TYPE_ANY makes the scheduler run the job only while some network is
                // connected.
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                // A persisted job survives device reboot.
                builder.setPersisted(true);
                builder.setRequiresCharging(false);
                // 1.5小时执行一次
                builder.setPeriodic(60 * 90 * 1000);
                mJobScheduler.schedule(builder.build());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends a GET to the URL built by UrlBuilder. On success it stores the fields "need_update",
     * "send_greet_push", "send_prime_push", "update_time" and "version", then runs the check 2
     * seconds later. Both AppConfig.featureEnabled branches send the same request and handle the
     * response the same way. A missing network or a failed request ends the job at once.
     */
    private void fetchVersionInfo(Context context) {
        try {
            if (AppConfig.featureEnabled) {
                if (AppConfig.isNetworkAvailable(context)) {
                    OkGo.<String>get(UrlBuilder.build("")).execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            String returnResult = response.body().toString();
                            if (returnResult != null) {
                                try {
                                    JSONObject returnJson = new JSONObject(returnResult);
                                    // getString throws JSONException if a key is missing. Keys
                                    // read before the missing one are kept, so updateTime may be
                                    // set while remoteVersion still holds its earlier value.
                                    String needUpdate = returnJson.getString("need_update");
                                    String sendGreetPush = returnJson.getString("send_greet_push");
                                    String sendPrimePush = returnJson.getString("send_prime_push");
                                    updateTime = returnJson.getString("update_time");
                                    remoteVersion = returnJson.getString("version");
                                    PreferenceManager.getDefaultSharedPreferences(VersionUpdateJobService.this).edit()
                                            .putString("need_update", needUpdate).apply();
                                    PreferenceManager.getDefaultSharedPreferences(VersionUpdateJobService.this).edit()
                                            .putString("send_greet_push", sendGreetPush).apply();
                                    PreferenceManager.getDefaultSharedPreferences(VersionUpdateJobService.this).edit()
                                            .putString("send_prime_push", sendPrimePush).apply();
                                    // The delay gives the apply() calls above time to write the
                                    // preferences that the runnable reads back.
                                    handler.postDelayed(checkUpdateRunnable, 2000);
                                } catch (JSONException e) {
                                    jobFinished(jobParameters, false);
                                }
                            }
                        }

                        @Override
                        public void onError(Response<String> response) {
                            // A request error ends this run without a retry.
                            jobFinished(jobParameters, false);
                        }
                    });
                } else {
                    jobFinished(jobParameters, false);
                }
            } else {
                if (AppConfig.isNetworkAvailable(context)) {
                    OkGo.<String>get(UrlBuilder.build("")).execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            String returnResult = response.body().toString();
                            if (returnResult != null) {
                                try {
                                    JSONObject returnJson = new JSONObject(returnResult);
                                    String needUpdate = returnJson.getString("need_update");
                                    String sendGreetPush = returnJson.getString("send_greet_push");
                                    String sendPrimePush = returnJson.getString("send_prime_push");
                                    updateTime = returnJson.getString("update_time");
                                    remoteVersion = returnJson.getString("version");
                                    PreferenceManager.getDefaultSharedPreferences(VersionUpdateJobService.this).edit()
                                            .putString("need_update", needUpdate).apply();
                                    PreferenceManager.getDefaultSharedPreferences(VersionUpdateJobService.this).edit()
                                            .putString("send_greet_push", sendGreetPush).apply();
                                    PreferenceManager.getDefaultSharedPreferences(VersionUpdateJobService.this).edit()
                                            .putString("send_prime_push", sendPrimePush).apply();
                                    handler.postDelayed(checkUpdateRunnable, 2000);
                                } catch (JSONException e) {
                                    jobFinished(jobParameters, false);
                                }
                            }
                        }

                        @Override
                        public void onError(Response<String> response) {
                            jobFinished(jobParameters, false);
                        }
                    });
                } else {
                    jobFinished(jobParameters, false);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Returns false only when no activity matches the intent. Other exceptions from startActivity
     * are passed on to the caller.
     */
    private static boolean tryStartActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

}
