/*
 * Runs the version service and its job against a content server that serves a version config from
 * a temporary folder, with the clock set through ServiceClock. Each check clears need_update,
 * starts the service and waits until the fetched config sets it again. It then idles three seconds
 * so the delayed check runs. The tests expect an update notification once the configured interval
 * since the first start has passed, and an update action that opens the store and falls back to
 * the web. They also expect a once-per-morning greeting, an evening offer held back by ads removal
 * or a prime month, and a job that finishes whether or not the config parses.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.base.common.util.UrlBuilder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.umeng", "com.camera.function.main.service"})
public class VersionUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    // Started by serveConfig, which each test calls first; stopServer stops it.
    private ContentServer server;

    /** Serves the version config where the services ask for it: the content server's root. */
    private void serveConfig(String version, String updateTime, String greet, String prime) throws Exception {
        // Every value is written as a JSON string, flags and numbers included, for example "3600"
        // for update_time.
        Files.write(new File(folder.getRoot(), "index.json").toPath(), String.format(
                "{\"need_update\":\"true\",\"send_greet_push\":\"%s\",\"send_prime_push\":\"%s\",\"update_time\":\"%s\",\"version\":\"%s\"}",
                greet, prime, updateTime, version).getBytes(StandardCharsets.UTF_8));
        server = ContentServer.start(folder.getRoot(), 0);
        // UrlBuilder takes the server address from this property, so the services fetch from the
        // test server's root.
        System.setProperty(UrlBuilder.SERVER_PROPERTY, server.url());
    }

    @After
    public void stopServer() {
        // Cleared so that later tests do not reach a stopped server.
        System.clearProperty(UrlBuilder.SERVER_PROPERTY);
        server.stop();
    }

    /** One start of the version check: the config is fetched, and the check runs 3 s later. */
    private void check(ServiceController<VersionUpdateService> service) throws InterruptedException {
        // Removing the key first means the wait below ends only on this start's fetch; a value
        // left by an earlier check would end it at once.
        prefs.edit().remove("need_update").apply();
        service.startCommand(0, 1);
        // The answer arrives on another thread, so this polls the main looper until the key lands.
        ServiceClock.await(() -> prefs.contains("need_update"));
        // Three seconds move the clock and run the check the service posts after the fetch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private ServiceController<VersionUpdateService> launch() {
        // launch sends the start intent, and the service is built from that intent; only create
        // runs here, so the first startCommand comes from check.
        VersionUpdateService.launch(app);
        return Robolectric.buildService(VersionUpdateService.class, shadowOf(app).getNextStartedService()).create();
    }

    private String title(int id) {
        Notification notification = notifications.getNotification(id);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void versionCheckPostsUpdateOnceIntervalHasPassed() throws Exception {
        // Version 1.5 is expected to count as newer, and update_time 3600 read as seconds puts the
        // update one hour after the 14:30 first start, at 15:30.
        serveConfig("1.5", "3600", "false", "false");
        ServiceClock.set(0, 15, 0);
        prefs.edit().putBoolean("first_start_service", false).putLong("first_start_time", ServiceClock.at(0, 14, 30)).apply();
        ServiceController<VersionUpdateService> service = launch();
        assertEquals("com_s9_camera_version", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        check(service);
        // At 15:00 only 30 minutes have passed, so nothing is posted under id 2.
        assertNull(notifications.getNotification(2));

        // the afternoon loop checks again 30 minutes later, an hour after the first start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        // At 15:30 the hour is up, and the tap intent sends the update_version action back to the
        // service itself.
        Notification update = notifications.getNotification(2);
        assertEquals("A new version was found, please upgrade>>", update.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent action = shadowOf(update.contentIntent).getSavedIntent();
        assertEquals("update_version", action.getAction());
        assertEquals(VersionUpdateService.class.getName(), action.getComponent().getClassName());
    }

    @Test
    public void updateActionOpensStorePageThenWebPage() throws Exception {
        // The config values do not matter here; only the update action is tested.
        serveConfig("1.0", "0", "false", "false");
        Intent action = new Intent(app, VersionUpdateService.class).setAction("update_version");
        ServiceController<VersionUpdateService> service = Robolectric.buildService(VersionUpdateService.class, action)
                .create().startCommand(0, 1);
        // With activity checks off, the store intent is recorded as started: a market URI aimed at
        // the store package.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.camera.s9.camera", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());

        // no store app: only a browser answers
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes unresolved intents fail, so the market intent now has no
        // receiver and only the registered browser resolves this web URL.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.camera.s9.camera"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        service.startCommand(0, 2);
        // The second start must open the same product page over https.
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void greetingFollowsConfigOncePerMorning() throws Exception {
        // With send_greet_push true and the clock at 9:30, the greeting goes out under id 3.
        serveConfig("1.0", "0", "true", "false");
        ServiceClock.set(0, 9, 30);
        ServiceController<VersionUpdateService> service = launch();
        check(service);
        assertTrue(title(3).endsWith("Good morning"));

        app.getSystemService(NotificationManager.class).cancelAll();
        // Fifteen minutes later on the same morning nothing is posted, because the sent flag is
        // still set.
        ServiceClock.set(0, 9, 45);
        check(service);
        assertNull(notifications.getNotification(3));
        // the checks go on through the morning and re-arm the greeting after it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        // Two hours on from 9:45 is 11:45, after the morning, so the flag is cleared.
        assertFalse(prefs.getBoolean("is_send_hello_notification", true));
    }

    @Test
    public void offerSkippedWhileAdsRemovedOrPrimeMonth() throws Exception {
        // send_prime_push true turns on the evening offer under id 4.
        serveConfig("1.0", "0", "false", "true");
        ServiceController<VersionUpdateService> service = launch();
        // Set after launch but before the check, so the check reads it.
        prefs.edit().putBoolean("is_remove_ad", true).apply();
        ServiceClock.set(0, 21, 30);
        check(service);
        // Compared through equals so that a missing notification also passes.
        assertFalse("50% Special Offer".equals(title(4)));

        // next evening: a check before 21:00 re-arms the offer, the one 30 minutes later decides
        prefs.edit().putBoolean("is_remove_ad", false).putBoolean("is_prime_month", true).apply();
        // 20:45 re-arms the offer; the check 30 minutes later, at 21:15, decides, and the prime
        // month blocks it.
        ServiceClock.set(1, 20, 45);
        check(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertFalse("50% Special Offer".equals(title(4)));

        prefs.edit().putBoolean("is_prime_month", false).apply();
        // On day two neither flag is set, so the 21:15 check posts the offer.
        ServiceClock.set(2, 20, 45);
        check(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertEquals("50% Special Offer", title(4));
    }

    @Test
    public void updateJobPostsUpdateAndFinishes() throws Exception {
        // Version 2.0 is expected to make the job post the update notification.
        serveConfig("2.0", "0", "false", "false");
        VersionUpdateJobService job = Robolectric.buildService(VersionUpdateJobService.class).create().get();
        assertTrue(job.onStartJob(null));
        ServiceClock.await(() -> prefs.contains("need_update"));
        // Two seconds run the job's delayed check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Notification update = notifications.getNotification(2);
        assertEquals("update_version", shadowOf(update.contentIntent).getSavedIntent().getAction());
        // The action is aimed at the job service, not at VersionUpdateService.
        assertEquals(VersionUpdateJobService.class.getName(),
                shadowOf(update.contentIntent).getSavedIntent().getComponent().getClassName());
        // jobFinished was called without asking for a reschedule.
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
    }

    @Test
    public void updateJobFinishesWhenTheConfigIsNotJson() throws Exception {
        serveConfig("2.0", "0", "false", "false");
        // Rewriting index.json after the server starts makes the job receive HTML instead of JSON;
        // it must still finish.
        Files.write(new File(folder.getRoot(), "index.json").toPath(), "<html>".getBytes(StandardCharsets.UTF_8));
        VersionUpdateJobService job = Robolectric.buildService(VersionUpdateJobService.class).create().get();
        job.onStartJob(null);
        // The wait is on job completion itself rather than on a preference.
        ServiceClock.await(() -> shadowOf(job).getIsJobFinished());
    }
}
