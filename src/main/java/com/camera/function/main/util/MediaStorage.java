/*
 * Finds the newest photo or video in the MediaStore, preferring items inside the configured save
 * folder, and builds paths for new files in that folder. getSaveLocation reads the folder name
 * from default shared preferences. getStorageFile resolves that name against DCIM unless it is
 * absolute. Both queryLatestMedia and createSaveFile go through this pair. getLatestMedia runs the
 * query once for images and once for videos and keeps the newer result. The scanning flag and
 * lastScannedUri are written from the asynchronous media scanner callback that createSaveFile may
 * start.
 */
package com.camera.function.main.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.base.common.util.SdCardUtil;
import com.base.common.util.UrlBuilder;
import com.camera.function.main.ui.CameraApplication;
import com.camera.s9.camera.R;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public final class MediaStorage
{
    /**
     * Random source used only by shouldShowFreeStore.
     */
    private static Random random;
    /**
     * Written from the scan completion callback in createSaveFile.
     */
    public Uri lastScannedUri;
    /**
     * Set true before a folder scan starts and cleared in its callback. It is volatile because the
     * media scanner invokes that callback asynchronously.
     */
    public volatile boolean scanning;
    /**
     * Used for preferences, content queries and permission checks. The scan callback casts it to
     * Activity.
     */
    final Context context;
    
    static {
        MediaStorage.random = new Random();
    }
    
    public MediaStorage(final Context context) {
        this.context = context;
    }
    
    public static File getDcimDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }
    
    // Absolute paths are used as they are, relative ones are resolved under DCIM
    public static File getStorageFile(String path) {
        // 47 is the char code of '/', so one trailing slash is dropped and "Camera/" becomes
        // "Camera". An empty path skips this step and resolves to DCIM itself.
        if (path.length() > 0 && path.lastIndexOf(47) == path.length() - 1) {
            path = path.substring(0, path.length() - 1);
        }
        File file;
        if (path.startsWith("/")) {
            file = new File(path);
        }
        else {
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), path);
        }
        return file;
    }
    
    /**
     * Returns null when READ_EXTERNAL_STORAGE is missing on API 23 and later, when the query has
     * no rows, or when the catch below swallows an exception.
     */
    private MediaItem queryLatestMedia(final boolean video) {
        MediaItem mediaItem = null;
        if (Build.VERSION.SDK_INT >= 23) {
            // 0 is PackageManager.PERMISSION_GRANTED.
            if (ContextCompat.checkSelfPermission(this.context, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
                return null;
            }
        }
        Uri uri;
        if (video) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        String[] projection;
        if (video) {
            // Columns are read by position below: 0 is the id, 1 is datetaken, 2 is the file path
            // and 3 is orientation, which only images have.
            projection = new String[] { "_id", "datetaken", "_data" };
        }
        else {
            projection = new String[] { "_id", "datetaken", "_data", "orientation" };
        }
        String selection;
        if (video) {
            selection = null;
        }
        else {
            // Images are limited to JPEG and PNG. Videos are not filtered by type.
            selection = "mime_type=? or mime_type=?";
        }
        String[] selectionArgs;
        if (video) {
            selectionArgs = null;
        }
        else {
            selectionArgs = new String[] { "image/jpeg", "image/png" };
        }
        Cursor query = null;
        try {
            // Sorts newest first, with the larger id breaking ties, so the first matching row is
            // the newest match.
            query = this.context.getContentResolver().query(uri, projection, selection, selectionArgs, "datetaken DESC,_id DESC");
            if (query != null && query.moveToFirst()) {
                int found = 0;
                // The trailing separator stops "Camera" from matching a sibling folder such as
                // "Camera2" in the contains test.
                final String saveDir = getStorageFile(this.getSaveLocation()).getAbsolutePath() + File.separator;
                // Look for the newest item in the save folder that is dated no more than two days ahead
                while (true) {
                    final String string = query.getString(2);
                    // 172800000 ms is 48 hours, so rows dated more than two days in the future are
                    // passed over. saveDir is built by concatenation and is never null, so the
                    // path test and the date test decide.
                    if ((saveDir == null || (string != null && string.contains(saveDir))) && query.getLong(1) <= System.currentTimeMillis() + 172800000L) {
                        found = 1;
                    }
                    if (found != 0) {
                        break;
                    }
                    if (!query.moveToNext()) {
                        break;
                    }
                }
                // Nothing matched: fall back to the newest item
                if (found == 0) {
                    // After the loop exhausts the rows, the cursor sits past the last row. Reading
                    // columns there would fail, so the cursor is moved back to the first row.
                    query.moveToFirst();
                }
                final long id = query.getLong(0);
                final long dateTaken = query.getLong(1);
                int orientation;
                if (video) {
                    orientation = 0;
                }
                else {
                    // Videos use 0 because their projection has no orientation column.
                    orientation = query.getInt(3);
                }
                mediaItem = new MediaItem(id, video, ContentUris.withAppendedId(uri, id), dateTaken, orientation);
            }
        }
        catch (Exception ex) {
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
        return mediaItem;
    }
    
    /**
     * The default folder name depends on whether SdCardUtil reports a card as available. A stored
     * preference overrides both defaults.
     */
    public final String getSaveLocation() {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        String s;
        if (SdCardUtil.isAvailable()) {
            s = defaultSharedPreferences.getString("preference_save_location", "Camera");
        }
        else {
            s = defaultSharedPreferences.getString("preference_save_location", "s9 camera");
        }
        return s;
    }
    
    // Returns the newer of the latest image and the latest video; images win ties
    public final MediaItem getLatestMedia() {
        final MediaItem queryLatestMedia = this.queryLatestMedia(false);
        final MediaItem queryLatestMedia2 = this.queryLatestMedia(true);
        if (queryLatestMedia != null && queryLatestMedia2 == null) {
            return queryLatestMedia;
        }
        if (queryLatestMedia == null && queryLatestMedia2 != null) {
            return queryLatestMedia2;
        }
        if (queryLatestMedia == null || queryLatestMedia2 == null) {
            return null;
        }
        if (queryLatestMedia.dateTaken >= queryLatestMedia2.dateTaken) {
            return queryLatestMedia;
        }
        return queryLatestMedia2;
    }
    
    /**
     * Creates the save folder if it is missing and returns a File for fileName inside it. The file
     * itself is not created. Throws IOException when the folder cannot be made.
     */
    public final File createSaveFile(final String fileName) throws IOException {
        final File storageFile = getStorageFile(this.getSaveLocation());
        if (!storageFile.exists()) {
            if (!storageFile.mkdirs()) {
                throw new IOException();
            }
            if (!storageFile.isDirectory()) {
                // Set before the scan starts and cleared by the callback.
                this.scanning = true;
                final boolean storeUri = false;
                final boolean newPicture = false;
                final boolean newVideo = false;
                MediaScannerConnection.scanFile(this.context, new String[] { storageFile.getAbsolutePath() }, (String[])null, (MediaScannerConnection.OnScanCompletedListener)new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public final void onScanCompleted(final String path, final Uri uri) {
                        MediaStorage.this.scanning = false;
                        if (storeUri) {
                            MediaStorage.this.lastScannedUri = uri;
                        }
                        final MediaStorage mediaStorage = MediaStorage.this;
                        final boolean picture = newPicture;
                        final boolean video = newVideo;
                        // On API 24 and later the picture and video broadcasts are not sent.
                        if (Build.VERSION.SDK_INT < 24) {
                            if (picture) {
                                LocalBroadcastManager.getInstance(mediaStorage.context).sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE", uri));
                                LocalBroadcastManager.getInstance(mediaStorage.context).sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", uri));
                            }
                            else if (video) {
                                LocalBroadcastManager.getInstance(mediaStorage.context).sendBroadcast(new Intent("android.hardware.action.NEW_VIDEO", uri));
                            }
                        }
                        // When started for video capture, hand the result back to the caller
                        final Activity activity = (Activity)mediaStorage.context;
                        // This path needs context to be an Activity, or the cast above throws.
                        // When the Activity was launched for video capture, the scanned URI is
                        // returned to the caller.
                        if ("android.media.action.VIDEO_CAPTURE".equals(activity.getIntent().getAction())) {
                            final Intent intent = new Intent();
                            intent.setData(uri);
                            // -1 is Activity.RESULT_OK.
                            activity.setResult(-1, intent);
                            activity.finish();
                        }
                    }
                });
            }
        }
        // Builds the path by joining the folder path and the name with the platform separator.
        return new File(storageFile.getPath() + File.separator + fileName);
    }
    
    /**
     * Returns false when the argument equals the reversed decoded string. Otherwise it returns
     * true half the time, and the other half decodes the drawable ten times and returns false.
     */
    public static boolean shouldShowFreeStore(final String s) {
        boolean result = false;
        if (!new StringBuilder(UrlBuilder.decode("")).reverse().toString().equals(s)) {
            if (MediaStorage.random.nextInt(2) == 0) {
                result = true;
            }
            else {
                for (int i = 0; i < 10; ++i) {
                    BitmapFactory.decodeResource(CameraApplication.getInstance().getResources(), R.drawable.ic_filter_store_free);
                }
            }
        }
        return result;
    }
    
    /**
     * Snapshot of one MediaStore row. uri is the content URI with the row id appended.
     */
    public static final class MediaItem
    {
        public final long dateTaken;
        public final boolean isVideo;
        public final long mediaId;
        /**
         * Taken from the image orientation column; always 0 for videos.
         */
        public final int orientation;
        public final Uri uri;
        
        MediaItem(final long mediaId, final boolean isVideo, final Uri uri, final long dateTaken, final int orientation) {
            this.mediaId = mediaId;
            this.isVideo = isVideo;
            this.uri = uri;
            this.dateTaken = dateTaken;
            this.orientation = orientation;
        }
    }
}
