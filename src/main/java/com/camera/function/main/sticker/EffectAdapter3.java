/*
 * Runs a RecyclerView of downloadable scene effects whose position 0 is a fixed "no effect" entry
 * and whose positions 1..sceneCount map to scenes_<position> folders under the effect root. A row
 * click either selects an already unpacked scene and reports it to the listener, or starts a
 * download through showDownloadDialog, or asks the user to unlock the scene through
 * showPrimeDialog. Download state lives in default SharedPreferences under "scenes_<position>"
 * ("downloading", "downloaded" or null) and is reconciled with the folder on disk each time a row
 * is bound. OkGo requests are tagged with position - 1, which is also the index into urls, so
 * cancelDownloads and the dialog close handlers can cancel by that tag. Other screens are driven
 * by local broadcasts, and the analytics agent records ad and download timing events.
 */
package com.camera.function.main.sticker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.view.Window;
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
import com.mix.ad.Ad;
import com.mix.ad.AdListener;
import com.mix.ad.AdManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * Adapter with one view type; every row is inflated from online_effect_item_layout and bound by
 * position, with position 0 handled apart from the scene rows.
 */
public final class EffectAdapter3 extends RecyclerView.Adapter {
    /**
     * Banner shown inside the current download dialog, or null; it is released and reloaded when
     * that dialog is dismissed.
     */
    Ad bannerAd;
    Context context;
    /**
     * Adapter position of the highlighted row; -1 means nothing is highlighted, and 0 is the "no
     * effect" row.
     */
    public int selectedPosition = -1;
    File scenesDir;
    OnEffectChangeListener listener;
    /**
     * Only the most recent download dialog is kept here; cancelDownloads dismisses it if it is
     * still showing.
     */
    Dialog downloadDialog;
    /**
     * Set each time showPrimeDialog runs, so it refers to the latest unlock dialog only.
     */
    public Dialog primeDialog;
    /**
     * Ad frequency divisor read from preferences: random.nextInt(value) == 0 gives a 1-in-value
     * chance of showing the banner, so 1 means every time and 3 about one dialog in three; nextInt
     * needs value to be at least 1.
     */
    int value;
    /**
     * True while the current download dialog is showing a banner; it decides whether success keeps
     * the dialog open and whether closes count toward the prime prompt.
     */
    boolean adShown = false;
    Random random = new Random();
    /**
     * Download URLs indexed by position - 1; it is empty until setUrls is called, and while it is
     * empty or shorter than the requested index showDownloadDialog starts no download.
     */
    ArrayList<String> urls = new ArrayList<>();
    /**
     * The views from here down are filled by showPrimeDialog and stay null until it first runs,
     * which is why hideLoading checks each for null.
     */
    public LinearLayout contentLayout;
    LinearLayout primeView;
    ImageView closeView;
    ImageView logoView;
    public RotateLoading loadingView;
    public LinearLayout loadingLayout;

    public EffectAdapter3(Context context) {
        this.context = context;
        scenesDir = new File(EffectDirectory.getRootPath());
        // The interval is stored as a string preference, so it is parsed here; a value that is not
        // a number makes Integer.valueOf throw during construction.
        value = Integer.valueOf(
                PreferenceManager.getDefaultSharedPreferences(context).getString("fb_show_interval_times", "1"));
    }

    /**
     * Builds and shows the unlock dialog for a locked scene: close preloads the rewarded video ad,
     * watch_video asks another component through a broadcast to play that ad for
     * scenes_<position>, and prime broadcasts a request to show the prime screen.
     */
    private void showPrimeDialog(final Context context, final int position) {
        //初始化View
        View layoutInflater = View.inflate(context, R.layout.dialog_primevideo, null);
        closeView = layoutInflater.findViewById(R.id.close);
        logoView = layoutInflater.findViewById(R.id.logo);
        contentLayout = layoutInflater.findViewById(R.id.watch_video);
        primeView = layoutInflater.findViewById(R.id.prime);
        loadingLayout = layoutInflater.findViewById(R.id.loading_layout);
        loadingView = layoutInflater.findViewById(R.id.loading);

        //通过创建的View来创建对应的dialog
        primeDialog = new Dialog(context);
        primeDialog.setContentView(layoutInflater);
        Window dialogWindow = primeDialog.getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        //去下划线
        int dividerId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = primeDialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(Color.TRANSPARENT);
        }

