/*
 * Exercises the frames, glasses, scenes and summer lists of the camera preview's sticker panel,
 * reached by tapping tabs 6, 4, 5 and 3. Each test opens the panel and taps rows through helpers
 * shared with StickerPanelTest. download takes one item from a failed first attempt to a served
 * zip unpacked under EffectDirectory's root. The tests then check what the renderer received, face
 * tracking, selection state, the prime preference, locked items and red points.
 */
package com.camera.function.main.sticker;

import static com.camera.function.main.sticker.StickerPanelTest.awaitTrue;
import static com.camera.function.main.sticker.StickerPanelTest.holder;
import static com.camera.function.main.sticker.StickerPanelTest.idle;
import static com.camera.function.main.sticker.StickerPanelTest.serve;
import static com.camera.function.main.sticker.StickerPanelTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.camera.function.main.glessential.GLRender;
import com.camera.function.main.loading.RotateLoading;
import com.camera.function.main.sticker.data.EffectDirectory;
import com.camera.function.main.ui.CameraPreviewActivity;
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

import java.io.File;
import java.nio.file.Files;

import stubserver.ContentServer;

/** The effect lists of the sticker panel's tabs 3 to 6, downloading from a content server started per test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-mdpi")
public class EffectListsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Folder the server serves: numbered PNG copies, plus any zip that serve adds.
     */
    private File content;
    private ContentServer server;
    private ActivityController<CameraPreviewActivity> screen;
    private CameraPreviewActivity activity;
    /**
     * The preview's renderer; its frame, effect and faceDetector fields show what a choice
     * applied.
     */
    private GLRender renderer;
    private SharedPreferences prefs;

    @Before
    public void openPanel() throws Exception {
        content = tmp.newFolder("content");
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/ic_smile.png").toPath());
        // Twenty-one numbered copies of one PNG, as many as the longest list, summer, has items.
        for (int i = 1; i <= 21; i++) {
            Files.write(new File(content, i + ".png").toPath(), png);
        }
        server = ContentServer.start(content, 0);
        // Points content requests at this test server; close clears it.
        System.setProperty("content.server", server.url());
        // Static state carries over between tests, and download expects it to be true after a
        // failed download and false after a successful one.
        AppConfig.serverBusy = false;
        screen = Robolectric.buildActivity(CameraPreviewActivity.class).setup();
        activity = screen.get();
        renderer = activity.preview.renderer;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Opens the sticker panel; idle lets it finish setting up.
        activity.findViewById(R.id.sticker_button).performClick();
        idle();
    }

    @After
    public void close() {
        screen.pause().stop().destroy();
        server.stop();
        System.clearProperty("content.server");
    }

    @Test
    public void framesTabDownloadsAFrameForTheRenderer() throws Exception {
        // Frames row 1 holds frame_2, fetched as us/frame_2.zip; the other lists use effect_ zips.
        File frame = download(6, 1, "us/frame_2.zip", "frame_2");
        assertSame(activity.effectAdapter, activity.stickerList.getAdapter());
        assertEquals(16, activity.effectAdapter.getItemCount());
        assertEquals(frame.getPath(), renderer.frame.path);
        // Frames keep the selection in selectedIndex, scenes in selectedPosition.
        assertEquals(1, activity.effectAdapter.selectedIndex);
        assertTrue(activity.isFrameEnabled());
        assertFalse(activity.isEffectEnabled());
        // Choosing this downloaded frame sets the prime photo flag.
        assertTrue(prefs.getBoolean("take_sticker_photo_to_prime", false));
    }

    @Test
    public void glassesTabDownloadsGlassesThatFollowTheFace() throws Exception {
        // Glasses row 2 holds glasses_3: on this list row n holds item n+1.
        File glasses = download(4, 2, "us/effect_3.zip", "glasses_3");
        assertSame(activity.effectAdapter2, activity.stickerList.getAdapter());
        assertEquals(glasses.getPath(), renderer.effect.path);
        assertTrue(activity.isEffectEnabled());
        assertFalse(activity.isFrameEnabled());
        // Glasses start face tracking.
        assertNotNull(renderer.faceDetector);

        // Taking the effect off (the scenes' first tile) stops the face tracking.
        tap(tabs(), 5);
        tap(activity.stickerList, 0);
        assertNull(renderer.faceDetector);
    }

    /** Scenes start with a tile that takes the scene off; a scene does not start face tracking. */
    @Test
    public void scenesTabDownloadsASceneAndItsFirstTileTakesItOff() throws Exception {
        // Row 0 on the scenes list is the off tile, so row 1 holds scenes_1, unlike the other
        // lists.
        File scene = download(5, 1, "us/effect_1.zip", "scenes_1");
        // 14 tiles: 13 scenes plus the off tile.
        assertEquals(14, activity.effectAdapter3.getItemCount());
        assertEquals(scene.getPath(), renderer.effect.path);
        assertEquals(1, activity.effectAdapter3.selectedPosition);
        assertNull(renderer.faceDetector);

        // The off tile clears the effect and resets both the selection and the prime flag.
        tap(activity.stickerList, 0);
        assertNull(renderer.effect);
        assertFalse(activity.isEffectEnabled());
        assertEquals(0, activity.effectAdapter3.selectedPosition);
        assertFalse(prefs.getBoolean("take_sticker_photo_to_prime", true));
    }

    /** A summer sticker follows the face, also after the camera is opened again. */
    @Test
    public void summerTabDownloadsASummerSticker() throws Exception {
        // Summer row 1 holds summer_2; the list has 21 entries.
        File summer = download(3, 1, "us/effect_2.zip", "summer_2");
        assertEquals(21, activity.onlineEffectAdapter.getItemCount());
        assertEquals(summer.getPath(), renderer.effect.path);
        assertTrue(activity.faceEffectEnabled);
        screen.pause().resume();
        // After pause and resume the face detector must be in place again.
        assertNotNull(renderer.faceDetector);
    }

    @Test
    public void aDownloadedItemIsChosenWithoutADownload() {
        // Pairs of tab and row, each pointing at the first item of its list; scenes use row 1
        // because row 0 is the off tile.
        int[][] rows = {{6, 0}, {4, 0}, {5, 1}, {3, 0}};
        String[] folders = {"frame_1", "glasses_1", "scenes_1", "summer_1"};
        for (int i = 0; i < rows.length; i++) {
            // A folder under the effect root counts as downloaded: the row hides its download
            // icon, and a tap applies the item with no dialog.
            assertTrue(new File(EffectDirectory.getRootPath(), folders[i]).mkdirs());
            tap(tabs(), rows[i][0]);
            assertEquals(View.GONE, row(rows[i][1]).findViewById(R.id.download_icon).getVisibility());
            tap(activity.stickerList, rows[i][1]);
            // The first pair is the frame; the others replace the renderer's effect.
            assertEquals(folders[i], (i == 0 ? renderer.frame : renderer.effect).name);
        }
        assertNull(ShadowDialog.getLatestDialog());
        // A frame and an effect can be on together, and unlike frame_2 in the frames test, none of
        // these first items sets the prime flag.
        assertTrue(activity.isFrameEnabled() && activity.isEffectEnabled());
        assertFalse(prefs.getBoolean("take_sticker_photo_to_prime", true));
    }

    /**
     * Each list's newest items carry a red point (frames and glasses past 15, scenes past 12,
     * summer past 20); a locked one offers prime until its unlock key, by position, is set.
     */
    @Test
    public void lockedItemsOfferPrimeUntilUnlockedAndNewOnesShowARedPoint() {
        // Each entry holds the tab, the row of the newest item, that item's number and the name
        // prefix; for example, frames row 15 holds frame_16, while scenes row 13 holds scenes_13
        // because of the off tile.
        Object[][] lists = {{6, 15, 16, "frame_"}, {4, 15, 16, "glasses_"}, {5, 13, 13, "scenes_"}, {3, 20, 21, "summer_"}};
        for (Object[] list : lists) {
            int position = (Integer) list[1];
            String key = (String) list[3] + list[2];
            tap(tabs(), (Integer) list[0]);
            // The newest row shows a red point and the row before it does not.
            assertEquals(View.VISIBLE, row(position).findViewById(R.id.red_point).getVisibility());
            assertEquals(View.GONE, row(position - 1).findViewById(R.id.red_point).getVisibility());

            // The locked row opens the prime dialog and starts no download, so its key stays
            // unset.
            tap(activity.stickerList, position);
            Dialog prime = ShadowDialog.getLatestDialog();
            assertTrue(prime.isShowing());
            assertNull(prefs.getString(key, null));
            // The dialog's prime button closes it and reveals the prime view.
            prime.findViewById(R.id.prime).performClick();
            idle();
            assertFalse(prime.isShowing());
            assertEquals(View.VISIBLE, activity.primeView.getVisibility());
            activity.primeView.performClick();

            // The unlock key uses the row, not the item number: unlock_frame_15 unlocks frame_16.
            prefs.edit().putBoolean("unlock_" + list[3] + position, true).apply();
            row(position).performClick();
            // The click now starts a download and marks the red point cleared under the item
            // number, for example frame_red_point_16.
            assertEquals("downloading", prefs.getString(key, null));
            assertEquals("clear", prefs.getString(list[3] + "red_point_" + list[2], ""));
            // Closing the download dialog drops the downloading state, and the red point is gone.
            ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
            idle();
            assertNull(prefs.getString(key, null));
            assertEquals(View.GONE, row(position).findViewById(R.id.red_point).getVisibility());
        }
    }

    /**
     * Opens the tab and waits for the row's thumbnail from the server. A first tap fails (nothing
     * is served) and resets the row; once the zip is served, the next tap downloads and unpacks it.
     */
    private File download(int tab, int position, String zip, String folder) throws Exception {
        tap(tabs(), tab);
        ImageView thumb = (ImageView) row(position).findViewById(R.id.effect_thumb_image);
        // Waits until Glide has put the served thumbnail in the row.
        awaitTrue(() -> thumb.getDrawable() instanceof GlideDrawable);
        // No zip is served yet, so this first download fails and its dialog closes by itself.
        tap(activity.stickerList, position);
        Dialog failed = ShadowDialog.getLatestDialog();
        awaitTrue(() -> !failed.isShowing());
        // The failed row offers the download again, no state is saved, and the server is marked
        // busy.
        assertEquals(View.VISIBLE, row(position).findViewById(R.id.download_icon).getVisibility());
        assertNull(prefs.getString(folder, null));
        assertTrue(AppConfig.serverBusy);

        // From here the zip, holding folder/a.png, is served.
        serve(content, zip, folder + "/a.png");
        View row = row(position);
        row.performClick();
        // While the download runs, the row shows a spinning loader and a dialog shows a numeric
        // progress bar.
        assertTrue(((RotateLoading) row.findViewById(R.id.progress_bar)).isStart());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.number_bar));
        File dir = new File(EffectDirectory.getRootPath(), folder);
        // The download counts as done once the folder exists and the dialog has closed.
        awaitTrue(() -> dir.isDirectory() && !dialog.isShowing());
        assertTrue(new File(dir, "a.png").isFile());
        // The folder name also serves as the preference key for the download state.
        assertEquals("downloaded", prefs.getString(folder, null));
        assertFalse(AppConfig.serverBusy);
        File zips = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The zip in Downloads/camera is removed after unpacking.
        assertFalse(new File(zips, "camera/" + folder + ".zip").exists());
        return dir;
    }

    private RecyclerView tabs() {
        return (RecyclerView) activity.findViewById(R.id.sticker_tabs);
    }

    private View row(int position) {
        return holder(activity.stickerList, position);
    }
}
