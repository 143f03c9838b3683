/*
 * Lists the device's photos and videos in one grid, newest first. onCreate reads the image table
 * and then the video table into one shared list. It sorts the combined list by DATE_ADDED,
 * descending, and only then attaches the adapter. The adapter reads that list by position and
 * loads each file through Glide as a centre-cropped thumbnail.
 */
package com.image.singleselector;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.camera.s9.camera.R;
import com.image.singleselector.entry.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The device's photos and videos, newest first: the screen the "New photos of today" notification
 * opens. It reads the media store as the notification services do.
 */
public class ImageProductionActivity extends AppCompatActivity {
    private static final String[] IMAGE_COLUMNS = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media._ID};
    private static final String[] VIDEO_COLUMNS = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media._ID, MediaStore.Video.Media.DURATION};

    /**
     * Filled in onCreate before the adapter is set; the adapter reads this list directly.
     */
    private final List<Image> imageList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_production);
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_COLUMNS);
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_COLUMNS);
        // Each query sorts only its own table, so the merged list needs this sort. Comparing
        // second to first puts larger DATE_ADDED values first, so 300 comes before 100.
        Collections.sort(imageList, new Comparator<Image>() {
            @Override
            public int compare(Image first, Image second) {
                return Long.compare(second.time, first.time);
            }
        });
        GridView imageGrid = (GridView) findViewById(R.id.image_grid);
        imageGrid.setAdapter(new ImageAdapter());
    }

    /** Adds the rows of one media table; without the storage permission it adds none. */
    private void addMedia(Uri table, String[] columns) {
        try {
            // Columns are read by index, which holds for both tables because both column arrays
            // start with DATA, DISPLAY_NAME and DATE_ADDED in that order.
            Cursor cursor = getContentResolver().query(table, columns, null, null, MediaStore.MediaColumns.DATE_ADDED);
            if (cursor == null) {
                return;
            }
            // The image projection has no DURATION, so getColumnIndex returns -1 there and each
            // photo gets duration 0.
            int durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
            while (cursor.moveToNext()) {
                imageList.add(new Image(cursor.getString(0), cursor.getLong(2), cursor.getString(1),
                        durationIndex < 0 ? 0 : cursor.getLong(durationIndex)));
            }
            cursor.close();
        } catch (SecurityException ignored) {
        }
    }

    private final class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public Image getItem(int position) {
            return imageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item's position serves as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when the grid offers one and inflates the item layout
            // otherwise; the cast expects that layout's root to be an ImageView.
            ImageView thumbView = (ImageView) (convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_production, parent, false));
            Glide.with(ImageProductionActivity.this).load(new File(getItem(position).path)).centerCrop().into(thumbView);
            return thumbView;
        }
    }
}