        //设置图片
        if (AppConfig.useCnServer) {
            // The scene thumbnail is the base URL from UrlBuilder followed by "<position>.png",
            // e.g. position 7 loads ".../7.png", with the smile drawable shown until it arrives.
            Glide.with(context).load(UrlBuilder.build("") + position + ".png").diskCacheStrategy(
                    DiskCacheStrategy.ALL).centerCrop().crossFade().placeholder(R.drawable.ic_smile).dontAnimate().thumbnail(
                    0.2f).into(logoView);
        } else {
            Glide.with(context).load(UrlBuilder.build("") + position + ".png").diskCacheStrategy(
                    DiskCacheStrategy.ALL).centerCrop().crossFade().placeholder(R.drawable.ic_smile).dontAnimate().thumbnail(
                    0.2f).into(logoView);
        }

        //设置相关属性
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Disabling vibration and preloading the "jl_video" ad happen only on this close
                // path, not after the other two buttons.
                primeDialog.dismiss();
                CameraApplication.isVibrationEnabled = false;
                AdManager.getInstance(context.getApplicationContext()).loadAd(context, "jl_video");
            }
        });

        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The rewarded-ad handler elsewhere reads this static name to know which scene to
                // unlock after the video.
                CameraPreviewActivity.rewardedStickerName = "scenes_" + position;
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_rewarded_video_ad"));
            }
        });

        primeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
                MobclickAgent.onEvent(context, "popup_sticker_click_prime");
                primeDialog.dismiss();
            }
        });

        // Window attributes are applied after show(); any exception from showing is swallowed, so
        // the dialog may just not appear.
        try {
            primeDialog.show();
            // Width is fixed at 316dp converted to pixels for the device density, height wraps the
            // content, and the dialog can only be closed through its buttons because cancel and
            // outside touches are off.
            WindowManager.LayoutParams attrs = primeDialog.getWindow().getAttributes();
            //设置dialog的宽高属性
            attrs.width = Math.round(DensityUtils.dpToPx(context, 316F));
            attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
            attrs.gravity = Gravity.CENTER_VERTICAL;
            primeDialog.setCancelable(false);
            primeDialog.setCanceledOnTouchOutside(false);
            primeDialog.getWindow().setAttributes(attrs);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the progress dialog and downloads scene zip i (= adapter position - 1) as
     * scenes_<index>.zip into Downloads/camera, where index is the adapter position. The banner,
     * the close buttons and the dismiss listener all cancel the OkGo request tagged i and reset
     * the row to "not downloaded", while a successful download marks it downloaded and selects it.
     */
    private void showDownloadDialog(final ViewHolder viewHolder, final int i, final int index) {
        // Start time for the download duration reported from downloadProgress once all bytes have
        // arrived.
        final long startTime = System.currentTimeMillis();
        //初始化View
        AlertDialog.Builder builder = new AlertDialog.Builder(
                context, R.style.DialogTheme);
        View layoutInflater = View.inflate(context, R.layout.dialog_download, null);
        final ImageView closeAdButton = layoutInflater.findViewById(R.id.close_ad);
        final ImageView logoView = layoutInflater.findViewById(R.id.logo);
        final FrameLayout closeView = layoutInflater.findViewById(R.id.close);
        final TextView contentView = layoutInflater.findViewById(R.id.content);
        final NumberProgressBar progressBar = layoutInflater.findViewById(R.id.number_bar);
        final LinearLayout layout = layoutInflater.findViewById(R.id.ad_layout);
        final FrameLayout nativeAdLayout = layoutInflater.findViewById(R.id.frame_ad_layout);
        final View divider = layoutInflater.findViewById(R.id.divider);
        final ImageView primeAdView = layoutInflater.findViewById(R.id.prime_banner);
        final RelativeLayout downloadLayout = layoutInflater.findViewById(R.id.download_layout);

        //通过创建的View来创建对应的dialog
        builder.setView(layoutInflater);
        // The dialog can be cancelled with back but not by touching outside; either way the
        // dismiss listener below cancels the download.
        downloadDialog = builder.create();
        downloadDialog.setCancelable(true);
        downloadDialog.setCanceledOnTouchOutside(false);

        //设置图片
        if (AppConfig.useCnServer) {
            // Same thumbnail URL pattern as the list rows, keyed by the adapter position index,
            // not by i.
            Glide.with(context).load(UrlBuilder.build("") + index + ".png").diskCacheStrategy(
                    DiskCacheStrategy.ALL).centerCrop().crossFade().thumbnail(0.5f).into(logoView);
        } else {
            Glide.with(context).load(UrlBuilder.build("") + index + ".png").diskCacheStrategy(
                    DiskCacheStrategy.ALL).centerCrop().crossFade().thumbnail(0.5f).into(logoView);
        }

        //初始化banner广告
        if (urls.size() > 0 && urls.size() > i) {
            // The whole banner and download block runs only when urls holds an entry for i;
            // otherwise the dialog appears with no download started.
            boolean isRemoveAd = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad", false);
            // A banner is tried only when the random 1-in-value draw succeeds and neither
            // remove-ad nor the monthly prime flag is set.
            boolean useAd = random.nextInt(value) == 0 && !isRemoveAd && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month", false);
            if (useAd) {
                // Only an already loaded banner is shown; a banner that is not ready falls to the
                // else branch, which requests one for the next dialog.
                boolean result = AdManager.getInstance(context.getApplicationContext()).isAdLoaded("banner");
                if (result) {
                    MobclickAgent.onEvent(context, "ad_download_sticker_show_para", "have");
                    MobclickAgent.onEvent(context, "ad_show_para", "have");
                    // The click listener passed to showAd acts as the banner's close action and
                    // does the same reset as the close buttons below.
                    bannerAd = AdManager.getInstance(context.getApplicationContext()).showAd(context, "banner", layout,
                            new View.OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    // Each of the close paths cancels the request tagged i,
                                    // restores the download icon, clears the saved state for
                                    // scenes_<index> and refreshes the list.
                                    downloadDialog.dismiss();
                                    OkGo.getInstance().cancelTag(i);
                                    viewHolder.progressBar.setVisibility(View.GONE);
                                    viewHolder.progressBar.stop();
                                    viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                                    viewHolder.redPoint.setVisibility(View.GONE);
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("scenes_" + index, null).apply();
                                    notifyDataSetChanged();
                                    // Closing while a banner is showing counts toward
                                    // AdClickCounter.closeCount; e.g. at count 2 this close makes
                                    // it 3, resets it to 0 and asks for the prime screen.
                                    if (adShown) {
                                        MobclickAgent.onEvent(context, "close_native_ad");
                                        AdClickCounter.closeCount++;
                                        if (AdClickCounter.closeCount == 3) {
                                            AdClickCounter.closeCount = 0;
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
                                            MobclickAgent.onEvent(context, "native_ad_enter_prime");
                                        }
                                    }
                                }
                            });
                    // showAd may return null, in which case the dialog falls back to the plain
                    // layout with the ordinary close button.
                    if (bannerAd != null) {
                        closeAdButton.setVisibility(View.VISIBLE);
                        nativeAdLayout.setVisibility(View.VISIBLE);
                        divider.setVisibility(View.VISIBLE);
                        closeView.setVisibility(View.GONE);
                        adShown = true;
                        MobclickAgent.onEvent(context, "ad_download_sticker_show");
                        bannerAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClicked(Ad ad) {
                                super.onAdClicked(ad);
                                MobclickAgent.onEvent(context, "ad_download_sticker_click");
                            }
                        });
                    } else {
                        closeAdButton.setVisibility(View.GONE);
                        nativeAdLayout.setVisibility(View.GONE);
                        divider.setVisibility(View.GONE);
                        closeView.setVisibility(View.VISIBLE);
                        adShown = false;
                    }
                } else {
                    // No loaded banner: show the plain layout, log the miss and request a banner
                    // so a later dialog may have one.
                    closeAdButton.setVisibility(View.GONE);
                    nativeAdLayout.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                    closeView.setVisibility(View.VISIBLE);
                    adShown = false;
                    MobclickAgent.onEvent(context, "ad_download_sticker_show_para", "no");
                    MobclickAgent.onEvent(context, "ad_show_para", "no");
                    AdManager.getInstance(context.getApplicationContext()).loadAd(context, "banner");
                    // Seconds since the previous banner request, bucketed for the event: 12
                    // seconds gives "12", anything over 30 gives "31"; with no saved time the
                    // default is now, so the first miss reports "0".
                    long adRequestTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("ad_request_download_sticker_time", System.currentTimeMillis());
                    String eventKey = "";
                    if (((System.currentTimeMillis() - adRequestTime) / 1000) > 30) {
                        eventKey = "31";
                    } else {
                        eventKey = String.valueOf((System.currentTimeMillis() - adRequestTime) / 1000);
                    }
                    MobclickAgent.onEvent(context, "ad_download_sticker_showfail_request_time", eventKey);
                    // Saves now as the request time so the next miss measures from this request.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("ad_request_download_sticker_time", System.currentTimeMillis()).apply();
                }
            } else {
                closeAdButton.setVisibility(View.GONE);
                nativeAdLayout.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                closeView.setVisibility(View.VISIBLE);
                adShown = false;
            }

            //下载
            GetRequest request = OkGo.get(UrlBuilder.build(urls.get(i)));
            // Tagging with i lets the close handlers, the dismiss listener and cancelDownloads
            // cancel this request by the same number.
            request.tag(i);
            // Saves to Downloads/camera/scenes_<index>.zip; OkGo calls the callbacks below with
            // the progress and the result.
            request.execute(new FileCallback(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "camera", "scenes_" + index + ".zip") {

                @Override
                public final void onError(Response<File> response) {
                    super.onError(response);
                    // On failure the dialog is put back to its download view; it is closed only
                    // when no banner is showing, so a banner can stay on screen with the error
                    // text.
                    primeAdView.setVisibility(View.GONE);
                    downloadLayout.setVisibility(View.VISIBLE);
                    if (!adShown) {
                        downloadDialog.dismiss();
                    }
                    contentView.setText(context.getResources().getString(R.string.error));
                    // Resets the row and the saved state just as a user close does, so the next
                    // tap starts a fresh download.
                    OkGo.getInstance().cancelTag(i);
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.progressBar.stop();
                    viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                    viewHolder.redPoint.setVisibility(View.GONE);
                    // Any partly written zip is removed so it is not left in the download folder.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("scenes_" + index, null).apply();

                    File file = response.body();
                    if (file != null && file.exists()) {
                        file.delete();
                    }

                    // The timeout event is split by server from the URL's content; the else branch
                    // also covers the case where the cn server is not in use.
                    if (AppConfig.useCnServer && urls.get(i).contains("Exc3HNWXe3n91gtHZYKZk6juUs")) {
                        MobclickAgent.onEvent(context, "download_from_cn_server_timeout_para", AppConfig.eventLabel);
                    } else {
                        MobclickAgent.onEvent(context, "download_from_us_server_timeout_para", AppConfig.eventLabel);
                    }
                    // After an error the adapter swaps to the server list in AppConfig and marks
                    // the server busy, so later downloads use those URLs and a slow one shows the
                    // busy toast.
                    if (AppConfig.useCnServer) {
                        urls = AppConfig.cnEffectUrls;
                    } else {
                        urls = AppConfig.usEffectUrls;
                    }
                    AppConfig.serverBusy = true;
                    notifyDataSetChanged();
                }

                @Override
                public final void onSuccess(Response<File> response) {
                    // Only a successful response unpacks and selects the scene; with a banner
                    // showing, the dialog stays open and switches to the prime banner view instead
                    // of closing.
                    if (response.isSuccessful()) {
                        //下载成功后
                        if (!adShown) {
                            downloadDialog.dismiss();
                        } else {
                            primeAdView.setVisibility(View.VISIBLE);
                            downloadLayout.setVisibility(View.GONE);
                        }
                        viewHolder.progressBar.setVisibility(View.GONE);
                        viewHolder.progressBar.stop();

                        String path = response.body().getAbsolutePath();
                        String name = "scenes_" + index;
                        // EffectCache.add gets the path while the zip still exists; the file is
                        // removed only further down.
                        EffectCache.add(path);

                        // Marks the scene downloaded; onBindViewHolder also rewrites this key from
                        // whether the scenes_<index> folder exists, so the row state follows the
                        // folder on disk.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("scenes_" + index, "downloaded").apply();

                        File file = response.body();
                        if (file != null && file.exists()) {
                            file.delete();
                        }
                        // A completed download clears the busy flag set by an earlier error or
                        // slow download.
                        AppConfig.serverBusy = false;

                        File dir = new File(scenesDir + File.separator + "scenes_" + index);
                        // Selection uses the adapter position index, so the new scene is
                        // highlighted and handed to the listener at once.
                        selectedPosition = index;
                        EffectModel.EffectInfo model = new EffectModel.EffectInfo(name, dir.getPath(), name, "effect");
                        if (listener != null) {
                            listener.onEffectSelected(model);
                        }
                        notifyDataSetChanged();

                        boolean isRemoveAd = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad", false);
                        boolean isMonthCard = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month", false);
                        if (!isRemoveAd && !isMonthCard) {
                            // i is position - 1, so i values 0, 3, 4 and 10 are the prime rows at
                            // positions 1, 4, 5 and 11 in onBindViewHolder; taking a photo with
                            // them is flagged for the prime prompt for users without remove-ad or
                            // a month card.
                            if (i == 0 || i == 3 || i == 4 || i == 10) {
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("take_sticker_photo_to_prime", true).apply();
                            } else {
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("take_sticker_photo_to_prime", false).apply();
                            }
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_takephoto_btn_state"));
                        }
                    }
                }

                @Override
                public final void downloadProgress(Progress progress) {
                    super.downloadProgress(progress);
                    // Percent from bytes: 512 of 2048 gives 0.25 and rounds to 25.
                    float fraction = progress.currentSize * 1.0f / progress.totalSize;
                    int result = Math.round(fraction * 1.0f * 100);
                    progressBar.setProgress(result);
                    // The completion branch runs when the current size reaches the total, which is
                    // where the download time is measured.
                    if (progress.currentSize == progress.totalSize) {
                        contentView.setText(context.getResources().getString(R.string.downloaded));

                        long endTime = System.currentTimeMillis();
                        // Whole seconds since the dialog opened; times up to 30 are reported as
                        // is, longer ones as "31" and treated as a slow server.
                        long time = (endTime - startTime) / 1000;
                        if (time <= 30) {
                            MobclickAgent.onEvent(context, "download_time_live_sticker_para", String.valueOf(time));
                        } else {
                            MobclickAgent.onEvent(context, "download_time_live_sticker_para", "31");
                            // The toast appears only if an earlier error or slow download already
                            // set serverBusy; this slow download then sets it again below.
                            if (AppConfig.serverBusy) {
                                try {
                                    Toast.makeText(context, "The server is busy, please try later", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                }
                            }
                            // As in onError, a slow download switches urls to the AppConfig list
                            // for the active server, and the event name follows the URL content.
                            if (AppConfig.useCnServer) {
                                if (urls.get(i).contains("Exc3HNWXe3n91gtHZYKZk6juUs")) {
                                    MobclickAgent.onEvent(context, "download_from_cn_server_timeout_para", AppConfig.eventLabel);
                                    AppConfig.serverBusy = true;
                                } else {
                                    AppConfig.serverBusy = true;
                                    MobclickAgent.onEvent(context, "download_from_us_server_timeout_para", AppConfig.eventLabel);
                                }
                                urls = AppConfig.cnEffectUrls;
                            } else {
                                AppConfig.serverBusy = true;
                                MobclickAgent.onEvent(context, "download_from_us_server_timeout_para", AppConfig.eventLabel);
                                urls = AppConfig.usEffectUrls;
                            }
                        }
                    }
                }
            });
        }

        //广告关闭
        closeAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Same reset as the banner close: cancel tag i, restore the download icon, clear
                // scenes_<index> and refresh.
                downloadDialog.dismiss();
                OkGo.getInstance().cancelTag(i);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.progressBar.stop();
                viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                viewHolder.redPoint.setVisibility(View.GONE);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("scenes_" + index, null).apply();
                notifyDataSetChanged();
                // This button is visible only when a banner is shown, but the adShown check still
                // guards the counter.
                if (adShown) {
                    MobclickAgent.onEvent(context, "close_native_ad");
                    AdClickCounter.closeCount++;
                    if (AdClickCounter.closeCount == 3) {
                        AdClickCounter.closeCount = 0;
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
                        MobclickAgent.onEvent(context, "native_ad_enter_prime");
                    }
                }
            }
        });

        //关闭
        closeView.setOnClickListener(new View.OnClickListener() {
            // Plain close button used when no banner is shown; it does the same reset and counter
            // update.
            @Override
            public final void onClick(View v) {
                downloadDialog.dismiss();
                OkGo.getInstance().cancelTag(i);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.progressBar.stop();
                viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                viewHolder.redPoint.setVisibility(View.GONE);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("scenes_" + index, null).apply();
                notifyDataSetChanged();
                if (adShown) {
                    MobclickAgent.onEvent(context, "close_native_ad");
                    AdClickCounter.closeCount++;
                    if (AdClickCounter.closeCount == 3) {
                        AdClickCounter.closeCount = 0;
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
                        MobclickAgent.onEvent(context, "native_ad_enter_prime");
                    }
                }
            }
        });

        // The prime banner is visible only after a successful download with an ad shown; tapping
        // it closes the dialog and asks for the prime screen.
        primeAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                downloadDialog.dismiss();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
            }
        });

        //监听Dialog事件
        downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Runs however the dialog closes, including after a successful download, and resets
            // the dialog layout for the next use.
            @Override
            public final void onDismiss(DialogInterface arg0) {
                primeAdView.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);

                // Cancelling here also stops a download that is still running when the user backs
                // out of the dialog.
                OkGo.getInstance().cancelTag(i);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.progressBar.stop();
                viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                viewHolder.redPoint.setVisibility(View.GONE);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("scenes_" + index, null).apply();
                notifyDataSetChanged();
                // Pairs with the "stop_sleep_timer" broadcast sent when the download began.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("start_sleep_timer"));

                //释放广告
                if (bannerAd != null) {
                    // A banner that was shown is released and a fresh one requested, which is then
                    // logged as a new download-sticker ad request.
                    bannerAd.release();
                    AdManager.getInstance(context.getApplicationContext()).loadAd(context, "banner");
                    MobclickAgent.onEvent(context, "ad_request_download_sticker");
                }
            }
        });

        //设置相关属性
        try {
            // 326dp wide, centred; as with the unlock dialog, exceptions from show() are
            // swallowed.
            downloadDialog.show();
            WindowManager.LayoutParams attrs = downloadDialog.getWindow().getAttributes();
            //设置dialog的宽高属性
            attrs.width = Math.round(DensityUtils.dpToPx(context, 326F));
            attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
            attrs.gravity = Gravity.CENTER;
            downloadDialog.getWindow().setAttributes(attrs);
        } catch (Exception e) {
        }
    }

    /**
     * Passes through to the default, so all rows share one view type.
     */
    @Override
    public final int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Inflates one row and caches its child views in the holder so binding does not look them up
     * again.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.online_effect_item_layout, parent, false);
        ViewHolder holder = new ViewHolder(v);
        holder.thumbImage = v.findViewById(R.id.effect_thumb_image);
        holder.rootLayout = v.findViewById(R.id.effect_root);
        holder.imagePanel = v.findViewById(R.id.effect_img_panel);
        holder.downloadIcon = v.findViewById(R.id.download_icon);
        holder.progressBar = v.findViewById(R.id.progress_bar);
        holder.progressText = v.findViewById(R.id.download_progress);
        holder.redPoint = v.findViewById(R.id.red_point);
        holder.primeBadge = v.findViewById(R.id.prime_video);
        return holder;
    }

    /**
     * Binds a row: highlight, thumbnail, prime badge and download state, then sets a click handler
     * that captures this position.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        // Falls back to the preview activity's static instance when the adapter has no context.
        if (context == null) {
            context = CameraPreviewActivity.getInstance();
        }

        //设置背景选中风格（边框）
        if (position == selectedPosition) {
            // Only the row equal to selectedPosition gets the frame; resource 0 clears the
            // background of recycled rows.
            viewHolder.imagePanel.setBackgroundResource(R.drawable.effect_item_selected_bg);
        } else {
            viewHolder.imagePanel.setBackgroundResource(0);
        }

        //加载图标
        if (position == 0) {
            // Row 0 is the "no effect" entry with a local icon and none of the download
            // indicators.
            viewHolder.thumbImage.setImageResource(R.drawable.ic_sticker_blur);
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.progressBar.stop();
            viewHolder.downloadIcon.setVisibility(View.GONE);
            viewHolder.redPoint.setVisibility(View.GONE);
            viewHolder.primeBadge.setVisibility(View.GONE);
        } else {
            // Positions 1, 4, 5 and 11 show the prime badge unless the user has remove-ad or the
            // monthly prime flag.
            boolean isRemoveAd = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad", false);
            boolean isMonthCard = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month", false);
            if (!isRemoveAd && !isMonthCard) {
                if (position == 1 || position == 4 || position == 5 || position == 11) {
                    viewHolder.primeBadge.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.primeBadge.setVisibility(View.GONE);
                }
            } else {
                viewHolder.primeBadge.setVisibility(View.GONE);
            }

            // Both branches build the same URL from UrlBuilder and the position.
            if (AppConfig.useCnServer) {
                Glide.with(context).load(UrlBuilder.build("") + position + ".png").diskCacheStrategy(
                        DiskCacheStrategy.ALL).centerCrop().crossFade().placeholder(R.drawable.ic_smile).dontAnimate().thumbnail(
                        0.2f).into(viewHolder.thumbImage);
            } else {
                Glide.with(context).load(UrlBuilder.build("") + position + ".png").diskCacheStrategy(
                        DiskCacheStrategy.ALL).centerCrop().crossFade().placeholder(R.drawable.ic_smile).dontAnimate().thumbnail(
                        0.2f).into(viewHolder.thumbImage);
            }

            //加载下载标志
            File dir = new File(scenesDir + File.separator + "scenes_" + position);
            // Each bind rewrites the saved state: an existing scenes_<position> folder means
            // "downloaded", otherwise AppConfig.stateWithoutFolder decides the value.
            if (dir.exists() && dir.isDirectory()) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("scenes_" + position, "downloaded").apply();
            } else {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("scenes_" + position, AppConfig.stateWithoutFolder(context, "scenes_" + position)).apply();
            }

            // The saved state then picks the indicator: a spinner for "downloading", nothing for
            // "downloaded", and the download icon for any other value including null.
            String downloadState = PreferenceManager.getDefaultSharedPreferences(context).getString("scenes_" + position, null);
            if (downloadState != null && downloadState.equals("downloading")) {
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.progressBar.start();
                viewHolder.downloadIcon.setVisibility(View.GONE);
                viewHolder.redPoint.setVisibility(View.GONE);
            } else if (downloadState != null && downloadState.equals("downloaded")) {
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.progressBar.stop();
                viewHolder.downloadIcon.setVisibility(View.GONE);
                viewHolder.redPoint.setVisibility(View.GONE);
            } else {
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.progressBar.stop();
                viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                viewHolder.redPoint.setVisibility(View.GONE);
                // Rows above 12 show a red dot until their scenes_red_point_ key is set to
                // "clear", which happens when a download of that row starts.
                if (position > 12) {
                    String stickerRedPoint = PreferenceManager.getDefaultSharedPreferences(context).getString("scenes_red_point_" + position, "");
                    if (stickerRedPoint.equals("clear")) {
                        viewHolder.redPoint.setVisibility(View.GONE);
                    } else {
                        viewHolder.redPoint.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Click handling uses the position captured at bind time; notifyDataSetChanged rebinds
        // every row, which keeps it current.
        viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Row 0 clears the effect by passing null to the listener and turns off the prime
                // photo flag.
                if (position == 0) {
                    selectedPosition = position;
                    if (listener != null) {
                        listener.onEffectSelected(null);
                    }
                    notifyDataSetChanged();

                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("take_sticker_photo_to_prime", false).apply();
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_takephoto_btn_state"));
                } else {
                    // index equals position here; it is passed to showDownloadDialog as the file
                    // and key number, while position - 1 is the URL index and request tag.
                    int index = position;
                    String downloadState = PreferenceManager.getDefaultSharedPreferences(context).getString("scenes_" + index, null);
                    File dir = new File(scenesDir + File.separator + "scenes_" + index);
                    // A scene counts as ready only when the saved state is "downloaded" and its
                    // folder also exists.
                    if (downloadState != null && downloadState.equals("downloaded")) {
                        // Selecting a ready scene updates the prime photo flag for non-premium
                        // users, then highlights the row and hands an EffectInfo for the folder to
                        // the listener.
                        if (dir.exists() && dir.isDirectory()) {
                            boolean isRemoveAd = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad", false);
                            boolean isMonthCard = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month", false);
                            if (!isRemoveAd && !isMonthCard) {
                                if (position == 1 || position == 4 || position == 5 || position == 11) {
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("take_sticker_photo_to_prime", true).apply();
                                } else {
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("take_sticker_photo_to_prime", false).apply();
                                }
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_takephoto_btn_state"));
                            }

                            selectedPosition = position;
                            EffectModel.EffectInfo model = new EffectModel.EffectInfo("scenes_" + index, dir.getPath(),
                                    "scenes_" + index, "effect");
                            if (listener != null) {
                                listener.onEffectSelected(model);
                            }
                            notifyDataSetChanged();
                        } else {
                            // State says downloaded but the folder is gone: drop the highlight and
                            // clear the state, so the next bind shows the download icon.
                            clearSelection();
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("scenes_" + index, null).apply();
                        }
                    } else {
                        //判断网络链接
                        boolean result;
                        // Network is treated as available only when there is an active network
                        // that reports isAvailable; no context or no active network counts as
                        // offline.
                        if (context != null) {
                            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo ni = cm.getActiveNetworkInfo();
                            result = ni != null ? ni.isAvailable() : false;
                        } else {
                            result = false;
                        }
                        if (result) {
                            boolean isRemoveAd = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad", false);
                            boolean isMonthCard = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month", false);
                            // For users without remove-ad or a month card, prime rows download
                            // directly and other rows need an unlock; premium users skip to the
                            // download block below.
                            if (!isRemoveAd && !isMonthCard) {
                                if (position == 1 || position == 4 || position == 5 || position == 11) {
                                    // A download starts only when the state is null, so tapping a
                                    // row already downloading does not start a second request; the
                                    // click is logged and the handler returns either way.
                                    if (downloadState == null) {
                                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                                        viewHolder.progressBar.start();
                                        viewHolder.downloadIcon.setVisibility(View.GONE);
                                        viewHolder.redPoint.setVisibility(View.GONE);
                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("scenes_" + index, "downloading").apply();
                                        //显示Dialog进行下载
                                        showDownloadDialog(viewHolder, position - 1, index);
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("stop_sleep_timer"));
                                        if (index > 12) {
                                            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("scenes_red_point_" + index, "clear").apply();
                                        }
                                    }
                                    MobclickAgent.onEvent(context, "prime_sticker_click");
                                    return;
                                } else {
                                    // Non-prime rows without the unlock_scenes_<position> flag
                                    // open the unlock dialog and return; unlocked rows fall
                                    // through to the download below.
                                    if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("unlock_scenes_" + position, false)) {
                                        // The unlock dialog opens whether or not the video ad is
                                        // loaded; when it is not, a load is requested and the wait
                                        // since the last request is logged.
                                        if (AdManager.getInstance(context.getApplicationContext()).isAdLoaded("jl_video")) {
                                            showPrimeDialog(context, position);
                                            return;
                                        } else {
                                            showPrimeDialog(context, position);
                                            AdManager.getInstance(context.getApplicationContext()).loadAd(context, "jl_video");
                                            // Same seconds bucket as the banner miss: up to 30
                                            // gives that number and anything longer gives "31".
                                            long adRequestTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("ad_request_sticker_video_time", System.currentTimeMillis());
                                            String eventKey = "";
                                            if (((System.currentTimeMillis() - adRequestTime) / 1000) > 30) {
                                                eventKey = "31";
                                            } else {
                                                eventKey = String.valueOf((System.currentTimeMillis() - adRequestTime) / 1000);
                                            }
                                            MobclickAgent.onEvent(context, "ad_sticker_video_showfail_request_time", eventKey);
                                            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("ad_request_sticker_video_time", System.currentTimeMillis()).apply();
                                            return;
                                        }
                                    }
                                }
                            }
                            // Reached for premium users and unlocked rows; as above, only a null
                            // state starts the download, and rows above 12 lose their red dot.
                            if (downloadState == null) {
                                viewHolder.progressBar.setVisibility(View.VISIBLE);
                                viewHolder.progressBar.start();
                                viewHolder.downloadIcon.setVisibility(View.GONE);
                                viewHolder.redPoint.setVisibility(View.GONE);
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("scenes_" + index, "downloading").apply();
                                //显示Dialog进行下载
                                showDownloadDialog(viewHolder, position - 1, index);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("stop_sleep_timer"));
                                if (index > 12) {
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("scenes_red_point_" + index, "clear").apply();
                                }
                            }
                        } else {
                            // Any exception from showing the toast is ignored.
                            try {
                                Toast.makeText(context, "No network", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public final int getItemCount() {
        // One extra row for the "no effect" entry at position 0, so scenes occupy positions 1
        // through sceneCount.
        return AppConfig.sceneCount + 1;
    }

    /**
     * The listener receives an EffectInfo when a scene is selected and null for the "no effect"
     * row; it may stay unset, since every call checks for null.
     */
    public final void setOnEffectChangeListener(OnEffectChangeListener l) {
        listener = l;
    }

    /**
     * Drops the highlight; the listener is not told.
     */
    public final void clearSelection() {
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Highlights a row without notifying the listener, e.g. to restore a selection made elsewhere.
     */
    public final void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Stops downloads and clears every scene state that is null or "downloading", leaving
     * "downloaded" scenes untouched, then closes the download dialog and refreshes.
     */
    public final void cancelDownloads() {
        // i runs from 0 to sceneCount - 1 and matches the request tag, while index = i + 1 is the
        // adapter position; e.g. the scene at position 5 is cancelled with tag 4.
        for (int i = 0; i < AppConfig.sceneCount; i++) {
            int index = i + 1;
            String downloadState = PreferenceManager.getDefaultSharedPreferences(context).getString("scenes_" + index, null);
            // A null state is written back as null as well, and its tag is cancelled too.
            if (downloadState == null) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("scenes_" + index, null).apply();
                OkGo.getInstance().cancelTag(i);
            } else if (downloadState != null && downloadState.equals("downloading")) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("scenes_" + index, null).apply();
                OkGo.getInstance().cancelTag(i);
            }
        }
        // The dialog's dismiss listener also cancels its tag and reloads the banner.
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps only the list for the active server; the other list is ignored.
     */
    public final void setUrls(ArrayList<String> urls1, ArrayList<String> urls2) {
        if (AppConfig.useCnServer) {
            urls = urls1;
        } else {
            urls = urls2;
        }
        notifyDataSetChanged();
    }

    /**
     * Shows the watch-video button and stops the spinner in the latest unlock dialog; it does
     * nothing before showPrimeDialog has run once.
     */
    public final void hideLoading() {
        if (contentLayout != null) {
            contentLayout.setVisibility(View.VISIBLE);
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.stop();
        }
    }

    /**
     * Cached child views of one row; onCreateViewHolder fills the fields after construction.
     */
    final class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbImage;
        public FrameLayout rootLayout;
        public FrameLayout imagePanel;
        public ImageView downloadIcon;
        public RotateLoading progressBar;
        public TextView progressText;
        public View redPoint;
        public ImageView primeBadge;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Callback used by the adapter to report the chosen effect; null means no effect.
     */
    public interface OnEffectChangeListener {
        void onEffectSelected(EffectModel.EffectInfo info);
    }
}
