/*
 * Drives a RecyclerView of downloadable frame stickers. Each cell shows a remote thumbnail, a
 * selection highlight and badges for prime-only, in-progress or new frames, and a tap either
 * selects a frame whose folder exists or gates and downloads it. Per-frame state lives in default
 * SharedPreferences under "frame_N" (N = position + 1). Each bind rebuilds that key from the frame
 * folder, and the click handler, the download callbacks and the dialog listeners rewrite it.
 * showDownloadDialog runs an OkGo zip download tagged with the position, so each close path
 * cancels it with cancelTag(position), resets the cell and clears the key. Other screens are
 * reached only through local broadcasts and the OnEffectChangeListener, which gets an EffectInfo
 * once a frame is ready.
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
import com.mix.ad.AdListener;
import com.mix.ad.AdManager;
import com.mix.ad.NativeAd;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * Holds the state shared by the click handler and the dialogs: the selection, the frame URL list,
 * the open dialogs and whether the current download dialog shows a native ad.
 */
public final class EffectAdapter extends RecyclerView.Adapter {

    Context context;
    /**
     * Adapter position of the highlighted cell; -1 means none, as resetSelection sets it.
     */
    public int selectedIndex = -1;
    /**
     * True while the current download dialog shows a native ad. It decides whether a finished
     * download closes the dialog or swaps in the prime banner, and whether a close counts toward
     * the prime prompt.
     */
    boolean hasNativeAd = false;

    ImageView closeImage;
    ImageView logoImage;
    /**
     * Public so showContent can switch the open video dialog from loading to content; null until
     * showPrimeVideoDialog first runs.
     */
    public LinearLayout contentLayout;
    LinearLayout primeLayout;
    public LinearLayout loadingLayout;
    /**
     * Native ad inside the open download dialog; destroyed and set to null when that dialog is
     * dismissed.
     */
    NativeAd nativeAd;
    Dialog adDialog;
    Random random = new Random();

    /**
     * Download URLs indexed by adapter position. While the list is empty or shorter than a
     * position, the download dialog for that position opens without starting a download.
     */
    ArrayList<String> frameUrls = new ArrayList<>();
    public Dialog primeDialog;
    /**
     * An ad is offered in the download dialog with a chance of one in adInterval.
     */
    int adInterval;
    public RotateLoading loadingView;
    OnEffectChangeListener effectChangeListener;

    public EffectAdapter(Context context){
        this.context = context;
        frameDir = new File(EffectDirectory.getRootPath());
        // Reads the interval stored as a string, default "1", meaning an ad is offered every time;
        // a non-numeric stored value makes Integer.valueOf throw here.
        this.adInterval = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("fb_show_interval_times","1"));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every cell uses one layout, and the holder caches its views so binding needs no further
        // lookups.
        View cell = LayoutInflater.from(context).inflate(R.layout.online_effect_item_layout,parent,false);
        EffectViewHolder holder = new EffectViewHolder(cell);
        holder.thumbImage = (ImageView) cell.findViewById(R.id.effect_thumb_image);
        holder.rootLayout = (FrameLayout) cell.findViewById(R.id.effect_root);
        holder.imageContainer = (FrameLayout) cell.findViewById(R.id.effect_img_panel);
        holder.downloadIcon = (ImageView) cell.findViewById(R.id.download_icon);
        holder.progressBar = (RotateLoading) cell.findViewById(R.id.progress_bar);
        holder.progressText = (TextView) cell.findViewById(R.id.download_progress);
        holder.redDot = cell.findViewById(R.id.red_point);
        holder.primeIcon = (ImageView) cell.findViewById(R.id.prime_video);

