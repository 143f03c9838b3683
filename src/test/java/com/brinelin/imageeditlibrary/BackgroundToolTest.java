/*
 * Robolectric tests of the editor's background tool, with native graphics so that pixels can be
 * read. openEditor builds two zips for a local ContentServer and points the content.server system
 * property at it. It then writes a 40 x 20 blue PNG and opens BaseCommonActivity on that file;
 * stopServer undoes the server and the property. Tests drive the tool with click and pick, which
 * idle the main looper after each tap, and use awaitStopped for downloads, which finish off the
 * main thread.
 */
package com.brinelin.imageeditlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brinelin.imageeditlibrary.editimage.view.BackgroundView;
import com.camera.function.main.loading.RotateLoading;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.ContentServer;

/** The background tool run from the editor, opened on a 40 x 20 blue picture made for the run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundToolTest {
    /**
     * The images in the zips are all GREEN, so a picked downloaded picture can be told apart from
     * the blue photo and from RED, the colour expected at position 2 of the colour list.
     */
    private static final int PHOTO = Color.BLUE, RED = 0xFFF44336, GREEN = Color.GREEN;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ContentServer server;
    private BaseCommonActivity activity;

    @Before
    public void openEditor() throws Exception {
        // ByTypeOne holds two images in bg_one. ByTypeFour's only image sits in a folder of
        // another name, so that set should count as missing.
        File content = tmp.newFolder("content");
        zip(new File(content, "ByTypeOne.zip"), "bg_one/a.png", "bg_one/b.png");
        zip(new File(content, "ByTypeFour.zip"), "elsewhere/a.png");
        server = ContentServer.start(content, 0);
        // Set before the activity opens, so its downloads can use the local server.
        System.setProperty("content.server", server.url());
        File photo = tmp.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(png(40, 20, PHOTO));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseCommonActivity.class)
                .putExtra(BaseCommonActivity.FILE_PATH, photo.getPath());
        activity = Robolectric.buildActivity(BaseCommonActivity.class, intent).setup().get();
        // Lets the setup work the editor posted to the main looper run before any test clicks.
        idle();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("content.server");
    }

    @Test
    public void colourTypeShowsThePhotoOnTheChosenColour() {
        click(R.id.bg_type_two);
        assertEquals(View.VISIBLE, view(R.id.bg_type_two_layout).getVisibility());
        pick(R.id.bg_type_two_list, 2);
        // The 40 x 20 photo comes out on a 320 px square: the corner holds the chosen colour and
        // the centre still holds the photo.
        Bitmap shown = activity.backgroundView.getCompoundBitmap();
        assertEquals(320, shown.getWidth());
        assertEquals(320, shown.getHeight());
        assertEquals(RED, shown.getPixel(5, 5));
        assertEquals(PHOTO, shown.getPixel(160, 160));
        assertEquals(View.VISIBLE, activity.applyButton.getVisibility());
        BackgroundView view = activity.backgroundView;
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // The preview shows the same 320 px square, the colour only inside it.
        int top = Math.round((view.rectTop + view.rectBottom) / 2) - 160;
        assertEquals(0, screen.getPixel(5, top - 2));
        assertEquals(RED, screen.getPixel(5, top + 2));
    }

    @Test
    public void applyWithoutAPictureLeavesTheEditorOpen() {
        // No file exists at this path, so the editor has no bitmap to apply a background to.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseCommonActivity.class)
                .putExtra(BaseCommonActivity.FILE_PATH, new File(tmp.getRoot(), "missing.png").getPath());
        activity = Robolectric.buildActivity(BaseCommonActivity.class, intent).setup().get();
        idle();
        chooseRed();
        activity.applyButton.performClick();
        assertNull(activity.mainBitmap);
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.mainImage.getVisibility());
    }

    @Test
    public void pictureTypeDownloadsItsSetThenShowsItsListToPickFrom() {
        RotateLoading loading = (RotateLoading) view(R.id.loading_one);
        view(R.id.bg_type_one).performClick();
        // The spinner starts and the download button hides straight away, before the zip arrives.
        assertTrue(loading.isStart());
        assertEquals(View.GONE, view(R.id.download_one).getVisibility());
        awaitStopped(loading);
        assertEquals(View.VISIBLE, view(R.id.bg_type_one_layout).getVisibility());
        // The two zipped images give three list entries.
        assertEquals(3, ((RecyclerView) view(R.id.bg_type_one_list)).getAdapter().getItemCount());
        pick(R.id.bg_type_one_list, 1);
        // Position 1 is a downloaded green image, and it fills the corner of the composite.
        assertEquals(GREEN, activity.backgroundView.getCompoundBitmap().getPixel(5, 5));
    }

    @Test
    public void backLeavesTheTypeListForTheTypes() {
        click(R.id.bg_type_two);
        click(R.id.bg_type_two_back_to_type);
        assertEquals(View.GONE, view(R.id.bg_type_two_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.bg_type_two).getVisibility());
    }

    @Test
    public void resetBringsTheOriginalBack() {
        chooseRed();
        // Back during the tool resets it: the original 40 x 20 photo returns, the preview hides
        // and the pager returns to its first page.
        activity.onBackPressed();
        assertPhoto(activity.mainBitmap);
        assertEquals(View.VISIBLE, activity.mainImage.getVisibility());
        assertEquals(View.GONE, activity.backgroundView.getVisibility());
        assertEquals(0, activity.bottomPager.getCurrentItem());
    }

    @Test
    public void applyMakesTheResultTheEditorsBitmap() {
        chooseRed();
        activity.applyButton.performClick();
        assertApplied(activity.mainBitmap);
        assertEquals(View.VISIBLE, activity.mainImage.getVisibility());
        assertEquals(0, activity.mode);
    }

    /** Only apply's own reset keeps the bitmap; a later session's reset restores its start copy. */
    @Test
    public void resetAfterApplyRestoresTheCopyOfTheAppliedPicture() {
        chooseRed();
        activity.applyButton.performClick();
        Bitmap applied = activity.mainBitmap;
        activity.findViewById(R.id.menu_background).performClick();
        idle();
        click(R.id.bg_type_two);
        activity.onBackPressed();
        assertNotSame(applied, activity.mainBitmap);
        assertApplied(activity.mainBitmap);
    }

    @Test
    public void missingSetFailsWithAToastAndOffersTheDownloadAgain() {
        // With no active network, the tool refuses before it starts its spinner. The saved network
        // info is put back afterwards for the download cases.
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        click(R.id.bg_type_three);
        assertEquals("No network", ShadowToast.getTextOfLatestToast());
        assertFalse(((RotateLoading) view(R.id.loading_three)).isStart());

        shadowOf(manager).setActiveNetworkInfo(connected);
        ShadowToast.reset();
        // Three is not on the server; four's zip lacks the set's folder.
        for (int[] ids : new int[][]{{R.id.bg_type_three, R.id.loading_three, R.id.download_three},
                {R.id.bg_type_four, R.id.loading_four, R.id.download_four}}) {
            click(ids[0]);
            awaitStopped((RotateLoading) view(ids[1]));
            // Both failures end the same way: the error toast, and the download button shown
            // again.
            assertEquals("error!", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, view(ids[2]).getVisibility());
        }
    }

    private void chooseRed() {
        click(R.id.bg_type_two);
        pick(R.id.bg_type_two_list, 2);
    }

    private void assertPhoto(Bitmap bitmap) {
        assertEquals(40, bitmap.getWidth());
        assertEquals(20, bitmap.getHeight());
        assertEquals(PHOTO, bitmap.getPixel(20, 10));
    }

    private void assertApplied(Bitmap bitmap) {
        // Only the shape is checked, since the applied size is not fixed here: square, colour at a
        // corner, photo at the centre.
        assertEquals(bitmap.getWidth(), bitmap.getHeight());
        assertEquals(RED, bitmap.getPixel(1, 1));
        assertEquals(PHOTO, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private void pick(int listId, int position) {
        ((RecyclerView) view(listId)).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static void idle() {
        // idleFor moves the looper clock on 100 ms, so posts delayed by up to that much also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void awaitStopped(RotateLoading loading) {
        // Polls at most 200 rounds, each 100 ms of looper time plus 20 ms of real sleep, so the
        // download thread can finish. The final check fails the test if the spinner is still
        // running.
        for (int i = 0; i < 200 && loading.isStart(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertFalse(loading.isStart());
    }

    private static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Each named entry becomes a 10 x 10 green PNG, and the entry path sets the folder the app
     * looks for.
     */
    private static void zip(File file, String... names) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(png(10, 10, GREEN));
            }
        }
    }
}
