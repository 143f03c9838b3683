package com.brinelin.imageeditlibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinelin.imageeditlibrary.editimage.fragment.BackgroundFragment;
import com.brinelin.imageeditlibrary.editimage.fragment.PlainFragment;
import com.brinelin.imageeditlibrary.editimage.view.BackgroundView;
import com.brinelin.imageeditlibrary.editimage.view.imagezoom.ImageViewTouch;
import com.brinelin.imageeditlibrary.editimage.view.imagezoom.ImageViewTouchBase;

/**
 * The editor screen. It opens the image file named by the intent extra FILE_PATH and shows the
 * background tool. The bottom pager holds the menu (page 0) and the tool (page 1); the editor
 * turns its pages, the user does not swipe them. Back leaves the tool (its reset()), apply keeps
 * the tool's result.
 */
public class BaseCommonActivity extends AppCompatActivity {
    public static final String FILE_PATH = "file_path";
    /** The mode that BackgroundFragment.prepareActivityImage() sets. */
    public static final int MODE_BACKGROUND = 12;

    public int mode;
    public Bitmap mainBitmap;
    public ImageViewTouch mainImage;
    /** Shows the picture as it was while the compare button is held. */
    public ImageViewTouch previewImage;
    public BackgroundView backgroundView;
    public View bannerView;
    public TextView titleText;
    public View applyButton;
    public View compareButton;
    public ViewPager bottomPager;
    private BackgroundFragment backgroundFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_edit);
        bannerView = findViewById(R.id.banner);
        titleText = findViewById(R.id.title_text);
        applyButton = findViewById(R.id.apply_button);
        compareButton = findViewById(R.id.compare_button);
        mainImage = findViewById(R.id.main_image);
        backgroundView = findViewById(R.id.background_view);
        previewImage = findViewById(R.id.preview_image);
        bottomPager = findViewById(R.id.bottom_pager);
        backgroundFragment = BackgroundFragment.createInstance();
        bottomPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new MenuFragment() : backgroundFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        bottomPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundFragment.applyBackground();
            }
        });
        compareButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    previewImage.setVisibility(View.VISIBLE);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    previewImage.setVisibility(View.GONE);
                }
                return true;
            }
        });
        changeMainBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra(FILE_PATH)));
        // The pager makes its fragments in its first layout; the tool opens after it.
        bottomPager.post(new Runnable() {
            @Override
            public void run() {
                showBackground();
            }
        });
    }

    /** Turns to the background tool, which takes the main bitmap as its original. */
    void showBackground() {
        bottomPager.setCurrentItem(1);
        bannerView.setVisibility(View.VISIBLE);
        titleText.setText(R.string.edit_background);
        backgroundFragment.prepareActivityImage();
    }

    /** Makes bitmap the picture being edited and shows it whole. */
    public void changeMainBitmap(Bitmap bitmap) {
        mainBitmap = bitmap;
        mainImage.setImageBitmap(bitmap);
        mainImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
    }

    @Override
    public void onBackPressed() {
        if (mode == MODE_BACKGROUND) {
            backgroundFragment.reset();
        } else {
            super.onBackPressed();
        }
    }

    /** Page 0 of the bottom pager: the tools, so far the one background button. */
    public static class MenuFragment extends PlainFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_edit_image_menu, container, false);
            view.findViewById(R.id.menu_background).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseCommonActivity) getActivity()).showBackground();
                }
            });
            return view;
        }
    }
}
