/*
 * Backs a RecyclerView grid of downloadable "summer" stickers. Each row shows a remote thumbnail
 * and a download or progress indicator. Users without the remove-ad or monthly prime flags also
 * see a prime badge on six fixed positions. Each sticker's state is kept in default
 * SharedPreferences under "summer_" plus its one-based number, as "downloading", "downloaded" or
 * null, and each bind recomputes it from whether the sticker's folder exists on disk. A tap
 * selects a downloaded sticker and reports it through OnEffectChangeListener, opens the
 * prime/rewarded-video dialog for items not yet unlocked, or starts an OkGo zip download shown in
 * a dialog that may hold a banner ad. Callbacks, dialog dismissal and local broadcasts then reset
 * or select rows and tell the rest of the app what happened.
 */
package com.camera.function.main.sticker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.base.common.util.AdClickCounter;
import com.base.common.util.UrlBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.camera.function.main.loading.RotateLoading;
import com.camera.function.main.sticker.data.EffectCache;
import com.camera.function.main.sticker.data.EffectDirectory;
import com.camera.function.main.sticker.data.EffectModel;
import com.camera.function.main.ui.CameraApplication;
import com.camera.function.main.ui.CameraPreviewActivity;
import com.camera.function.main.ui.seekbar.NumberProgressBar;
import com.camera.function.main.util.AppConfig;
import com.camera.s9.camera.R;
import com.image.singleselector.util.DensityUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.mix.ad.AdListener;
import com.mix.ad.AdManager;
import com.mix.ad.NativeAd;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * Item positions are zero-based, while sticker names, preference state keys and thumbnail file
 * names use number = position + 1, so position 0 is "summer_1" and loads "1.png". Badge checks,
 * unlock keys and OkGo tags use the zero-based position, so edits must keep each use on the right
 * index.
 */
public final class OnlineEffectAdapter extends RecyclerView.Adapter<OnlineEffectAdapter.ViewHolder> {
    /**
     * -1 means no row is highlighted. It is set by a tap on a downloaded sticker or by a finished
     * download, and read during binding to choose the selected background.
     */
    public int selectedPosition = -1;
    /**
     * Recreated on every showPrimeDialog call, so it only ever refers to the latest prime dialog;
     * it is public and reachable from outside the adapter.
     */
    public Dialog primeDialog;
    /**
     * May be null when the adapter is built; onBindViewHolder then falls back to the preview
     * activity instance.
     */
    Context context;
    /**
     * Root of extracted stickers. Each downloaded sticker is expected as a folder named "summer_N"
     * inside it, and that folder's existence decides the "downloaded" state.
     */
    File stickerDir;
    OnEffectChangeListener effectChangeListener;
    /**
     * Holds only the most recently opened download dialog; the download callbacks,
     * onDownloadDialogClosed and cancelDownloads dismiss whatever this field refers to when they
     * run.
     */
    Dialog downloadDialog;
    /**
     * True when the current download dialog shows a banner ad. It keeps the dialog open after a
     * finished or failed download and makes each close count toward the prime prompt.
     */
    boolean nativeAdShown = false;
    /**
     * Banner shown in the download dialog. The dismiss listener destroys and nulls it, then
     * requests a new banner.
     */
    NativeAd nativeAd;
    /**
     * Views of the most recent prime dialog, reassigned in showPrimeDialog.
     */
    ImageView closeView, logoView;
    /**
     * Null until the first prime dialog is built; showContent toggles them on the latest dialog.
     */
    public LinearLayout loadingLayout, watchVideoLayout;
    public RotateLoading loadingView;
    LinearLayout primeLayout;
    /**
     * Decides per download dialog whether the banner ad is attempted.
     */
    Random random = new Random();

    //fb
    int showInterval;

    /**
     * Receives the sticker chosen by a tap on a downloaded item or by a finished download.
     */
    public interface OnEffectChangeListener {
        public void onEffectChanged(EffectModel.EffectInfo effectInfo);
    }

    /**
     * Views are looked up once in onCreateViewHolder and stored in these fields; the constructor
     * itself binds nothing.
     */
    final class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbImage, downloadIcon, primeIcon;
        public FrameLayout rootLayout, imagePanel;
        public RotateLoading progressBar;
        public View redPoint;
        public TextView progressText;

