/*
 * Lets the user put the edited photo on a new background, chosen from three downloadable image
 * packs (types one, three and four) or a list of plain colours (type two). prepareActivityImage
 * readies the activity's views and keeps a copy of the main bitmap. A type button then does one of
 * three things: it opens that type's panel if the pack is on disk, shows a toast when offline, or
 * downloads the pack and opens the panel once the download succeeds. Opening a panel builds its
 * list on first use, loads a scaled copy of the photo into BackgroundView through
 * updateBackgroundView, and preselects an item. Picks come back through onBitmapSelected and
 * onColorSelected, which change the fill. applyBackground commits the composite image, and reset
 * tears everything down; bitmapApplied tells reset whether to keep that result or restore the
 * copy.
 */
package com.brinelin.imageeditlibrary.editimage.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.base.common.BaseConfig;
import com.base.common.helper.SpeedLinearLayoutManager;
import com.base.common.util.DownloadTimeUtil;
import com.base.common.util.SdCardUtil;
import com.brinelin.imageeditlibrary.BaseCommonActivity;
import com.brinelin.imageeditlibrary.R;
import com.brinelin.imageeditlibrary.editimage.adapter.background.BackgroundTypeFourAdapter;
import com.brinelin.imageeditlibrary.editimage.adapter.background.BackgroundTypeOneAdapter;
import com.brinelin.imageeditlibrary.editimage.adapter.background.BackgroundTypeThreeAdapter;
import com.brinelin.imageeditlibrary.editimage.adapter.background.BackgroundTypeTwoAdapter;
import com.brinelin.imageeditlibrary.editimage.utils.download.BackgroundResource;
import com.brinelin.imageeditlibrary.editimage.utils.download.DownloadCallback;
import com.brinelin.imageeditlibrary.editimage.utils.download.DownloadHelper;
import com.brinelin.imageeditlibrary.editimage.view.BackgroundView;
import com.brinelin.imageeditlibrary.editimage.view.imagezoom.ImageViewTouchBase;
import com.camera.function.main.loading.RotateLoading;

/**
 * 背景工具处理
 */
public final class BackgroundFragment extends BaseEditFragment implements View.OnClickListener, BackgroundSelectListener {

    /**
     * Spinners and download badges exist only for types one, three and four, the downloadable
     * packs. A badge is hidden once its pack is on disk or its download starts, and it reappears
     * if the download fails.
     */
    RotateLoading loadingOne, loadingThree, loadingFour;
    ImageView downloadOne, downloadThree, downloadFour;
    private View rootView;
    private BackgroundView backgroundView;
    /**
     * Mutable copy of the main bitmap taken in prepareActivityImage; reset gives it back to the
     * activity when no background was applied, which undoes the preview.
     */
    private Bitmap originalBitmap;
    /**
     * Set to true only by applyBackground; reset reads it to decide between keeping the composite
     * and restoring originalBitmap, then sets it back to false.
     */
    private boolean bitmapApplied;
    /**
     * Shared decode settings for background images, filled in onActivityCreated. RGB_565 stores 2
     * bytes per pixel instead of the 4 of ARGB_8888 and has no alpha; inSampleSize 1 decodes at
     * full size.
     */
    private BitmapFactory.Options decodeOptions;
    private ImageView typeOneButton, typeTwoButton, typeThreeButton, typeFourButton;
    /**
     * A type's panel views, list, layout manager and adapter are looked up and built only the
     * first time its panel opens, so they are null until then. reset nulls the adapters, so the
     * next opening rebuilds them.
     */
    private LinearLayout typeOneLayout, typeTwoLayout, typeThreeLayout, typeFourLayout;
    private ImageView typeOneBackButton, typeTwoBackButton, typeThreeBackButton, typeFourBackButton;
    private RecyclerView typeOneList, typeTwoList, typeThreeList, typeFourList;
    private LinearLayoutManager typeOneLayoutManager, typeTwoLayoutManager, typeThreeLayoutManager, typeFourLayoutManager;
    private BackgroundTypeOneAdapter typeOneAdapter;
    private BackgroundTypeTwoAdapter typeTwoAdapter;
    private BackgroundTypeThreeAdapter typeThreeAdapter;
    private BackgroundTypeFourAdapter typeFourAdapter;
    /**
     * currentMode records which panel the user last chose; updateListProgress uses it to find the
     * list to scroll. A type button sets it even when the click only shows a toast or starts a
     * download, and each back button returns it to MODE_NONE.
     */
    private final int MODE_NONE = 0;
    private final int MODE_TYPE_ONE = 1;
    private final int MODE_TYPE_TWO = 2;
    private final int MODE_TYPE_THREE = 3;
    private final int MODE_TYPE_FOUR = 4;
    private int currentMode = MODE_NONE;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public BackgroundFragment() {
    }