        return holder;
    }


    @Override
    public int getItemCount() {
        // The count comes from the global AppConfig.stickerCount, not from frameUrls, so cells
        // exist before their URLs are set.
        return AppConfig.stickerCount;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final EffectViewHolder viewHolder = (EffectViewHolder)holder;

        // Falls back to the preview activity's context when none was given, because Glide and the
        // preference lookups below need one.
        if(context==null){
            context = CameraPreviewActivity.getContext();
        }
        // Frames are numbered from 1 on disk, in preference keys and in thumbnail names, while the
        // adapter and the download tag use the 0-based position; position 4 maps to frame_5 and
        // 5.png.
        final int frameNumber = position+1;
        // For either server flag the thumbnail is the built base URL with the frame number and
        // ".png" appended; the placeholder shows until it loads.
        if(AppConfig.useCnServer){
            Glide.with(context).load(UrlBuilder.build("")+frameNumber+".png")
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .crossFade()
                    .placeholder(R.drawable.ic_smile)
                    .dontAnimate()
                    .thumbnail(0.2f)
                    .into(viewHolder.thumbImage);
        }else{
            Glide.with(context).load(UrlBuilder.build("")+frameNumber+".png")
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .crossFade()
                    .placeholder(R.drawable.ic_smile)
                    .dontAnimate()
                    .thumbnail(0.2f)
                    .into(viewHolder.thumbImage);
        }




        // Only the selected cell is highlighted. Setting the background to 0 matters because a
        // recycled holder keeps the background of the cell it showed before.
        if(position == selectedIndex){
            viewHolder.imageContainer.setBackgroundResource(R.drawable.effect_item_selected_bg);
        }else{
            viewHolder.imageContainer.setBackgroundResource(0);
        }

        // Prime badges show only for users with neither the ad-removal flag nor the monthly prime
        // flag; either flag hides every badge.
        if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad",false)
                &&(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month",false))){
            // frames at these positions are prime-only
            if(position==1||position==3||position==6||position==10||position==14){
                viewHolder.primeIcon.setVisibility(View.VISIBLE);
            }else{
                viewHolder.primeIcon.setVisibility(View.GONE);
            }
        }else{
            viewHolder.primeIcon.setVisibility(View.GONE);
        }

        // Rebuilds the state key from disk on every bind. An existing frame_N folder forces
        // "downloaded"; otherwise the key takes whatever AppConfig.stateWithoutFolder returns for
        // it.
        File frameFile = new File(frameDir + File.separator + "frame_"+frameNumber );
        if(frameFile.exists() && frameFile.isDirectory()) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("frame_"+frameNumber,"downloaded").apply();
        }else{
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("frame_"+frameNumber,AppConfig.stateWithoutFolder(context, "frame_"+frameNumber)).apply();
        }


        // Reads back the value just written; apply() updates the in-memory preferences at once, so
        // this read sees it.
        String frameState = PreferenceManager.getDefaultSharedPreferences(context).getString("frame_"+frameNumber,null);

        // There are three display states: a spinner for "downloading", the plain thumbnail for
        // "downloaded", and a download icon for anything else, null included.
        if(frameState!=null&&frameState.equals("downloading")){
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.progressBar.start();
            viewHolder.downloadIcon.setVisibility(View.GONE);
            viewHolder.redDot.setVisibility(View.GONE);
        }else if(frameState!=null&&frameState.equals("downloaded")){
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.progressBar.stop();
            viewHolder.downloadIcon.setVisibility(View.GONE);
            viewHolder.redDot.setVisibility(View.GONE);
        }else{
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.progressBar.stop();
            viewHolder.downloadIcon.setVisibility(View.VISIBLE);
            viewHolder.redDot.setVisibility(View.GONE);
            // The new-frame red dot applies only to frames above 15. It stays until a download
            // attempt stores "clear" under frame_red_point_N.
            if(frameNumber>15){
                if(PreferenceManager.getDefaultSharedPreferences(context).getString("frame_red_point_"+frameNumber,"")
                        .equals("clear")){
                    viewHolder.redDot.setVisibility(View.GONE);
                }else{
                    viewHolder.redDot.setVisibility(View.VISIBLE);
                }
            }

        }


        // The tap reads the state again at click time instead of using the bind-time value,
        // because downloads and dialogs change it after binding.
        viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String frameState = PreferenceManager.getDefaultSharedPreferences(context).getString("frame_"+frameNumber,null);
                File frameFile = new File(frameDir + File.separator + "frame_"+frameNumber );

                // A "downloaded" key counts only while the folder still exists. Otherwise the
                // selection is dropped and the key cleared, so the next tap downloads again.
                if(frameState !=null&& frameState.equals("downloaded")){
                    if(frameFile.exists() && frameFile.isDirectory() ) {
                        // For free users, records whether the chosen frame is prime-only and tells
                        // the capture button to update; users with either paid flag skip this
                        // step.
                        if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad",false)
                                &&(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month",false))){

                            if(position==1||position==3||position==6||position==10||position==14){
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("take_sticker_photo_to_prime",true).apply();
                            }else{
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("take_sticker_photo_to_prime",false).apply();
                            }
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_takephoto_btn_state"));
                        }

                        // Selection, listener callback and full refresh run in this order, so the
                        // highlight moves to the tapped cell after the listener already has the
                        // frame path.
                        selectedIndex = position;
                        EffectModel.EffectInfo info = new EffectModel.EffectInfo("frame_"+frameNumber, frameFile.getPath(),"frame_"+frameNumber, "effect");
                        if (effectChangeListener != null) {
                            effectChangeListener.onEffectSelected(info);
                        }
                        notifyDataSetChanged();
                    }else{
                        resetSelection();
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("frame_"+frameNumber,null).apply();
                    }

                }else{
                    // A missing active network and an unavailable one both count as offline. With
                    // a null context the check is skipped and the tap counts as offline.
                    boolean isNetworkOk = false;
                    if(context != null) {
                        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo info = conn.getActiveNetworkInfo();
                        isNetworkOk = (info != null) ? info.isAvailable() : false;
                    }
                    if (isNetworkOk) {
                        if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad",false)
                                &&(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month",false))){
                            // For free users, prime-only frames still download, but the branch
                            // returns early and skips the unlock check below. A tap while the key
                            // is non-null, such as during a download, only logs the click.
                            if(position==1||position==3||position==6||position==10||position==14){
                                if(frameState == null){
                                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                                    viewHolder.progressBar.start();
                                    viewHolder.downloadIcon.setVisibility(View.GONE);
                                    viewHolder.redDot.setVisibility(View.GONE);
                                    // Marking "downloading" before the dialog opens means a second
                                    // tap on this cell does nothing until the dialog clears the
                                    // key.
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("frame_"+frameNumber,"downloading").apply();
                                    showDownloadDialog(viewHolder, position, frameNumber);
                                    // Paired with the "start_sleep_timer" broadcast that the
                                    // download dialog sends when it is dismissed.
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("stop_sleep_timer"));
                                    // Starting a download for a frame above 15 hides its red dot
                                    // for good.
                                    if(frameNumber>15){
                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("frame_red_point_"+frameNumber,"clear").apply();
                                    }
                                }

                                MobclickAgent.onEvent(context,"prime_sticker_click");
                                return;
                            }

                            // The unlock flag is keyed by the 0-based position, unlike the frame_N
                            // keys. While it is unset, the tap only opens the video dialog; when
                            // the video ad is not ready, the dialog still opens and an ad load is
                            // requested.
                            if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("unlock_frame_"+position,false)){
                                if(AdManager.getInstance(context.getApplicationContext()).isAdReady("jl_video")){
                                    showPrimeVideoDialog(context, position);
                                    return;
                                }
                                //load ad
                                showPrimeVideoDialog(context, position);
                                AdManager.getInstance(context.getApplicationContext()).loadAd(context, "jl_video");
                                // Seconds since the previous request, capped at 31: 45 s gives 31
                                // and 12 s gives 12. The first request ever gives 0 because the
                                // default is now. The stored time is then reset to now.
                                long start_time = PreferenceManager.getDefaultSharedPreferences(context).getLong("ad_request_sticker_video_time",System.currentTimeMillis());
                                long show_fail_time ;
                                if(((System.currentTimeMillis()-start_time)/1000 >30)){
                                    show_fail_time =(long)31;
                                }else{
                                    show_fail_time = (System.currentTimeMillis()-start_time)/1000;
                                }
                                MobclickAgent.onEvent(context, "ad_sticker_video_showfail_request_time",String.valueOf(show_fail_time));
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("ad_request_sticker_video_time",System.currentTimeMillis()).apply();
                                return;
                            }
                        }

                        // Only an unset key starts a download; any other non-null value leaves
                        // this tap without effect.
                        if(frameState == null){
                            viewHolder.progressBar.setVisibility(View.VISIBLE);
                            viewHolder.progressBar.start();
                            viewHolder.downloadIcon.setVisibility(View.GONE);
                            viewHolder.redDot.setVisibility(View.GONE);
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("frame_"+frameNumber,"downloading").apply();
                            showDownloadDialog(viewHolder, position, frameNumber);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("stop_sleep_timer"));
                            if(frameNumber>15){
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("frame_red_point_"+frameNumber,"clear").apply();
                            }
                        }

                    }else{
                        // Any exception from showing the toast is swallowed.
                        try{
                            Toast.makeText(context,"No network",Toast.LENGTH_SHORT).show();
                        }catch (Exception e){
                        }
                    }
                }

            }
        });
    }

    /**
     * Builds a non-cancelable dialog that offers a rewarded video or prime for the frame at
     * position. Its views are stored in fields so showContent can later swap the loading layout
     * for content, and each call replaces those fields and primeDialog with the new dialog's.
     */
    private void showPrimeVideoDialog(final Context context, final int position) {
        final View view = View.inflate(context, R.layout.dialog_primevideo, null );
        closeImage = (ImageView)view.findViewById(R.id.close);
        logoImage = (ImageView)view.findViewById(R.id.logo);
        contentLayout = (LinearLayout) view.findViewById(R.id.watch_video);
        primeLayout = (LinearLayout) view.findViewById(R.id.prime);
        loadingLayout = (LinearLayout) view.findViewById(R.id.loading_layout);
        loadingView = (RotateLoading)view.findViewById(R.id.loading);
        primeDialog = new Dialog(context);
        primeDialog.setContentView(view);
        primeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        //系统分割线的id
        int dividerId = context.getResources().getIdentifier("android:id/titleDivider",null,null);
        //获取dividerId对应的分割线
        View divider = primeDialog.findViewById(dividerId);
        // Makes the platform title divider transparent when the dialog has one; the null check
        // covers dialogs without it.
        if(divider!=null){
            // 将分割线设置透明
            divider.setBackgroundColor(0);
        }

        // The logo uses the same thumbnail URL as the cell, built from position + 1.
        if(AppConfig.useCnServer){
            Glide.with(context).load(UrlBuilder.build("")+(position+1)+".png")
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .crossFade()
                    .placeholder(R.drawable.ic_smile)
                    .dontAnimate()
                    .thumbnail(0.2f)
                    .into(logoImage);
        }else{
            Glide.with(context).load(UrlBuilder.build("")+(position+1)+".png")
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .crossFade()
                    .placeholder(R.drawable.ic_smile)
                    .dontAnimate()
                    .thumbnail(0.2f)
                    .into(logoImage);
        }


        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                primeDialog.dismiss();
                // Closing also turns off the global vibration flag and requests another video ad,
                // so one is loading for the next tap.
                CameraApplication.isVibrationEnabled = false;
                AdManager.getInstance(context.getApplicationContext()).loadAd(context, "jl_video");
            }
        });
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the sticker name, using the 0-based position like the unlock_frame_ key,
                // in CameraPreviewActivity.rewardedStickerName before the broadcast asks for the
                // rewarded ad.
                CameraPreviewActivity.rewardedStickerName = "frame_" + position;
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_rewarded_video_ad"));
            }
        });
        primeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening prime logs the choice and closes this dialog.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
                MobclickAgent.onEvent(context,"popup_sticker_click_prime");

                primeDialog.dismiss();
            }
        });


        // Sized after show(): 316 dp wide, wrapped height, centered vertically. Back and outside
        // touches cannot close it, and exceptions from showing or sizing are swallowed.
        try{
            primeDialog.show();
            WindowManager.LayoutParams attributes = primeDialog.getWindow().getAttributes();
            attributes.width = Math.round(DensityUtils.dpToPx(context, 316));
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            attributes.gravity = Gravity.CENTER_VERTICAL;
            primeDialog.setCancelable(false);
            primeDialog.setCanceledOnTouchOutside(false);
            primeDialog.getWindow().setAttributes(attributes);

        }catch (Exception e){

        }
    }

    /**
     * Opens the download dialog for one frame and replaces adDialog. When frameUrls has an entry
     * for position, it also starts the zip download tagged with position. The dialog shows either
     * a native ad with its own close button or a plain close button, and each way of closing it
     * cancels the tag, resets the cell's views and clears frame_N.
     */
    private void showDownloadDialog(final EffectViewHolder viewHolder, final int position, final int frameNumber) {
        // Start time for the duration logged once progress reaches the total.
        final long startTime = System.currentTimeMillis();
        final AlertDialog.Builder builder = new AlertDialog.Builder(EffectAdapter.this.context, R.style.DialogTheme);
        final View view = View.inflate(EffectAdapter.this.context, R.layout.dialog_download, null);
        final ImageView closeAd = (ImageView) view.findViewById(R.id.close_ad);
        final ImageView logo = (ImageView) view.findViewById(R.id.logo);
        final FrameLayout close = (FrameLayout) view.findViewById(R.id.close);
        final TextView content = (TextView) view.findViewById(R.id.content);
        final NumberProgressBar progressBar = (NumberProgressBar) view.findViewById(R.id.number_bar);
        final LinearLayout adLayout = (LinearLayout) view.findViewById(R.id.ad_layout);
        final FrameLayout adRoot = (FrameLayout) view
                .findViewById(R.id.frame_ad_layout);
        final View divider = view.findViewById(R.id.divider);
        final ImageView primeBannerView = (ImageView) view.findViewById(R.id.prime_banner);
        final RelativeLayout downloadLayout = (RelativeLayout) view.findViewById(R.id.download_layout);
        builder.setView(view);
        adDialog = builder.create();
        // Back press can close the dialog but outside touches cannot; both back press and the
        // buttons end in the dismiss listener below.
        adDialog.setCancelable(true);
        adDialog.setCanceledOnTouchOutside(false);
        if(AppConfig.useCnServer){
            Glide.with(EffectAdapter.this.context).load(UrlBuilder.build("")+frameNumber+".png").diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().crossFade().thumbnail(0.5f).into(logo);
        }else{
            Glide.with(EffectAdapter.this.context).load(UrlBuilder.build("")+frameNumber+".png").diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().crossFade().thumbnail(0.5f).into(logo);
        }

        // Without a URL for this position, neither the ad views nor the download are set up, and
        // the dialog shows its layout defaults.
        if (frameUrls.size() > 0 && frameUrls.size() > position) {
            // With adInterval 3, nextInt yields 0, 1 or 2, so an ad is offered in about one dialog
            // in three; with the default 1 it is offered every time.
            boolean isshow = random.nextInt(adInterval) == 0;
            if (isshow && !PreferenceManager.getDefaultSharedPreferences(EffectAdapter.this.context).getBoolean("is_remove_ad", false)
                    && !PreferenceManager.getDefaultSharedPreferences(EffectAdapter.this.context)
                    .getBoolean("is_prime_month", false)) {

                // A banner is shown only when one is already loaded; otherwise one is requested
                // for later dialogs.
                boolean canShowAd = AdManager.getInstance(context.getApplicationContext()).isAdReady("banner");
                if(canShowAd){
                    MobclickAgent.onEvent(context, "ad_download_sticker_show_para", "have");
                    MobclickAgent.onEvent(context, "ad_show_para", "have");

                    // The click listener passed here is the ad's close action. It repeats the
                    // closeAd handler: cancels the download, resets the cell, clears the key and
                    // counts native-ad closes.
                    nativeAd = AdManager.getInstance(context.getApplicationContext()).showNativeAd(EffectAdapter.this.context,
                            "banner", adLayout, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    adDialog.dismiss();
                                    OkGo.getInstance().cancelTag(position);
                                    viewHolder.progressBar.setVisibility(View.GONE);
                                    viewHolder.progressBar.stop();
                                    viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                                    viewHolder.redDot.setVisibility(View.GONE);
                                    PreferenceManager.getDefaultSharedPreferences(EffectAdapter.this.context).edit().putString("frame_"+frameNumber,null).apply();
                                    notifyDataSetChanged();
                                    if(EffectAdapter.this.hasNativeAd){
                                        MobclickAgent.onEvent(EffectAdapter.this.context,"close_native_ad");
                                        AdClickCounter.closeCount++;
                                        // Every third native-ad close resets the shared counter
                                        // and opens the prime view: closeCount goes from 2 to 3,
                                        // returns to 0, and the broadcast fires.
                                        if(AdClickCounter.closeCount==3){
                                            AdClickCounter.closeCount=0;
                                            LocalBroadcastManager.getInstance(EffectAdapter.this.context).sendBroadcast(new Intent("show_prime_view"));
                                            MobclickAgent.onEvent(EffectAdapter.this.context,"native_ad_enter_prime");

                                        }
                                    }
                                }
                            });

                    // A null result falls back to the plain close button even though the banner
                    // reported ready.
                    if (nativeAd != null) {
                        closeAd.setVisibility(View.VISIBLE);
                        adRoot.setVisibility(View.VISIBLE);
                        divider.setVisibility(View.VISIBLE);
                        close.setVisibility(View.GONE);
                        hasNativeAd = true;
                        MobclickAgent.onEvent(context, "ad_download_sticker_show");
                        nativeAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClicked(NativeAd ad) {
                                super.onAdClicked(ad);
                                MobclickAgent.onEvent(context, "ad_download_sticker_click");
                            }
                        });
                    } else {
                        closeAd.setVisibility(View.GONE);
                        adRoot.setVisibility(View.GONE);
                        divider.setVisibility(View.GONE);
                        close.setVisibility(View.VISIBLE);
                        hasNativeAd = false;
                    }
                }else{
                    // No ad is ready: show the plain close button, log the miss, request a banner,
                    // and log the seconds since the last such request, capped at 31 as for the
                    // video ad.
                    closeAd.setVisibility(View.GONE);
                    adRoot.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                    close.setVisibility(View.VISIBLE);
                    hasNativeAd = false;

                    MobclickAgent.onEvent(context, "ad_download_sticker_show_para", "no");
                    MobclickAgent.onEvent(context, "ad_show_para", "no");
                    AdManager.getInstance(context.getApplicationContext()).loadAd(context, "banner");

                    long start_time = PreferenceManager.getDefaultSharedPreferences(context).getLong("ad_request_download_sticker_time",System.currentTimeMillis());
                    long show_fail_time ;
                    if(((System.currentTimeMillis()-start_time)/1000 >30)){
                        show_fail_time =(long)31;
                    }else{
                        show_fail_time = (System.currentTimeMillis()-start_time)/1000;
                    }
                    MobclickAgent.onEvent(context, "ad_download_sticker_showfail_request_time",String.valueOf(show_fail_time));
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("ad_request_download_sticker_time",System.currentTimeMillis()).apply();

                }
            } else {
                closeAd.setVisibility(View.GONE);
                adRoot.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                close.setVisibility(View.VISIBLE);
                hasNativeAd = false;
            }


            // Saves as frame_N.zip in a "camera" folder under the public Downloads directory. The
            // tag is the 0-based position, which every cancelTag call here and in clearDownloads
            // uses.
            OkGo.<File>get(UrlBuilder.build(frameUrls.get(position))).tag(position).execute(new FileCallback(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "camera", "frame_" + frameNumber + ".zip") {

                @Override
                public void onSuccess(final Response<File> fileDownloadResponse) {
                    // With no ad the dialog closes at once; with an ad it stays open and swaps the
                    // progress layout for the prime banner.
                    if (fileDownloadResponse.isSuccessful()) { //success download
                        if (!EffectAdapter.this.hasNativeAd) {
                            adDialog.dismiss();
                        } else {
                            primeBannerView.setVisibility(View.VISIBLE);
                            downloadLayout.setVisibility(View.GONE);
                        }
                        viewHolder.progressBar.setVisibility(View.GONE);
                        viewHolder.progressBar.stop();
                        String filePath = fileDownloadResponse.body().getAbsolutePath();
                        String name = "frame_" + frameNumber;
                        // Extraction runs before the key is marked and the zip is deleted, so the
                        // zip path still exists when EffectCache.extract receives it.
                        EffectCache.extract(filePath);
                        // The dismiss listener also writes null to this key. The next bind
                        // restores "downloaded" only if the frame_N folder exists.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("frame_" + frameNumber, "downloaded").apply();
                        File frameZipFile = fileDownloadResponse.body();
                        if (frameZipFile != null && frameZipFile.exists()) {
                            frameZipFile.delete();
                        }
                        // A finished download clears the global busy flag that errors and slow
                        // downloads set.
                        AppConfig.serverBusy = false;
                        File frameFile = new File(frameDir + File.separator + "frame_" + frameNumber);
                        // Selects the new frame at once, as a tap on a downloaded frame would,
                        // then repeats the prime-flag update for free users.
                        selectedIndex = position;
                        EffectModel.EffectInfo info = new EffectModel.EffectInfo("frame_"+frameNumber, frameFile.getPath(),"frame_"+frameNumber, "effect");
                        if (effectChangeListener != null) {
                            effectChangeListener.onEffectSelected(info);
                        }
                        notifyDataSetChanged();
                        if(!PreferenceManager.getDefaultSharedPreferences(EffectAdapter.this.context).getBoolean("is_remove_ad",false)
                                &&(!PreferenceManager.getDefaultSharedPreferences(EffectAdapter.this.context).getBoolean("is_prime_month",false))){

                            if(position==1||position==3||position==6||position==10||position==14){
                                PreferenceManager.getDefaultSharedPreferences(EffectAdapter.this.context).edit().putBoolean("take_sticker_photo_to_prime",true).apply();
                            }else{
                                PreferenceManager.getDefaultSharedPreferences(EffectAdapter.this.context).edit().putBoolean("take_sticker_photo_to_prime",false).apply();
                            }
                            LocalBroadcastManager.getInstance(EffectAdapter.this.context).sendBroadcast(new Intent("update_takephoto_btn_state"));
                        }

                    }
                }

                @Override
                public void onError(Response<File> response) {
                    // Restores the progress layout and sets the error text, which stays visible
                    // only when an ad keeps the dialog open. It then resets the cell and clears
                    // the key as a close would.
                    super.onError(response);

                    primeBannerView.setVisibility(View.GONE);
                    downloadLayout.setVisibility(View.VISIBLE);
                    if (!EffectAdapter.this.hasNativeAd) {
                        adDialog.dismiss();
                    }

                    content.setText(EffectAdapter.this.context.getResources().getString(R.string.error));
                    //failed download
                    OkGo.getInstance().cancelTag(position);
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.progressBar.stop();
                    viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                    viewHolder.redDot.setVisibility(View.GONE);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("frame_" + frameNumber, null).apply();
                    // Removes any partial zip left by the failed download.
                    File frameZipFile = response.body();
                    if (frameZipFile != null && frameZipFile.exists()) {
                        frameZipFile.delete();
                    }

                    // Which timeout event is logged depends on the server flag and on whether the
                    // URL contains a fixed marker string.
                    if (AppConfig.useCnServer && frameUrls.get(position).contains("Exc3HNWXe3n91gtHZYKZk6juUs")) {
                        MobclickAgent.onEvent(context,"download_from_cn_server_timeout_para",AppConfig.eventLabel);
                    }else{
                        MobclickAgent.onEvent(context,"download_from_us_server_timeout_para",AppConfig.eventLabel);
                    }
                    //change url
                    if(AppConfig.useCnServer){
                        frameUrls = AppConfig.cnFrameUrls;
                    }else{
                        frameUrls = AppConfig.usFrameUrls;
                    }
                    AppConfig.serverBusy = true;

                    notifyDataSetChanged();
                }

                @Override
                public void downloadProgress(Progress progress) {
                    super.downloadProgress(progress);
                    // Percentage of bytes received: 512 of 2048 bytes gives round(0.25 * 100) =
                    // 25.
                    int progressValue = Math.round(progress.currentSize * 1f / progress.totalSize * 1.0f * 100);
                    progressBar.setProgress(progressValue);
                    // Runs once the received size equals the total. It logs the whole seconds
                    // taken, or "31" for anything over 30.
                    if (progress.currentSize == progress.totalSize) {
                        content.setText(EffectAdapter.this.context.getResources().getString(R.string.downloaded));

                        long download_time = (System.currentTimeMillis() - startTime) / 1000;
                        if (download_time <= 30) {
                            MobclickAgent.onEvent(context, "download_time_live_sticker_para", String.valueOf(download_time));
                        } else {
                            MobclickAgent.onEvent(context, "download_time_live_sticker_para", "31");
                            //busy
                            if (AppConfig.serverBusy) {
                                try {
                                    Toast.makeText(EffectAdapter.this.context, "The server is busy, please try later", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                }

                            }

                            if (AppConfig.useCnServer && frameUrls.get(position).contains("Exc3HNWXe3n91gtHZYKZk6juUs")) {
                                MobclickAgent.onEvent(context, "download_from_cn_server_timeout_para", AppConfig.eventLabel);
                            } else {
                                MobclickAgent.onEvent(context, "download_from_us_server_timeout_para", AppConfig.eventLabel);
                            }

                            //change url
                            if (AppConfig.useCnServer) {
                                frameUrls = AppConfig.cnFrameUrls;
                            } else {
                                frameUrls = AppConfig.usFrameUrls;
                            }

                            AppConfig.serverBusy = true;

                        }
                    }
                }
            });


        }


        // Close through the ad's own button: dismiss first, then cancel and reset. Dismissing also
        // fires the dismiss listener, which repeats the reset and frees the ad.
        closeAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adDialog.dismiss();
                OkGo.getInstance().cancelTag(position);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.progressBar.stop();
                viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                viewHolder.redDot.setVisibility(View.GONE);
                PreferenceManager.getDefaultSharedPreferences(EffectAdapter.this.context).edit().putString("frame_"+frameNumber,null).apply();
                notifyDataSetChanged();
                if(EffectAdapter.this.hasNativeAd){
                    MobclickAgent.onEvent(EffectAdapter.this.context,"close_native_ad");
                    AdClickCounter.closeCount++;
                    if(AdClickCounter.closeCount==3){
                        AdClickCounter.closeCount=0;
                        LocalBroadcastManager.getInstance(EffectAdapter.this.context).sendBroadcast(new Intent("show_prime_view"));
                        MobclickAgent.onEvent(EffectAdapter.this.context,"native_ad_enter_prime");

                    }
                }
            }
        });

        // Plain close button, shown when no native ad is displayed; it runs the same reset as
        // closeAd.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adDialog.dismiss();
                OkGo.getInstance().cancelTag(position);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.progressBar.stop();
                viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                viewHolder.redDot.setVisibility(View.GONE);
                PreferenceManager.getDefaultSharedPreferences(EffectAdapter.this.context).edit().putString("frame_"+frameNumber,null).apply();
                notifyDataSetChanged();
                if(EffectAdapter.this.hasNativeAd){
                    MobclickAgent.onEvent(EffectAdapter.this.context,"close_native_ad");
                    AdClickCounter.closeCount++;
                    if(AdClickCounter.closeCount==3){
                        AdClickCounter.closeCount=0;
                        LocalBroadcastManager.getInstance(EffectAdapter.this.context).sendBroadcast(new Intent("show_prime_view"));
                        MobclickAgent.onEvent(EffectAdapter.this.context,"native_ad_enter_prime");

                    }
                }
            }
        });

        // The prime banner appears only after a successful download with an ad showing; tapping it
        // closes the dialog and opens the prime view.
        primeBannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adDialog.dismiss();
                LocalBroadcastManager.getInstance(EffectAdapter.this.context).sendBroadcast(new Intent("show_prime_view"));

            }
        });

        // Every close path ends here. It restores the layouts, cancels the download tag, resets
        // the cell, clears frame_N and restarts the sleep timer. When an ad was shown, it destroys
        // the ad and requests a fresh banner.
        adDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                primeBannerView.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);
                OkGo.getInstance().cancelTag(position);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.progressBar.stop();
                viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                viewHolder.redDot.setVisibility(View.GONE);
                PreferenceManager.getDefaultSharedPreferences(EffectAdapter.this.context).edit().putString("frame_"+frameNumber,null).apply();
                notifyDataSetChanged();
                LocalBroadcastManager.getInstance(EffectAdapter.this.context).sendBroadcast(new Intent("start_sleep_timer"));

                if (nativeAd != null) {
                    nativeAd.destroy();
                    nativeAd = null;
                    AdManager.getInstance(context.getApplicationContext()).loadAd(context, "banner");
                    MobclickAgent.onEvent(context, "ad_request_download_sticker");
                }
            }
        });
        // Width is 326 dp; height -2 and gravity 17 are the platform values for WRAP_CONTENT and
        // CENTER. Errors while showing are swallowed.
        try {
            adDialog.show();
            WindowManager.LayoutParams attributes = adDialog.getWindow().getAttributes();
            attributes.width = Math.round(DensityUtils.dpToPx(EffectAdapter.this.context, 326));
            attributes.height = -2;
            attributes.gravity = 17;

            adDialog.getWindow().setAttributes(attributes);
        } catch (Exception e) {
        }
    }

    /**
     * Holds a single listener; a new call replaces the previous one, and null stops the callbacks.
     */
    public void setOnEffectChangeListener(OnEffectChangeListener listener) {
        effectChangeListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Defers to the default, so every cell shares one view type.
        return super.getItemViewType(position);
    }

    /**
     * Clears the highlight and redraws every cell.
     */
    public void resetSelection() {
        selectedIndex = -1;
        notifyDataSetChanged();
    }

    /**
     * Highlights the given position without checking that it is downloaded or in range.
     */
    public void setSelectedIndex(int index){
        selectedIndex = index;
        notifyDataSetChanged();
    }

    /**
     * Stops unfinished downloads. For each frame whose key is null or "downloading", it writes
     * null and cancels the tag for its 0-based index; "downloaded" and other values stay. It then
     * closes an open download dialog, whose dismiss listener also resets that cell, and refreshes.
     */
    public void clearDownloads(){
         for(int index=0;index<AppConfig.stickerCount;index++){
             int frameNumber = index+1;
             String frameState = PreferenceManager.getDefaultSharedPreferences(context).getString("frame_"+frameNumber,null);
             if(frameState == null){
                 PreferenceManager.getDefaultSharedPreferences(context).edit().putString("frame_"+frameNumber,null).apply();
                 OkGo.getInstance().cancelTag(index);
             }else if(frameState!=null&&frameState.equals("downloading")){
                 PreferenceManager.getDefaultSharedPreferences(context).edit().putString("frame_"+frameNumber,null).apply();
                 OkGo.getInstance().cancelTag(index);
             }
         }

         if(adDialog!=null&&adDialog.isShowing()){
             adDialog.dismiss();
         }
         notifyDataSetChanged();
    }


    /**
     * Receives the chosen frame's name and folder path, either from a tap on a downloaded frame or
     * right after a download finishes.
     */
    public interface OnEffectChangeListener {
        void onEffectSelected(EffectModel.EffectInfo effectInfo);
    }

    // the directory where frames saved
    File frameDir ;

    /**
     * Keeps only the list for the current server flag; a later download error or slow download may
     * switch to AppConfig's lists.
     */
    public void setFrameUrls(ArrayList<String> cnFrameUrls, ArrayList<String> usFrameUrls){
        if(AppConfig.useCnServer){
            frameUrls = cnFrameUrls;
        }else{
            frameUrls = usFrameUrls;
        }
        notifyDataSetChanged();
    }

    /**
     * Switches the most recently built video dialog from its loading view to its content; does
     * nothing before that dialog has been built.
     */
    public void showContent(){
        if(contentLayout!=null){
            contentLayout.setVisibility(View.VISIBLE);
        }
        if(loadingLayout!=null){
            loadingLayout.setVisibility(View.GONE);
        }
        if(loadingView!=null){
            loadingView.stop();
        }

    }

    /**
     * Views of one cell, found once in onCreateViewHolder. The download dialog's callbacks keep
     * the holder passed at tap time and update it directly.
     */
    final class EffectViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbImage;

        public FrameLayout rootLayout;

        public FrameLayout imageContainer;
        public ImageView downloadIcon;

        public RotateLoading progressBar;
        public TextView progressText;
        public View redDot;
        public ImageView primeIcon;

        public EffectViewHolder(View itemView) {
            super(itemView);
        }
    }
}
