/*
 * Shows a grid of downloadable sticker effects in a RecyclerView and keeps each sticker's download
 * state in the default SharedPreferences under the key "glasses_<n>", where n is the adapter
 * position plus one. onBindViewHolder checks that state against whether an unpacked folder exists
 * under the sticker directory, then draws the matching spinner, download icon, red point and
 * badge. A tap does one of three things: it selects a sticker that is already present and reports
 * it through OnEffectChangeListener, it opens the unlock dialog from showPrimeVideoDialog, or it
 * starts an OkGo download inside showDownloadDialog. Downloads are tagged with the adapter
 * position, so resetDownloads and every dismiss path can cancel them, and setEffectUrls must
 * supply URLs before any request can start.
 */
package com.camera.function.main.sticker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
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
 * Only one view type is used, so every holder created here is an EffectViewHolder, and
 * onBindViewHolder casts to it without checking.
 */
public final class EffectAdapter2
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    /**
     * Can be replaced in onBindViewHolder by CameraPreviewActivity.getInstance() when it is null
     * at bind time.
     */
    Context context;
    /**
     * Root for unpacked sticker folders named "glasses_<n>". If such a folder exists as a
     * directory, the sticker counts as downloaded, whatever the stored state says.
     */
    File stickerDir;
    /**
     * Upper bound passed to random.nextInt when deciding whether a download dialog gets a banner
     * ad, so the chance is one in adInterval. It must be positive, or nextInt throws.
     */
    int adInterval;
    /**
     * Banner ad shown inside the current download dialog. The dismiss listener destroys it and
     * sets it to null, so it lives no longer than that dialog.
     */
    NativeAd nativeAd;
    /**
     * Holds only the most recently built download dialog. resetDownloads dismisses it through this
     * field.
     */
    Dialog downloadDialog;
    /**
     * True while the current download dialog shows an ad. On success or error this keeps the
     * dialog open instead of dismissing it, and it decides whether a close counts toward
     * AdClickCounter.
     */
    boolean nativeAdShown = false;
    Random random = new Random();
    /**
     * Public so hideLoading and outside code can reach the spinner of the latest unlock dialog. It
     * stays null until showPrimeVideoDialog has run once.
     */
    public RotateLoading loadingView;
    public LinearLayout loadingLayout;
    /**
     * Download paths indexed by adapter position and passed through UrlBuilder.build.
     * setEffectUrls replaces the list, and so does a failed or slow download, which switches it to
     * the matching AppConfig list.
     */
    ArrayList<String> effectUrls = new ArrayList<>();
    /**
     * Rebuilt on every call to showPrimeVideoDialog, so it always refers to the last unlock dialog
     * shown.
     */
    public Dialog primeDialog;

    
    LinearLayout primeLayout;
    
    ImageView closeView;
    ImageView logoView;
    
    /**
     * Optional. Each selection path checks it for null before calling onEffectSelected.
     */
    OnEffectChangeListener effectChangeListener;
    /**
     * Public like loadingView, so hideLoading can make the watch-video button visible again once a
     * video is available.
     */
    public LinearLayout watchVideoLayout;
    /**
     * Adapter position of the highlighted item, compared against position in onBindViewHolder. A
     * value of -1 means nothing is highlighted.
     */
    public int selectedIndex = -1;

    public EffectAdapter2(Context context)
    {
        this.context = context;
        stickerDir = new File(EffectDirectory.getDirectory());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The interval is stored as a string and parsed here. With the default "1", nextInt(1)
        // always returns 0, so every eligible dialog tries to show an ad; a non-numeric value
        // would throw NumberFormatException.
        adInterval = Integer.valueOf(sp.getString("fb_show_interval_times", "1")).intValue();
    }

    // Dialog offering a rewarded video or prime to unlock a locked sticker
    private void showPrimeVideoDialog(final Context context, final int position)
    {
        // The view fields assigned below are overwritten each time this dialog is built, so they
        // always point into the newest dialog.
        View dialogView = View.inflate(context, R.layout.dialog_primevideo, null);
        closeView = (ImageView)dialogView.findViewById(R.id.close);
        logoView = (ImageView)dialogView.findViewById(R.id.logo);
        watchVideoLayout = (LinearLayout)dialogView.findViewById(R.id.watch_video);
        primeLayout = (LinearLayout)dialogView.findViewById(R.id.prime);
        loadingLayout = (LinearLayout)dialogView.findViewById(R.id.loading_layout);
        loadingView = (RotateLoading)dialogView.findViewById(R.id.loading);
        primeDialog = new Dialog(context);
        primeDialog.setContentView(dialogView);
        primeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Looks up the platform title divider by resource name. When it exists it is painted with
        // colour 0, which is fully transparent, so no line shows above the custom layout.
        int dividerId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
        View titleDivider = primeDialog.findViewById(dividerId);
        if(titleDivider != null)
            titleDivider.setBackgroundColor(0);
        if(AppConfig.useCnServer)
        {
            // The logo uses the same one-based thumbnail URL as the grid cell, so position 4 loads
            // "5.png" under the UrlBuilder base.
            Glide.with(context).load(UrlBuilder.build("") + (position + 1) + ".png").diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().crossFade().placeholder(R.drawable.ic_smile).dontAnimate().thumbnail(0.2F).into(logoView);
        } else
        {
            Glide.with(context).load(UrlBuilder.build("") + (position + 1) + ".png").diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().crossFade().placeholder(R.drawable.ic_smile).dontAnimate().thumbnail(0.2F).into(logoView);
        }
        // Closing also clears CameraApplication.isVibrationEnabled and asks AdManager to load a
        // "jl_video" ad, so a later tap is more likely to find one ready.
        closeView.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View view)
            {
                primeDialog.dismiss();
                CameraApplication.isVibrationEnabled = false;
                AdManager.getInstance(context.getApplicationContext()).loadAd(context, "jl_video");
            }
        });
        watchVideoLayout.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View view)
            {
                // The rewarded sticker name is built from the zero-based adapter position, not
                // from the one-based number used for download keys. The dialog stays open while
                // the broadcast asks for the rewarded video.
                CameraPreviewActivity.rewardedStickerName = "glasses_" + position;
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_rewarded_video_ad"));
            }
        });
        primeLayout.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View view)
            {
                // The choice is logged as "popup_sticker_click_prime" before the dialog is
                // dismissed.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
                MobclickAgent.onEvent(context, "popup_sticker_click_prime");
                primeDialog.dismiss();
            }
        });
        // Sizing must follow show(), because the window attributes are read from the shown dialog.
        // Any exception, such as one raised when the context's window is no longer valid, is
        // ignored, and the dialog is then not resized.
        try {
            primeDialog.show();
            WindowManager.LayoutParams attributes = primeDialog.getWindow().getAttributes();
            // Width is 316dp converted to pixels for this screen, and height -2 is WRAP_CONTENT.
            attributes.width = Math.round(DensityUtils.dpToPx(context, 316F));
            attributes.height = -2;
            attributes.gravity = 16;
            // Back presses and outside touches cannot dismiss it, so the user has to leave through
            // the close or prime buttons.
            primeDialog.setCancelable(false);
            primeDialog.setCanceledOnTouchOutside(false);
            primeDialog.getWindow().setAttributes(attributes);
        } catch (Exception exception) {
        }
    }

    // Download dialog for a sticker archive, optionally showing a banner ad
    private void showDownloadDialog(final EffectViewHolder viewHolder, final int position, final int index)
    {
        // Base for the analytics event names "ad_download_sticker_click" and
        // "ad_download_sticker_request" that are built below.
        final String eventPrefix = "ad_download_sticker";
        // Used in downloadProgress to measure how many seconds the whole download took.
        final long startTime = System.currentTimeMillis();
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.DialogTheme);
        View viewDialog = View.inflate(context, R.layout.dialog_download, null);
        final ImageView closeAdView = (ImageView) viewDialog.findViewById(R.id.close_ad);
        final ImageView imageView = (ImageView) viewDialog.findViewById(R.id.logo);
        final FrameLayout closeLayout = (FrameLayout) viewDialog.findViewById(R.id.close);
        final TextView textProgress = (TextView) viewDialog.findViewById(R.id.content);
        final NumberProgressBar numberBar = (NumberProgressBar) viewDialog.findViewById(R.id.number_bar);
        final LinearLayout adLayout = (LinearLayout) viewDialog.findViewById(R.id.ad_layout);
        FrameLayout frameAdLayout = (FrameLayout) viewDialog.findViewById(R.id.frame_ad_layout);
        final View divider = viewDialog.findViewById(R.id.divider);
        final ImageView primePhotoImage = (ImageView) viewDialog.findViewById(R.id.prime_banner);
        final RelativeLayout downloadLayout = (RelativeLayout) viewDialog.findViewById(R.id.download_layout);

        builder.setView(viewDialog);
        downloadDialog = builder.create();
        // Back can dismiss the dialog but an outside touch cannot. Either way the dismiss listener
        // below cancels the download and resets the cell.
        downloadDialog.setCancelable(true);
        downloadDialog.setCanceledOnTouchOutside(false);

        if (!AppConfig.useCnServer) {
            // index is one-based, so this loads the same thumbnail as the tapped grid cell.
            Glide.with(context).load(new StringBuilder().append(UrlBuilder.build("")).append(index).append(".png").toString()).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().crossFade().thumbnail(0.5F).into(imageView);
        } else {
            Glide.with(context).load(new StringBuilder().append(UrlBuilder.build("")).append(index).append(".png").toString()).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().crossFade().thumbnail(0.5F).into(imageView);
        }

        // Without a URL for this position, the whole block is skipped: no ad is set up and no
        // request starts. The dialog still opens with its layout defaults and working close
        // buttons.
        if (effectUrls.size() > 0 && effectUrls.size() > position) {
            // An ad is attempted only when the random draw is 0 and neither "is_remove_ad" nor
            // "is_prime_month" is set. For example, with adInterval 3 the draw is 0, 1 or 2, so
            // about one dialog in three qualifies.
            if (random.nextInt(adInterval) == 0 && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad", false) && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month", false)) {
                // If no banner is ready, the else branch requests one and reports how long it has
                // been since the last failed attempt.
                if (AdManager.getInstance(context.getApplicationContext()).isReady("banner")) {
                    MobclickAgent.onEvent(context, "ad_download_sticker_show_para", "have");
                    MobclickAgent.onEvent(context, "ad_show_para", "have");

                    // The click listener handed to showAd repeats the close-button teardown: it
                    // cancels the request, restores the download icon, clears the stored state and
                    // rebuilds the list.
                    nativeAd = AdManager.getInstance(context.getApplicationContext()).showAd(context, "banner", adLayout, new View.OnClickListener() {
                        public final void onClick(View view) {
                            downloadDialog.dismiss();
                            OkGo.getInstance().cancelTag(Integer.valueOf(position));
                            viewHolder.progressBar.setVisibility(View.GONE);
                            viewHolder.progressBar.stop();
                            viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                            viewHolder.redPoint.setVisibility(View.GONE);
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putString((new StringBuilder("glasses_")).append(index).toString(), null).apply();
                            notifyDataSetChanged();
                            // AdClickCounter.count is a shared static counter of closed ads. For
                            // example, the first and second closes only increment it, and the
                            // third resets it to 0 and broadcasts "show_prime_view".
                            if (nativeAdShown) {
                                MobclickAgent.onEvent(context, "close_native_ad");
                                AdClickCounter.count++;
                                if (AdClickCounter.count == 3) {
                                    AdClickCounter.count = 0;
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
                                    MobclickAgent.onEvent(context, "native_ad_enter_prime");
                                }
                            }
                        }
                    });

                    // showAd can return null even when the banner was reported ready. In that case
                    // the layout falls back to the no-ad arrangement.
                    if (nativeAd != null) {
                        closeAdView.setVisibility(View.VISIBLE);
                        frameAdLayout.setVisibility(View.VISIBLE);
                        divider.setVisibility(View.VISIBLE);
                        // With an ad visible, the plain close button is hidden, so closeAdView or
                        // Back are the only ways out.
                        closeLayout.setVisibility(View.GONE);
                        nativeAdShown = true;
                        MobclickAgent.onEvent(context, "ad_download_sticker_show");
                        AdListener adListener = new AdListener() {
                            public final void onAdClicked(NativeAd ad) {
                                super.onAdClicked(ad);
                                MobclickAgent.onEvent(context, (new StringBuilder()).append(eventPrefix).append("_click").toString());
                            }
                        };

                        nativeAd.setAdListener(adListener);
                    } else {
                        closeAdView.setVisibility(View.GONE);
                        frameAdLayout.setVisibility(View.GONE);
                        divider.setVisibility(View.GONE);
                        closeLayout.setVisibility(View.VISIBLE);
                        nativeAdShown = false;
                    }
                } else {
                    closeAdView.setVisibility(View.GONE);
                    frameAdLayout.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                    closeLayout.setVisibility(View.VISIBLE);
                    nativeAdShown = false;
                    MobclickAgent.onEvent(context, "ad_download_sticker_show_para", "no");
                    MobclickAgent.onEvent(context, "ad_show_para", "no");
                    AdManager.getInstance(context.getApplicationContext()).loadAd(context, "banner");
                    // Reads the time of the previous failed banner request, defaulting to now, so
                    // the first failure reports 0. Elapsed seconds above 30 are reported as "31":
                    // a gap of 45 seconds gives "31" and a gap of 12 seconds gives "12".
                    long spentTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("ad_request_download_sticker_time", System.currentTimeMillis());
                    MobclickAgent.onEvent(context, "ad_download_sticker_showfail_request_time", (System.currentTimeMillis() - spentTime) / 1000L > 30L ? "31" : String.valueOf((System.currentTimeMillis() - spentTime) / 1000L));
                    // Stores the time of this failure so the next failure can measure the gap.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("ad_request_download_sticker_time", System.currentTimeMillis()).apply();
                }
            } else {
                closeAdView.setVisibility(View.GONE);
                frameAdLayout.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                closeLayout.setVisibility(View.VISIBLE);
                nativeAdShown = false;
            }

            // The request is tagged with the adapter position, which every cancel path below uses.
            // The zip is saved as Downloads/camera/glasses_<index>.zip.
            final int position3 = position;
            final int index3 = index;

            ((GetRequest) OkGo.get(UrlBuilder.build(effectUrls.get(position))).tag(position)).execute(new FileCallback(new StringBuilder().append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()).append(File.separator).append("camera").toString(), new StringBuilder().append("glasses_").append(index).append(".zip").toString()) {
                @Override
                public final void onError(Response<File> response) {
                    super.onError(response);
                    // Restores the progress area in case an earlier success had swapped in the
                    // prime banner.
                    primePhotoImage.setVisibility(View.GONE);
                    downloadLayout.setVisibility(View.VISIBLE);
                    // With an ad visible, the dialog stays open and shows the error text instead
                    // of closing.
                    if (!nativeAdShown) {
                        downloadDialog.dismiss();
                    }
                    textProgress.setText(context.getResources().getString(R.string.error));
                    OkGo.getInstance().cancelTag(Integer.valueOf(position3));
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.progressBar.stop();
                    viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                    viewHolder.redPoint.setVisibility(View.GONE);
                    // Removing the state sets the sticker back to not downloaded, so the next tap
                    // starts a fresh download.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString((new StringBuilder("glasses_")).append(index3).toString(), null).apply();
                    File file = response.body();
                    // Deletes any partial archive left by the failed request.
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                    // The event name depends on whether the server flag is set and the current URL
                    // contains that fixed marker substring.
                    if (AppConfig.useCnServer && effectUrls.get(position3).contains("Exc3HNWXe3n91gtHZYKZk6juUs")) {
                        MobclickAgent.onEvent(context, "download_from_cn_server_timeout_para", AppConfig.eventLabel);
                    } else {
                        MobclickAgent.onEvent(context, "download_from_us_server_timeout_para", AppConfig.eventLabel);
                    }

                    // Replaces the adapter's URL list with the AppConfig list for the current
                    // server, for use by later taps.
                    if (AppConfig.useCnServer) {
                        effectUrls = AppConfig.cnEffectUrls;
                    } else {
                        effectUrls = AppConfig.usEffectUrls;
                    }

                    // Marks the server as busy. downloadProgress shows a toast when a later
                    // download is slow while this flag is set.
                    AppConfig.serverBusy = true;
                    notifyDataSetChanged();
                }

                @Override
                public final void onSuccess(Response<File> response) {
                    // Only a successful response installs the sticker. Any other outcome leaves
                    // the state as it is.
                    if (response.isSuccessful()) {
                        // Without an ad the dialog closes. With an ad the progress area is swapped
                        // for the prime banner so the ad stays on screen. Dismissing runs the
                        // dismiss listener, which clears the state key, and the next bind sets it
                        // again from the folder.
                        if (!nativeAdShown) {
                            downloadDialog.dismiss();
                        } else {
                            primePhotoImage.setVisibility(View.VISIBLE);
                            downloadLayout.setVisibility(View.GONE);
                        }

                        viewHolder.progressBar.setVisibility(View.GONE);
                        viewHolder.progressBar.stop();
                        String path = response.body().getAbsolutePath();
                        StringBuilder stringBuilder = new StringBuilder("glasses_");
                        stringBuilder.append(index3);
                        // The archive path is passed to EffectCache before the archive itself is
                        // deleted a few lines below.
                        EffectCache.add(path);
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString((new StringBuilder("glasses_")).append(index3).toString(), "downloaded").apply();
                        File file = response.body();

                        if (file != null && file.exists()) {
                            file.delete();
                        }
                        AppConfig.serverBusy = false;
                        // Expected unpacked folder for this sticker. It is passed as the effect
                        // path to the listener.
                        File dir = new File(stickerDir + File.separator + "glasses_" + index3);

                        // Selects the new sticker right away, using the same order as a tap on an
                        // already downloaded item: set the index, notify the listener, then
                        // rebind.
                        selectedIndex = position3;
                        EffectModel.EffectInfo ef = new EffectModel.EffectInfo((new StringBuilder("glasses_")).append(index3).toString(), dir.getPath(), (new StringBuilder("glasses_")).append(index3).toString(), "effect");
                        if (effectChangeListener != null)
                            effectChangeListener.onEffectSelected(ef);

                        notifyDataSetChanged();

                        // For users without remove-ad or monthly prime, the
                        // "take_sticker_photo_to_prime" flag is true only for positions 2, 7, 11
                        // and 12. The broadcast asks the capture button to refresh.
                        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad", false))
                            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month", false)) {
                                if (position3 == 2 || position3 == 7 || position3 == 11 || position3 == 12)
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("take_sticker_photo_to_prime", true).apply();
                                else {
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("take_sticker_photo_to_prime", false).apply();
                                }

                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_takephoto_btn_state"));
                            }
                    }
                }

                @Override
                public final void downloadProgress(Progress progress) {
                    super.downloadProgress(progress);
                    // Percentage of bytes received. For example, 512 of 2048 bytes gives 0.25 ×
                    // 100 = 25.
                    int currentProgress = Math.round((progress.currentSize * 1.0F / progress.totalSize * 1.0F) * 100F);
                    numberBar.setProgress(currentProgress);

                    // Runs once the byte counts match, and records the total download time. For
                    // example, 12 seconds is logged as "12" and 40 seconds as "31".
                    if (progress.currentSize == progress.totalSize) {
                        textProgress.setText(context.getResources().getString(R.string.downloaded));
                        long downloadTime = (System.currentTimeMillis() - startTime) / 1000L;
                        if (downloadTime <= 30) {
                            MobclickAgent.onEvent(context, "download_time_live_sticker_para", String.valueOf(downloadTime));
                        } else {
                            MobclickAgent.onEvent(context, "download_time_live_sticker_para", "31");
                            // The toast appears only if an earlier error or slow download has
                            // already set serverBusy.
                            if (AppConfig.serverBusy) {
                                try {
                                    Toast.makeText(context, (new StringBuilder("The server is busy, please try later")).toString(), Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                }
                            }
                            // This is the same marker test as in onError with the branches
                            // swapped, so the event chosen for the same URL and server flag is the
                            // same.
                            if (!AppConfig.useCnServer || !effectUrls.get(position3).contains("Exc3HNWXe3n91gtHZYKZk6juUs")) {
                                MobclickAgent.onEvent(context, "download_from_us_server_timeout_para", AppConfig.eventLabel);
                            } else {
                                MobclickAgent.onEvent(context, "download_from_cn_server_timeout_para", AppConfig.eventLabel);
                            }

                            // A slow download switches the URL list and marks the server busy,
                            // just as an error does.
                            if (AppConfig.useCnServer) {
                                effectUrls = AppConfig.cnEffectUrls;
                            } else {
                                effectUrls = AppConfig.usEffectUrls;
                            }

                            AppConfig.serverBusy = true;
                        }
                    }
                }
            });
        }

        // Closing the ad cancels the request and resets the cell. The dismiss listener then runs
        // the same reset again, which does no harm.
        closeAdView.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View view) {
                downloadDialog.dismiss();
                OkGo.getInstance().cancelTag(Integer.valueOf(position));
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.progressBar.stop();
                viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                viewHolder.redPoint.setVisibility(View.GONE);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString((new StringBuilder("glasses_")).append(index).toString(), null).apply();
                notifyDataSetChanged();
                if (nativeAdShown) {
                    MobclickAgent.onEvent(context, "close_native_ad");
                    AdClickCounter.count++;
                    if (AdClickCounter.count == 3) {
                        AdClickCounter.count = 0;
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
                        MobclickAgent.onEvent(context, "native_ad_enter_prime");
                    }
                }
            }
        });

        // This close button is shown when there is no ad. It behaves like closeAdView, including
        // the AdClickCounter check, which applies only while nativeAdShown is true.
        closeLayout.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View view) {
                downloadDialog.dismiss();
                OkGo.getInstance().cancelTag(Integer.valueOf(position));
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.progressBar.stop();
                viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                viewHolder.redPoint.setVisibility(View.GONE);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString((new StringBuilder("glasses_")).append(index).toString(), null).apply();
                notifyDataSetChanged();
                if (nativeAdShown) {
                    MobclickAgent.onEvent(context, "close_native_ad");
                    AdClickCounter.count++;
                    if (AdClickCounter.count == 3) {
                        AdClickCounter.count = 0;
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
                        MobclickAgent.onEvent(context, "native_ad_enter_prime");
                    }
                }
            }
        });

        // Visible only after a successful download with an ad shown. It closes the dialog and
        // opens the prime view.
        primePhotoImage.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View view) {
                downloadDialog.dismiss();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
            }
        });

        // Every way of closing the dialog ends here, including Back and successful downloads. It
        // cancels the request, resets the cell and restarts the sleep timer that the tap stopped.
        downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public final void onDismiss(DialogInterface dialo) {
                primePhotoImage.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);
                OkGo.getInstance().cancelTag(Integer.valueOf(position));
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.progressBar.stop();
                viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                viewHolder.redPoint.setVisibility(View.GONE);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString((new StringBuilder("glasses_")).append(index).toString(), null).apply();
                notifyDataSetChanged();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("start_sleep_timer"));

                // Destroys the ad shown in this dialog and preloads a new banner for the next
                // dialog, logging "ad_download_sticker_request".
                if (nativeAd != null) {
                    nativeAd.destroy();
                    nativeAd = null;
                    AdManager.getInstance(context.getApplicationContext()).loadAd(context, "banner");
                    MobclickAgent.onEvent(context, (new StringBuilder()).append(eventPrefix).append("_request").toString());
                }
            }
        });

        // Sizing must follow show(), and exceptions from a window that is not valid are ignored.
        // Width is 326dp converted to pixels, and height -2 is WRAP_CONTENT.
        try {
            downloadDialog.show();
            WindowManager.LayoutParams attributes = downloadDialog.getWindow().getAttributes();
            attributes.width = Math.round(DensityUtils.dpToPx(context, 326F));
            attributes.height = -2;
            attributes.gravity = 17;
            downloadDialog.getWindow().setAttributes(attributes);
        } catch (Exception exception2) {
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Child views are looked up once per holder here, so binding only changes their content
        // and visibility.
        View itemView = LayoutInflater.from(context).inflate(R.layout.online_effect_item_layout, parent, false);
        EffectViewHolder holder = new EffectViewHolder(itemView);
        holder.thumbImage = (ImageView)itemView.findViewById(R.id.effect_thumb_image);
        holder.rootLayout = (FrameLayout)itemView.findViewById(R.id.effect_root);
        holder.imagePanel = (FrameLayout)itemView.findViewById(R.id.effect_img_panel);
        holder.downloadIcon = (ImageView)itemView.findViewById(R.id.download_icon);
        holder.progressBar = (RotateLoading)itemView.findViewById(R.id.progress_bar);
        holder.progressText = (TextView)itemView.findViewById(R.id.download_progress);
        holder.redPoint = itemView.findViewById(R.id.red_point);
        holder.primeBadge = (ImageView)itemView.findViewById(R.id.prime_video);
        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        int position2;
        final EffectViewHolder viewHolder = (EffectViewHolder)holder;
        // Restores a missing context from the preview activity before any preference or Glide call
        // that needs it.
        if(context == null)
            context = CameraPreviewActivity.getInstance();
        // One-based sticker number used for prefs keys, folder names and thumbnails. For example,
        // position 0 maps to "glasses_1", "1.png" and the folder glasses_1.
        position2 = position + 1;
        if(!AppConfig.useCnServer)
        {
            Glide.with(context).load(UrlBuilder.build("") + position2 + ".png").diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().crossFade().placeholder(R.drawable.ic_smile).dontAnimate().thumbnail(0.2F).into(viewHolder.thumbImage);
        } else
        {
            Glide.with(context).load(UrlBuilder.build("") + position2 + ".png").diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().crossFade().placeholder(R.drawable.ic_smile).dontAnimate().thumbnail(0.2F).into(viewHolder.thumbImage);
        }
        // Because the list is rebuilt with notifyDataSetChanged, each bind sets or clears the
        // highlight so recycled cells do not keep an old one.
        if(position == selectedIndex)
            viewHolder.imagePanel.setBackgroundResource(R.drawable.effect_item_selected_bg);
        else
            viewHolder.imagePanel.setBackgroundResource(0);
        // The prime badge appears only on positions 2, 7, 11 and 12, and only for users without
        // remove-ad or monthly prime.
        if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad", false) && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month", false) && (position == 2 || position == 7 || position == 11 || position == 12))
                viewHolder.primeBadge.setVisibility(View.VISIBLE);
            else
                viewHolder.primeBadge.setVisibility(View.GONE);
        // Each bind rewrites the stored state. An existing folder forces "downloaded"; otherwise
        // the value comes from AppConfig.stateWithoutFolder, which keeps the view in step with the
        // disk.
        File file = new File((new StringBuilder()).append(stickerDir).append(File.separator).append("glasses_").append(position2).toString());
        if(!file.exists() || !file.isDirectory())
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString((new StringBuilder("glasses_")).append(position2).toString(), AppConfig.stateWithoutFolder(context, "glasses_" + position2)).apply();
        else
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString((new StringBuilder("glasses_")).append(position2).toString(), "downloaded").apply();
        // Reads back the value just written, which decides which of the three views below is
        // shown.
        String state = PreferenceManager.getDefaultSharedPreferences(context).getString((new StringBuilder("glasses_")).append(position2).toString(), null);
        // A download is in progress, so the spinner runs and both the download icon and the red
        // point are hidden.
        if(state != null && state.equals("downloading"))
        {
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.progressBar.start();
            viewHolder.downloadIcon.setVisibility(View.GONE);
            viewHolder.redPoint.setVisibility(View.GONE);
        } else
        if(state != null && state.equals("downloaded"))
        {
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.progressBar.stop();
            viewHolder.downloadIcon.setVisibility(View.GONE);
            viewHolder.redPoint.setVisibility(View.GONE);
        } else
        {
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.progressBar.stop();
            viewHolder.downloadIcon.setVisibility(View.VISIBLE);
            if(position2 > 15)
                if(PreferenceManager.getDefaultSharedPreferences(context).getString((new StringBuilder("glasses_red_point_")).append(position2).toString(), "").equals("clear"))
                    viewHolder.redPoint.setVisibility(View.GONE);
                else
                    viewHolder.redPoint.setVisibility(View.VISIBLE);
        }
        // Final copy of the one-based number for use in the click listener.
        final int index = position2;
        viewHolder.rootLayout.setOnClickListener(new android.view.View.OnClickListener() {

            public final void onClick(View view)
            {
                boolean networkAvailable;
                String state2;
                File file;
                NetworkInfo networkInfo;
                // State and folder are read again when the tap happens, because a download may
                // have finished or failed since the bind.
                state2 = PreferenceManager.getDefaultSharedPreferences(context).getString((new StringBuilder("glasses_")).append(index).toString(), null);
                file = new File((new StringBuilder()).append(stickerDir).append(File.separator).append("glasses_").append(index).toString());
                // Anything other than "downloaded", including "downloading", takes the network
                // path. With no active network, the user only sees a toast.
                if(state2 == null || !state2.equals("downloaded")) {
                    if (context != null)
                        networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    else
                        networkInfo = null;

                    if (networkInfo != null)
                        networkAvailable = networkInfo.isAvailable();
                    else
                        networkAvailable = false;

                    if (networkAvailable) {
                        // Users with remove-ad or monthly prime skip both the unlock check and the
                        // special positions, and go straight to the download below.
                        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad", false) && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month", false)) {
                            // Positions 2, 7, 11 and 12 download without any unlock. Every tap on
                            // them is logged, but a new download starts only when no state is
                            // stored.
                            if (position == 2 || position == 7 || position == 11 || position == 12) {
                                if (state2 == null) {
                                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                                    viewHolder.progressBar.start();
                                    viewHolder.downloadIcon.setVisibility(View.GONE);
                                    viewHolder.redPoint.setVisibility(View.GONE);
                                    // The state is set to "downloading" before the dialog opens,
                                    // so a rebind in the meantime still shows the spinner.
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString((new StringBuilder("glasses_")).append(index).toString(), "downloading").apply();
                                    showDownloadDialog(viewHolder, position, index);
                                    // The sleep timer is paused for the download. The dialog's
                                    // dismiss listener sends "start_sleep_timer".
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("stop_sleep_timer"));
                                    // Starting a download of a sticker numbered above 15
                                    // permanently clears its red point.
                                    if (index > 15) {
                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString((new StringBuilder("glasses_red_point_")).append(index).toString(), "clear").apply();
                                    }
                                }
                                MobclickAgent.onEvent(context, "prime_sticker_click");
                                return;
                            }
                            // Other positions must first be unlocked under
                            // "unlock_glasses_<position>", a key that uses the zero-based
                            // position. The unlock dialog opens whether or not a video is ready.
                            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean((new StringBuilder("unlock_glasses_")).append(position).toString(), false)) {
                                if (AdManager.getInstance(context.getApplicationContext()).isReady("jl_video")) {
                                    showPrimeVideoDialog(context, position);
                                    return;
                                }
                                else {
                                    showPrimeVideoDialog(context, position);
                                    AdManager.getInstance(context.getApplicationContext()).loadAd(context, "jl_video");
                                    // Without a ready video, the code also requests one and logs
                                    // the seconds since the last such failure, with the same
                                    // 30-second cap: a gap of 45 seconds is logged as "31".
                                    long oldTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("ad_request_sticker_video_time", System.currentTimeMillis());
                                    MobclickAgent.onEvent(context, "ad_sticker_video_showfail_request_time", (System.currentTimeMillis() - oldTime) / 1000L > 30 ? "31" : String.valueOf((System.currentTimeMillis() - oldTime) / 1000L));
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("ad_request_sticker_video_time", System.currentTimeMillis()).apply();
                                    return;
                                }
                            }
                        }
                        // Reached by unlocked stickers and by users without ads. When the state is
                        // "downloading", the tap does nothing here.
                        if (state2 == null) {
                            viewHolder.progressBar.setVisibility(View.VISIBLE);
                            viewHolder.progressBar.start();
                            viewHolder.downloadIcon.setVisibility(View.GONE);
                            viewHolder.redPoint.setVisibility(View.GONE);
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putString((new StringBuilder("glasses_")).append(index).toString(), "downloading").apply();
                            showDownloadDialog(viewHolder, position, index);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("stop_sleep_timer"));
                            if (index > 15) {
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putString((new StringBuilder("glasses_red_point_")).append(index).toString(), "clear").apply();
                            }
                        }

                        return;
                    } else {
                        try {
                            Toast.makeText(context, "No network", Toast.LENGTH_SHORT).show();
                        } catch (Exception exception) {
                        }
                        return;
                    }
                }

                // The folder is required as well as the "downloaded" state. If the state says
                // downloaded but the folder is missing, the state is cleared and the selection
                // removed.
                if (file.exists() && file.isDirectory())
                {
                    // The same flag rule as after a download, so selecting a special-position
                    // sticker updates the capture button the same way.
                    if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad", false) && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month", false))  {
                        if (position == 2 || position == 7 || position == 11 || position == 12) {
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("take_sticker_photo_to_prime", true).apply();
                        } else {
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("take_sticker_photo_to_prime", false).apply();
                        }
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_takephoto_btn_state"));
                    }
                    // Set before the listener call and the rebind, so the highlight follows the
                    // chosen cell.
                    selectedIndex = position;
                    EffectModel.EffectInfo effectInfo = new EffectModel.EffectInfo((new StringBuilder("glasses_")).append(index).toString(), file.getPath(), (new StringBuilder("glasses_")).append(index).toString(), "effect");
                    if(effectChangeListener != null)
                        effectChangeListener.onEffectSelected(effectInfo);
                    notifyDataSetChanged();
                } else
                {
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString((new StringBuilder("glasses_")).append(index).toString(), null).apply();
                    clearSelection();
                }
            }
        });
    }

    @Override
    public final int getItemViewType(int position)
    {
        // Always the default type, which matches the single holder class made in
        // onCreateViewHolder.
        return super.getItemViewType(position);
    }

    @Override
    public final int getItemCount()
    {
        // Positions 0 to stickerCount − 1 map to stickers glasses_1 to glasses_<stickerCount>.
        return AppConfig.stickerCount;
    }

    public final void setOnEffectChangeListener(OnEffectChangeListener listener)
    {
        effectChangeListener = listener;
    }

    public final void clearSelection()
    {
        // -1 matches no position, so the rebind removes every highlight.
        selectedIndex = -1;
        notifyDataSetChanged();
    }

    public final void selectItem(int index)
    {
        // Expects an adapter position, the same zero-based value compared against position in
        // onBindViewHolder.
        selectedIndex = index;
        notifyDataSetChanged();
    }

    public final void resetDownloads()
    {
        // Clears every sticker whose state is missing or "downloading" and cancels its request,
        // using tag i, which is the position tag given in showDownloadDialog. For example, i = 0
        // clears "glasses_1" and cancels tag 0. Downloaded stickers are left alone.
        for(int i = 0; i < AppConfig.stickerCount; i++)
        {
            String state = PreferenceManager.getDefaultSharedPreferences(context).getString((new StringBuilder("glasses_")).append(i + 1).toString(), null);
            if(state == null)
            {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString((new StringBuilder("glasses_")).append(i + 1).toString(), null).apply();
                OkGo.getInstance().cancelTag(Integer.valueOf(i));
            } else
            if(state != null && state.equals("downloading"))
            {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString((new StringBuilder("glasses_")).append(i + 1).toString(), null).apply();
                OkGo.getInstance().cancelTag(Integer.valueOf(i));
            }
        }

        // Dismissing also runs the dialog's dismiss listener, which resets its cell and destroys
        // any ad.
        if(downloadDialog != null && downloadDialog.isShowing())
            downloadDialog.dismiss();
        notifyDataSetChanged();
    }

    public final void setEffectUrls(ArrayList<String> chinaEffectUrls, ArrayList<String> usEffectUrls)
    {
        // Keeps only the list for the current server, assigned as given. A later download error or
        // slow download may replace it with an AppConfig list.
        if(AppConfig.useCnServer)
            effectUrls = chinaEffectUrls;
        else
            effectUrls = usEffectUrls;
        notifyDataSetChanged();
    }

    /**
     * Called to show the watch-video button and stop the spinner in the latest unlock dialog. The
     * null checks cover calls made before any such dialog has been built.
     */
    public final void hideLoading() {
        if (watchVideoLayout != null)
            watchVideoLayout.setVisibility(View.VISIBLE);
        if (loadingLayout != null)
            loadingLayout.setVisibility(View.GONE);
        if (loadingView != null)
            loadingView.stop();
    }

    /**
     * Plain view holder whose fields are filled by onCreateViewHolder rather than by its
     * constructor.
     */
    final class EffectViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbImage;
        public FrameLayout rootLayout;
        public FrameLayout imagePanel;
        public ImageView downloadIcon;
        public RotateLoading progressBar;
        public TextView progressText;
        public View redPoint;
        public ImageView primeBadge;

        public EffectViewHolder(View itemView) {
            super(itemView);
        }
    }
    /**
     * Receives the chosen sticker, both after a tap on a downloaded item and right after a
     * successful download.
     */
    public static interface OnEffectChangeListener
    {

        /**
         * The info passed in holds "glasses_<n>" as both name fields, the path of the unpacked
         * folder, and the type "effect".
         */
        public abstract void onEffectSelected(EffectModel.EffectInfo effectinfo);
    }

}
