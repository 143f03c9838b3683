/*
 * The camera screen activity. It builds a CameraPreviewController around the GL view and wires the
 * top buttons, the shutter, the filter and sticker panels and several local broadcasts to it.
 * onResume enables orientation tracking, opens the camera and resumes GL; onPause undoes these in
 * the reverse order. Stickers, effects and filters are set as fields on the controller's renderer,
 * and stickers or face effects also start face detection, which feeds every preview frame to a
 * FaceDetector that the renderer reads. Static fields expose the current instance and the capture,
 * mode and focus-shoot state to other classes.
 */
package com.camera.function.main.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.camera.function.main.camera.CameraController;
import com.camera.function.main.constant.Rotation;
import com.camera.function.main.facedetect.FaceDetector;
import com.camera.function.main.feedback.FeedBackMoreActivity;
import com.camera.function.main.filter.helper.FilterHelper;
import com.camera.function.main.filter.helper.FilterType;
import com.camera.function.main.glessential.CameraPreviewController;
import com.camera.function.main.glessential.GLRootView;
import com.base.common.ShareActivity;
import com.camera.function.main.glessential.ToastRunnable;
import com.camera.function.main.listener.SaveCallback;
import com.camera.function.main.service.NotificationJobService;
import com.camera.function.main.service.NotificationService;
import com.camera.function.main.service.VersionUpdateJobService;
import com.camera.function.main.service.VersionUpdateService;
import com.camera.function.main.sticker.EffectAdapter;
import com.camera.function.main.sticker.EffectAdapter2;
import com.camera.function.main.sticker.EffectAdapter3;
import com.camera.function.main.sticker.FolderStickerAdapter;
import com.camera.function.main.sticker.FrameDetector;
import com.camera.function.main.sticker.OnlineEffectAdapter;
import com.camera.function.main.sticker.StickerAdapter;
import com.camera.function.main.sticker.StickerAdapter2;
import com.camera.function.main.sticker.data.EffectModel;
import com.camera.function.main.ui.module.CollageMaskView;
import com.camera.function.main.ui.module.TakePhotoButton;
import com.camera.function.main.util.AppConfig;
import com.camera.function.main.util.FormatUtil;
import com.camera.function.main.util.ImageUtils;
import com.camera.function.main.util.MediaFileUtils;
import com.camera.function.main.util.MediaStorage;
import com.camera.s9.camera.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera screen, the app's launcher: the GL preview with its overlays, the top controls and
 * the gestures that CameraPreviewController reports.
 */
