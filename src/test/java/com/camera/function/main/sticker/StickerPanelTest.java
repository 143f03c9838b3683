/*
 * Robolectric tests that drive the camera screen's sticker panel against a local content server.
 * Each test gets a fresh temporary folder, and the server serves files from it. Setup puts the
 * server's URL in the "content.server" system property, resets the static AppConfig flags and
 * opens the panel. The serve helper writes a small zip at a server path so the next download finds
 * it, and holder and tap scroll a list so its row exists before clicking it. awaitTrue polls while
 * background downloads run, idling the main looper between checks so their posted callbacks reach
 * the views and preferences.
 */
package com.camera.function.main.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.camera.function.main.loading.RotateLoading;
import com.camera.function.main.sticker.data.EffectDirectory;
import com.camera.function.main.ui.CameraPreviewActivity;
import com.camera.function.main.ui.StickerTabAdapter;
import com.camera.function.main.util.AppConfig;
import com.camera.s9.camera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.ContentServer;

/** The sticker panel of the camera screen, downloading from a content server started per test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-mdpi")
public class StickerPanelTest {
    /**
     * TemporaryFolder gives each test its own content folder and deletes it afterwards, so a zip
     * served in one test never answers a download in another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Root the server serves from; serve resolves each path against it, so a server path such as
     * usServerUrls[2] maps to a file under this folder.
     */
    private File content;
    private ContentServer server;
    private ActivityController<CameraPreviewActivity> screen;
    private CameraPreviewActivity activity;
    private StickerAdapter stickers;
    private StickerTabAdapter tabAdapter;
    private SharedPreferences prefs;

    @Before
    public void openPanel() throws Exception {
        content = tmp.newFolder("content");
        // The property is set before the activity is built, so anything that reads it during setup
        // already sees this test's server.
        server = ContentServer.start(content, 0);
        System.setProperty("content.server", server.url());
        // AppConfig fields are static and outlive a test in the same JVM; a failed download sets
        // serverBusy to true (see the failure test), so both are reset here.
        AppConfig.serverBusy = false;
        AppConfig.redPointCount = 0;
        screen = Robolectric.buildActivity(CameraPreviewActivity.class).setup();
        activity = screen.get();
        stickers = activity.stickerAdapter;
        tabAdapter = activity.stickerTabAdapter;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        activity.findViewById(R.id.sticker_button).performClick();
        // Idling runs the work the click posted, so the panel and its lists are laid out before
        // any test looks at a row.
        idle();
    }

    @After
    public void close() {
        // The activity goes through its full teardown before the server stops; clearing the
        // property keeps a dead URL from reaching later test classes.
        screen.pause().stop().destroy();
        server.stop();
        System.clearProperty("content.server");
    }

    @Test
    public void stickerButtonOpensThePanelWhoseTabsSwitchTheList() {
        assertTrue(activity.panelShowing);
        assertEquals(View.VISIBLE, activity.stickerPanel.getVisibility());
        assertSame(stickers, activity.stickerList.getAdapter());
        // The first tab lists 29 stickers, and tab 3 starts with its red point showing.
        assertEquals(29, stickers.getItemCount());
        assertEquals(View.VISIBLE, tab(3).findViewById(R.id.red_point).getVisibility());

        // Tapping tab 3 hides its red point and records both the cleared point and the tab index
        // in preferences.
        tap(tabs(), 3);
        assertEquals(3, tabAdapter.selectedIndex);
        assertEquals(View.GONE, tab(3).findViewById(R.id.red_point).getVisibility());
        assertTrue(prefs.getBoolean("clear_summer_red_point", false));
        assertEquals(3, prefs.getInt("sticker_tab_click_index", 0));
        assertSame(activity.onlineEffectAdapter, activity.stickerList.getAdapter());
        // Tab 7 is expected to leave the list with no adapter, while tabs 2 and 0 each switch to
        // their own adapter.
        tap(tabs(), 7);
        assertNull(activity.stickerList.getAdapter());
        tap(tabs(), 2);
        assertSame(activity.stickerAdapter2, activity.stickerList.getAdapter());
        tap(tabs(), 0);
        assertSame(stickers, activity.stickerList.getAdapter());

        // A second click on the same button closes the panel.
        activity.findViewById(R.id.sticker_button).performClick();
        assertFalse(activity.panelShowing);
        assertEquals(View.GONE, activity.stickerPanel.getVisibility());
    }

    @Test
    public void downloadingAStickerUnpacksItAndChoosesIt() throws Exception {
        // The zip sits at the US path for row 2; its single entry unpacks into the folder
        // 50109_14.
        serve(content, stickers.usServerUrls[2], "50109_14/a.png");
        View row = row(2);
        row.performClick();
        // While the download runs, the row's spinner turns, its download icon is hidden, and a
        // dialog shows a number_bar progress view.
        assertTrue(((RotateLoading) row.findViewById(R.id.progress_bar)).isStart());
        assertEquals(View.GONE, row.findViewById(R.id.download_icon).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.number_bar));

        File folder = new File(EffectDirectory.getRootPath(), "50109_14");
        // Unpacking happens off the main thread, so the test waits for both the folder and the
        // dismissed dialog.
        awaitTrue(() -> folder.isDirectory() && !dialog.isShowing());
        assertTrue(new File(folder, "a.png").isFile());
        assertEquals("downloaded", prefs.getString("50109_14", null));
        // Row zips are saved under Downloads/camera and are expected to be deleted once unpacked.
        File zip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "camera/50109_14.zip");
        assertFalse(zip.exists());
        assertEquals(2, stickers.selectedIndex);
        assertTrue(activity.stickerEnabled);
        assertEquals(folder.getPath(), activity.preview.renderer.sticker.path);
        assertTrue(prefs.getBoolean("take_sticker_photo_to_prime", false));
    }

    @Test
    public void aTapOnADownloadedStickerChoosesItWithoutADownload() {
        // Creating the folder alone makes the row count as downloaded; notifyDataSetChanged and
        // idle rebind the rows so they read the disk again.
        assertTrue(new File(EffectDirectory.getRootPath(), "50109_12").mkdirs());
        stickers.notifyDataSetChanged();
        idle();
        assertEquals(View.GONE, row(0).findViewById(R.id.download_icon).getVisibility());
        tap(activity.stickerList, 0);
        assertEquals(0, stickers.selectedIndex);
        assertEquals("50109_12", activity.preview.renderer.sticker.name);
        assertTrue(activity.stickerEnabled);
        // No dialog appeared, so no download ran.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aLockedStickerOffersPrimeWhichOpensThePrimeView() {
        // Row 0 has no folder here and is locked: the tap shows a prime offer without a
        // watch_video option and writes no download state.
        tap(activity.stickerList, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.watch_video).getVisibility());
        assertNull(prefs.getString("50109_12", null));

        dialog.findViewById(R.id.prime).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, activity.primeView.getVisibility());
        activity.primeView.performClick();
        assertEquals(View.GONE, activity.primeView.getVisibility());
    }

    @Test
    public void withoutANetworkTapsOnlySayNoNetwork() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info means no connection; both a row tap and a tab tap must end in
        // the toast alone.
        shadowOf(manager).setActiveNetworkInfo(null);
        tap(activity.stickerList, 2);
        assertEquals("No network", ShadowToast.getTextOfLatestToast());
        // Reset so the second assertion checks a toast raised by the tab tap rather than the one
        // left over from the row tap.
        ShadowToast.reset();
        tap(tabs(), 8);
        assertEquals("No network", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(prefs.getString("50109_14", null));
        assertNull(prefs.getString("emojis", null));
    }

    /** Nothing is on the US server: the row comes back, and the next tap takes the other server. */
    @Test
    public void aFailedDownloadResetsTheRowAndSwitchesServer() throws Exception {
        // Nothing is served at the US path, so the download fails.
        tap(activity.stickerList, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        awaitTrue(() -> !dialog.isShowing());
        idle();
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.download_icon).getVisibility());
        assertFalse(((RotateLoading) row(2).findViewById(R.id.progress_bar)).isStart());
        assertNull(prefs.getString("50109_14", null));
        // After the failure the adapter's serverUrls is the CN array itself, and serverBusy stays
        // set until a download succeeds.
        assertSame(stickers.cnServerUrls, stickers.serverUrls);
        assertTrue(AppConfig.serverBusy);

        // The zip now sits at the CN path, so the retry can succeed only if it took the CN server.
        serve(content, stickers.cnServerUrls[2], "50109_14/a.png");
        tap(activity.stickerList, 2);
        awaitTrue(() -> new File(EffectDirectory.getRootPath(), "50109_14").isDirectory());
        assertFalse(AppConfig.serverBusy);
    }

    /** Emojis unpack into their folder and become the tab; a zip reaching outside that folder is refused. */
    @Test
    public void theEmojisAndOtherTabsDownloadWhole() throws Exception {
        // A one-element array lets the anonymous receiver hand back the "path" extra of the
        // show_online_sticker broadcast.
        final String[] shown = new String[1];
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown[0] = intent.getStringExtra("path");
            }
        }, new IntentFilter("show_online_sticker"));
        // The emoji zip holds e1/a.png, so it unpacks to emojis/e1, which is the single sticker
        // the tab later lists.
        serve(content, tabAdapter.usUrls[8], "emojis/e1/a.png");
        View emojiTab = tab(8);
        emojiTab.performClick();
        assertTrue(((RotateLoading) emojiTab.findViewById(R.id.progress_bar)).isStart());
        File emojis = new File(EffectDirectory.getRootPath(), "emojis");
        // The test waits for both the folder and the broadcast, since either can arrive first.
        awaitTrue(() -> emojis.isDirectory() && shown[0] != null);
        assertEquals(emojis.getAbsolutePath(), shown[0]);
        assertEquals(8, tabAdapter.selectedIndex);
        idle();
        assertEquals("downloaded", prefs.getString("emojis", null));
        // Tab zips are saved under Downloads/scamera, unlike row zips, which go under
        // Downloads/camera.
        File zips = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "scamera");
        assertFalse(new File(zips, "emojis.zip").exists());
        // The unpacked tab lists its stickers, now and when it is tapped again; a tap chooses one.
        assertSame(activity.folderStickerAdapter, activity.stickerList.getAdapter());
        tap(tabs(), 0);
        tap(tabs(), 8);
        assertSame(activity.folderStickerAdapter, activity.stickerList.getAdapter());
        assertEquals(1, activity.folderStickerAdapter.getItemCount());
        tap(activity.stickerList, 0);
        assertEquals(new File(emojis, "e1").getPath(), activity.preview.renderer.sticker.path);
        assertTrue(activity.stickerEnabled);

        // The entry "../outside.png" would resolve to the parent of the root path; the whole zip
        // must be refused, leaving no folder, no escaped file, no preference and the selection
        // still on tab 8.
        serve(content, tabAdapter.usUrls[9], "other/a.png", "../outside.png");
        tap(tabs(), 9);
        Dialog dialog = ShadowDialog.getLatestDialog();
        awaitTrue(() -> !dialog.isShowing());
        assertFalse(new File(EffectDirectory.getRootPath(), "other").exists());
        assertFalse(new File(new File(EffectDirectory.getRootPath()).getParentFile(), "outside.png").exists());
        assertNull(prefs.getString("other", null));
        assertEquals(8, tabAdapter.selectedIndex);
    }

    /** The online list shows AppConfig's items with their thumbnails; item 0 is free, downloads and stays. */
    @Test
    public void theOnlineTabListsItsDataAndDownloadsAnItem() throws Exception {
        // A red point count of 1 is expected to mark item 0 of the online list.
        AppConfig.redPointCount = 1;
        // A real PNG is needed as the thumbnail so Glide can decode it; the zip for item new_1
        // goes at the content root.
        Files.copy(new File("src/main/res/drawable/ic_smile.png").toPath(), new File(content, "new_1.png").toPath());
        serve(content, "new_1.zip", "new_1/x.png");
        tap(tabs(), 2);
        assertEquals(35, activity.stickerAdapter2.getItemCount());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.red_point).getVisibility());
        ImageView thumb = (ImageView) row(0).findViewById(R.id.effect_thumb_image);
        // Glide loads the thumbnail asynchronously, so the test polls until the drawable is a
        // GlideDrawable.
        awaitTrue(() -> thumb.getDrawable() instanceof GlideDrawable);
        tap(activity.stickerList, 0);
        // Online items unpack under EffectDirectory.getDirectory(), not under getRootPath() as the
        // panel's rows do.
        File folder = new File(EffectDirectory.getDirectory(), "new_1");
        awaitTrue(() -> folder.isDirectory() && activity.preview.renderer.sticker != null);
        assertEquals(folder.getPath(), activity.preview.renderer.sticker.path);
        // Downloading the item clears its red point, stored as "clear" under new_red_point_1.
        assertEquals("clear", prefs.getString("new_red_point_1", ""));
        assertEquals(0, activity.stickerAdapter2.selectedIndex);
        idle();
        assertEquals(View.GONE, row(0).findViewById(R.id.download_icon).getVisibility());
        assertEquals("downloaded", prefs.getString("new_1", null));
    }

    /** The stored state follows the disk; a stale "downloaded" is cleared, and downloads in flight are not doubled. */
    @Test
    public void downloadStatesFollowTheDisk() {
        // A "downloaded" value with no 50109_13 folder is stale: rebinding removes it and shows
        // the download icon again.
        prefs.edit().putString("50109_13", "downloaded").apply();
        stickers.notifyDataSetChanged();
        idle();
        assertNull(prefs.getString("50109_13", null));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.download_icon).getVisibility());

        // Both rows are fetched before the preferences change, so the clicks reach rows that have
        // not been rebound.
        View stale = row(1);
        View inFlight = row(2);
        prefs.edit().putString("50109_13", "downloaded").putString("50109_14", "downloading").apply();
        stickers.selectedIndex = 1;
        // Row 2 is marked as downloading, so its click must not start a second download.
        inFlight.performClick();
        // Row 1 says downloaded but has no folder, so its click drops the value and clears the
        // selection to -1 instead of choosing it.
        stale.performClick();
        assertNull(prefs.getString("50109_13", null));
        assertEquals(-1, stickers.selectedIndex);
        assertNull(ShadowDialog.getLatestDialog());

        prefs.edit().putString("emojis", "downloaded").putString("other", "downloading").apply();
        // Cancelling keeps finished tabs but removes each "downloading" mark, so an interrupted
        // tab can be downloaded again.
        tabAdapter.cancelDownloads();
        assertEquals("downloaded", prefs.getString("emojis", null));
        assertNull(prefs.getString("other", null));
    }

    private RecyclerView tabs() {
        return (RecyclerView) activity.findViewById(R.id.sticker_tabs);
    }

    private View tab(int position) {
        return holder(tabs(), position);
    }

    private View row(int position) {
        return holder(activity.stickerList, position);
    }

    /**
     * A row that has not been laid out has no view holder, so the list is scrolled to the position
     * and the looper is idled before the lookup.
     */
    static View holder(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void tap(RecyclerView list, int position) {
        // Idling after the click lets the click's posted work finish before the caller asserts.
        holder(list, position).performClick();
        idle();
    }

    /**
     * Each entry name goes into the zip as given, including names with "..", and each holds three
     * bytes. For example, serve(content, "new_1.zip", "new_1/x.png") writes content/new_1.zip with
     * one entry; parent folders are created first, for nested server paths.
     */
    static void serve(File content, String path, String... entries) throws Exception {
        File zip = new File(content, path);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(new byte[]{1, 2, 3});
            }
        }
    }

    static void idle() {
        // Runs the main-looper tasks that are due now, without waiting for any background thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tries up to 250 times with 20 ms pauses, about 5 seconds, idling between checks; the last
     * call fails the test if the condition never held.
     */
    static void awaitTrue(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.call());
    }
}
