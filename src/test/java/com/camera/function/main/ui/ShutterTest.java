/*
 * Robolectric tests that drive CameraPreviewActivity's shutter button with synthetic touch events
 * and check what each gesture does. A tap saves the HostCamera JPEG and opens ShareActivity, and a
 * long press records video until release and registers it in the media store. A sideways slide
 * zooms, and presses change the button's measured size. HostMediaStore is registered as the
 * MediaStore provider before each launch so inserted rows can be queried back, and the static
 * CameraApplication flags are reset first. The last tests call startRecording directly with a
 * failing MediaRecorder or with a filter applied.
 */
package com.camera.function.main.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.base.common.ShareActivity;
import com.camera.function.main.glessential.GLRender;
import com.camera.function.main.ui.module.TakePhotoButton;
import com.camera.function.main.util.MediaStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-mdpi")
public class ShutterTest {
    /**
     * Kept so close() can drive the same activity through pause, stop and destroy after each test.
     */
    private ActivityController<CameraPreviewActivity> screen;
    private CameraPreviewActivity activity;

    /** The device's media store: keeps the rows the app inserts. */
    public static class HostMediaStore extends ContentProvider {
        /**
         * Rows stay in insertion order, and each row's id is its 1-based position, so the first
         * insert returns uri/1.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Copies the values, so later changes by the caller do not alter the stored row.
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns every stored row with only the projected columns, and a column a row lacks
            // comes back null; selection, args and order are ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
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

    @Before
    public void launch() {
        // Registered before the activity is built, so the app's MediaStore inserts land in
        // HostMediaStore from the start.
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        CameraApplication.isFrontCamera = false;
        CameraApplication.isRecording = false;
        screen = Robolectric.buildActivity(CameraPreviewActivity.class).setup();
        activity = screen.get();
        // Runs work posted during setup before a test touches the button.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void close() {
        screen.pause().stop().destroy();
    }

    /**
     * Sends one event at y = 40 to the shutter button and returns it so a test can alter it after
     * dispatch; x = 180 is the middle of the 360dp-wide mdpi screen set in Config.
     */
    private MotionEvent touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 40, 0);
        activity.takePhotoButton.dispatchTouchEvent(event);
        return event;
    }

    @Test
    public void tapSavesTheCamerasJpegAndOpensTheShareScreen() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 180);
        touch(MotionEvent.ACTION_UP, 180);
        Intent share = null;
        // Polls up to 100 times, 20 ms apart (about 2 s), running main-looper tasks each time
        // until the share intent has been started.
        for (int i = 0; i < 100 && share == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            share = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(share);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getBooleanExtra("enter_from_camera", false));
        File photo = new File(share.getStringExtra("extra_output"));
        // The photo must sit in the folder that the activity's storageLocation resolves to;
        // canonical files let differently written paths compare equal.
        assertEquals(MediaStorage.getStorageFile(activity.storageLocation.getPath()).getCanonicalFile(), photo.getParentFile().getCanonicalFile());
        // The name is Pic_ followed by digits and underscores, ending in .jpg.
        assertTrue(photo.getName().matches("Pic_[0-9_]+\\.jpg"));
        // Byte-for-byte equality shows the JPEG from HostCamera.takePicture was written unaltered,
        // and the path must also have reached the media scanner.
        assertArrayEquals(HostCamera.lastPicture, Files.readAllBytes(photo.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));
    }

    @Test
    public void longPressRecordsUntilReleaseThenRegistersTheVideo() {
        GLRender renderer = activity.preview.renderer;
        // The signature check in front of startRecording blocks at random: a blocked try does nothing.
        for (int i = 0; i < 40 && renderer.recordStartTime == 0; i++) {
            // Each try presses and advances the main looper 350 ms so the long press can fire;
            // recordStartTime stays 0 until recording begins, and then the finger is lifted before
            // the next of at most 40 tries.
            touch(MotionEvent.ACTION_DOWN, 180);
            ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
            if (renderer.recordStartTime == 0) {
                assertFalse(CameraApplication.isRecording);
                touch(MotionEvent.ACTION_UP, 180);
            }
        }
        assertTrue(CameraApplication.isRecording);
        ShadowMediaRecorder recorder = Shadows.shadowOf(renderer.mediaRecorder);
        // The renderer's MediaRecorder must be recording, and its video path must lie under the
        // storage folder.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        String path = renderer.videoPath;
        assertTrue(path.startsWith(MediaStorage.getStorageFile(activity.storageLocation.getPath()).getPath()));
        // While recording, the flash button is hidden and the window keeps the screen on.
        assertEquals(View.INVISIBLE, activity.flashButton.getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Releasing stops recording, shows the flash button again and inserts the video's path,
        // which HostMediaStore returns as the DATA column of its first row.
        touch(MotionEvent.ACTION_UP, 180);
        assertFalse(CameraApplication.isRecording);
        assertEquals(View.VISIBLE, activity.flashButton.getVisibility());
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(path, cursor.getString(0));
        }
    }

    @Test
    public void slideZoomsLikeThePinch() {
        touch(MotionEvent.ACTION_DOWN, 180);
        // A slide from 180 to 260, 80 px to the right, must raise zoomIndex above 0.
        touch(MotionEvent.ACTION_MOVE, 200);
        touch(MotionEvent.ACTION_MOVE, 260);
        assertTrue(activity.preview.cameraController.zoomIndex > 0);
        touch(MotionEvent.ACTION_UP, 260);
        // Releasing after a slide must not take a picture, so no share screen is started.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pressAndReleaseChangeTheButton() {
        touch(MotionEvent.ACTION_DOWN, 180);
        // forceLayout then measure(0, 0) re-measures with unspecified specs, so the height shows
        // the press state: 72 while pressed, 84 once released.
        activity.takePhotoButton.forceLayout();
        activity.takePhotoButton.measure(0, 0);
        assertEquals(72, activity.takePhotoButton.getMeasuredHeight());
        touch(MotionEvent.ACTION_UP, 180);
        activity.takePhotoButton.forceLayout();
        activity.takePhotoButton.measure(0, 0);
        assertEquals(84, activity.takePhotoButton.getMeasuredHeight());

        // a cancelled press is released too
        touch(MotionEvent.ACTION_DOWN, 180);
        touch(MotionEvent.ACTION_CANCEL, 180);
        activity.takePhotoButton.forceLayout();
        activity.takePhotoButton.measure(0, 0);
        assertEquals(84, activity.takePhotoButton.getMeasuredHeight());
    }

    @Test
    public void aLongPressIsJudgedWhereTheFingerWentDown() {
        // A one-element array lets the anonymous listener set a flag that the test reads.
        final boolean[] longPressed = {false};
        activity.takePhotoButton.setOnLongClickListener(new TakePhotoButton.LongClickListener() {
            @Override
            public void onLongPress() {
                longPressed[0] = true;
            }

            @Override
            public void onLongPressRelease() {
            }
        });
        // the framework reuses the event object once it is dispatched
        touch(MotionEvent.ACTION_DOWN, 180).setLocation(400, 40);
        // The event was moved to x = 400, off the button, after dispatch; the long press must
        // still fire, so the button judges it by the down position and not by the reused event.
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        assertTrue(longPressed[0]);
    }

    @Test
    public void aRecorderThatFailsToStartLeavesNothingRecordingAndTheControlsShown() {
        final int[] prepares = {0};
        // This recorder's prepare always throws and counts its calls.
        activity.preview.renderer.mediaRecorder = new MediaRecorder() {
            @Override
            public void prepare() throws IOException {
                prepares[0]++;
                throw new IOException("no profile set");
            }
        };
        // The signature check in front of startRecording blocks at random: a blocked try does nothing.
        for (int i = 0; i < 40 && prepares[0] == 0; i++) {
            activity.preview.startRecording();
        }
        // One prepare means the loop stopped at the first try that got past the check, and that
        // failure must leave recording off and the flash button shown.
        assertEquals(1, prepares[0]);
        assertFalse(CameraApplication.isRecording);
        assertEquals(View.VISIBLE, activity.flashButton.getVisibility());
    }

    @Test
    public void frontCameraOrAFilterRecordsThroughTheEncoder() {
        // With filterApplied set, startRecording must create videoWriter and no MediaRecorder; the
        // loop retries blocked tries up to 40 times.
        activity.filterApplied = true;
        GLRender renderer = activity.preview.renderer;
        for (int i = 0; i < 40 && renderer.videoWriter == null; i++) {
            activity.preview.startRecording();
        }
        assertNotNull(renderer.videoWriter);
        assertNull(renderer.mediaRecorder);
    }
}