public class CameraPreviewActivity extends AppCompatActivity implements CameraPreviewController.OnSwipeListener,
        FilterAdapter.OnFilterChangeListener, StickerTabAdapter.OnItemClickListener {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the activity being
     * destroyed.
     */
    private static CameraPreviewActivity instance;
    /**
     * True from the call to takePicture until the JPEG is saved or fails; it blocks a second shot
     * and pauses the focus animation.
     */
    private static boolean capturing;
    /**
     * Flipped by left and right swipes; it decides what a shutter tap does and turns focus-shoot
     * off.
     */
    private static boolean videoMode;
    /**
     * Screen rectangle of the focus-shoot icon. A tap inside it takes a photo, and only once
     * focusShootRight is above 0.
     */
    public static float focusShootLeft;
    public static float focusShootTop;
    public static float focusShootRight;
    public static float focusShootBottom;
    /** Screen height over width. */
    public static float screenAspectRatio;

    public CameraPreviewController preview;
    public File storageLocation;
    private MediaStorage mediaStorage;
    public TakePhotoButton takePhotoButton;
    public OrientationListener orientationListener;
    public boolean menuShowing;
    public boolean panelShowing;
    public boolean filterApplied;
    public boolean beautyEnabled;
    public boolean stickerEnabled;
    public boolean makeupEnabled;
    public boolean mirrorEnabled;
    public boolean frameEnabled;
    public boolean effectEnabled;
    public boolean faceDrawingDisabled;
    /**
     * At most one of the two blur modes is true; nextBlurMode steps through them.
     */
    private boolean roundBlurMode;
    private boolean lineBlurMode;
    /**
     * The ratio button steps this through three modes modulo 3, and the ratio label is derived
     * from it.
     */
    private int collageMode = CollageMaskView.FULL;
    /**
     * Null whenever detection is off; startFaceDetection creates it and shares it with the
     * renderer.
     */
    private FrameDetector faceDetector;
    /** The sticker that a rewarded video would unlock ("unlock_" + name), set by the lists' prime dialogs. */
    public static String rewardedStickerName;
    public static String rewardKey;
    public View stickerPanel;
    public RecyclerView stickerList;
    public StickerTabAdapter stickerTabAdapter;
    public StickerAdapter stickerAdapter;
    public StickerAdapter2 stickerAdapter2;
    public FolderStickerAdapter folderStickerAdapter;
    public TextView primeView;

    public TextView filterButton;
    public TextView flashButton;
    public TextView timerButton;
    public TextView ratioButton;
    public TextView settingsButton;
    public TextView galleryButton;
    public TextView switchCameraButton;
    public TextView exposureView;
    public TextView blurButton;

    /** Recording and downloads stop the sleep timer: the screen stays on until it starts again. */
    private final BroadcastReceiver sleepTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions registered in onCreate arrive here, so any action but
            // "stop_sleep_timer" is "start_sleep_timer", which lets the screen sleep again.
            if ("stop_sleep_timer".equals(intent.getAction())) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    };

    private final BroadcastReceiver exposureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the exposure-lock button; a focus tap hides it again.
            exposureView.setVisibility(View.VISIBLE);
        }
    };

    public RecyclerView filterList;
    public FilterAdapter filterAdapter;
    /** The filters the list starts with; the installed packs' LUTs follow them. */
    private final List<FilterType> initialFilters = new ArrayList<>();

    /** A filter or sticker sets whether the photo needs prime, then asks for the shutter to be redrawn. */
    private final BroadcastReceiver takePhotoStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            takePhotoButton.setImageResource(shutterImage());
        }
    };

    /** Follows the device orientation, rounded to 0, 90, 180 or 270. */
    public static final class OrientationListener extends OrientationEventListener {
        public int orientation;

        OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int degrees) {
            if (degrees != ORIENTATION_UNKNOWN) {
                // Rounds to the nearest quarter turn: 350 gives 395 / 90 = 4, and 360 % 360 = 0.
                // 44 gives 0, and 45 gives 90.
                orientation = (degrees + 45) / 90 * 90 % 360;
            }
        }
    }

    /**
     * All three getters return the same field, which is null before the first onCreate and after
     * the current activity's onDestroy.
     */
    public static CameraPreviewActivity getInstance() {
        return instance;
    }

    public static CameraPreviewActivity getActivity() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static boolean isCapturing() {
        return capturing;
    }

    public static boolean isVideoMode() {
        return videoMode;
    }

    /** The focus-shoot icon takes photos, so it is off in video mode. */
    public static boolean isFocusShootDisabled() {
        return videoMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any view or controller is built, so anything below that calls getInstance()
        // finds this activity.
        instance = this;
        setContentView(R.layout.activity_camera_preview);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // A 1080 x 2220 screen gives about 2.06, which shutterImage compares with 1.8.
        screenAspectRatio = (float) metrics.heightPixels / metrics.widthPixels;
        mediaStorage = new MediaStorage(this);
        storageLocation = new File(mediaStorage.getSaveLocation());
        orientationListener = new OrientationListener(this);
        filterButton = (TextView) findViewById(R.id.filter_button);
        flashButton = (TextView) findViewById(R.id.flash_button);
        timerButton = (TextView) findViewById(R.id.timer_button);
        ratioButton = (TextView) findViewById(R.id.ratio_button);
        settingsButton = (TextView) findViewById(R.id.settings_button);
        galleryButton = (TextView) findViewById(R.id.gallery_button);
        switchCameraButton = (TextView) findViewById(R.id.switch_camera_button);
        exposureView = (TextView) findViewById(R.id.exposure_view);
        blurButton = (TextView) findViewById(R.id.blur_button);
        takePhotoButton = (TakePhotoButton) findViewById(R.id.take_photo_button);

        // The controller wraps the layout's GL view; the listeners below are set on it.
        preview = new CameraPreviewController(this, (GLRootView) findViewById(R.id.gl_root_view));
        preview.swipeListener = this;
        preview.touchListener = new CameraPreviewController.OnTouchEventListener() {
            @Override
            public void onTouchEvent(MotionEvent event) {
                focusAt(event);
            }
        };
        // Faces the camera reports go to a receiver inside the controller.
        preview.cameraController.faceListener = new CameraPreviewController.FacesReceiver();
        // The overlays over the preview move with it, so what they draw stands where it was touched.
        preview.glRootView.offsetListener = new GLRootView.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(int offset) {
                preview.canvasView.setTranslationY(offset);
                preview.roundController.roundView.setTranslationY(offset);
                preview.lineController.lineView.setTranslationY(offset);
            }
        };

        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });
        exposureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preview.toggleAutoExposureLock();
                exposureView.setSelected(preview.autoExposureLocked);
                showHint(getString(preview.autoExposureLocked ? R.string.exposure_locked : R.string.exposure_unlocked));
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextFocusMode();
            }
        });
        ratioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the collage mode, then relabels the ratio button from the new mode.
                collageMode = (collageMode + 1) % 3;
                preview.setCollageMode(collageMode);
                updateRatioLabel();
            }
        });
        blurButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextBlurMode();
            }
        });
        setUpShutter();
        findViewById(R.id.feedback_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeedback();
            }
        });
        setUpFilters();
        // Also registers the prime-page and online-sticker receivers, which onDestroy unregisters
        // along with the three below.
        setUpStickers();
        LocalBroadcastManager.getInstance(this).registerReceiver(exposureReceiver, new IntentFilter("show_camera_exposure"));
        LocalBroadcastManager.getInstance(this).registerReceiver(takePhotoStateReceiver, new IntentFilter("update_takephoto_btn_state"));
        IntentFilter sleepTimer = new IntentFilter("start_sleep_timer");
        sleepTimer.addAction("stop_sleep_timer");
        // One receiver handles both sleep-timer actions.
        LocalBroadcastManager.getInstance(this).registerReceiver(sleepTimerReceiver, sleepTimer);
    }

    /** The photo notification and the version check run from here on, as services or jobs. */
    @Override
    protected void onStart() {
        super.onStart();
        // Android 8.0 and later limit background services, so the notification and version checks
        // are scheduled as jobs there. This runs again on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationJobService.scheduleJob(this);
            VersionUpdateJobService.scheduleUpdateJob(this);
        } else {
            NotificationService.startNotificationService(this);
            VersionUpdateService.launch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        orientationListener.enable();
        // The camera opens before GL resumes.
        openCamera();
        preview.glRootView.onResume();
    }

    @Override
    protected void onPause() {
        // Detection stops while the camera still exists, so its preview callback is cleared before
        // release.
        stopFaceDetection();
        preview.glRootView.onPause();
        preview.cameraController.release();
        orientationListener.disable();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(exposureReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sleepTimerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(takePhotoStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(primeViewReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onlineStickerReceiver);
        // A newer instance that was already created keeps its reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** The shutter: a tap takes a photo (or starts and stops a video), a long press records, a slide zooms. */
    private void setUpShutter() {
        takePhotoButton.setOnClickListener(new TakePhotoButton.ClickListener() {
            @Override
            public void onClick() {
                // In photo mode a tap takes a photo. In video mode it toggles recording by the
                // app-wide isRecording flag, which the recording-started callbacks set.
                if (!videoMode) {
                    takePhoto();
                } else if (CameraApplication.isRecording) {
                    stopRecording();
                } else {
                    preview.startRecording();
                }
            }
        });
        takePhotoButton.setOnLongClickListener(new TakePhotoButton.LongClickListener() {
            @Override
            public void onLongPress() {
                // A long press records in either mode, and releasing it stops.
                preview.startRecording();
            }

            @Override
            public void onLongPressRelease() {
                stopRecording();
            }
        });
        takePhotoButton.setScrollListener(new TakePhotoButton.ScrollListener() {
            @Override
            public void onScroll(float delta) {
                // Each slide step zooms by its delta and shows the resulting ratio to one decimal.
                preview.cameraController.zoomBy(delta);
                showHint("x " + FormatUtil.formatOneDecimal(preview.getZoomRatio()));
            }

            @Override
            public void onScrollEnd() {
                showHint("x " + FormatUtil.formatOneDecimal(preview.getZoomRatio()));
            }
        });
        takePhotoButton.setOnTouchListener(new TakePhotoButton.TouchListener() {
            @Override
            public void onPress() {
                takePhotoButton.setScale(0.9f);
                takePhotoButton.setImageResource(R.drawable.ic_take_photo_pressed);
                takePhotoButton.setRingVisible(false);
            }

            @Override
            public void onRelease() {
                takePhotoButton.setScale(1f);
                // Release restores the shutter image that matches the prime state, not a fixed
                // one.
                takePhotoButton.setImageResource(shutterImage());
                takePhotoButton.setRingVisible(true);
            }
        });
    }

    /** The prime page, asked for by the sticker dialogs: nothing is for sale here, so it only tells what prime is. */
    private final BroadcastReceiver primeViewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Tapping the prime page hides it again.
            primeView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * The sticker button opens and closes the sticker panel: the tab row, and under it the list of
     * the chosen tab. A sticker chosen in a list goes to the renderer.
     */
    private void setUpStickers() {
        stickerPanel = findViewById(R.id.sticker_panel);
        primeView = (TextView) findViewById(R.id.prime_view);
        RecyclerView tabs = (RecyclerView) findViewById(R.id.sticker_tabs);
        tabs.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        stickerTabAdapter = new StickerTabAdapter(this);
        stickerTabAdapter.setOnItemClickListener(this);
        tabs.setAdapter(stickerTabAdapter);
        StickerAdapter.OnEffectChangeListener stickerListener = new StickerAdapter.OnEffectChangeListener() {
            @Override
            public void onEffectSelected(EffectModel.EffectInfo effectInfo) {
                showSticker(effectInfo);
            }
        };
        stickerAdapter = new StickerAdapter(this);
        stickerAdapter.setOnEffectChangeListener(stickerListener);
        folderStickerAdapter = new FolderStickerAdapter(this);
        folderStickerAdapter.setOnEffectChangeListener(stickerListener);
        stickerAdapter2 = new StickerAdapter2(this);
        stickerAdapter2.setOnEffectChangeListener(new StickerAdapter2.OnEffectChangeListener() {
            @Override
            public void onEffectSelected(EffectModel.EffectInfo effectInfo) {
                showSticker(effectInfo);
            }
        });
        stickerList = (RecyclerView) findViewById(R.id.sticker_list);
        // The sticker lists show as a grid of 5 columns.
        stickerList.setLayoutManager(new GridLayoutManager(this, 5));
        stickerList.setAdapter(stickerAdapter);
        findViewById(R.id.sticker_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sticker and filter panels share panelShowing, so it holds whichever was
                // toggled last. Focus animation stays hidden while it is true.
                panelShowing = stickerPanel.getVisibility() != View.VISIBLE;
                v.setSelected(panelShowing);
                stickerPanel.setVisibility(panelShowing ? View.VISIBLE : View.GONE);
            }
        });
        primeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                primeView.setVisibility(View.GONE);
            }
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(primeViewReceiver, new IntentFilter("show_prime_view"));
        LocalBroadcastManager.getInstance(this).registerReceiver(onlineStickerReceiver, new IntentFilter("show_online_sticker"));
        setUpEffects();
    }

    /** A tab that downloads as a whole (emojis, other) has just been unpacked: its stickers are listed. */
    private final BroadcastReceiver onlineStickerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries the unpacked tab's folder as "path".
            showFolderStickers(intent.getStringExtra("path"));
        }
    };

    private void showFolderStickers(String dirPath) {
        // The folder is loaded before the list is attached, so it attaches with its rows ready.
        folderStickerAdapter.setFolder(dirPath);
        stickerList.setAdapter(folderStickerAdapter);
    }

    /**
     * A tab was chosen: tab 0 lists the downloadable stickers, tab 2 the online list with the data
     * AppConfig holds, tabs 3 to 6 the effect lists, tabs 8 and 9 the stickers in their folder.
     * Tabs 1 and 7 have no list in this build.
     */
    @Override
    public void onItemClick(int position, String dirPath) {
        if (position == 0) {
            stickerList.setAdapter(stickerAdapter);
        } else if (position == 2) {
            // The online list is refilled from AppConfig's URL lists each time its tab is chosen.
            stickerAdapter2.updateData(AppConfig.cnUrls, AppConfig.usUrls, AppConfig.cnThumbUrls, AppConfig.usThumbUrls);
            stickerList.setAdapter(stickerAdapter2);
        } else if (position >= 3 && position <= 6) {
            // Tabs 3 to 6 map to array slots 0 to 3; for example, tab 5 shows effectAdapter3,
            // whose effects are not on the face.
            stickerList.setAdapter(effectLists[position - 3]);
        } else if (dirPath != null) {
            // Any other tab with a folder lists that folder; a tab without one empties the list.
            showFolderStickers(dirPath);
        } else {
            stickerList.setAdapter(null);
        }
    }

    private void showSticker(EffectModel.EffectInfo effectInfo) {
        preview.renderer.sticker = effectInfo;
        // Detection starts at once if the camera is open. If not, openCamera starts it later
        // because this flag is set.
        stickerEnabled = true;
        startFaceDetection();
    }

    public OnlineEffectAdapter onlineEffectAdapter;
    public EffectAdapter2 effectAdapter2;
    public EffectAdapter3 effectAdapter3;
    public EffectAdapter effectAdapter;
    /** The lists of tabs 3 to 6: summer stickers, glasses, scenes and frames. */
    private RecyclerView.Adapter[] effectLists;
    /** True while the chosen effect follows the face (glasses or a summer sticker), as a sticker does. */
    public boolean faceEffectEnabled;

    /** The effect lists download the packs AppConfig names; a chosen frame or effect goes to the renderer. */
    private void setUpEffects() {
        onlineEffectAdapter = new OnlineEffectAdapter(this);
        onlineEffectAdapter.setUrls(AppConfig.cnEffectUrls, AppConfig.usEffectUrls);
        onlineEffectAdapter.setOnEffectChangeListener(new OnlineEffectAdapter.OnEffectChangeListener() {
            @Override
            public void onEffectChanged(EffectModel.EffectInfo effectInfo) {
                // The online effects and effectAdapter2 pass true and follow the face;
                // effectAdapter3 passes false.
                showEffect(effectInfo, true);
            }
        });
        effectAdapter2 = new EffectAdapter2(this);
        effectAdapter2.setEffectUrls(AppConfig.cnEffectUrls, AppConfig.usEffectUrls);
        effectAdapter2.setOnEffectChangeListener(new EffectAdapter2.OnEffectChangeListener() {
            @Override
            public void onEffectSelected(EffectModel.EffectInfo effectInfo) {
                showEffect(effectInfo, true);
            }
        });
        effectAdapter3 = new EffectAdapter3(this);
        effectAdapter3.setUrls(AppConfig.cnEffectUrls, AppConfig.usEffectUrls);
        effectAdapter3.setOnEffectChangeListener(new EffectAdapter3.OnEffectChangeListener() {
            @Override
            public void onEffectSelected(EffectModel.EffectInfo effectInfo) {
                showEffect(effectInfo, false);
            }
        });
        effectAdapter = new EffectAdapter(this);
        effectAdapter.setFrameUrls(AppConfig.cnFrameUrls, AppConfig.usFrameUrls);
        effectAdapter.setOnEffectChangeListener(new EffectAdapter.OnEffectChangeListener() {
            @Override
            public void onEffectSelected(EffectModel.EffectInfo effectInfo) {
                // A frame changes neither the effect flags nor face detection.
                preview.renderer.frame = effectInfo;
                frameEnabled = true;
            }
        });
        // The order must match tabs 3 to 6, because onItemClick indexes this array by position -
        // 3.
        effectLists = new RecyclerView.Adapter[]{onlineEffectAdapter, effectAdapter2, effectAdapter3, effectAdapter};
    }

    /** An effect replaces the renderer's effect (null, the scenes' first tile, takes it off); one on the face starts face tracking. */
    private void showEffect(EffectModel.EffectInfo effectInfo, boolean onFace) {
        preview.renderer.effect = effectInfo;
        effectEnabled = effectInfo != null;
        // A non-face effect leaves detection running while a sticker needs it. For example, a
        // scene chosen over a sticker keeps detection on, and a scene alone stops it.
        faceEffectEnabled = effectEnabled && onFace;
        if (faceEffectEnabled) {
            startFaceDetection();
        } else if (!stickerEnabled) {
            stopFaceDetection();
        }
    }

    /** The feedback screen, named by its action, with the product it is about. */
    private void openFeedback() {
        Intent feedback = new Intent("feedback.intent.openactivity");
        // setPackage confines the action to this app's own activities.
        feedback.setPackage(getPackageName());
        feedback.putExtra("product_name", FeedBackMoreActivity.productName);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            feedback.putExtra("product_version", info.versionName);
            // The version code is sent as a String.
            feedback.putExtra("product_version_code", String.valueOf(info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always there
        }
        startActivity(feedback);
    }

    /** The filter button shows and hides the filter list, which starts on the original. */
    private void setUpFilters() {
        // Every non-LUT filter in enum order; installed LUT filters are added after them by
        // reloadFilters.
        for (FilterType type : FilterType.values()) {
            if (!FilterHelper.isLutFilter(type)) {
                initialFilters.add(type);
            }
        }
        filterAdapter = new FilterAdapter(this, initialFilters);
        // indexOf gives -1 if ORIGINAL were not in the list.
        filterAdapter.setSelectedIndex(initialFilters.indexOf(FilterType.ORIGINAL));
        filterAdapter.setOnFilterChangeListener(this);
        filterList = (RecyclerView) findViewById(R.id.filter_list);
        filterList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        filterList.setAdapter(filterAdapter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each opening lists the packs installed by then.
                panelShowing = filterList.getVisibility() != View.VISIBLE;
                if (panelShowing) {
                    // Reloading on each opening picks up packs installed since the last one.
                    filterAdapter.reloadFilters();
                    filterAdapter.notifyDataSetChanged();
                }
                filterList.setVisibility(panelShowing ? View.VISIBLE : View.GONE);
                filterButton.setSelected(panelShowing);
            }
        });
    }

    /** A chosen filter becomes the renderer's; the original records without the encoder again. */
    @Override
    public void onFilterItemClicked(int position, FilterType filterType) {
        // The store tile changes nothing here.
        if (filterType == FilterType.STORE) {
            return;
        }
        preview.renderer.filterType = filterType;
        // LUT rows follow the initial filters. With 20 initial filters, row 22 asks for LUT path
        // 2, the third installed pack.
        preview.renderer.lutPath = FilterHelper.isLutFilter(filterType)
                ? filterAdapter.getLutPath(position - initialFilters.size()) : null;
        filterApplied = filterType != FilterType.ORIGINAL;
    }

    @Override
    public void onFilterSelected(int position) {
        // The adapter has already moved and repainted the selection.
    }

    /** The shutter shows a photo that needs prime while a prime filter is chosen. */
    private int shutterImage() {
        // The preference is read on every call, so the shutter follows the latest filter or
        // sticker choice.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("take_filter_photo_to_prime", false)) {
            return R.drawable.ic_take_photo_prime;
        }
        // Screens taller than 1.8 times their width get the s8 shutter image.
        return screenAspectRatio > 1.8 ? R.drawable.ic_take_photo_s8 : R.drawable.ic_take_photo;
    }

    /** Takes the camera's JPEG, saves it in the save folder, then opens the share screen on it. */
    public void takePhoto() {
        Camera camera = preview.cameraController.camera;
        if (capturing || camera == null) {
            return;
        }
        // Set before takePicture, so taps until the save ends are ignored.
        capturing = true;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The camera stops its preview after taking a picture, so it is restarted first.
                camera.startPreview();
                final File file;
                try {
                    file = mediaStorage.createSaveFile(MediaFileUtils.newPhotoFileName());
                } catch (IOException e) {
                    // Without a file the capture ends quietly, with capturing cleared.
                    capturing = false;
                    return;
                }
                ImageUtils.saveBytes(data, file.getPath(), new SaveCallback() {
                    @Override
                    public void onComplete(final Exception e) {
                        // The callback may not run on the UI thread. capturing is cleared on the
                        // UI thread after both success and failure, and only success goes on to
                        // sharing.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                capturing = false;
                                if (e == null) {
                                    photoSaved(file);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private void photoSaved(File file) {
        // Scanning adds the JPEG to the media store so the gallery lists it.
        MediaScannerConnection.scanFile(this, new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
        Intent share = new Intent(this, ShareActivity.class);
        share.putExtra("extra_output", file.getPath());
        share.putExtra("enter_from_camera", true);
        startActivity(share);
    }

    /** Ends the recording, adds the video to the gallery and brings the hidden controls back. */
    private void stopRecording() {
        // The renderer ends the recording before its videoPath is added to the gallery.
        preview.renderer.stopRecording();
        MediaFileUtils.addVideoToGallery(this, preview.renderer.videoPath);
        showRecordingControls();
        // The sleep timer starts again after recording.
        preview.startSleepTimer();
    }

    /** Brings back the controls that a camera recording hides. */
    public void showRecordingControls() {
        // Exactly these seven controls are made visible; the exposure and blur buttons are not
        // among them.
        View[] controls = {filterButton, flashButton, timerButton, ratioButton, settingsButton, galleryButton, switchCameraButton};
        for (View control : controls) {
            control.setVisibility(View.VISIBLE);
        }
    }

    private void openCamera() {
        int id = CameraController.findCamera(CameraApplication.isFrontCamera);
        if (id < 0) {
            // With no matching camera nothing is opened, and the controller state keeps its old
            // values.
            return;
        }
        CameraController controller = preview.cameraController;
        // The renderer learns the camera's side before the camera opens.
        preview.renderer.frontCamera = CameraApplication.isFrontCamera;
        controller.open(id);
        Camera.Parameters parameters = controller.camera.getParameters();
        // Without zoom support, there are no ratio values and the maximum index is 0.
        preview.zoomValues = parameters.isZoomSupported() ? parameters.getZoomRatios() : null;
        preview.maxZoomIndex = parameters.isZoomSupported() ? parameters.getMaxZoom() : 0;
        preview.autoExposureLockSupported = parameters.isAutoExposureLockSupported();
        preview.autoExposureLocked = false;
        preview.focusModes = controller.getSupportedFocusModes();
        // -1 marks no focus mode as chosen. Continuous-picture focus is tried first, and auto
        // focus only if that fails.
        preview.currentFocusIndex = -1;
        if (!preview.setFocusMode("focus_mode_continuous_picture", true, false)) {
            preview.setFocusMode("focus_mode_auto", true, false);
        }
        // Does nothing until the GL view has both ratio sides.
        updateRatioLabel();
        // The preview callback belonged to the previous camera, so detection is installed again on
        // the new one.
        if (stickerEnabled || faceEffectEnabled) {
            startFaceDetection();
        }
    }

    /**
     * A face sticker follows the face: each preview frame goes to a FaceDetector, which the
     * renderer asks for the sticker points when it draws.
     */
    public void startFaceDetection() {
        final Camera camera = preview.cameraController.camera;
        if (camera == null) {
            return;
        }
        // Created and started once; later calls only replace the preview callback.
        if (faceDetector == null) {
            faceDetector = new FaceDetector(preview.renderer);
            faceDetector.start();
            preview.renderer.faceDetector = faceDetector;
        }
        // Size, rotation and side are captured when the callback is installed. A camera switch
        // installs a new callback with the new values through openCamera.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        final Rotation rotation = Rotation.fromInt(preview.cameraController.displayOrientation);
        final boolean front = CameraApplication.isFrontCamera;
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // Read on every frame, so frames that arrive after stopFaceDetection are dropped.
                if (faceDetector != null) {
                    faceDetector.detect(size.width, size.height, rotation, front, data);
                }
            }
        });
    }

    public void stopFaceDetection() {
        if (faceDetector == null) {
            return;
        }
        // The camera may already be gone; only then is clearing its callback skipped.
        if (preview.cameraController.camera != null) {
            preview.cameraController.camera.setPreviewCallback(null);
        }
        faceDetector.stop();
        faceDetector = null;
        preview.renderer.faceDetector = null;
    }

    private void switchCamera() {
        CameraApplication.isFrontCamera = !CameraApplication.isFrontCamera;
        // The global side flag is flipped first; openCamera then chooses the camera by it.
        preview.resetState();
        if (faceDetector != null) {
            // The running detector takes the new camera's side from its next frame.
            faceDetector.reset();
        }
        openCamera();
    }

    private void nextFocusMode() {
        List<String> modes = preview.focusModes;
        if (modes == null || modes.isEmpty()) {
            return;
        }
        // Steps to the next supported mode with wraparound. From -1 it picks mode 0, and with 3
        // modes index 2 goes back to 0.
        String mode = modes.get((preview.currentFocusIndex + 1) % modes.size());
        preview.setFocusMode(mode, false, true);
        String[] values = getResources().getStringArray(R.array.focus_mode_values);
        String[] entries = getResources().getStringArray(R.array.focus_mode_entries);
        // The values and entries arrays are parallel; a mode missing from values shows no hint.
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(mode)) {
                showHint(entries[i]);
            }
        }
    }

    /** Off, then round blur, then tilt (line) blur, then off again. */
    private void nextBlurMode() {
        if (roundBlurMode) {
            roundBlurMode = false;
            preview.showRoundView(false);
            lineBlurMode = true;
            preview.showLineView(true);
        } else if (lineBlurMode) {
            lineBlurMode = false;
            preview.showLineView(false);
        } else {
            roundBlurMode = true;
            preview.showRoundView(true);
        }
        // The button stays lit while either blur mode is on.
        blurButton.setSelected(roundBlurMode || lineBlurMode);
    }

    private void updateRatioLabel() {
        GLRootView view = preview.glRootView;
        int width = view.ratioWidth;
        int height = view.ratioHeight;
        if (width > 0 && height > 0) {
            int frame = CollageMaskView.frameHeight(collageMode, width, height);
            // The label is built from the collage frame height and the preview width.
            ratioButton.setText(CameraPreviewController.formatAspectRatio(frame, width));
        }
    }

    public boolean isPanelShowing() {
        return panelShowing;
    }

    public boolean isRoundBlurMode() {
        return roundBlurMode;
    }

    public boolean isLineBlurMode() {
        return lineBlurMode;
    }

    public boolean isMirrorEnabled() {
        return mirrorEnabled;
    }

    public boolean isFrameEnabled() {
        return frameEnabled;
    }

    public boolean isEffectEnabled() {
        return effectEnabled;
    }

    public boolean isFocusAnimationHidden() {
        // Focus animation is hidden while the menu or either panel is showing.
        return menuShowing || isPanelShowing();
    }

    public boolean isFocusAnimationPaused() {
        return capturing;
    }

    public void showHint(String text) {
        // Can be called off the UI thread, since the toast is posted through runOnUiThread.
        runOnUiThread(new ToastRunnable(preview, text));
    }

    public void onGlRecordingStarted() {
        CameraApplication.isRecording = true;
    }

    public void onMediaRecordingStarted() {
        CameraApplication.isRecording = true;
    }

    /** A tap on the preview focuses and meters there. */
    private void focusAt(MotionEvent event) {
        if (preview.cameraController.camera == null) {
            return;
        }
        // A tap inside the focus-shoot icon takes a photo instead of focusing.
        if (event.getX() >= focusShootLeft && event.getX() <= focusShootRight
                && event.getY() >= focusShootTop && event.getY() <= focusShootBottom && focusShootRight > 0) {
            takePhoto();
            return;
        }
        Matrix toCamera = new Matrix();
        preview.updateTouchMatrix();
        // The inverted touch matrix maps view points into the camera's area space of -1000 to
        // 1000.
        preview.touchMatrix.invert(toCamera);
        float[] point = {event.getX(), event.getY()};
        toCamera.mapPoints(point);
        // Clamping to ±900 keeps the 200-wide square inside ±1000. A tap mapped to (950, -20)
        // gives Rect(800, -120, 1000, 80).
        int x = Math.max(-900, Math.min(900, (int) point[0]));
        int y = Math.max(-900, Math.min(900, (int) point[1]));
        preview.cameraController.setFocusArea(new Rect(x - 100, y - 100, x + 100, y + 100));
        preview.hasFocusArea = true;
        // The view-space tap point and the start time are stored on the controller.
        preview.focusX = (int) event.getX();
        preview.focusY = (int) event.getY();
        exposureView.setVisibility(View.GONE);
        preview.triggerAutoFocus();
        preview.focusStartTime = System.currentTimeMillis();
    }

    /**
     * Vertical swipes switch the camera, and horizontal swipes switch between photo and video.
     */
    @Override
    public void onSwipeUp() {
        switchCamera();
    }

    @Override
    public void onSwipeDown() {
        switchCamera();
    }

    @Override
    public void onSwipeLeft() {
        switchMode();
    }

    @Override
    public void onSwipeRight() {
        switchMode();
    }

    private void switchMode() {
        // Only the flag changes; the next shutter tap and isFocusShootDisabled follow it.
        videoMode = !videoMode;
        showHint(getString(videoMode ? R.string.mode_video : R.string.mode_photo));
    }
}
