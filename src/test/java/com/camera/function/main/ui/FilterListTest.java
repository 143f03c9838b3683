/*
 * Robolectric tests of the camera screen's filter list: the built-in tiles, what choosing a tile
 * changes in the renderer, shutter and preferences, filter packs installed under the app's files,
 * and prime badges. Native graphics mode makes bitmaps hold real pixels, which thumbColor needs.
 * Each helper scrolls the list and idles the looper before reading a tile, so a tile's view holder
 * exists when it is read.
 */
package com.camera.function.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.camera.function.main.filter.helper.FilterType;
import com.camera.s9.camera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-mdpi")
public class FilterListTest {
    /**
     * The store tile at 0, Original at 1 and 30 prime filters; installed pack tiles follow from
     * this position onward.
     */
    private static final int BUILT_INS = 32;
    private ActivityController<CameraPreviewActivity> screen;
    private CameraPreviewActivity activity;
    private SharedPreferences prefs;

    @Before
    public void launch() {
        // isFrontCamera is static, so it is reset before each launch so one test's camera choice
        // does not carry over.
        CameraApplication.isFrontCamera = false;
        screen = Robolectric.buildActivity(CameraPreviewActivity.class).setup();
        activity = screen.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void close() {
        screen.pause().stop().destroy();
    }

    private void toggleList() {
        activity.filterButton.performClick();
        ShadowLooper.idleMainLooper();
    }

    private View tile(int position) {
        activity.filterList.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return activity.filterList.findViewHolderForAdapterPosition(position).itemView;
    }

    private int thumbColor(int position) {
        ImageView image = (ImageView) tile(position).findViewById(R.id.filter_thumb_image);
        // Thumbnails written by installPack are a single colour, so pixel (1,1) gives that colour.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1);
    }

    private TextView name(int position) {
        return (TextView) tile(position).findViewById(R.id.filter_thumb_name);
    }

    private boolean badged(int position) {
        return tile(position).findViewById(R.id.prime_icon).getVisibility() == View.VISIBLE;
    }

    private void choose(int position) {
        tile(position).findViewById(R.id.filter_root).performClick();
        ShadowLooper.idleMainLooper();
    }

    private int shutterHeight() {
        // forceLayout followed by measure(0, 0) uses unspecified specs, which gives the button's
        // own wanted height; it is 72 while a filter is applied.
        activity.takePhotoButton.forceLayout();
        activity.takePhotoButton.measure(0, 0);
        return activity.takePhotoButton.getMeasuredHeight();
    }

    /** Writes a pack under the app's files: its LUTs and thumbnails of the given colours. */
    private void installPack(String pack, int preference, int luts, int... thumbColors) throws Exception {
        File dir = new File(activity.getFilesDir(), pack);
        for (int i = 0; i < luts; i++) {
            // The lut folder is created only when luts is above 0, and the thumb folder only when
            // colours are given.
            new File(dir, "lut").mkdirs();
            new File(dir, "lut/" + i + ".png").createNewFile();
        }
        for (int i = 0; i < thumbColors.length; i++) {
            new File(dir, "thumb").mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(thumbColors[i]);
            try (FileOutputStream out = new FileOutputStream(new File(dir, "thumb/" + i + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        prefs.edit().putInt(pack, preference).apply();
    }

    @Test
    public void filterButtonOpensTheBuiltInFiltersWithTheOriginalSelected() {
        toggleList();
        assertEquals(View.VISIBLE, activity.filterList.getVisibility());
        assertTrue(activity.isPanelShowing());
        assertEquals(BUILT_INS, activity.filterAdapter.getItemCount());
        // The store tile has no visible name; the selected Original is drawn in the primary
        // colour, and the others in white.
        assertEquals(View.INVISIBLE, name(0).getVisibility());
        assertEquals("Original", name(1).getText().toString());
        assertEquals(activity.getResources().getColor(R.color.primary_color), name(1).getCurrentTextColor());
        assertEquals("Pink", name(2).getText().toString());
        assertEquals(0xFFFFFFFF, name(2).getCurrentTextColor());
        assertNotEquals(thumbColor(1), thumbColor(2));
        assertNotEquals(thumbColor(2), thumbColor(3));

        toggleList();
        assertEquals(View.GONE, activity.filterList.getVisibility());
        assertFalse(activity.isPanelShowing());
    }

    @Test
    public void choosingAFilterMovesTheSelectionToTheRendererAndTheShutter() {
        toggleList();
        int normal = shutterHeight();
        choose(3);
        assertEquals(3, activity.filterAdapter.selectedIndex);
        assertEquals(FilterType.ROCOCO, activity.preview.renderer.filterType);
        assertTrue(activity.filterApplied);
        assertTrue(prefs.getBoolean("take_filter_photo_to_prime", false));
        // An applied filter sets the prime-photo flag and changes the shutter height to 72.
        assertEquals(72, shutterHeight());

        // The store tile: the selection, the filter and the prime mark stay.
        choose(0);
        // Choosing the store tile keeps the earlier selection, filter and prime flag.
        assertEquals(3, activity.filterAdapter.selectedIndex);
        assertEquals(FilterType.ROCOCO, activity.preview.renderer.filterType);
        assertTrue(prefs.getBoolean("take_filter_photo_to_prime", false));

        choose(1);
        // Original turns the filter off, clears the flag and restores the shutter height measured
        // before.
        assertEquals(FilterType.ORIGINAL, activity.preview.renderer.filterType);
        assertFalse(activity.filterApplied);
        assertFalse(prefs.getBoolean("take_filter_photo_to_prime", true));
        assertEquals(normal, shutterHeight());
    }

    @Test
    public void installedPacksFollowTheBuiltInsInPackOrder() throws Exception {
        installPack("season", 1, 1, 0xFF0000FF);
        installPack("outside_r", 1, 2, 0xFFFF0000, 0xFF00FF00);
        installPack("life", 2, 1, 0xFF000000);
        toggleList();
        assertEquals(BUILT_INS + 3, activity.filterAdapter.getItemCount());
        assertEquals("Outside R", name(BUILT_INS).getText().toString());
        assertEquals(0xFFFF0000, thumbColor(BUILT_INS));
        assertEquals(0xFF00FF00, thumbColor(BUILT_INS + 1));
        assertEquals("Season", name(BUILT_INS + 2).getText().toString());
        assertEquals(0xFF0000FF, thumbColor(BUILT_INS + 2));

        choose(BUILT_INS + 2);
        assertEquals(FilterType.LUT_SEASON, activity.preview.renderer.filterType);
        // Season has one tile, and it points the renderer at the pack's first LUT file.
        assertEquals(new File(activity.getFilesDir(), "season/lut/0.png").getPath(), activity.preview.renderer.lutPath);
        assertTrue(activity.filterApplied);
    }

    @Test
    public void aPackWithMoreLutsThanThumbnailsFailsTheList() throws Exception {
        // Two LUTs with one thumbnail is expected to make opening the list throw a
        // RuntimeException with this message.
        installPack("portrait_b", 1, 2, 0xFFFF0000);
        try {
            toggleList();
            fail();
        } catch (RuntimeException e) {
            assertEquals("Lut filter count exception!", e.getMessage());
        }
    }

    @Test
    public void primeBadgesMarkTheListedFiltersUntilAPurchase() throws Exception {
        installPack("life", 1, 1, 0xFF000000);
        toggleList();
        for (int position = 0; position <= BUILT_INS; position++) {
            // Only built-in positions 2 to 31 carry a badge; the store tile, Original and the
            // installed pack tile at 32 do not.
            assertEquals("position " + position, position >= 2 && position < BUILT_INS, badged(position));
        }
        assertEquals(0xFFFFC107, thumbColor(0));

        // Closing and reopening the list rebinds the tiles, so they pick up the new is_prime_month
        // value.
        prefs.edit().putBoolean("is_prime_month", true).apply();
        toggleList();
        toggleList();
        assertFalse(badged(2));
        assertEquals(0xFF4CAF50, thumbColor(0));
        int normal = shutterHeight();
        // With prime on, a filter from the badged range sets no prime-photo flag and leaves the
        // shutter height unchanged.
        choose(2);
        assertFalse(prefs.getBoolean("take_filter_photo_to_prime", false));
        assertEquals(normal, shutterHeight());
    }
}
