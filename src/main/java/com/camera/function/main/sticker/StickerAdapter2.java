/*
 * Runs a RecyclerView grid of online stickers, where each row can be downloaded, unlocked or
 * selected and the chosen sticker is handed to an OnEffectChangeListener. updateData fills three
 * parallel lists (archive URLs, thumbnail URLs and item names derived from the URLs), and rows
 * show real content only once those lists hold AppConfig.itemCount entries. Each sticker's state
 * lives in the default SharedPreferences under its item name: null means not downloaded,
 * "downloading" means a request is running, and "downloaded" means ready. onBindViewHolder
 * rewrites that state from the sticker directory on disk. A tap either selects a ready sticker,
 * opens showPrimeVideoDialog for a locked one, or opens showDownloadDialog, which starts an OkGo
 * file request tagged with the adapter position and may embed a native ad. The dialogs, the
 * current native ad, hasNativeAd and selectedIndex are shared fields, so only the most recent
 * download dialog is tracked.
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

public final class StickerAdapter2 extends RecyclerView.Adapter {
    /**
     * The one download dialog the adapter tracks; each showDownloadDialog call replaces it, and
     * resetDownloads dismisses it if it is showing.
     */
    Dialog adDialog;
    /**
     * Rebuilt on every showPrimeVideoDialog call, so it always refers to the newest unlock dialog.
     */
    public Dialog primeDialog;
    /**
     * Set when a native ad is placed in the download dialog; the dismiss listener destroys it,
     * nulls it and requests a fresh banner.
     */
    NativeAd nativeAd;
    OnEffectChangeListener listener;
    /**
     * Assigned only inside showPrimeVideoDialog, so they stay null until that dialog has been
     * shown once; showContent checks for null before touching them.
     */
    public LinearLayout contentLayout, loadingLayout;
    public RotateLoading loadingView;
    ImageView closeView;
    ImageView logoView;
    LinearLayout primeLayout;
    /**
     * Whether the latest download dialog holds a native ad. It decides whether a finished download
     * closes the dialog or swaps in the prime banner, and whether closing counts toward
     * AdClickCounter.
     */
    boolean hasNativeAd = false;
    /**
     * Combined with showInterval to make a download dialog an ad candidate about once in every
     * showInterval tries.
     */
    Random random = new Random();
    /**
     * Position of the highlighted sticker; -1 matches no position, so nothing is highlighted.
     */
    public int selectedIndex = -1;
    /**
     * Parallel lists indexed by adapter position. itemNames is derived from downloadUrls in
     * updateData, and each list is used for a row only when its size equals AppConfig.itemCount.
     */
    ArrayList<String> downloadUrls = new ArrayList<>(), thumbUrls = new ArrayList<>(), itemNames = new ArrayList<>();
    Context mContext;
    /**
     * Directory holding one subdirectory per unpacked sticker, named after its item name; that
     * subdirectory existing is what counts as downloaded.
     */
    File stickerDir;
    /**
     * Read from the "fb_show_interval_times" preference with default "1", which makes every
     * download dialog an ad candidate.
     */
    int showInterval;

    // Shows the dialog that offers a rewarded video or the prime subscription for a locked sticker.
    private void showPrimeVideoDialog(final Context context, final int position) {
        // A fresh view is inflated on each call, and the public fields below are repointed at it,
        // so showContent acts on the newest dialog only.
        View view = View.inflate(context, R.layout.dialog_primevideo, null);
        closeView = (ImageView) view.findViewById(R.id.close);
        logoView = (ImageView) view.findViewById(R.id.logo);
        contentLayout = (LinearLayout) view.findViewById(R.id.watch_video);
        primeLayout = (LinearLayout) view.findViewById(R.id.prime);
        loadingLayout = (LinearLayout) view.findViewById(R.id.loading_layout);
        loadingView = (RotateLoading) view.findViewById(R.id.loading);
        primeDialog = new Dialog(context);
        primeDialog.setContentView(view);
        primeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Looks up the platform title divider by name. getIdentifier gives 0 when no such id
        // exists, findViewById then returns null, and the null check skips the recolouring.
        int dividerId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = primeDialog.findViewById(dividerId);
        if (divider != null)
            divider.setBackgroundColor(Color.TRANSPARENT);
        // Shows the locked sticker's thumbnail as the dialog logo. Unlike the download dialog,
        // there is no size check here, so thumbUrls must already hold an entry at position.
        Glide.with(context).load(UrlBuilder.build(thumbUrls.get(position))).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().crossFade().placeholder(R.drawable.ic_smile).dontAnimate().thumbnail(0.2f).into(logoView);
        // Closing dismisses the dialog, clears CameraApplication.isVibrationEnabled and asks for a
        // "jl_video" ad so one may be ready on the next locked tap.
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                primeDialog.dismiss();
                CameraApplication.isVibrationEnabled = false;
                AdManager.getInstance(context.getApplicationContext()).loadAd(context, "jl_video");
            }
        });
        // Records which sticker the rewarded video is for in CameraPreviewActivity.rewardKey as
        // "new_<position>", the same suffix as the "unlock_new_" preference the tap handler
        // checks. The dialog is left open.
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                CameraPreviewActivity.rewardKey = "new_" + position;
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_rewarded_video_ad"));
            }
        });
        // Opens the subscription screen through a local broadcast, logs the tap, then closes this
        // dialog.
        primeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
                MobclickAgent.onEvent(context, "popup_sticker_click_prime");
                primeDialog.dismiss();
            }
        });
        // Window attributes are applied after show() because the window is only laid out then:
        // 316dp wide, and height -2 is LayoutParams.WRAP_CONTENT. Any exception from show, for
        // example when the activity window is no longer valid, is swallowed and the dialog is left
        // unsized.
        try {
            primeDialog.show();
            WindowManager.LayoutParams layoutParams = primeDialog.getWindow().getAttributes();
            layoutParams.width = Math.round(DensityUtils.dpToPx(context, 316.0F));
            layoutParams.height = -2;
            layoutParams.gravity = 16;
            // Back and outside touches are ignored, so only the close, video or prime controls end
            // the dialog.
            primeDialog.setCancelable(false);
            primeDialog.setCanceledOnTouchOutside(false);
            primeDialog.getWindow().setAttributes(layoutParams);
        } catch (Exception e) {
        }
    }

    // Shows the download progress dialog (optionally with a native ad) and starts the sticker download.
    private void showDownloadDialog(final StickerViewHolder viewHolder, final int position, final String itemName) {
        // Start of the download; downloadProgress uses it to report the number of whole seconds
        // until the last byte arrived.
        final long startTime = System.currentTimeMillis();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogTheme);
        View view = View.inflate(mContext, R.layout.dialog_download, null);
        final ImageView closeAdView = (ImageView) view.findViewById(R.id.close_ad);
        final ImageView logoView = (ImageView) view.findViewById(R.id.logo);
        final FrameLayout closeLayout = (FrameLayout) view.findViewById(R.id.close);
        final TextView contentView = (TextView) view.findViewById(R.id.content);
        final NumberProgressBar progressBar = (NumberProgressBar) view.findViewById(R.id.number_bar);
        final LinearLayout adLayout = (LinearLayout) view.findViewById(R.id.ad_layout);
        final FrameLayout frameAdLayout = (FrameLayout) view.findViewById(R.id.frame_ad_layout);
        final View divider = view.findViewById(R.id.divider);
        final ImageView primeBanner = (ImageView) view.findViewById(R.id.prime_banner);
        final RelativeLayout downloadLayout = (RelativeLayout) view.findViewById(R.id.download_layout);
        builder.setView(view);
        // Overwrites the shared field, so later handlers and resetDownloads act on this dialog and
        // no longer on any earlier one.
        adDialog = builder.create();
        // Back closes the dialog but an outside touch does not; either way the dismiss listener
        // set further down runs and resets the row.
        adDialog.setCancelable(true);
        adDialog.setCanceledOnTouchOutside(false);
        // The real thumbnail is used only when the thumbnail list is complete; otherwise the
        // placeholder is shown.
        if (thumbUrls.size() == AppConfig.itemCount)
            Glide.with(mContext).load(UrlBuilder.build(thumbUrls.get(position))).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().crossFade().placeholder(R.drawable.ic_smile).dontAnimate().thumbnail(0.2f).into(logoView);
        else
            logoView.setImageResource(R.drawable.ic_smile);
        // Without a URL at this position, no request is made and the dialog shows only the plain
        // close control. Because position is never negative, the size > position test alone
        // already implies a non-empty list.
        if (downloadUrls.size() > 0 && downloadUrls.size() > position) {
            // A dialog is an ad candidate when random.nextInt(showInterval) returns 0 and neither
            // "is_remove_ad" nor "is_prime_month" is set. For example, showInterval 3 gives a
            // one-in-three chance.
            if (random.nextInt(showInterval) == 0 && !PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("is_remove_ad", false) && !PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("is_prime_month", false)) {
                // The ad is shown only if a "banner" ad is already loaded; otherwise the else
                // branch requests one for next time and logs how long it has been since the last
                // failed attempt.
                if (AdManager.getInstance(mContext.getApplicationContext()).isAdReady("banner")) {
                    MobclickAgent.onEvent(mContext, "ad_download_sticker_show_para", "have");
                    MobclickAgent.onEvent(mContext, "ad_show_para", "have");
                    // Places the native ad inside adLayout. The click listener handed over repeats
                    // the close handling of closeAdView below: cancel the request, reset the row,
                    // clear the stored state and count the close.
                    nativeAd = AdManager.getInstance(mContext.getApplicationContext()).showNativeAd(mContext, "banner", adLayout, new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            adDialog.dismiss();
                            OkGo.getInstance().cancelTag(position);
                            viewHolder.progressBar.setVisibility(View.GONE);
                            viewHolder.progressBar.stop();
                            viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                            viewHolder.redPoint.setVisibility(View.GONE);
                            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(itemName, null).apply();
                            notifyDataSetChanged();
                            // hasNativeAd is read when the click happens, not when the listener
                            // was built, so it reflects whichever download dialog was opened last.
                            if (hasNativeAd) {
                                MobclickAgent.onEvent(mContext, "close_native_ad");
                                // AdClickCounter.count is a static counter shared beyond this
                                // adapter. Counted closes go 1, 2, 3; on reaching 3 it is reset to
                                // 0 and the subscription screen is broadcast.
                                AdClickCounter.count += 1;
                                if (AdClickCounter.count == 3) {
                                    AdClickCounter.count = 0;
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("show_prime_view"));
                                    MobclickAgent.onEvent(mContext, "native_ad_enter_prime");
                                }
                            }
                        }
                    });
                    // showNativeAd can return null even when the ad was reported ready; in that
                    // case the dialog falls back to the plain layout with the ordinary close
                    // control.
                    if (nativeAd != null) {
                        closeAdView.setVisibility(View.VISIBLE);
                        frameAdLayout.setVisibility(View.VISIBLE);
                        divider.setVisibility(View.VISIBLE);
                        closeLayout.setVisibility(View.GONE);
                        hasNativeAd = true;
                        MobclickAgent.onEvent(mContext, "ad_download_sticker_show");
                        nativeAd.setAdListener(new AdListener() {
                            @Override
                            public final void onAdClick(NativeAd nativeAd) {
                                super.onAdClick(nativeAd);
                                MobclickAgent.onEvent(mContext, "ad_download_sticker_click");
                            }
                        });
                    } else {
                        closeAdView.setVisibility(View.GONE);
                        frameAdLayout.setVisibility(View.GONE);
                        divider.setVisibility(View.GONE);
                        closeLayout.setVisibility(View.VISIBLE);
                        hasNativeAd = false;
                    }
                } else {
                    closeAdView.setVisibility(View.GONE);
                    frameAdLayout.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                    closeLayout.setVisibility(View.VISIBLE);
                    hasNativeAd = false;
                    MobclickAgent.onEvent(mContext, "ad_download_sticker_show_para", "no");
                    MobclickAgent.onEvent(mContext, "ad_show_para", "no");
                    AdManager.getInstance(mContext.getApplicationContext()).loadAd(mContext, "banner");
                    // The default is the current time, so the first failure ever reports 0
                    // seconds. Gaps over 30 seconds are reported as "31": a previous failure 12 s
                    // ago logs "12", one 45 s ago logs "31". The current time is then stored for
                    // the next comparison.
                    long adRequestTime = PreferenceManager.getDefaultSharedPreferences(mContext).getLong("ad_request_download_sticker_time", System.currentTimeMillis());
                    MobclickAgent.onEvent(mContext, "ad_download_sticker_showfail_request_time", (System.currentTimeMillis() - adRequestTime) / 1000 > 30 ? "31" : String.valueOf((System.currentTimeMillis() - adRequestTime) / 1000));
                    PreferenceManager.getDefaultSharedPreferences(mContext).edit().putLong("ad_request_download_sticker_time", System.currentTimeMillis()).apply();
                }
            } else {
                closeAdView.setVisibility(View.GONE);
                frameAdLayout.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                closeLayout.setVisibility(View.VISIBLE);
                hasNativeAd = false;
            }
            ((GetRequest) OkGo.get(UrlBuilder.build(downloadUrls.get(position))
            ).tag(position)).execute(new FileCallback(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "camera", itemName + ".zip") {
                // Only responses that report success are processed; otherwise the row keeps its
                // "downloading" look until the dialog is dismissed.
                public final void onSuccess(Response<File> downloadResponse) {
                    if (downloadResponse.isSuccessful()) {
                        // Without an ad the dialog closes at once. With an ad it stays open and
                        // the download area is swapped for the prime banner, so the ad remains
                        // visible.
                        if (!hasNativeAd)
                            adDialog.dismiss();
                        else {
                            primeBanner.setVisibility(View.VISIBLE);
                            downloadLayout.setVisibility(View.GONE);
                        }
                        viewHolder.progressBar.setVisibility(View.GONE);
                        viewHolder.progressBar.stop();
                        viewHolder.downloadIcon.setVisibility(View.GONE);
                        // The archive path goes to EffectCache.add before the archive is deleted
                        // below. The effect handed to the listener points at stickerDir/itemName,
                        // not at the archive.
                        EffectCache.add(downloadResponse.body().getAbsolutePath());
                        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(itemName, "downloaded").apply();
                        File zipFile = downloadResponse.body();
                        if (zipFile != null && zipFile.exists())
                            zipFile.delete();
                        // A completed download clears the global busy flag that onError and slow
                        // downloads set.
                        AppConfig.serverBusy = false;
                        File fileDir = new File(stickerDir + File.separator + itemName);
                        // The new sticker becomes the selection and is passed to the listener
                        // straight away, and the rebind moves the highlight to it.
                        selectedIndex = position;
                        EffectModel.EffectInfo effect = new EffectModel.EffectInfo(itemName, fileDir.getPath(), itemName, "effect");
                        if (listener != null)
                            listener.onEffectSelected(effect);
                        notifyDataSetChanged();
                        // For users without ad removal or a subscription, a fixed set of positions
                        // sets "take_sticker_photo_to_prime" to true and every other position sets
                        // it to false, then the photo button is told to refresh. The same position
                        // set appears in onBindViewHolder and twice in the tap handler, so all
                        // four must change together.
                        if (!PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("is_remove_ad", false) && !PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("is_prime_month", false)) {
                            if (position == 11 || position == 12 || position == 16 || position == 18 || position == 19 || position == 20 || position == 30 || position == 34)
                                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("take_sticker_photo_to_prime", true).apply();
                            else
                                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("take_sticker_photo_to_prime", false).apply();
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("update_takephoto_btn_state"));
                        }
                    }
                }

                // Resets the row to "not downloaded", deletes any partial archive, logs which
                // server failed and switches downloadUrls to the AppConfig fallback list.
                public final void onError(Response<File> downloadResponse) {
                    super.onError(downloadResponse);
                    primeBanner.setVisibility(View.GONE);
                    downloadLayout.setVisibility(View.VISIBLE);
                    // The error text is visible only when the dialog stays open, which happens
                    // only when it holds a native ad.
                    if (!hasNativeAd)
                        adDialog.dismiss();
                    contentView.setText(mContext.getResources().getString(R.string.error));
                    OkGo.getInstance().cancelTag(position);
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.progressBar.stop();
                    viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                    viewHolder.redPoint.setVisibility(View.GONE);
                    PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(itemName, null).apply();
                    File zipFile = downloadResponse.body();
                    if (zipFile != null && zipFile.exists())
                        zipFile.delete();
                    // Picks the analytics event by server: the China event when useCnServer is set
                    // and the URL contains a fixed marker substring, the US event in every other
                    // case.
                    if (AppConfig.useCnServer && downloadUrls.get(position).contains("Exc3HNWXe3n91gtHZYKZk6juUs"))
                        MobclickAgent.onEvent(mContext, "download_from_cn_server_timeout_para", AppConfig.eventLabel);
                    else
                        MobclickAgent.onEvent(mContext, "download_from_us_server_timeout_para", AppConfig.eventLabel);
                    // downloadUrls is replaced by the whole AppConfig list for the current server
                    // setting. itemNames and thumbUrls are left unchanged, so later taps index the
                    // new list by the same positions.
                    if (AppConfig.useCnServer)
                        downloadUrls = AppConfig.cnUrls;
                    else
                        downloadUrls = AppConfig.usUrls;
                    AppConfig.serverBusy = true;
                    notifyDataSetChanged();
                }

                // Progress is currentSize / totalSize × 100, rounded; 512 of 2048 bytes gives 25.
                public final void downloadProgress(Progress progress) {
                    super.downloadProgress(progress);
                    int currentProgress = Math.round(progress.currentSize * 1.0f / progress.totalSize * 1.0f * 100);
                    progressBar.setProgress(currentProgress);
                    // Runs once all bytes have arrived. Downloads that took 30 seconds or less log
                    // their exact seconds. Slower ones log "31" and are handled like a server
                    // failure: the server event is logged, downloadUrls is swapped and serverBusy
                    // is set.
                    if (progress.currentSize == progress.totalSize) {
                        contentView.setText(mContext.getResources().getString(R.string.downloaded));
                        long downloadTime = (System.currentTimeMillis() - startTime) / 1000;
                        if (downloadTime <= 30) {
                            MobclickAgent.onEvent(mContext, "download_time_live_sticker_para", String.valueOf(downloadTime));
                        } else {
                            MobclickAgent.onEvent(mContext, "download_time_live_sticker_para", "31");
                            // The toast appears only if an earlier download already set
                            // serverBusy; this slow download sets it afterwards, so the toast
                            // waits for the next slow one.
                            if (AppConfig.serverBusy) {
                                try {
                                    Toast.makeText(mContext, "The server is busy, please try later", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                }
                            }
                            if (AppConfig.useCnServer && downloadUrls.get(position).contains("Exc3HNWXe3n91gtHZYKZk6juUs"))
                                MobclickAgent.onEvent(mContext, "download_from_cn_server_timeout_para", AppConfig.eventLabel);
                            else
                                MobclickAgent.onEvent(mContext, "download_from_us_server_timeout_para", AppConfig.eventLabel);
                            if (AppConfig.useCnServer)
                                downloadUrls = AppConfig.cnUrls;
                            else
                                downloadUrls = AppConfig.usUrls;
                            AppConfig.serverBusy = true;
                        }
                    }
                }
            });
        } else {
            closeAdView.setVisibility(View.GONE);
            frameAdLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            closeLayout.setVisibility(View.VISIBLE);
            hasNativeAd = false;
        }
        // Closing through the ad's close icon cancels the download, resets the row and its stored
        // state, and counts toward AdClickCounter when an ad is shown. dismiss() also triggers the
        // dismiss listener, which repeats the reset.
        closeAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                adDialog.dismiss();
                OkGo.getInstance().cancelTag(position);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.progressBar.stop();
                viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                viewHolder.redPoint.setVisibility(View.GONE);
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(itemName, null).apply();
                notifyDataSetChanged();
                if (hasNativeAd) {
                    MobclickAgent.onEvent(mContext, "close_native_ad");
                    AdClickCounter.count += 1;
                    if (AdClickCounter.count == 3) {
                        AdClickCounter.count = 0;
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("show_prime_view"));
                        MobclickAgent.onEvent(mContext, "native_ad_enter_prime");
                    }
                }
            }
        });
        // The plain close control does exactly what the ad close icon does, so the dialog can be
        // closed the same way with or without an ad.
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                adDialog.dismiss();
                OkGo.getInstance().cancelTag(position);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.progressBar.stop();
                viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                viewHolder.redPoint.setVisibility(View.GONE);
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(itemName, null).apply();
                notifyDataSetChanged();
                if (hasNativeAd) {
                    MobclickAgent.onEvent(mContext, "close_native_ad");
                    AdClickCounter.count += 1;
                    if (AdClickCounter.count == 3) {
                        AdClickCounter.count = 0;
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("show_prime_view"));
                        MobclickAgent.onEvent(mContext, "native_ad_enter_prime");
                    }
                }
            }
        });
        // The prime banner becomes visible only after a successful download in a dialog with an
        // ad; tapping it closes the dialog and opens the subscription screen.
        primeBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                adDialog.dismiss();
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("show_prime_view"));
            }
        });
        // Runs on every dismissal, including the automatic one after a successful download without
        // an ad. It writes null for the item, but the following rebind rewrites the state from
        // disk, so an unpacked sticker shows as downloaded again. "start_sleep_timer" pairs with
        // the "stop_sleep_timer" sent when the download began.
        adDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                primeBanner.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);
                OkGo.getInstance().cancelTag(position);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.progressBar.stop();
                viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                viewHolder.redPoint.setVisibility(View.GONE);
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(itemName, null).apply();
                notifyDataSetChanged();
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("start_sleep_timer"));
                // The ad is destroyed only once, because the field is nulled, and a replacement
                // banner is requested right away.
                if (nativeAd != null) {
                    nativeAd.destroy();
                    nativeAd = null;
                    AdManager.getInstance(mContext.getApplicationContext()).loadAd(mContext, "banner");
                    MobclickAgent.onEvent(mContext, "ad_request_download_sticker");
                }
            }
        });
        // Sized after show(): 326dp wide and WRAP_CONTENT high. Any exception from showing is
        // swallowed.
        try {
            adDialog.show();
            WindowManager.LayoutParams layoutParams = adDialog.getWindow().getAttributes();
            layoutParams.width = Math.round(DensityUtils.dpToPx(mContext, 326.0F));
            layoutParams.height = -2;
            layoutParams.gravity = 17;
            adDialog.getWindow().setAttributes(layoutParams);
        } catch (Exception e) {
        }
    }

    /**
     * Every row uses the same layout. Its child views are looked up once here and cached in the
     * holder, so binding does no lookups.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(this.mContext).inflate(R.layout.online_effect_item_layout, parent, false);
        StickerViewHolder viewHolder = new StickerViewHolder(itemView);
        viewHolder.thumbView = (ImageView) itemView.findViewById(R.id.effect_thumb_image);
        viewHolder.rootLayout = (FrameLayout) itemView.findViewById(R.id.effect_root);
        viewHolder.imagePanel = (FrameLayout) itemView.findViewById(R.id.effect_img_panel);
        viewHolder.downloadIcon = (ImageView) itemView.findViewById(R.id.download_icon);
        viewHolder.progressBar = (RotateLoading) itemView.findViewById(R.id.progress_bar);
        viewHolder.progressText = (TextView) itemView.findViewById(R.id.download_progress);
        viewHolder.redPoint = itemView.findViewById(R.id.red_point);
        viewHolder.primeIcon = (ImageView) itemView.findViewById(R.id.prime_video);
        return viewHolder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final StickerViewHolder viewHolder = (StickerViewHolder) holder;
        // When the adapter was built without a context, the preview activity is used as a fallback
        // before any preference or Glide call.
        if (mContext == null) {
            mContext = CameraPreviewActivity.getActivity();
        }
        // One-based index for the red-point preference keys: position 0 reads "new_red_point_1".
        final int pos = position + 1;
        // With a complete thumbnail list, the real thumbnail is loaded, and non-paying users see
        // the prime icon on the fixed set of locked positions. With an incomplete list, only the
        // placeholder is shown.
        if (thumbUrls.size() == AppConfig.itemCount) {
            Glide.with(mContext).load(UrlBuilder.build(thumbUrls.get(position))).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().crossFade().placeholder(R.drawable.ic_smile).dontAnimate().thumbnail(0.2f).into(viewHolder.thumbView);
            if (!PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("is_remove_ad", false) && !PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("is_prime_month", false)) {
                if (position == 11 || position == 12 || position == 16 || position == 18 || position == 19 || position == 20 || position == 30 || position == 34)
                    viewHolder.primeIcon.setVisibility(View.VISIBLE);
                else
                    viewHolder.primeIcon.setVisibility(View.GONE);
            } else
                viewHolder.primeIcon.setVisibility(View.GONE);
        } else
            viewHolder.thumbView.setImageResource(R.drawable.ic_smile);
        // The highlight follows selectedIndex, which is why every change to it is followed by
        // notifyDataSetChanged.
        if (position == selectedIndex)
            viewHolder.imagePanel.setBackgroundResource(R.drawable.effect_item_selected_bg);
        else
            viewHolder.imagePanel.setBackgroundResource(0);
        // On every bind the stored state is rewritten from disk. An existing directory writes
        // "downloaded", anything else writes null, unless a download is running.
        if (itemNames.size() == AppConfig.itemCount) {
            final String itemName = itemNames.get(position);
            File fileDir = new File(stickerDir + File.separator + itemName);
            if (fileDir.exists() && fileDir.isDirectory())
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(itemName, "downloaded").apply();
            else
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(itemName, AppConfig.stateWithoutFolder(mContext, itemName)).apply();
            // Reads back the value just written. "downloaded" hides the progress, icon and red
            // point; "downloading" shows a spinning progress view; null shows the download icon.
            final String sticker = PreferenceManager.getDefaultSharedPreferences(mContext).getString(itemName, null);
            if (sticker != null) {
                if (sticker.equals("downloaded")) {
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.progressBar.stop();
                    viewHolder.downloadIcon.setVisibility(View.GONE);
                    viewHolder.redPoint.setVisibility(View.GONE);
                } else if (sticker.equals("downloading")) {
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                    viewHolder.progressBar.start();
                    viewHolder.downloadIcon.setVisibility(View.GONE);
                    viewHolder.redPoint.setVisibility(View.GONE);
                }
            } else {
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.progressBar.stop();
                viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                viewHolder.redPoint.setVisibility(View.GONE);
                // Red points apply only to the first redPointCount positions and only until the
                // key is marked "clear". For example, redPointCount 5 covers positions 0–4, keyed
                // new_red_point_1 to new_red_point_5; starting a download marks the key as clear.
                if (AppConfig.redPointCount != 0 && position < AppConfig.redPointCount) {
                    String tag = PreferenceManager.getDefaultSharedPreferences(mContext).getString("new_red_point_" + pos, "");
                    if (tag.equals("clear"))
                        viewHolder.redPoint.setVisibility(View.GONE);
                    else
                        viewHolder.redPoint.setVisibility(View.VISIBLE);
                }
            }
        }
        // The listener captures the position it was bound with; a full rebind replaces it whenever
        // the data changes.
        viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (itemNames.size() == AppConfig.itemCount) {
                    String itemName = itemNames.get(position);
                    String sticker = PreferenceManager.getDefaultSharedPreferences(mContext).getString(itemName, null);
                    File fileDir = new File(stickerDir + File.separator + itemName);
                    // A sticker marked downloaded is selected only if its directory still exists.
                    // If the directory is gone, the selection is cleared and the state is reset to
                    // null, so the next tap downloads it again.
                    if (sticker != null && sticker.equals("downloaded")) {
                        if (fileDir.exists() && fileDir.isDirectory()) {
                            // Same locked-position preference update and photo-button broadcast as
                            // after a successful download.
                            if (!PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("is_remove_ad", false) && !PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("is_prime_month", false)) {
                                if (position == 11 || position == 12 || position == 16 || position == 18 || position == 19 || position == 20 || position == 30 || position == 34)
                                    PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("take_sticker_photo_to_prime", true).apply();
                                else
                                    PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("take_sticker_photo_to_prime", false).apply();
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("update_takephoto_btn_state"));
                            }
                            selectedIndex = position;
                            EffectModel.EffectInfo effect = new EffectModel.EffectInfo(itemName, fileDir.getPath(), itemName, "effect");
                            if (listener != null)
                                listener.onEffectSelected(effect);
                            notifyDataSetChanged();
                        } else {
                            clearSelection();
                            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(itemName, null).apply();
                        }
                    } else {
                        // With no context or no active network, the sticker counts as offline and
                        // only the "No network" toast is shown.
                        boolean isNetworkConnected;
                        if (mContext != null) {
                            NetworkInfo activeNetworkInfo = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                            isNetworkConnected = activeNetworkInfo != null ? activeNetworkInfo.isAvailable() : false;
                        } else
                            isNetworkConnected = false;
                        if (isNetworkConnected) {
                            // Applies only to users without ad removal or a subscription; paying
                            // users skip straight to the plain download path below.
                            if (!PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("is_remove_ad", false) && !PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("is_prime_month", false)) {
                                if (position == 11 || position == 12 || position == 16 || position == 18 || position == 19 || position == 20 || position == 30 || position == 34) {
                                    // Locked positions download directly, but only from the null
                                    // state; a tap while already downloading only logs the event.
                                    if (sticker == null) {
                                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                                        viewHolder.progressBar.start();
                                        viewHolder.downloadIcon.setVisibility(View.GONE);
                                        viewHolder.redPoint.setVisibility(View.GONE);
                                        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(itemName, "downloading").apply();
                                        showDownloadDialog(viewHolder, position, itemName);
                                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("stop_sleep_timer"));
                                        if (AppConfig.redPointCount != 0 && position < AppConfig.redPointCount)
                                            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("new_red_point_" + pos, "clear").apply();
                                    }
                                    MobclickAgent.onEvent(mContext, "prime_sticker_click");
                                    return;
                                }
                                // Position 0 is always free. Any other position needs the
                                // "unlock_new_<position>" flag. Without it, the unlock dialog
                                // opens whether or not a video is ready. When no video is ready,
                                // one is also requested and the gap since the last failure is
                                // logged, capped at "31" as with banners.
                                if (!PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("unlock_new_" + position, false) && position != 0) {
                                    if (AdManager.getInstance(mContext.getApplicationContext()).isAdReady("jl_video")) {
                                        showPrimeVideoDialog(mContext, position);
                                        return;
                                    }
                                    showPrimeVideoDialog(mContext, position);
                                    AdManager.getInstance(mContext.getApplicationContext()).loadAd(mContext, "jl_video");
                                    long lastRequestTime = PreferenceManager.getDefaultSharedPreferences(mContext).getLong("ad_request_sticker_video_time", System.currentTimeMillis());
                                    MobclickAgent.onEvent(mContext, "ad_sticker_video_showfail_request_time", (System.currentTimeMillis() - lastRequestTime) / 1000 > 30 ? "31" : String.valueOf((System.currentTimeMillis() - lastRequestTime) / 1000));
                                    PreferenceManager.getDefaultSharedPreferences(mContext).edit().putLong("ad_request_sticker_video_time", System.currentTimeMillis()).apply();
                                    return;
                                }
                            }
                            // Reached for paying users, for position 0, and for unlocked
                            // positions. A download starts only from the null state, so repeated
                            // taps during a download do nothing.
                            if (sticker == null) {
                                viewHolder.progressBar.setVisibility(View.VISIBLE);
                                viewHolder.progressBar.start();
                                viewHolder.downloadIcon.setVisibility(View.GONE);
                                viewHolder.redPoint.setVisibility(View.GONE);
                                // The state is written before the dialog opens, so any rebind
                                // during the download keeps the spinner showing.
                                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(itemName, "downloading").apply();
                                showDownloadDialog(viewHolder, position, itemName);
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("stop_sleep_timer"));
                                if (AppConfig.redPointCount != 0 && position < AppConfig.redPointCount)
                                    PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("new_red_point_" + pos, "clear").apply();
                            }
                        } else {
                            // Toast creation is wrapped so that a failure to show it cannot break
                            // the tap handler.
                            try {
                                Toast.makeText(mContext, "No network", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The interval preference must hold a positive decimal integer: Integer.valueOf rejects
     * anything else, and random.nextInt in showDownloadDialog rejects a bound of zero or less.
     */
    public StickerAdapter2(Context context) {
        this.mContext = context;
        stickerDir = new File(EffectDirectory.getDirectory());
        showInterval = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("fb_show_interval_times", "1"));
    }

    @Override
    public final int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public final int getItemCount() {
        return AppConfig.itemCount;
    }

    public final void setOnEffectChangeListener(final OnEffectChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Resets to -1, which matches no position, then rebinds to remove the highlight.
     */
    public final void clearSelection() {
        this.selectedIndex = -1;
        notifyDataSetChanged();
    }

    /**
     * No range check is done; an index outside 0 to itemCount−1 simply highlights no row.
     */
    public final void setSelectedIndex(final int index) {
        this.selectedIndex = index;
        notifyDataSetChanged();
    }

    /**
     * Cancels every download that is not finished and returns those items to null, leaving
     * "downloaded" entries alone. It then closes the tracked dialog, whose dismiss listener also
     * resets that row, and rebinds. If itemNames is incomplete, the loop is skipped but the dialog
     * is still dismissed.
     */
    public final void resetDownloads() {
        int count = AppConfig.itemCount;
        if (itemNames.size() == count)
            for (int i = 0; i < count; i++) {
                String itemName = itemNames.get(i);
                String sticker = PreferenceManager.getDefaultSharedPreferences(mContext).getString(itemName, null);
                // Both branches do the same thing; items already at null also get their request
                // tag cancelled, covering requests whose state was cleared earlier.
                if (sticker == null) {
                    PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(itemName, null).apply();
                    OkGo.getInstance().cancelTag(i);
                } else if (sticker != null && sticker.equals("downloading")) {
                    PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(itemName, null).apply();
                    OkGo.getInstance().cancelTag(i);
                }
            }
        if (adDialog != null && adDialog.isShowing())
            adDialog.dismiss();
        notifyDataSetChanged();
    }

    /**
     * Acts only while any of the three lists is incomplete; once all match AppConfig.itemCount,
     * later calls change nothing. It picks the China or US lists by AppConfig.useCnServer and
     * keeps references to the passed lists rather than copies.
     */
    public final void updateData(ArrayList<String> cnList, ArrayList<String> usList, ArrayList<String> cnThumb, ArrayList<String> usThumb) {
        if (downloadUrls.size() != AppConfig.itemCount || thumbUrls.size() != AppConfig.itemCount || itemNames.size() != AppConfig.itemCount) {
            itemNames.clear();
            if (AppConfig.useCnServer) {
                this.downloadUrls = cnList;
                thumbUrls = cnThumb;
            } else {
                this.downloadUrls = usList;
                thumbUrls = usThumb;
            }
            // Item names are derived only from a complete URL list. Each name is the last path
            // segment without its extension, so a URL ending in "stickers/cat_ears.zip" gives
            // "cat_ears". That name is also the preference key and the sticker directory name.
            if (downloadUrls.size() == AppConfig.itemCount)
                for (int i = 0; i < downloadUrls.size(); i++) {
                    String url = UrlBuilder.build(downloadUrls.get(i)).toString().trim();
                    String prefix = url.substring(url.lastIndexOf(File.separator) + 1, url.lastIndexOf("."));
                    itemNames.add(prefix);
                }
            notifyDataSetChanged();
        }
    }

    /**
     * Switches the unlock dialog from its loading view to its content. Each field is null-checked
     * because all three are assigned only once showPrimeVideoDialog has run.
     */
    public final void showContent() {
        if (contentLayout != null)
            contentLayout.setVisibility(View.VISIBLE);
        if (loadingLayout != null)
            loadingLayout.setVisibility(View.GONE);
        if (loadingView != null)
            loadingView.stop();
    }

    /**
     * Receives the effect for a sticker when it is selected by a tap or right after its download
     * succeeds; the adapter holds at most one listener.
     */
    public interface OnEffectChangeListener {
        void onEffectSelected(EffectModel.EffectInfo effectInfo);
    }

    /**
     * Holds one row's views; onCreateViewHolder fills every field once, and binding and the
     * download callbacks only change their visibility and content.
     */
    final class StickerViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbView;
        public FrameLayout rootLayout;
        public FrameLayout imagePanel;
        public ImageView downloadIcon;
        public RotateLoading progressBar;
        public TextView progressText;
        public View redPoint;
        public ImageView primeIcon;

        public StickerViewHolder(View itemView) {
            super(itemView);
        }
    }
}