    /**
     * 获取实例
     **/
    public static BackgroundFragment createInstance() {
        final BackgroundFragment fragment = new BackgroundFragment();
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The inflated view is cached in rootView and returned again on later calls, so the views
     * found from it stay valid. With a null parent, the layout's root layout_* attributes are not
     * applied.
     */
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_edit_image_background, null);
        }

        return rootView;
    }

    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This relies on super.onActivityCreated, just above, having set activity; reading it
        // before that call would dereference null.
        backgroundView = activity.backgroundView;
        typeOneButton = rootView.findViewById(R.id.bg_type_one);
        typeTwoButton = rootView.findViewById(R.id.bg_type_two);
        typeThreeButton = rootView.findViewById(R.id.bg_type_three);
        typeFourButton = rootView.findViewById(R.id.bg_type_four);
        loadingOne = rootView.findViewById(R.id.loading_one);
        loadingThree = rootView.findViewById(R.id.loading_three);
        loadingFour = rootView.findViewById(R.id.loading_four);
        downloadOne = rootView.findViewById(R.id.download_one);
        downloadThree = rootView.findViewById(R.id.download_three);
        downloadFour = rootView.findViewById(R.id.download_four);
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = 1;
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        typeOneButton.setOnClickListener(this);
        typeTwoButton.setOnClickListener(this);
        typeThreeButton.setOnClickListener(this);
        typeFourButton.setOnClickListener(this);
        // Initialises BackgroundResource from the shared config when one exists, before the
        // download-state checks below use it.
        if (BaseConfig.get() != null) {
            BackgroundResource.init(BaseConfig.get());
        }
        if (BackgroundResource.isTypeOneDownloaded(getActivity().getApplicationContext())) {
            downloadOne.setVisibility(View.GONE);
        }
        if (BackgroundResource.isTypeThreeDownloaded(getActivity().getApplicationContext())) {
            downloadThree.setVisibility(View.GONE);
        }
        if (BackgroundResource.isTypeFourDownloaded(getActivity().getApplicationContext())) {
            downloadFour.setVisibility(View.GONE);
        }
    }

    /**
     * Types one, three and four follow the same path: open the panel if the pack is present,
     * otherwise show "No network" when offline, otherwise download. Type two opens at once. A back
     * button hides its panel and clears the adapter selection but keeps the adapter for reuse.
     */
    public void onClick(final View v) {
        if (v == typeOneButton) {
            currentMode = MODE_TYPE_ONE;
            if (BackgroundResource.isTypeOneDownloaded(getActivity().getApplicationContext())) {
                showTypeOne();
            } else if (!SdCardUtil.isNetworkAvailable(getActivity().getApplicationContext())) {
                if (getActivity() != null) {
                    try {
                        Toast.makeText(getActivity(), "No network", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            } else {
                // While the spinner runs, further taps start no second download of the same pack.
                if (!loadingOne.isStart()) {
                    // times[0] holds the start and times[1] the end. The callbacks can only
                    // capture effectively final locals, so they write into this array; for
                    // example, a start of 1000 and an end of 4500 records 3500 ms.
                    final long[] times = new long[2];
                    // Index 0 of downloadUrls and resourceNames belongs to type one; type three
                    // uses index 1 and type four uses index 2. Each pack goes into its own
                    // directory under its own zip name.
                    DownloadHelper.download(getActivity().getApplicationContext(), BackgroundResource.downloadUrls[0],
                            BackgroundResource.getTypeOneDir(getActivity().getApplicationContext()), "ByTypeOne.zip", BackgroundResource.resourceNames[0], new DownloadCallback() {
                                @Override
                                public void onStart() {
                                    times[0] = System.currentTimeMillis();
                                    loadingOne.start();
                                    downloadOne.setVisibility(View.GONE);
                                }

                                @Override
                                public void onSuccess() {
                                    times[1] = System.currentTimeMillis();
                                    // The download time is recorded only while the fragment is
                                    // still attached to an activity.
                                    if (getActivity() != null)
                                        DownloadTimeUtil.record(getActivity(), times[1] - times[0]);
                                    loadingOne.stop();
                                    // The panel opens only when isAdded() is true; otherwise the
                                    // download just finishes.
                                    if (isAdded())
                                        showTypeOne();
                                }

                                @Override
                                public void onFailure() {
                                    if (getActivity() != null) {
                                        try {
                                            Toast.makeText(getActivity(), "error!", Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                        }
                                    }
                                    loadingOne.stop();
                                    // Showing the badge again lets the user retry with another
                                    // tap.
                                    downloadOne.setVisibility(View.VISIBLE);
                                }
                            });
                }
            }
        } else if (v == typeTwoButton) {
            currentMode = MODE_TYPE_TWO;
            // Type two needs no download: its panel is built on the first tap and then reused
            // until reset nulls the adapter.
            if (typeTwoAdapter == null) {
                typeTwoLayout = rootView.findViewById(R.id.bg_type_two_layout);
                typeTwoBackButton = rootView.findViewById(R.id.bg_type_two_back_to_type);
                typeTwoList = rootView.findViewById(R.id.bg_type_two_list);
                typeTwoLayoutManager = new SpeedLinearLayoutManager(getActivity());
                typeTwoLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                typeTwoList.setLayoutManager(typeTwoLayoutManager);
                typeTwoAdapter = new BackgroundTypeTwoAdapter(getActivity(), this);
                typeTwoList.setAdapter(typeTwoAdapter);
                typeTwoBackButton.setOnClickListener(this);
            }
            // Switches the view to the type-two fill before updateBackgroundView loads the scaled
            // photo into it.
            backgroundView.setFillBitmapType("type_two");
            updateBackgroundView();
            // 默认选中第一个颜色
            typeTwoAdapter.selectedPosition = 1;
            typeTwoAdapter.notifyDataSetChanged();
            // Fires the selection callback as if the user had tapped position 1, so the preview
            // shows that colour and the apply buttons appear straight away.
            if (typeTwoAdapter.listener != null) {
                typeTwoAdapter.listener.onColorSelected(1, typeTwoAdapter.colors[1]);
            }
            typeTwoLayout.setVisibility(View.VISIBLE);
        } else if (v == typeThreeButton) {
            currentMode = MODE_TYPE_THREE;
            if (BackgroundResource.isTypeThreeDownloaded(getActivity().getApplicationContext())) {
                showTypeThree();
            } else if (!SdCardUtil.isNetworkAvailable(getActivity().getApplicationContext())) {
                if (getActivity() != null) {
                    try {
                        Toast.makeText(getActivity(), "No network", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            } else {
                if (!loadingThree.isStart()) {
                    final long[] times = new long[2];
                    DownloadHelper.download(getActivity().getApplicationContext(), BackgroundResource.downloadUrls[1],
                            BackgroundResource.getTypeThreeDir(getActivity().getApplicationContext()), "ByTypeThree.zip", BackgroundResource.resourceNames[1], new DownloadCallback() {

                                @Override
                                public void onStart() {
                                    times[0] = System.currentTimeMillis();
                                    loadingThree.start();
                                    downloadThree.setVisibility(View.GONE);
                                }

                                @Override
                                public void onSuccess() {
                                    times[1] = System.currentTimeMillis();
                                    if (getActivity() != null)
                                        DownloadTimeUtil.record(getActivity(), times[1] - times[0]);
                                    loadingThree.stop();
                                    if (isAdded())
                                        showTypeThree();
                                }

                                @Override
                                public void onFailure() {
                                    if (getActivity() != null) {
                                        try {
                                            Toast.makeText(getActivity(), "error!", Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                        }
                                    }
                                    loadingThree.stop();
                                    downloadThree.setVisibility(View.VISIBLE);
                                }
                            });
                }
            }
        } else if (v == typeFourButton) {
            currentMode = MODE_TYPE_FOUR;
            if (BackgroundResource.isTypeFourDownloaded(getActivity().getApplicationContext())) {
                showTypeFour();
            } else if (!SdCardUtil.isNetworkAvailable(getActivity().getApplicationContext())) {
                if (getActivity() != null) {
                    try {
                        Toast.makeText(getActivity(), "No network", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }
            } else {

                if (!loadingFour.isStart()) {
                    final long[] times = new long[2];
                    DownloadHelper.download(getActivity().getApplicationContext(), BackgroundResource.downloadUrls[2],
                            BackgroundResource.getTypeFourDir(getActivity().getApplicationContext()), "ByTypeFour.zip", BackgroundResource.resourceNames[2], new DownloadCallback() {
                                @Override
                                public void onStart() {
                                    times[0] = System.currentTimeMillis();
                                    loadingFour.start();
                                    downloadFour.setVisibility(View.GONE);
                                }

                                @Override
                                public void onSuccess() {
                                    times[1] = System.currentTimeMillis();
                                    if (getActivity() != null)
                                        DownloadTimeUtil.record(getActivity(), times[1] - times[0]);
                                    loadingFour.stop();
                                    if (isAdded())
                                        showTypeFour();
                                }

                                @Override
                                public void onFailure() {
                                    if (getActivity() != null) {
                                        try {
                                            Toast.makeText(getActivity(), "error!", Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                        }
                                    }
                                    loadingFour.stop();
                                    downloadFour.setVisibility(View.VISIBLE);
                                }
                            });
                }
            }
        } else if (v == typeOneBackButton) {
            // With MODE_NONE, updateListProgress scrolls nothing until another type is chosen.
            // BackgroundView keeps its current fill.
            currentMode = MODE_NONE;
            typeOneLayout.setVisibility(View.GONE);
            typeOneAdapter.resetSelection();
        } else if (v == typeTwoBackButton) {
            currentMode = MODE_NONE;
            typeTwoLayout.setVisibility(View.GONE);
            typeTwoAdapter.resetSelection();
        } else if (v == typeThreeBackButton) {
            currentMode = MODE_NONE;
            typeThreeLayout.setVisibility(View.GONE);
            typeThreeAdapter.resetSelection();
        } else if (v == typeFourBackButton) {
            currentMode = MODE_NONE;
            typeFourLayout.setVisibility(View.GONE);
            typeFourAdapter.resetSelection();
        }
    }

    /**
     * Reads the on-screen rectangle of the main image, hides the main image, copies the rectangle
     * into BackgroundView, and gives it the main bitmap scaled to that size, so one bitmap pixel
     * maps to one screen pixel. For example, a rect of 0,120,1080,930 gives a 1080x810 bitmap. If
     * the rect is null, or any step throws, the main image is shown again so the photo does not
     * vanish.
     */
    private void updateBackgroundView() {
        try {
            final RectF r = activity.mainImage.getBitmapRect();
            activity.mainImage.setVisibility(View.GONE);
            if (r != null) {
                // 将主图缩放到显示区域大小后交给背景视图
                backgroundView.bitmapRect = r;
                backgroundView.rectLeft = backgroundView.bitmapRect.left;
                backgroundView.rectTop = backgroundView.bitmapRect.top;
                backgroundView.rectRight = backgroundView.bitmapRect.right;
                backgroundView.rectBottom = backgroundView.bitmapRect.bottom;
                // Math.round turns fractional view sizes into whole pixels, so a width of 1079.6
                // becomes 1080. Filtering is on, for smoother scaling. Each call makes a new
                // scaled bitmap; reset recycles the one left in sourceBitmap.
                backgroundView.sourceBitmap = Bitmap.createScaledBitmap(activity.mainBitmap,
                        Math.round(backgroundView.bitmapRect.width()), Math.round(backgroundView.bitmapRect.height()), true);
                backgroundView.bitmapWidth = backgroundView.sourceBitmap.getWidth();
                backgroundView.bitmapHeight = backgroundView.sourceBitmap.getHeight();
                backgroundView.setVisibility(View.VISIBLE);
                backgroundView.refresh();
                // Every time a panel opens, the fill starts as plain white until an item is
                // picked.
                backgroundView.setIsFillColor(true);
                backgroundView.setFillColor(Color.WHITE);
            } else
                activity.mainImage.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            activity.mainImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from onClick when the pack is already on disk, and from the download's onSuccess
     * otherwise. The fill type is set before the photo is loaded, and the first item is selected
     * before the panel is shown. showTypeThree and showTypeFour repeat these steps with their own
     * ids and adapters.
     */
    void showTypeOne() {
        if (typeOneAdapter == null) {
            typeOneLayout = rootView.findViewById(R.id.bg_type_one_layout);
            typeOneBackButton = rootView.findViewById(R.id.bg_type_one_back_to_type);
            typeOneList = rootView.findViewById(R.id.bg_type_one_list);
            typeOneLayoutManager = new SpeedLinearLayoutManager(getActivity());
            typeOneLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            typeOneList.setLayoutManager(typeOneLayoutManager);
            typeOneAdapter = new BackgroundTypeOneAdapter(getActivity(), this);
            typeOneList.setAdapter(typeOneAdapter);
            typeOneBackButton.setOnClickListener(this);
        }
        backgroundView.setFillBitmapType("type_one");
        updateBackgroundView();
        typeOneAdapter.selectFirstItem();
        typeOneLayout.setVisibility(View.VISIBLE);
    }

    void showTypeThree() {
        if (typeThreeAdapter == null) {
            typeThreeLayout = rootView.findViewById(R.id.bg_type_three_layout);
            typeThreeBackButton = rootView.findViewById(R.id.bg_type_three_back_to_type);
            typeThreeList = rootView.findViewById(R.id.bg_type_three_list);
            typeThreeLayoutManager = new SpeedLinearLayoutManager(getActivity());
            typeThreeLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            typeThreeList.setLayoutManager(typeThreeLayoutManager);
            typeThreeAdapter = new BackgroundTypeThreeAdapter(getActivity(), this);
            typeThreeList.setAdapter(typeThreeAdapter);
            typeThreeBackButton.setOnClickListener(this);
        }
        backgroundView.setFillBitmapType("type_three");
        updateBackgroundView();
        typeThreeAdapter.selectFirstItem();
        typeThreeLayout.setVisibility(View.VISIBLE);
    }

    void showTypeFour() {
        if (typeFourAdapter == null) {
            typeFourLayout = rootView.findViewById(R.id.bg_type_four_layout);
            typeFourBackButton = rootView.findViewById(R.id.bg_type_four_back_to_type);
            typeFourList = rootView.findViewById(R.id.bg_type_four_list);
            typeFourLayoutManager = new SpeedLinearLayoutManager(getActivity());
            typeFourLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            typeFourList.setLayoutManager(typeFourLayoutManager);
            typeFourAdapter = new BackgroundTypeFourAdapter(getActivity(), this);
            typeFourList.setAdapter(typeFourAdapter);
            typeFourBackButton.setOnClickListener(this);
        }
        backgroundView.setFillBitmapType("type_four");
        updateBackgroundView();
        typeFourAdapter.selectFirstItem();
        typeFourLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Switches the activity to background mode and shows both image views fit to screen with zoom
     * turned off. It hides the preview and the apply and compare buttons, which stay hidden until
     * a non-default item is picked. Exceptions are swallowed, so a throw partway through skips the
     * remaining steps without notice.
     */
    public void prepareActivityImage() {
        try {
            if (activity != null) {
                activity.mode = BaseCommonActivity.MODE_BACKGROUND;
                activity.previewImage.setImageBitmap(activity.mainBitmap);
                activity.previewImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                activity.previewImage.setScaleEnabled(false);
                activity.previewImage.setVisibility(View.GONE);
                if (activity.mainBitmap != null)
                    originalBitmap = activity.mainBitmap.copy(activity.mainBitmap.getConfig(), true);
                activity.mainImage.setImageBitmap(activity.mainBitmap);
                activity.mainImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                activity.mainImage.setScaleEnabled(false);
                activity.applyButton.setVisibility(View.GONE);
                activity.compareButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called only after a pick at position 1 or above.
     */
    private void showPanels() {
        activity.applyButton.setVisibility(View.VISIBLE);
        activity.compareButton.setVisibility(View.VISIBLE);
    }

    /**
     * Takes the activity out of background mode and returns the bottom pager to page 0. It
     * recycles BackgroundView's bitmaps, makes the main image visible and zoomable again, hides
     * every panel, and drops the adapters so the next session rebuilds them.
     */
    public void reset() {
        activity.mode = 0;
        activity.bottomPager.setCurrentItem(0);
        activity.bannerView.setVisibility(View.GONE);
        activity.titleText.setText("");
        if (backgroundView != null) {
            // The isRecycled checks stop a bitmap from being recycled twice, and setting the
            // fields to null lets reset run again later.
            if (backgroundView.sourceBitmap != null && !backgroundView.sourceBitmap.isRecycled()) {
                backgroundView.sourceBitmap.recycle();
                backgroundView.sourceBitmap = null;
            }
            if (backgroundView.fillBitmap != null && !backgroundView.fillBitmap.isRecycled()) {
                backgroundView.fillBitmap.recycle();
                backgroundView.fillBitmap = null;
            }
            backgroundView.setVisibility(View.GONE);
        }
        // After applyBackground, the composite is already the main bitmap and is kept. Otherwise
        // originalBitmap goes back, discarding the preview.
        if (bitmapApplied) {
            activity.mainImage.setVisibility(View.VISIBLE);
            activity.mainImage.setScaleEnabled(true);
        } else {
            activity.changeMainBitmap(originalBitmap);
            activity.mainImage.setVisibility(View.VISIBLE);
            activity.mainImage.setScaleEnabled(true);
        }
        bitmapApplied = false;
        activity.previewImage.setVisibility(View.GONE);
        activity.compareButton.setVisibility(View.GONE);
        if (typeOneLayout != null)
            typeOneLayout.setVisibility(View.GONE);
        if (typeTwoLayout != null)
            typeTwoLayout.setVisibility(View.GONE);
        if (typeThreeLayout != null)
            typeThreeLayout.setVisibility(View.GONE);
        if (typeFourLayout != null)
            typeFourLayout.setVisibility(View.GONE);
        if (typeOneAdapter != null) {
            typeOneAdapter.release();
            typeOneAdapter = null;
        }
        if (typeTwoAdapter != null) {
            // The type-two adapter is not released through release(); its context, listener and
            // colours are cleared by hand here instead.
            typeTwoAdapter.resetSelection();
            typeTwoAdapter.context = null;
            typeTwoAdapter.listener = null;
            typeTwoAdapter.colors = null;
            typeTwoAdapter = null;
        }
        if (typeThreeAdapter != null) {
            typeThreeAdapter.release();
            typeThreeAdapter = null;
        }
        if (typeFourAdapter != null) {
            typeFourAdapter.release();
            typeFourAdapter = null;
        }
    }

    /**
     * bitmapApplied must be true before reset runs; otherwise reset would put originalBitmap back
     * over the composite just applied.
     */
    public void applyBackground() {
        Bitmap bgbit = backgroundView.getCompoundBitmap();
        activity.changeMainBitmap(bgbit);
        bitmapApplied = true;
        reset();
    }

    /**
     * Position 0 switches to plain white without calling refresh or showing the apply buttons. Any
     * other position scrolls the list, decodes the image file, switches to a bitmap fill,
     * refreshes the view and shows the apply buttons.
     */
    @Override
    public void onBitmapSelected(final int position, final String path) {
        if (position == 0) {
            backgroundView.setIsFillColor(true);
            backgroundView.setFillColor(Color.WHITE);
        } else {
            updateListProgress(position);
            try {
                // Decoded with the RGB_565 options from onActivityCreated().
                Bitmap bgbit = BitmapFactory.decodeFile(path, decodeOptions);
                backgroundView.setIsFillColor(false);
                backgroundView.setFillBitmap(bgbit);
                backgroundView.refresh();
                showPanels();
            } catch (Exception | OutOfMemoryError e) {
                if (getActivity() != null) {
                    try {
                        Toast.makeText(getActivity(), R.string.edit_error, Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Picks the list that belongs to currentMode. With MODE_NONE, or a list not yet built, list
     * stays null and nothing scrolls.
     */
    private void updateListProgress(final int position) {
        RecyclerView list = null;
        switch (currentMode) {
            case MODE_TYPE_ONE:
                list = typeOneList;
                break;
            case MODE_TYPE_TWO:
                list = typeTwoList;
                break;
            case MODE_TYPE_THREE:
                list = typeThreeList;
                break;
            case MODE_TYPE_FOUR:
                list = typeFourList;
                break;
        }
        if (list != null) {
            com.base.common.helper.ListScrollHelper.scrollToPosition(list, position);
        }
    }

    @Override
    public final void onColorSelected(final int position, final String color) {
        if (position == 0) {
            backgroundView.setIsFillColor(true);
            backgroundView.setFillColor(Color.WHITE);
        } else {
            updateListProgress(position);
            backgroundView.setIsFillColor(true);
            backgroundView.setFillColor(Color.parseColor("#" + color));
            backgroundView.refresh();
            showPanels();
        }
    }
}