        public ViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.online_effect_item_layout, parent, false);
        ViewHolder holder = new ViewHolder(view);
        holder.thumbImage = (ImageView) view.findViewById(R.id.effect_thumb_image);
        holder.rootLayout = (FrameLayout) view.findViewById(R.id.effect_root);
        holder.imagePanel = (FrameLayout) view.findViewById(R.id.effect_img_panel);
        holder.downloadIcon = (ImageView) view.findViewById(R.id.download_icon);
        holder.progressBar = (RotateLoading) view.findViewById(R.id.progress_bar);
        holder.progressText = (TextView) view.findViewById(R.id.download_progress);
        holder.redPoint = view.findViewById(R.id.red_point);
        holder.primeIcon = (ImageView) view.findViewById(R.id.prime_video);
        return holder;
    }

    /**
     * Download path for each zero-based position; a download for position p starts only when
     * urls.size() > p. Set through setUrls, and replaced by an AppConfig list after a download
     * error or a download slower than 30 seconds.
     */
    ArrayList<String> urls = new ArrayList<String>();
    @Override
    public final void onBindViewHolder(final ViewHolder holder, final int position) {
        if (context == null) {
            context = CameraPreviewActivity.getInstance();
        }
        // Thumbnail name is the one-based number, e.g. position 4 loads "5.png" appended to the
        // built base path, with ic_smile shown until it arrives.
        int index = position + 1;
        if (AppConfig.useCnServer) {
            Glide.with(context).load(UrlBuilder.build("") + index + ".png").diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().crossFade().placeholder(R.drawable.ic_smile).dontAnimate().thumbnail(0.2F).into(holder.thumbImage);
        } else {
            Glide.with(context).load(UrlBuilder.build("") + index + ".png").diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().crossFade().placeholder(R.drawable.ic_smile).dontAnimate().thumbnail(0.2F).into(holder.thumbImage);
        }
        final int number = position + 1;
        // Only the selected row gets the highlight; resource 0 removes any background left over
        // from a recycled holder.
        if (position == selectedPosition) {
            holder.imagePanel.setBackgroundResource(R.drawable.effect_item_selected_bg);
        } else {
            holder.imagePanel.setBackgroundResource(0);
        }

        // these positions are prime stickers unless ads are removed
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad", false)|| PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month", false)) {
            // Users with either the remove-ad or the monthly prime flag see no badges.
            holder.primeIcon.setVisibility(View.GONE);
        } else {
            // The six badged zero-based positions are 1, 3, 4, 5, 15 and 19, i.e. summer_2,
            // summer_4, summer_5, summer_6, summer_16 and summer_20. The same set is repeated in
            // the tap handler and in onSuccess, so all copies must change together.
            if (position == 1 || position == 3 || position == 4 || position == 5 || position == 15 || position == 19) {
                holder.primeIcon.setVisibility(View.VISIBLE);
            } else {
                holder.primeIcon.setVisibility(View.GONE);
            }
        }

        // A sticker counts as downloaded only if its extracted folder exists; otherwise the stored
        // state becomes whatever AppConfig.stateWithoutFolder returns for that key, and the value
        // written here is read straight back below.
        File internal = new File(stickerDir + java.io.File.separator + "summer_" + number);
        if (internal.exists()&&internal.isDirectory()) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("summer_" + number, "downloaded").apply();
        } else {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("summer_" + number, AppConfig.stateWithoutFolder(context, "summer_" + number)).apply();
        }
        String state = PreferenceManager.getDefaultSharedPreferences(context).getString("summer_" + number, null);

        // While downloading, the spinning progress replaces the download icon.
        if (state != null && state.equals("downloading")) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.start();
            holder.downloadIcon.setVisibility(View.GONE);
            holder.redPoint.setVisibility(View.GONE);
        } else if (state != null && state.equals("downloaded")) {
            holder.progressBar.setVisibility(View.GONE);
            holder.progressBar.stop();
            holder.downloadIcon.setVisibility(View.GONE);
            holder.redPoint.setVisibility(View.GONE);
        } else {
            holder.progressBar.setVisibility(View.GONE);
            holder.progressBar.stop();
            holder.downloadIcon.setVisibility(View.VISIBLE);
            holder.redPoint.setVisibility(View.GONE);
            // Numbers 21 and up keep a red dot until their download is started, which stores
            // "clear" under summer_red_point_N; e.g. summer_21 shows it, summer_20 never does.
            if (number > 20) {
                String state1 = PreferenceManager.getDefaultSharedPreferences(context).getString("summer_red_point_" + number, "");
                if (state1.equals("clear")) {
                    holder.redPoint.setVisibility(View.GONE);
                } else {
                    holder.redPoint.setVisibility(View.VISIBLE);
                }
            }
        }

        // The handler rereads state at tap time rather than using the bound value, because a
        // download may have finished or been reset since the row was bound.
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String state = PreferenceManager.getDefaultSharedPreferences(context).getString("summer_" + number, null);
                File internal = new File(stickerDir + java.io.File.separator + "summer_" + number);
                // Downloaded and still on disk: the sticker is selected without any network check.
                if (state != null && state.equals("downloaded")) {
                    if (internal.exists()&&internal.isDirectory()) {
                        // The empty branch skips the prime photo flag for paying users. For
                        // others, take_sticker_photo_to_prime is set to whether this is a badged
                        // position, and the broadcast lets the shutter button update.
                        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad", false) || PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month", false)) {
                        } else {
                            if (position == 1 || position == 3 || position == 4 || position == 5 || position == 15 || position == 19) {
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("take_sticker_photo_to_prime", true).apply();
                            } else {
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("take_sticker_photo_to_prime", false).apply();
                            }
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_takephoto_btn_state"));
                        }
                        // Stores the position, hands the listener an EffectInfo whose path is the
                        // extracted folder, then rebinds all rows to move the highlight.
                        selectedPosition = position;

                        EffectModel.EffectInfo effectInfo = new EffectModel.EffectInfo("summer_" + number, internal.getPath(), "summer_" + number, "effect");
                        if (effectChangeListener != null) {
                            effectChangeListener.onEffectChanged(effectInfo);
                        }
                        notifyDataSetChanged();
                    } else {
                        // State says downloaded but the folder is gone: drop the selection and
                        // clear the state, so the next tap downloads it again.
                        clearSelection();
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("summer_" + number, null).apply();
                    }
                } else {
                    // Network counts as present only when an active network exists and reports
                    // isAvailable; with no context the check stays false and the toast is shown.
                    boolean hasNetwork = false;
                    if (context != null) {
                        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                        hasNetwork = networkInfo != null ? networkInfo.isAvailable() : false;
                    }
                    if (hasNetwork) {
                        // Paying users skip this block and reach the download start further down.
                        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad", false) || PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month", false)) {
                        } else {
                            // For non-paying users, badged positions download at once, but only
                            // when state is null, so a tap during a running download changes
                            // nothing. The return keeps the code below from starting a second
                            // download.
                            if (position == 1 || position == 3 || position == 4 || position == 5 || position == 15 || position == 19) {
                                if (state == null) {
                                    holder.progressBar.setVisibility(View.VISIBLE);
                                    holder.progressBar.start();
                                    holder.downloadIcon.setVisibility(View.GONE);
                                    holder.redPoint.setVisibility(View.GONE);
                                    // Marking "downloading" before the dialog opens lets any
                                    // rebind during the download show the progress state.
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("summer_" + number, "downloading").apply();
                                    startDownloadDialog(holder, position, number);
                                    // Paired with "start_sleep_timer", which the download dialog's
                                    // dismiss listener sends.
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("stop_sleep_timer"));
                                    if (number > 20) {
                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("summer_red_point_" + number, "clear").apply();
                                    }
                                }
                                MobclickAgent.onEvent(context, "prime_sticker_click");
                                return;
                            } else {
                                // Other positions need an unlock flag keyed by the zero-based
                                // position; once it is set, control falls through to the download
                                // start below.
                                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("unlock_summer_" + position, false)) {
                                } else {
                                    // The prime dialog opens either way. When no rewarded video is
                                    // loaded yet, one is requested and the seconds since the
                                    // previous request are logged, capped so anything above 30
                                    // becomes "31"; the first request defaults to the current time
                                    // and so logs 0.
                                    if (AdManager.getInstance(context.getApplicationContext()).isAdLoaded("jl_video")) {
                                        showPrimeDialog(context, position);
                                        return;
                                    }
                                    showPrimeDialog(context, position);
                                    AdManager.getInstance(context.getApplicationContext()).loadAd(context, "jl_video");
                                    long time = PreferenceManager.getDefaultSharedPreferences(context).getLong("ad_request_sticker_video_time", System.currentTimeMillis());
                                    long timeDiff = (System.currentTimeMillis() - time) / 1000;
                                    MobclickAgent.onEvent(context, "ad_sticker_video_showfail_request_time", timeDiff > 30 ? "31" : String.valueOf(timeDiff));
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("ad_request_sticker_video_time", System.currentTimeMillis()).apply();
                                    return;
                                }
                            }
                        }

                        // Reached by paying users and by unlocked non-badged positions, with the
                        // same start sequence as the badged branch.
                        if (state == null) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                            holder.progressBar.start();
                            holder.downloadIcon.setVisibility(View.GONE);
                            holder.redPoint.setVisibility(View.GONE);
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("summer_" + number, "downloading").apply();

                            startDownloadDialog(holder, position, number);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("stop_sleep_timer"));
                            if (number > 20) {
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("summer_red_point_" + number, "clear").apply();
                            }
                        }
                    } else {
                        try {
                            Toast.makeText(context, "No network", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a new non-cancelable dialog that offers a rewarded video or prime for the sticker at
     * position. Its views are kept in fields so showContent can later swap the loading row for the
     * watch button. Only the close and prime buttons dismiss it; the watch button leaves it open.
     */
    private void showPrimeDialog(final Context context, final int position) {
        View view = View.inflate(context, R.layout.dialog_primevideo, null);
        closeView = (ImageView) view.findViewById(R.id.close);
        logoView = (ImageView) view.findViewById(R.id.logo);
        watchVideoLayout = (LinearLayout) view.findViewById(R.id.watch_video);
        primeLayout = (LinearLayout) view.findViewById(R.id.prime);
        loadingLayout = (LinearLayout) view.findViewById(R.id.loading_layout);
        loadingView = (RotateLoading) view.findViewById(R.id.loading);
        primeDialog = new Dialog(context);
        primeDialog.setContentView(view);
        primeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // hide the default title divider of the dialog
        int dividerId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = primeDialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(0);
        }
        // The logo uses the same one-based image name as the grid cell.
        if (AppConfig.useCnServer) {
            Glide.with(context).load(UrlBuilder.build("") + (position + 1) + ".png").diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().crossFade().placeholder(R.drawable.ic_smile).dontAnimate().thumbnail(0.2F).into(logoView);
        } else {
            Glide.with(context).load(UrlBuilder.build("") + (position + 1) + ".png").diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().crossFade().placeholder(R.drawable.ic_smile).dontAnimate().thumbnail(0.2F).into(logoView);
        }
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing also clears the app-wide vibration flag and requests a fresh rewarded
                // video for the next prompt.
                primeDialog.dismiss();
                CameraApplication.isVibrationEnabled = false;
                AdManager.getInstance(context.getApplicationContext()).loadAd(context, "jl_video");
            }
        });
        watchVideoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores a zero-based sticker name in a static field of the preview activity, then
                // asks it by broadcast to show the rewarded video.
                CameraPreviewActivity.rewardedStickerName = "summer_" + position;
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_rewarded_video_ad"));
            }
        });
        primeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the prime view by broadcast, logs the click, then closes this dialog.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
                MobclickAgent.onEvent(context, "popup_sticker_click_prime");
                primeDialog.dismiss();
            }
        });
        try {
            // The window is sized after show(): 316dp converted to pixels wide, height wrapping
            // the content. Any exception from showing or sizing is ignored.
            primeDialog.show();
            WindowManager.LayoutParams attributes = primeDialog.getWindow().getAttributes();
            attributes.width = Math.round(DensityUtils.dpToPx(context, 316.0F));
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            attributes.gravity = Gravity.CENTER_VERTICAL;
            primeDialog.setCancelable(false);
            primeDialog.setCanceledOnTouchOutside(false);
            primeDialog.getWindow().setAttributes(attributes);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the download dialog for one sticker and, when a URL exists for the position, starts an
     * OkGo download tagged with that position, so any other path can stop it with cancelTag. It
     * also decides whether a banner ad appears. The row views and stored state are updated from
     * the download callbacks, the close handlers and the dismiss listener.
     */
    private void startDownloadDialog(final ViewHolder holder, final int position, final int number) {
        // Start time for the elapsed-seconds event logged when the download completes.
        final long startTime = System.currentTimeMillis();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        View view = View.inflate(context, R.layout.dialog_download, null);
        ImageView closeAdView = (ImageView) view.findViewById(R.id.close_ad);
        ImageView logo = (ImageView) view.findViewById(R.id.logo);
        FrameLayout closeLayout = (FrameLayout) view.findViewById(R.id.close);
        final TextView contentText = (TextView) view.findViewById(R.id.content);
        final NumberProgressBar numberBar = (NumberProgressBar) view.findViewById(R.id.number_bar);
        LinearLayout adLayout = (LinearLayout) view.findViewById(R.id.ad_layout);
        FrameLayout adFrameLayout = (FrameLayout) view.findViewById(R.id.frame_ad_layout);
        View divider = view.findViewById(R.id.divider);
        final ImageView primeBanner = (ImageView) view.findViewById(R.id.prime_banner);
        final RelativeLayout downloadLayout = (RelativeLayout) view.findViewById(R.id.download_layout);
        builder.setView(view);
        downloadDialog = builder.create();
        // The back key may close it, which runs the dismiss listener and cancels the download;
        // outside taps do not.
        downloadDialog.setCancelable(true);
        downloadDialog.setCanceledOnTouchOutside(false);
        if (AppConfig.useCnServer) {
            Glide.with(context).load(UrlBuilder.build("") + number + ".png").diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().crossFade().thumbnail(0.5F).into(logo);
        } else {
            Glide.with(context).load(UrlBuilder.build("") + number + ".png").diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().crossFade().thumbnail(0.5F).into(logo);
        }
        // With no URL for this position the dialog still opens but no request starts, and the row
        // keeps showing progress until the dialog is closed.
        if (urls.size() > 0 && urls.size() > position) {
            // a banner ad is shown in the dialog once every showInterval downloads
            if (random.nextInt(showInterval) == 0
                    && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad", false)
                    && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month", false)) {
                // With an ad, the small ad close button replaces the normal close area, and both
                // lead to onDownloadDialogClosed.
                if (AdManager.getInstance(context.getApplicationContext()).isAdLoaded("banner")) {
                    MobclickAgent.onEvent(context, "ad_download_sticker_show_para", "have");
                    MobclickAgent.onEvent(context, "ad_show_para", "have");
                    // A click on the ad view is handled like a close of the dialog.
                    nativeAd = AdManager.getInstance(context.getApplicationContext()).showAd(context, "banner", adLayout, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onDownloadDialogClosed(holder, position, number);
                        }
                    });
                    // showAd may return no ad, in which case the plain layout is used and
                    // nativeAdShown stays false.
                    if (nativeAd != null) {
                        closeAdView.setVisibility(View.VISIBLE);
                        adFrameLayout.setVisibility(View.VISIBLE);
                        divider.setVisibility(View.VISIBLE);
                        closeLayout.setVisibility(View.GONE);
                        nativeAdShown = true;
                        MobclickAgent.onEvent(context, "ad_download_sticker_show");
                        nativeAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClicked(NativeAd ad) {
                                super.onAdClicked(ad);
                                MobclickAgent.onEvent(context, "ad_download_sticker_click");
                            }
                        });
                    } else {
                        closeAdView.setVisibility(View.GONE);
                        adFrameLayout.setVisibility(View.GONE);
                        divider.setVisibility(View.GONE);
                        closeLayout.setVisibility(View.VISIBLE);
                        nativeAdShown = false;
                    }
                } else {
                    // No banner ready: request one and log the seconds since the previous request,
                    // capped to "31" as in the tap handler.
                    closeAdView.setVisibility(View.GONE);
                    adFrameLayout.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                    closeLayout.setVisibility(View.VISIBLE);
                    nativeAdShown = false;
                    MobclickAgent.onEvent(context, "ad_download_sticker_show_para", "no");
                    MobclickAgent.onEvent(context, "ad_show_para", "no");
                    AdManager.getInstance(context.getApplicationContext()).loadAd(context, "banner");
                    long time = PreferenceManager.getDefaultSharedPreferences(context).getLong("ad_request_download_sticker_time", System.currentTimeMillis());
                    long timeDiff = (System.currentTimeMillis() - time) / 1000;
                    MobclickAgent.onEvent(context, "ad_download_sticker_showfail_request_time", timeDiff > 30 ? "31" : String.valueOf(timeDiff));
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("ad_request_download_sticker_time", System.currentTimeMillis()).apply();
                }
            } else {
                // Draw missed or the user pays: plain dialog with no ad.
                closeAdView.setVisibility(View.GONE);
                adFrameLayout.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                closeLayout.setVisibility(View.VISIBLE);
                nativeAdShown = false;
            }
            ((GetRequest<File>) OkGo.<File>get(UrlBuilder.build(urls.get(position))).tag(position)).execute(new FileCallback(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "camera",
                    "summer_" + number + ".zip") {
                // The zip is written to Downloads/camera/summer_N.zip on external storage, and
                // OkGo reports success, error and progress through these callbacks.
                @Override
                public void onSuccess(Response<File> response) {
                    // Only a successful response is handled. With an ad shown, the dialog stays
                    // open and swaps the progress area for the prime banner instead of closing.
                    if (response.isSuccessful()) {
                        if (!nativeAdShown) {
                            downloadDialog.dismiss();
                        } else {
                            primeBanner.setVisibility(View.VISIBLE);
                            downloadLayout.setVisibility(View.GONE);
                        }
                        holder.progressBar.setVisibility(View.GONE);
                        holder.progressBar.stop();
                        // EffectCache.extract is expected to produce the summer_N folder under
                        // stickerDir, which is then selected. The zip is deleted afterwards.
                        String absolutePath = response.body().getAbsolutePath();
                        new StringBuilder("summer_").append(number);
                        EffectCache.extract(absolutePath);
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("summer_" + number, "downloaded").apply();
                        File zipFile = response.body();
                        if (zipFile != null && zipFile.exists()) {
                            zipFile.delete();
                        }
                        // A finished download clears the busy flag that an error or a download
                        // slower than 30 seconds sets.
                        AppConfig.serverBusy = false;
                        File file = new File(stickerDir + File.separator + "summer_" + number);
                        // Selection and listener call mirror the tap on an already downloaded
                        // sticker.
                        selectedPosition = position;
                        EffectModel.EffectInfo effectInfo = new EffectModel.EffectInfo("summer_" + number, file.getPath(), "summer_" + number, "effect");
                        if (effectChangeListener != null) {
                            effectChangeListener.onEffectChanged(effectInfo);
                        }
                        notifyDataSetChanged();
                        // Same badged-position rule as the tap handler sets the prime photo flag
                        // for non-paying users.
                        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad", false)
                                && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month", false)) {
                            if (position != 1 && position != 3 && position != 4 && position != 5 && position != 15 && position != 19) {
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("take_sticker_photo_to_prime", false).apply();
                            } else {
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("take_sticker_photo_to_prime", true).apply();
                            }
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_takephoto_btn_state"));
                        }
                    }
                }

                @Override
                public void onError(Response<File> response) {
                    // Resets the row and its state to null so the next tap starts over, and
                    // deletes any partial file. It also logs a timeout event per server and
                    // switches urls. The dialog shows the error text and stays open only when an
                    // ad is in it.
                    super.onError(response);
                    primeBanner.setVisibility(View.GONE);
                    downloadLayout.setVisibility(View.VISIBLE);
                    if (!nativeAdShown) {
                        downloadDialog.dismiss();
                    }
                    contentText.setText(context.getResources().getString(R.string.error));
                    OkGo.getInstance().cancelTag(position);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.progressBar.stop();
                    holder.downloadIcon.setVisibility(View.VISIBLE);
                    holder.redPoint.setVisibility(View.GONE);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("summer_" + number, null).apply();
                    File zipFile = response.body();
                    if (zipFile != null && zipFile.exists()) {
                        zipFile.delete();
                    }
                    // The event name depends on whether the CN server is in use and the failed
                    // path contains that marker; every other case is logged as the US server.
                    if (AppConfig.useCnServer && urls.get(position).contains("Exc3HNWXe3n91gtHZYKZk6juUs")) {
                        MobclickAgent.onEvent(context, "download_from_cn_server_timeout_para", AppConfig.eventLabel);
                    } else {
                        MobclickAgent.onEvent(context, "download_from_us_server_timeout_para", AppConfig.eventLabel);
                    }
                    // switch to the fallback server list
                    if (AppConfig.useCnServer) {
                        urls = AppConfig.cnEffectUrls;
                    } else {
                        urls = AppConfig.usEffectUrls;
                    }
                    AppConfig.serverBusy = true;
                    // The rebind redraws every visible row from its stored state.
                    notifyDataSetChanged();
                }

                @Override
                public void downloadProgress(Progress progress) {
                    super.downloadProgress(progress);
                    // Percent is currentSize over totalSize times 100, rounded: 1,536 of 2,048
                    // bytes gives 0.75 × 100 = 75.
                    int percent = Math.round(progress.currentSize * 1.0F / progress.totalSize * 1.0F * 100.0F);
                    numberBar.setProgress(percent);
                    // At completion the elapsed seconds are logged, e.g. 12 s logs "12". Anything
                    // over 30 logs "31", shows the busy toast if an earlier error or slow download
                    // already set serverBusy, and switches urls like onError does.
                    if (progress.currentSize == progress.totalSize) {
                        contentText.setText(context.getResources().getString(R.string.downloaded));
                        long seconds = (System.currentTimeMillis() - startTime) / 1000L;
                        if (seconds <= 30L) {
                            MobclickAgent.onEvent(context, "download_time_live_sticker_para", String.valueOf(seconds));
                        } else {
                            MobclickAgent.onEvent(context, "download_time_live_sticker_para", "31");
                            if (AppConfig.serverBusy) {
                                try {
                                    Toast.makeText(context, "The server is busy, please try later", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                }
                            }
                            if (AppConfig.useCnServer && urls.get(position).contains("Exc3HNWXe3n91gtHZYKZk6juUs")) {
                                MobclickAgent.onEvent(context, "download_from_cn_server_timeout_para", AppConfig.eventLabel);
                            } else {
                                MobclickAgent.onEvent(context, "download_from_us_server_timeout_para", AppConfig.eventLabel);
                            }
                            if (AppConfig.useCnServer) {
                                urls = AppConfig.cnEffectUrls;
                            } else {
                                urls = AppConfig.usEffectUrls;
                            }
                            AppConfig.serverBusy = true;
                        }
                    }
                }
            });
        }
        // Both close controls run the same reset through onDownloadDialogClosed.
        closeAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDownloadDialogClosed(holder, position, number);
            }
        });
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDownloadDialogClosed(holder, position, number);
            }
        });
        primeBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The prime banner only appears after a finished download with an ad; it closes
                // the dialog and opens the prime view.
                downloadDialog.dismiss();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
            }
        });
        downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                primeBanner.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);
                OkGo.getInstance().cancelTag(position);
                holder.progressBar.setVisibility(View.GONE);
                holder.progressBar.stop();
                holder.downloadIcon.setVisibility(View.VISIBLE);
                holder.redPoint.setVisibility(View.GONE);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("summer_" + number, null).apply();
                notifyDataSetChanged();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("start_sleep_timer"));
                if (nativeAd != null) {
                    nativeAd.destroy();
                    nativeAd = null;
                    AdManager.getInstance(context.getApplicationContext()).loadAd(context, "banner");
                    MobclickAgent.onEvent(context, "ad_request_download_sticker");
                }
            }
        });
        try {
            // Width 326dp converted to pixels and centered, set after show(); exceptions from
            // showing or sizing are ignored.
            downloadDialog.show();
            WindowManager.LayoutParams attributes = downloadDialog.getWindow().getAttributes();
            attributes.width = Math.round(DensityUtils.dpToPx(context, 326.0F));
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            attributes.gravity = Gravity.CENTER;
            downloadDialog.getWindow().setAttributes(attributes);
        } catch (Exception e) {
        }
    }

    // cancels the download when the dialog is closed; every third close of a shown ad opens the prime view
    private void onDownloadDialogClosed(ViewHolder holder, int position, int number) {
        // Dismissing also fires the dialog's dismiss listener, which applies the same reset to the
        // row.
        downloadDialog.dismiss();
        OkGo.getInstance().cancelTag(position);
        holder.progressBar.setVisibility(View.GONE);
        holder.progressBar.stop();
        holder.downloadIcon.setVisibility(View.VISIBLE);
        holder.redPoint.setVisibility(View.GONE);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("summer_" + number, null).apply();
        notifyDataSetChanged();
        if (nativeAdShown) {
            MobclickAgent.onEvent(context, "close_native_ad");
            // closeCount is a shared static counter: the first and second closes of an ad dialog
            // only increment it, and the third resets it to 0 and opens the prime view.
            if (++AdClickCounter.closeCount == 3) {
                AdClickCounter.closeCount = 0;
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
                MobclickAgent.onEvent(context, "native_ad_enter_prime");
            }
        }
    }

    public OnlineEffectAdapter(Context context) {
        // stickerDir comes from EffectDirectory's root path. showInterval is parsed from a string
        // preference, so a non-numeric value throws NumberFormatException here.
        this.context = context;
        this.stickerDir = new File(EffectDirectory.getRootPath());
        this.showInterval = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("fb_show_interval_times", "1"));
    }

    @Override
    public final int getItemViewType(int i) {
        return super.getItemViewType(i);
    }

    @Override
    public final int getItemCount() {
        // The row count comes from the global summer sticker count, not from urls, so rows can
        // exist for positions with no download path.
        return AppConfig.summerStickerCount;
    }

    public final void setOnEffectChangeListener(OnEffectChangeListener onEffectChangeListener) {
        this.effectChangeListener = onEffectChangeListener;
    }

    public final void clearSelection() {
        // -1 matches no position, so the rebind removes every highlight.
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    public final void setSelectedPosition(int selectedPosition) {
        // Highlights a row chosen elsewhere without calling the listener.
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    /**
     * Walks every sticker number, clearing the stored state and cancelling the tagged request for
     * entries that are null or downloading, while downloaded ones stay untouched. It then closes
     * an open download dialog, whose dismiss listener also resets that row.
     */
    public final void cancelDownloads() {
        int count = AppConfig.summerStickerCount;
        for (int i = 0; i < count; i++) {
            int position = i;
            int number = position + 1;
            String state = PreferenceManager.getDefaultSharedPreferences(context).getString("summer_" + number, null);
            if (state == null) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("summer_" + number, null).apply();
                OkGo.getInstance().cancelTag(position);
            } else if (state != null && state.equals("downloading")) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("summer_" + number, null).apply();
                OkGo.getInstance().cancelTag(position);
            }
        }

        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps only the list for the active server; the other list is dropped.
     */
    public final void setUrls(ArrayList<String> cnUrls, ArrayList<String> usUrls) {
        if (AppConfig.useCnServer) {
            this.urls = cnUrls;
        } else {
            this.urls = usUrls;
        }
        notifyDataSetChanged();
    }


    /**
     * Switches the latest prime dialog from its loading row to the watch-video button. Each view
     * is null-checked, so a call made before any prime dialog exists does nothing.
     */
    public final void showContent() {
        if (watchVideoLayout != null) {
            watchVideoLayout.setVisibility(View.VISIBLE);
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.stop();
        }
    }
}
