/*
 * Drives a row of ten sticker-category tabs in a RecyclerView. Tabs 0 to 7 are local and select at
 * once, while tabs 8 and 9 are packs that must first be downloaded as a zip, unpacked under
 * EffectDirectory's root and then selected. onBindViewHolder draws each tab from the shared
 * selectedIndex and from a per-pack state kept in default SharedPreferences under "emojis" or
 * "other" (absent, "downloading" or "downloaded"), and installs that tab's click handler. A pack
 * click opens a progress dialog, may place a native ad in it, and starts an OkGo request tagged
 * with the tab position; its callbacks either unzip and broadcast the folder path or roll the
 * state back and switch URL sets. Each rollback path writes the state, calls notifyDataSetChanged
 * and lets the next bind reconcile the icons with the folders on disk.
 */
package com.camera.function.main.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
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
import com.camera.function.main.loading.RotateLoading;
import com.camera.function.main.sticker.data.EffectDirectory;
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
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The adapter holds no item list: the item count is the length of unselectedIcons, and per-tab
 * behavior is chosen by the position index alone. The icon arrays, the URL arrays and the
 * hard-coded positions 3, 8 and 9 must stay aligned if tabs are added or reordered.
 */
public final class StickerTabAdapter extends RecyclerView.Adapter {
    // download addresses per tab for the CN server, resolved through UrlBuilder
    public String[] cnUrls = {"null", "null", "null", "null",
            "null", "null",
            "null", "null",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayUt45SYNaROqAQ1vr7DjqZfUZD0b5Tg5pU=",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayUt45SYNaROqEdNCgSKz51UZYR0jBm9PNM="};
    /**
     * Points at cnUrls or usUrls itself, not at a copy. The fallback code compares it with ==
     * against cnUrls, so it must be assigned one of those two arrays for the toggle to work. It is
     * indexed by tab position, and only entries 8 and 9 are read: to start a download and to pick
     * a failure statistic.
     */
    public String[] activeUrls;
    // download addresses per tab for the US server
    public String[] usUrls = {"null", "null", "null", "null",
            "null", "null",
            "null", "null",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQNk1eG1Eqrroq0/4fHPtZ7WdmvfZnIWNMg=",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQNk1eG1Eqrrome+tOptXt1kMUyDBO2p9bM="};
    /**
     * Set each time a download dialog is built, and true only when a native ad was placed in it.
     * The callbacks and close handlers read it later to decide two things: whether the dialog
     * closes on success or stays open with primeBanner, and whether a close counts toward
     * AdClickCounter. A newer dialog overwrites it.
     */
    boolean adShown = false;
    /**
     * Bound for random.nextInt in the ad gate, parsed from the string preference
     * fb_show_interval_times. With the default 1, nextInt(1) returns 0 every time, so only ad
     * readiness and the remove-ad and prime flags decide. With 4, roughly one dialog in four
     * passes the roll.
     */
    int adInterval;
    Context context;
    /**
     * Holds the most recently built download dialog; each pack click that starts a download
     * replaces it. Every handler and callback, and cancelDownloads, acts on whatever this field
     * points at when they run, not on the dialog that existed when they were created.
     */
    Dialog downloadDialog;
    /**
     * Shared source for the ad gate, rolled once per dialog built.
     */
    Random random = new Random();
    /**
     * Optional; every call site checks it for null first. Local tabs pass a null path, and pack
     * tabs pass the absolute path of their unpacked folder.
     */
    OnItemClickListener itemClickListener;
    /**
     * Indexed by tab position, and its length of ten is the item count. The download dialog's logo
     * also reuses the entry at the pack's position.
     */
    public int[] unselectedIcons = {
            R.drawable.ic_camera_tab_my,
            R.drawable.ic_camera_tab_effect,
            R.drawable.ic_camera_tab_new,
            R.drawable.ic_camera_tab_summer,
            R.drawable.ic_tab_glasses_effect,
            R.drawable.ic_tab_scenes_effect,
            R.drawable.ic_tab_frame_effect,
            R.drawable.ic_camera_tab_seal,
            R.drawable.ic_camera_tab_emojis,
            R.drawable.ic_camera_tab_other,
    };
    /**
     * Must match unselectedIcons in length and order, since onBindViewHolder indexes it with
     * selectedIndex whenever a position equals that index.
     */
    public int[] selectedIcons = {
            R.drawable.ic_camera_tab_my_select,
            R.drawable.ic_camera_tab_effect_select,
            R.drawable.ic_camera_tab_new_select,
            R.drawable.ic_camera_tab_summer_select,
            R.drawable.ic_tab_glasses_effect_select,
            R.drawable.ic_tab_scenes_effect_select,
            R.drawable.ic_tab_frame_effect_select,
            R.drawable.ic_camera_tab_seal_select,
            R.drawable.ic_camera_tab_emojis_select,
            R.drawable.ic_camera_tab_other_select
    };
    /**
     * Set from EffectDirectory's root in the constructor. The download and bind code rebuild that
     * root through EffectDirectory.getRootPath instead of reading this field.
     */
    private File cacheDir;
    /**
     * Position drawn with its selected icon. It becomes -1 when a pack tab was marked downloaded
     * but its folder is missing; no position then matches, so every tab is drawn unselected until
     * something selects again.
     */
    public int selectedIndex = 0;
    /**
     * Within this class it is written only by the click handlers: true on a tab 8 click, false on
     * tabs 0 to 7 and on tab 9. It is public, and nothing in this class reads it.
     */
    public boolean userSelected = false;

    /**
     * Picks the URL set once from AppConfig.useCnServer. Later failures and slow downloads may
     * switch activeUrls to the other set for the rest of this adapter's life. Integer.valueOf
     * throws NumberFormatException if the stored interval string is not a plain integer, so the
     * adapter is not created in that case.
     */
    public StickerTabAdapter(Context context) {
        this.context = context;
        cacheDir = new File(EffectDirectory.getRootPath());
        if (AppConfig.useCnServer) {
            activeUrls = cnUrls;
        } else {
            activeUrls = usUrls;
        }
        adInterval = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("fb_show_interval_times",
                "1"));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each item is inflated without attaching it to parent, as RecyclerView expects. All tabs
        // share one layout, and the holder looks up its four views once.
        View view = LayoutInflater.from(context).inflate(R.layout.sticker_tab_item_layout, parent, false);
        return new StickerTabHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // The cast holds because onCreateViewHolder creates StickerTabHolder for every item. Views
        // are recycled, so each branch below sets every visibility it touches; without that, a
        // holder reused from a pack tab could keep its spinner or download arrow.
        final StickerTabHolder holder = (StickerTabHolder) viewHolder;
        // The highlight is compared against the shared selectedIndex rather than a per-holder
        // flag. Changing the field and calling notifyDataSetChanged is therefore enough to move
        // it.
        if (position == selectedIndex) {
            holder.tabIcon.setImageResource(selectedIcons[selectedIndex]);
        } else {
            holder.tabIcon.setImageResource(unselectedIcons[position]);
        }
        // Tab 3 carries a red dot until its first click writes clear_summer_red_point, after which
        // every later bind hides it.
        if (position == 3 && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("clear_summer_red_point", false)) {
            holder.redPoint.setVisibility(View.VISIBLE);
        } else {
            holder.redPoint.setVisibility(View.GONE);
        }
        // Local tabs show neither a spinner nor a download arrow. The stop call also halts any
        // animation that a recycled holder was still running.
        if (position <= 7) {
            holder.loadingView.setVisibility(View.INVISIBLE);
            holder.loadingView.stop();
            holder.downloadIcon.setVisibility(View.GONE);
        } else if (position == 8) {
            // The folder on disk overrides the stored state on each bind. If the folder is
            // present, "downloaded" is written. If it is absent, only "downloading" is kept.
            File emojisFile = new File(EffectDirectory.getRootPath() + File.separator + "emojis");
            if (emojisFile.exists() && emojisFile.isDirectory()) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("emojis", "downloaded").apply();
            } else {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("emojis", AppConfig.stateWithoutFolder(context, "emojis")).apply();
            }
            // Reading back right after apply sees the value just written, because apply updates
            // the in-memory preferences at once. A downloading state spins the loader, a
            // downloaded state shows neither indicator, and an absent or any other value shows the
            // download arrow.
            String state = PreferenceManager.getDefaultSharedPreferences(context).getString("emojis", null);
            if (state != null && state.equals("downloading")) {
                holder.loadingView.setVisibility(View.VISIBLE);
                holder.loadingView.start();
                holder.downloadIcon.setVisibility(View.GONE);
            } else if (state != null && state.equals("downloaded")) {
                holder.loadingView.setVisibility(View.INVISIBLE);
                holder.loadingView.stop();
                holder.downloadIcon.setVisibility(View.GONE);
            } else {
                holder.loadingView.setVisibility(View.INVISIBLE);
                holder.loadingView.stop();
                holder.downloadIcon.setVisibility(View.VISIBLE);
            }
        } else if (position == 9) {
            // Same reconciliation as tab 8, using the other folder and the "other" key, with the
            // same icon rules below.
            File otherFile = new File(EffectDirectory.getRootPath() + File.separator + "other");
            if (otherFile.exists() && otherFile.isDirectory()) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("other", "downloaded").apply();
            } else {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("other", AppConfig.stateWithoutFolder(context, "other")).apply();
            }
            String state = PreferenceManager.getDefaultSharedPreferences(context).getString("other", null);
            if (state != null && state.equals("downloading")) {
                holder.loadingView.setVisibility(View.VISIBLE);
                holder.loadingView.start();
                holder.downloadIcon.setVisibility(View.GONE);
            } else if (state != null && state.equals("downloaded")) {
                holder.loadingView.setVisibility(View.INVISIBLE);
                holder.loadingView.stop();
                holder.downloadIcon.setVisibility(View.GONE);
            } else {
                holder.loadingView.setVisibility(View.INVISIBLE);
                holder.loadingView.stop();
                holder.downloadIcon.setVisibility(View.VISIBLE);
            }
        }

        // Click handlers are reinstalled on each bind and capture this bind's position and holder.
        // Most paths end with notifyDataSetChanged, so the redraw comes from stored state rather
        // than from the captured holder, which may have been recycled by then.
        if (position <= 7) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == 3) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
                                "clear_summer_red_point", true).apply();
                    }
                    // Local tabs select at once with no state or folder check. The listener gets a
                    // null path here, while the pack tabs pass their folder path.
                    selectedIndex = position;
                    notifyDataSetChanged();
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position, null);
                    }
                    // userSelected is cleared after the listener runs, so a listener reading it
                    // during onItemClick still sees the value left by the previous click.
                    userSelected = false;
                    MobclickAgent.onEvent(context, "main_click_stickertab_para", String.valueOf(position));
                    // Every successful selection path, local or pack, persists the last clicked
                    // tab under sticker_tab_click_index.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sticker_tab_click_index", position).apply();
                }
            });
        } else if (position == 8) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userSelected = true;
                    // The click reads the stored state without the folder reconciliation done in
                    // bind, so the branches below handle a stale "downloaded" value on their own.
                    String state = PreferenceManager.getDefaultSharedPreferences(context).getString("emojis", null);
                    final File emojisFile = new File(EffectDirectory.getRootPath() + File.separator + "emojis");
                    // Already downloaded: the tab is selected only if the folder still exists.
                    // Otherwise selectedIndex becomes -1 and the key is removed (putString with
                    // null removes it). The redraw then shows the download arrow, and the next
                    // click starts a fresh download.
                    if (state != null && state.equals("downloaded")) {
                        if (emojisFile.exists() && emojisFile.isDirectory()) {
                            selectedIndex = position;
                            notifyDataSetChanged();
                            if (itemClickListener != null) {
                                itemClickListener.onItemClick(position, emojisFile.getAbsolutePath());
                            }
                            // The analytics label is the literal "8", matching the
                            // String.valueOf(position) label that local tabs send.
                            MobclickAgent.onEvent(context, "main_click_stickertab_para", "8");
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sticker_tab_click_index", position).apply();
                        } else {
                            selectedIndex = -1;
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("emojis", null).apply();
                            notifyDataSetChanged();
                        }
                    } else {
                        // Without a network, a toast is shown and nothing else changes: the state
                        // stays as it was and the arrow stays visible.
                        if (AppConfig.isNetworkAvailable(context)) {
                            // Only an absent state starts a download. A stored "downloading" value
                            // falls through with no effect, so a second tap while a request runs
                            // does not start another one.
                            if (state == null) {
                                holder.loadingView.setVisibility(View.VISIBLE);
                                holder.loadingView.start();
                                holder.downloadIcon.setVisibility(View.GONE);
                                // The state is written before the dialog or the request exists.
                                // That way bind keeps the spinner on during the download, and
                                // cancelDownloads and each rollback path find a value to undo.
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("emojis", "downloading").apply();
                                final Context ctx = context;
                                // startTime feeds only the duration statistic in downloadProgress.
                                // It is measured from this click, so dialog and ad setup time is
                                // included.
                                final long startTime = System.currentTimeMillis();
                                View dialog_view = View.inflate(ctx, R.layout.dialog_download, null);
                                AlertDialog.Builder adBuilder = new AlertDialog.Builder(ctx, R.style.DialogTheme);
                                final ImageView closeAd = (ImageView) dialog_view.findViewById(R.id.close_ad);
                                final ImageView logo = (ImageView) dialog_view.findViewById(R.id.logo);
                                final FrameLayout close = (FrameLayout) dialog_view.findViewById(R.id.close);
                                final TextView content = (TextView) dialog_view.findViewById(R.id.content);
                                final NumberProgressBar numberProgressBar = (NumberProgressBar) dialog_view.findViewById(R.id.number_bar);
                                LinearLayout ad_layout = (LinearLayout) dialog_view.findViewById(R.id.ad_layout);
                                FrameLayout frame_ad_layout = (FrameLayout) dialog_view.findViewById(R.id.frame_ad_layout);
                                final View divider = dialog_view.findViewById(R.id.divider);
                                final ImageView primeBanner = (ImageView) dialog_view.findViewById(R.id.prime_banner);
                                final RelativeLayout downloadLayout = (RelativeLayout) dialog_view.findViewById(R.id.download_layout);
                                adBuilder.setView(dialog_view);
                                downloadDialog = adBuilder.create();
                                // The back key may close the dialog but a touch outside may not.
                                // Either way, closing runs the dismiss listener installed below,
                                // which rolls the download back.
                                downloadDialog.setCancelable(true);
                                downloadDialog.setCanceledOnTouchOutside(false);
                                // The logo shows the unselected icon of the tab being downloaded.
                                logo.setImageResource(unselectedIcons[position]);

                                // show an ad in about one of every adInterval dialogs
                                if (random.nextInt(adInterval) == 0
                                        && !PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("is_remove_ad", false)
                                        && !PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("is_prime_month", false)) {
                                    // An ad is placed only when the banner slot already reports
                                    // ready. If it is not ready, the dialog shows the plain close
                                    // button, a new banner load is requested and the seconds since
                                    // the previous unready attempt are reported.
                                    if (AdManager.getInstance((ctx.getApplicationContext())).isReady("banner")) {
                                        MobclickAgent.onEvent(ctx, "ad_download_sticker_show_para", "have");
                                        // showNativeAd fills ad_layout and returns the ad, or
                                        // null. The listener passed in runs the same rollback as
                                        // the close buttons: cancel the request by tag, restore
                                        // the arrow, remove the state key and redraw. A close
                                        // while an ad is shown also counts toward AdClickCounter.
                                        nativeAd = AdManager.getInstance(ctx.getApplicationContext()).showNativeAd(ctx, "download_sticker", ad_layout, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                downloadDialog.dismiss();
                                                OkGo.getInstance().cancelTag(position);
                                                holder.loadingView.setVisibility(View.INVISIBLE);
                                                holder.loadingView.stop();
                                                holder.downloadIcon.setVisibility(View.VISIBLE);
                                                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("emojis", null).apply();
                                                notifyDataSetChanged();
                                                // closeCount is static and is shared with every
                                                // other close path, so closes in dialogs for either
                                                // pack add up. Example: the first two closes with
                                                // adShown true only log; the third resets the count
                                                // to 0 and broadcasts show_prime_view.
                                                if (adShown) {
                                                    MobclickAgent.onEvent(context, "close_native_ad");
                                                    AdClickCounter.closeCount++;
                                                    if (AdClickCounter.closeCount == 3) {
                                                        AdClickCounter.closeCount = 0;
                                                        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
                                                        MobclickAgent.onEvent(context, "native_ad_enter_prime");
                                                    }
                                                }
                                            }
                                        });

                                        // With an ad in place, the ad's own close icon replaces
                                        // the plain close frame and adShown becomes true. That
                                        // later keeps the dialog open on both success and failure
                                        // instead of dismissing it.
                                        if (nativeAd != null) {
                                            closeAd.setVisibility(View.VISIBLE);
                                            frame_ad_layout.setVisibility(View.VISIBLE);
                                            divider.setVisibility(View.VISIBLE);
                                            close.setVisibility(View.GONE);
                                            adShown = true;
                                            MobclickAgent.onEvent(ctx, "ad_download_sticker_show");
                                            // This listener only logs ad clicks and does not touch
                                            // the download.
                                            nativeAd.setAdListener(new AdListener() {
                                                @Override
                                                public void onAdClicked(NativeAd nativeAd) {
                                                    super.onAdClicked(nativeAd);
                                                    MobclickAgent.onEvent(context, "ad_download_sticker_click");
                                                }
                                            });
                                        } else {
                                            // showNativeAd returned null although the slot was
                                            // ready, so the dialog falls back to the plain close
                                            // layout, as if the gate had failed.
                                            closeAd.setVisibility(View.GONE);
                                            frame_ad_layout.setVisibility(View.GONE);
                                            divider.setVisibility(View.GONE);
                                            close.setVisibility(View.VISIBLE);
                                            adShown = false;
                                        }
                                    } else {
                                        closeAd.setVisibility(View.GONE);
                                        frame_ad_layout.setVisibility(View.GONE);
                                        divider.setVisibility(View.GONE);
                                        close.setVisibility(View.VISIBLE);
                                        adShown = false;
                                        MobclickAgent.onEvent(ctx, "ad_download_sticker_show_para", "no");
                                        AdManager.getInstance((ctx.getApplicationContext())).loadAd(ctx, "banner");
                                        // The stored time defaults to now, so the first unready
                                        // attempt reports 0. Example: a previous attempt 12.5 s
                                        // ago gives 12500 ms, which integer-divides to 12 and is
                                        // sent as "12". One 45 s ago gives 45, which is over 30
                                        // and is sent as "31". The timestamp is then replaced with
                                        // now.
                                        long time = android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).getLong("ad_request_download_sticker_time", System.currentTimeMillis());
                                        long timeInterval = System.currentTimeMillis() - time;
                                        MobclickAgent.onEvent(ctx, "ad_download_sticker_showfail_request_time",
                                                timeInterval / 1000 > 30 ? "31" : String.valueOf(timeInterval / 1000));
                                        android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("ad_request_download_sticker_time",
                                                System.currentTimeMillis()).apply();
                                    }
                                } else {
                                    // The roll or a preference flag ruled out an ad, so no ad is
                                    // requested and only the plain close button is shown.
                                    closeAd.setVisibility(View.GONE);
                                    frame_ad_layout.setVisibility(View.GONE);
                                    divider.setVisibility(View.GONE);
                                    close.setVisibility(View.VISIBLE);
                                    adShown = false;
                                }

                                ((GetRequest) OkGo.get(UrlBuilder.build(activeUrls[position])).tag(position))
                                        .execute(new FileCallback(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).
                                                getAbsolutePath() + File.separator + "scamera", "emojis" + ".zip") {
                                            // The request above is tagged with the position, so
                                            // cancelTag(position) in any rollback path stops it,
                                            // and it saves the body as emojis.zip in the scamera
                                            // folder under the public Downloads directory.
                                            // onSuccess checks isSuccessful itself; when that is
                                            // false, nothing below runs, and the dialog, spinner
                                            // and "downloading" state remain.
                                            @Override
                                            public void onSuccess(Response<File> response) {
                                                boolean requestSucceed = response.isSuccessful();
                                                try {
                                                    if (requestSucceed) {
                                                        // Without an ad the dialog closes now. With one it
                                                        // stays open and swaps the progress area for
                                                        // primeBanner, so the ad stays on screen until the
                                                        // user closes it.
                                                        if (!adShown) {
                                                            downloadDialog.dismiss();
                                                        } else {
                                                            primeBanner.setVisibility(View.VISIBLE);
                                                            downloadLayout.setVisibility(View.GONE);
                                                        }

                                                        // Only the spinner is hidden here; the download
                                                        // arrow was hidden when the download started and
                                                        // stays hidden.
                                                        holder.loadingView.setVisibility(View.INVISIBLE);
                                                        holder.loadingView.stop();

                                                        // This check must stay ahead of the call on the next
                                                        // line, which receives the same zip and root. If it
                                                        // throws, the catch below skips that call, the
                                                        // "downloaded" write and the tab selection, and
                                                        // fails the download as onError does.
                                                        checkZipEntries(response.body(), EffectDirectory.getRootPath());
                                                        com.blankj.utilcode.util.ZipUtils.unzipFile(response.body().getAbsolutePath(), EffectDirectory.getRootPath());
                                                        // "downloaded" is written only after unzipFile
                                                        // returns without throwing. The zip is then deleted
                                                        // whether or not extraction produced the emojis
                                                        // folder; bind checks that folder on disk
                                                        // independently.
                                                        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("emojis", "downloaded").apply();
                                                        File zipFile = response.body();
                                                        if (zipFile != null && zipFile.exists()) {
                                                            zipFile.delete();
                                                        }
                                                        // The new tab is selected directly, and the pack
                                                        // path goes out as a show_online_sticker local
                                                        // broadcast rather than through itemClickListener.
                                                        // Listeners that only use onItemClick are not told
                                                        // about this selection.
                                                        selectedIndex = position;
                                                        File file = new File(EffectDirectory.getRootPath() + File.separator + "emojis");
                                                        Intent showOnlineStickerIntent = new Intent("show_online_sticker");
                                                        showOnlineStickerIntent.putExtra("path", file.getAbsolutePath());
                                                        android.support.v4.content.LocalBroadcastManager.getInstance(ctx).sendBroadcast(showOnlineStickerIntent);
                                                        // A finished download clears serverBusy, so the
                                                        // busy toast stays off until the next switch.
                                                        AppConfig.serverBusy = false;
                                                        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("sticker_tab_click_index", position).apply();
                                                        // The final redraw lets bind find the new folder and
                                                        // show the tab selected, with neither spinner nor
                                                        // arrow.
                                                        notifyDataSetChanged();
                                                    }
                                                } catch (Exception e) {
                                                    // onError receives the same response, so a bad zip,
                                                    // a rejected entry or an extraction error runs the
                                                    // full failure path, including the server switch and
                                                    // setting serverBusy.
                                                    onError(response);
                                                }
                                            }

                                            @Override
                                            public void onError(Response<File> response) {
                                                // Runs both for request failures and from the catch
                                                // in onSuccess. The progress area is restored first,
                                                // which undoes any primeBanner swap that onSuccess
                                                // made before it threw.
                                                super.onError(response);

                                                primeBanner.setVisibility(View.GONE);
                                                downloadLayout.setVisibility(View.VISIBLE);

                                                // With an ad shown, the dialog stays open and shows
                                                // the error text in content. Without one it closes,
                                                // and its dismiss listener repeats the cleanup
                                                // below.
                                                if (!adShown) {
                                                    downloadDialog.dismiss();
                                                }

                                                content.setText(ctx.getResources().getString(R.string.error));
                                                OkGo.getInstance().cancelTag(position);
                                                holder.loadingView.setVisibility(View.INVISIBLE);
                                                holder.loadingView.stop();
                                                holder.downloadIcon.setVisibility(View.VISIBLE);
                                                // Removing the key makes the next click start a new
                                                // download. Any zip left on disk, partial or
                                                // complete, is deleted just after.
                                                PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("emojis", null).apply();

                                                File zipFile = response.body();
                                                if (zipFile != null && zipFile.exists()) {
                                                    zipFile.delete();
                                                }

                                                // The event chosen depends on AppConfig.useCnServer
                                                // and on whether this tab's active entry starts like
                                                // the cnUrls entries. After a switch to usUrls, the
                                                // US event is logged even when useCnServer is set.
                                                if (AppConfig.useCnServer && activeUrls[position].contains("Exc3HNWXe3n91gtHZYKZk6juUs")) {
                                                    MobclickAgent.onEvent(ctx, "download_from_cn_server_timeout_para",
                                                            AppConfig.eventLabel);
                                                } else {
                                                    MobclickAgent.onEvent(ctx, "download_from_us_server_timeout_para",
                                                            AppConfig.eventLabel);
                                                }
                                                // fall back to the other server for the next download
                                                if (activeUrls == cnUrls) {
                                                    // The target is the set not in use, so a second
                                                    // failure toggles back.
                                                    activeUrls = usUrls;
                                                } else {
                                                    activeUrls = cnUrls;
                                                }
                                                // serverBusy stays true until a later download
                                                // reaches the success block and clears it. While it
                                                // is true, a slow download also shows the "server is
                                                // busy" toast.
                                                AppConfig.serverBusy = true;
                                                // The redraw lets bind show the download arrow
                                                // again, since the key was removed.
                                                notifyDataSetChanged();
                                            }

                                            @Override
                                            public void downloadProgress(Progress progress) {
                                                super.downloadProgress(progress);
                                                // Example: 1,536 of 2,048 bytes gives 0.75 × 100 =
                                                // 75. The float division avoids integer truncation,
                                                // which would give 0 until the last update; the
                                                // trailing 1.f factor changes nothing.
                                                int percent = Math.round(progress.currentSize * 1.f / progress.totalSize * 1.f * 100);
                                                numberProgressBar.setProgress(percent);
                                                // The last update is the one where the received size
                                                // equals the total, and only it sets the label and
                                                // the duration statistic. Example: 18,400 ms gives
                                                // 18 and the label "18". 31,999 ms gives 31, which
                                                // is over 30, so the label is "31" and the slow path
                                                // below runs.
                                                if (progress.currentSize == progress.totalSize) {
                                                    content.setText(ctx.getResources().getString(R.string.downloaded));
                                                    long endTime = System.currentTimeMillis();
                                                    long timeInterval = endTime - startTime;
                                                    if (timeInterval / 1000 <= 30) {
                                                        MobclickAgent.onEvent(ctx, "download_time_static_sticker_para", String.valueOf(timeInterval / 1000));
                                                    } else {
                                                        MobclickAgent.onEvent(ctx, "download_time_static_sticker_para", "31");
                                                        // The busy toast appears only if an earlier failure
                                                        // or slow download had already set serverBusy, so
                                                        // the first slow download switches servers without a
                                                        // toast.
                                                        if (AppConfig.serverBusy) {
                                                            try {
                                                                // Any exception from building or showing the toast
                                                                // is swallowed so that the server switch below still
                                                                // runs.
                                                                Toast.makeText(ctx, "The server is busy, please try later", Toast.LENGTH_SHORT).show();
                                                            } catch (Exception e) {
                                                            }
                                                        }

                                                        if (AppConfig.useCnServer && activeUrls[position].contains("Exc3HNWXe3n91gtHZYKZk6juUs")) {
                                                            MobclickAgent.onEvent(ctx, "download_from_cn_server_timeout_para",
                                                                    AppConfig.eventLabel);
                                                        } else {
                                                            MobclickAgent.onEvent(ctx, "download_from_us_server_timeout_para",
                                                                    AppConfig.eventLabel);
                                                        }
                                                        // a slow download also switches to the other server
                                                        if (activeUrls == cnUrls) {
                                                            activeUrls = usUrls;
                                                        } else {
                                                            activeUrls = cnUrls;
                                                        }
                                                        AppConfig.serverBusy = true;
                                                    }
                                                }
                                            }
                                        });
                                // closeAd is visible only when an ad was placed. It runs the same
                                // rollback as the ad's own close listener, and counts toward
                                // AdClickCounter when adShown is set.
                                closeAd.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        downloadDialog.dismiss();
                                        OkGo.getInstance().cancelTag(position);
                                        holder.loadingView.setVisibility(View.INVISIBLE);
                                        holder.loadingView.stop();
                                        holder.downloadIcon.setVisibility(View.VISIBLE);
                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("emojis", null).apply();
                                        notifyDataSetChanged();
                                        if (adShown) {
                                            MobclickAgent.onEvent(context, "close_native_ad");
                                            AdClickCounter.closeCount++;
                                            if (AdClickCounter.closeCount == 3) {
                                                AdClickCounter.closeCount = 0;
                                                android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
                                                MobclickAgent.onEvent(context, "native_ad_enter_prime");
                                            }
                                        }
                                    }
                                });
                                // close is the plain button shown in place of closeAd when no ad
                                // was placed; its handler is otherwise the same rollback.
                                close.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        downloadDialog.dismiss();
                                        OkGo.getInstance().cancelTag(position);
                                        holder.loadingView.setVisibility(View.INVISIBLE);
                                        holder.loadingView.stop();
                                        holder.downloadIcon.setVisibility(View.VISIBLE);
                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("emojis", null).apply();
                                        notifyDataSetChanged();
                                        if (adShown) {
                                            MobclickAgent.onEvent(context, "close_native_ad");
                                            AdClickCounter.closeCount++;
                                            if (AdClickCounter.closeCount == 3) {
                                                AdClickCounter.closeCount = 0;
                                                android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
                                                MobclickAgent.onEvent(context, "native_ad_enter_prime");
                                            }
                                        }
                                    }
                                });
                                // primeBanner is visible only after a download succeeded with an
                                // ad shown. A tap closes the dialog and asks for the prime view by
                                // broadcast.
                                primeBanner.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        downloadDialog.dismiss();
                                        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
                                    }
                                });
                                // Runs on every dismissal, whichever path calls dismiss: cancel by
                                // tag, show the arrow, remove the state key and redraw. After a
                                // successful download the key is removed here too, but the
                                // redraw's folder check in bind writes "downloaded" back because
                                // the unpacked folder exists.
                                downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        primeBanner.setVisibility(View.GONE);
                                        downloadLayout.setVisibility(View.VISIBLE);
                                        OkGo.getInstance().cancelTag(position);
                                        holder.loadingView.setVisibility(View.INVISIBLE);
                                        holder.loadingView.stop();
                                        holder.downloadIcon.setVisibility(View.VISIBLE);
                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("emojis", null).apply();
                                        notifyDataSetChanged();
                                        // start_sleep_timer is the counterpart of the
                                        // stop_sleep_timer broadcast sent after the dialog is
                                        // shown, so the two bracket the dialog's time on screen.
                                        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("start_sleep_timer"));
                                        // A placed ad is destroyed and the field cleared, and a
                                        // fresh banner load is requested, so a later dialog can
                                        // find the slot ready again.
                                        if (nativeAd != null) {
                                            nativeAd.destroy();
                                            nativeAd = null;
                                            AdManager.getInstance(context.getApplicationContext()).loadAd(context, "banner");
                                            MobclickAgent.onEvent(context, "ad_request_download_sticker");
                                        }
                                    }
                                });
                                // After show, the window is set to 326 dp converted by dpToPx and
                                // rounded, with height wrapping its content, and centered. An
                                // exception from show or from the window lookup is swallowed, and
                                // the request started above keeps running.
                                try {
                                    downloadDialog.show();
                                    WindowManager.LayoutParams dialogParams = downloadDialog.getWindow().getAttributes();
                                    dialogParams.width = Math.round(DensityUtils.dpToPx(ctx, 326.0f));
                                    dialogParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                    dialogParams.gravity = Gravity.CENTER;
                                    downloadDialog.getWindow().setAttributes(dialogParams);
                                } catch (Exception e) {
                                }
                                // Sent after the try block, so it goes out even when showing the
                                // dialog threw.
                                android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("stop_sleep_timer"));
                            }
                        } else {
                            try {
                                // The toast is wrapped so that a failure to show it does not
                                // escape the click handler.
                                Toast.makeText(context, "No network", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            });
        } else if (position == 9) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same flow as tab 8, except that tab 9 clears userSelected and uses the
                    // "other" key, the other folder and other.zip.
                    userSelected = false;
                    String state = PreferenceManager.getDefaultSharedPreferences(context).getString("other", null);
                    final File otherFile = new File(EffectDirectory.getRootPath() + File.separator + "other");
                    if (state != null && state.equals("downloaded")) {
                        // As with tab 8, a "downloaded" state with no folder clears the selection
                        // to -1 and removes the key, so the next click downloads again.
                        if (otherFile.exists() && otherFile.isDirectory()) {
                            selectedIndex = position;
                            notifyDataSetChanged();
                            if (itemClickListener != null) {
                                itemClickListener.onItemClick(position, otherFile.getAbsolutePath());
                            }
                            MobclickAgent.onEvent(context, "main_click_stickertab_para", "9");
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sticker_tab_click_index", position).apply();
                        } else {
                            selectedIndex = -1;
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("other", null).apply();
                            notifyDataSetChanged();
                        }
                    } else {
                        if (AppConfig.isNetworkAvailable(context)) {
                            // The request here is tagged 9, so it is cancelled independently of a
                            // tab 8 request. downloadDialog and adShown are shared with tab 8, so
                            // callbacks of either tab act on whichever dialog was built last.
                            if (state == null) {
                                holder.loadingView.setVisibility(View.VISIBLE);
                                holder.loadingView.start();
                                holder.downloadIcon.setVisibility(View.GONE);
                                // Written before the request starts so that bind and
                                // cancelDownloads see this tab as in progress.
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("other", "downloading").apply();
                                final Context ctx = context;
                                final long startTime = System.currentTimeMillis();
                                View dialog_view = View.inflate(ctx, R.layout.dialog_download, null);
                                AlertDialog.Builder adBuilder = new AlertDialog.Builder(ctx, R.style.DialogTheme);
                                final ImageView closeAd = (ImageView) dialog_view.findViewById(R.id.close_ad);
                                final ImageView logo = (ImageView) dialog_view.findViewById(R.id.logo);
                                final FrameLayout close = (FrameLayout) dialog_view.findViewById(R.id.close);
                                final TextView content = (TextView) dialog_view.findViewById(R.id.content);
                                final NumberProgressBar numberProgressBar = (NumberProgressBar) dialog_view.findViewById(R.id.number_bar);
                                LinearLayout ad_layout = (LinearLayout) dialog_view.findViewById(R.id.ad_layout);
                                FrameLayout frame_ad_layout = (FrameLayout) dialog_view.findViewById(R.id.frame_ad_layout);
                                final View divider = dialog_view.findViewById(R.id.divider);
                                final ImageView primeBanner = (ImageView) dialog_view.findViewById(R.id.prime_banner);
                                final RelativeLayout downloadLayout = (RelativeLayout) dialog_view.findViewById(R.id.download_layout);
                                adBuilder.setView(dialog_view);
                                downloadDialog = adBuilder.create();
                                downloadDialog.setCancelable(true);
                                downloadDialog.setCanceledOnTouchOutside(false);
                                logo.setImageResource(unselectedIcons[position]);

                                // show an ad in about one of every adInterval dialogs
                                if (random.nextInt(adInterval) == 0
                                        && !PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("is_remove_ad", false)
                                        && !PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("is_prime_month", false)) {
                                    // Same readiness check and fallback as for tab 8; the ad and
                                    // the retry timestamp use the same slot and preference key for
                                    // both packs.
                                    if (AdManager.getInstance((ctx.getApplicationContext())).isReady("banner")) {
                                        MobclickAgent.onEvent(ctx, "ad_download_sticker_show_para", "have");
                                        // The ad close listener rolls back the "other" key, not
                                        // "emojis", and otherwise matches tab 8's.
                                        nativeAd = AdManager.getInstance(ctx.getApplicationContext()).showNativeAd(ctx, "download_sticker", ad_layout, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                downloadDialog.dismiss();
                                                OkGo.getInstance().cancelTag(position);
                                                holder.loadingView.setVisibility(View.INVISIBLE);
                                                holder.loadingView.stop();
                                                holder.downloadIcon.setVisibility(View.VISIBLE);
                                                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("other", null).apply();
                                                notifyDataSetChanged();
                                                if (adShown) {
                                                    MobclickAgent.onEvent(context, "close_native_ad");
                                                    AdClickCounter.closeCount++;
                                                    if (AdClickCounter.closeCount == 3) {
                                                        AdClickCounter.closeCount = 0;
                                                        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
                                                        MobclickAgent.onEvent(context, "native_ad_enter_prime");
                                                    }
                                                }
                                            }
                                        });

                                        if (nativeAd != null) {
                                            closeAd.setVisibility(View.VISIBLE);
                                            frame_ad_layout.setVisibility(View.VISIBLE);
                                            divider.setVisibility(View.VISIBLE);
                                            close.setVisibility(View.GONE);
                                            adShown = true;
                                            MobclickAgent.onEvent(ctx, "ad_download_sticker_show");
                                            nativeAd.setAdListener(new AdListener() {
                                                @Override
                                                public void onAdClicked(NativeAd nativeAd) {
                                                    super.onAdClicked(nativeAd);
                                                    MobclickAgent.onEvent(context, "ad_download_sticker_click");
                                                }
                                            });
                                        } else {
                                            closeAd.setVisibility(View.GONE);
                                            frame_ad_layout.setVisibility(View.GONE);
                                            divider.setVisibility(View.GONE);
                                            close.setVisibility(View.VISIBLE);
                                            adShown = false;
                                        }
                                    } else {
                                        closeAd.setVisibility(View.GONE);
                                        frame_ad_layout.setVisibility(View.GONE);
                                        divider.setVisibility(View.GONE);
                                        close.setVisibility(View.VISIBLE);
                                        adShown = false;
                                        MobclickAgent.onEvent(ctx, "ad_download_sticker_show_para", "no");
                                        AdManager.getInstance((ctx.getApplicationContext())).loadAd(ctx, "banner");
                                        long time = android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).getLong("ad_request_download_sticker_time", System.currentTimeMillis());
                                        long timeInterval = System.currentTimeMillis() - time;
                                        MobclickAgent.onEvent(ctx, "ad_download_sticker_showfail_request_time",
                                                timeInterval / 1000 > 30 ? "31" : String.valueOf(timeInterval / 1000));
                                        android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("ad_request_download_sticker_time",
                                                System.currentTimeMillis()).apply();
                                    }
                                } else {
                                    closeAd.setVisibility(View.GONE);
                                    frame_ad_layout.setVisibility(View.GONE);
                                    divider.setVisibility(View.GONE);
                                    close.setVisibility(View.VISIBLE);
                                    adShown = false;
                                }

                                ((GetRequest) OkGo.get(UrlBuilder.build(activeUrls[position])).tag(position))
                                        .execute(new FileCallback(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).
                                                getAbsolutePath() + File.separator + "scamera", "other" + ".zip") {
                                            // Same success handling as tab 8: the zip is unpacked
                                            // into the same root, and the folder announced
                                            // afterwards is other.
                                            @Override
                                            public void onSuccess(Response<File> response) {
                                                boolean requestSucceed = response.isSuccessful();
                                                try {
                                                    if (requestSucceed) {
                                                        if (!adShown) {
                                                            downloadDialog.dismiss();
                                                        } else {
                                                            primeBanner.setVisibility(View.VISIBLE);
                                                            downloadLayout.setVisibility(View.GONE);
                                                        }

                                                        holder.loadingView.setVisibility(View.INVISIBLE);
                                                        holder.loadingView.stop();

                                                        // The entry check must stay ahead of the next call.
                                                        // If it throws, the rest of this block is skipped
                                                        // and the download fails as in onError.
                                                        checkZipEntries(response.body(), EffectDirectory.getRootPath());
                                                        // The entry check and unpacking both target the
                                                        // root, so the zip's entries decide which folder
                                                        // appears there; only the other folder is looked for
                                                        // afterwards.
                                                        com.blankj.utilcode.util.ZipUtils.unzipFile(response.body().getAbsolutePath(), EffectDirectory.getRootPath());
                                                        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("other", "downloaded").apply();
                                                        File zipFile = response.body();
                                                        if (zipFile != null && zipFile.exists()) {
                                                            zipFile.delete();
                                                        }
                                                        selectedIndex = position;
                                                        File file = new File(EffectDirectory.getRootPath() + File.separator + "other");
                                                        Intent showOnlineStickerIntent = new Intent("show_online_sticker");
                                                        showOnlineStickerIntent.putExtra("path", file.getAbsolutePath());
                                                        android.support.v4.content.LocalBroadcastManager.getInstance(ctx).sendBroadcast(showOnlineStickerIntent);
                                                        AppConfig.serverBusy = false;
                                                        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("sticker_tab_click_index", position).apply();
                                                        notifyDataSetChanged();
                                                    }
                                                } catch (Exception e) {
                                                    // Routes every exception in the success block,
                                                    // including a rejected zip entry, into the same
                                                    // failure path as a request error.
                                                    onError(response);
                                                }
                                            }

                                            @Override
                                            public void onError(Response<File> response) {
                                                // Mirrors tab 8's failure path: it restores the
                                                // progress area, removes the "other" key, deletes
                                                // the zip, logs the timeout event, toggles
                                                // activeUrls and sets serverBusy.
                                                super.onError(response);

                                                primeBanner.setVisibility(View.GONE);
                                                downloadLayout.setVisibility(View.VISIBLE);

                                                if (!adShown) {
                                                    downloadDialog.dismiss();
                                                }

                                                content.setText(ctx.getResources().getString(R.string.error));
                                                OkGo.getInstance().cancelTag(position);
                                                holder.loadingView.setVisibility(View.INVISIBLE);
                                                holder.loadingView.stop();
                                                holder.downloadIcon.setVisibility(View.VISIBLE);
                                                PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("other", null).apply();

                                                File zipFile = response.body();
                                                if (zipFile != null && zipFile.exists()) {
                                                    zipFile.delete();
                                                }

                                                // After a switch to usUrls, this logs the US event
                                                // even when useCnServer is set, as for tab 8.
                                                if (AppConfig.useCnServer && activeUrls[position].contains("Exc3HNWXe3n91gtHZYKZk6juUs")) {
                                                    MobclickAgent.onEvent(ctx, "download_from_cn_server_timeout_para",
                                                            AppConfig.eventLabel);
                                                } else {
                                                    MobclickAgent.onEvent(ctx, "download_from_us_server_timeout_para",
                                                            AppConfig.eventLabel);
                                                }
                                                // fall back to the other server for the next download
                                                if (activeUrls == cnUrls) {
                                                    // The target is the set not in use, so repeated
                                                    // failures toggle back.
                                                    activeUrls = usUrls;
                                                } else {
                                                    activeUrls = cnUrls;
                                                }
                                                AppConfig.serverBusy = true;
                                                notifyDataSetChanged();
                                            }

                                            @Override
                                            public void downloadProgress(Progress progress) {
                                                super.downloadProgress(progress);
                                                // Same percentage as tab 8. Example: 300 of 1,200
                                                // bytes gives 25.
                                                int percent = Math.round(progress.currentSize * 1.f / progress.totalSize * 1.f * 100);
                                                numberProgressBar.setProgress(percent);
                                                if (progress.currentSize == progress.totalSize) {
                                                    content.setText(ctx.getResources().getString(R.string.downloaded));
                                                    long endTime = System.currentTimeMillis();
                                                    long timeInterval = endTime - startTime;
                                                    // Durations up to 30 whole seconds are logged as
                                                    // their own label; longer ones are logged as "31"
                                                    // and trigger the toast check and the server switch.
                                                    if (timeInterval / 1000 <= 30) {
                                                        MobclickAgent.onEvent(ctx, "download_time_static_sticker_para", String.valueOf(timeInterval / 1000));
                                                    } else {
                                                        MobclickAgent.onEvent(ctx, "download_time_static_sticker_para", "31");
                                                        if (AppConfig.serverBusy) {
                                                            try {
                                                                Toast.makeText(ctx, "The server is busy, please try later", Toast.LENGTH_SHORT).show();
                                                            } catch (Exception e) {
                                                            }
                                                        }

                                                        if (AppConfig.useCnServer && activeUrls[position].contains("Exc3HNWXe3n91gtHZYKZk6juUs")) {
                                                            MobclickAgent.onEvent(ctx, "download_from_cn_server_timeout_para",
                                                                    AppConfig.eventLabel);
                                                        } else {
                                                            MobclickAgent.onEvent(ctx, "download_from_us_server_timeout_para",
                                                                    AppConfig.eventLabel);
                                                        }
                                                        // a slow download also switches to the other server
                                                        if (activeUrls == cnUrls) {
                                                            activeUrls = usUrls;
                                                        } else {
                                                            activeUrls = cnUrls;
                                                        }
                                                        // Setting serverBusy here means the next slow
                                                        // download of either pack shows the busy toast,
                                                        // unless a success clears the flag first.
                                                        AppConfig.serverBusy = true;
                                                    }
                                                }
                                            }
                                        });

                                // Identical rollback to tab 8's ad close icon, applied to the
                                // "other" key.
                                closeAd.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        downloadDialog.dismiss();
                                        OkGo.getInstance().cancelTag(position);
                                        holder.loadingView.setVisibility(View.INVISIBLE);
                                        holder.loadingView.stop();
                                        holder.downloadIcon.setVisibility(View.VISIBLE);
                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("other", null).apply();
                                        notifyDataSetChanged();
                                        if (adShown) {
                                            MobclickAgent.onEvent(context, "close_native_ad");
                                            AdClickCounter.closeCount++;
                                            if (AdClickCounter.closeCount == 3) {
                                                AdClickCounter.closeCount = 0;
                                                android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
                                                MobclickAgent.onEvent(context, "native_ad_enter_prime");
                                            }
                                        }
                                    }
                                });
                                // The plain close button's rollback for tab 9; the counter branch
                                // runs only when adShown is set.
                                close.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        downloadDialog.dismiss();
                                        OkGo.getInstance().cancelTag(position);
                                        holder.loadingView.setVisibility(View.INVISIBLE);
                                        holder.loadingView.stop();
                                        holder.downloadIcon.setVisibility(View.VISIBLE);
                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("other", null).apply();
                                        notifyDataSetChanged();
                                        if (adShown) {
                                            MobclickAgent.onEvent(context, "close_native_ad");
                                            AdClickCounter.closeCount++;
                                            if (AdClickCounter.closeCount == 3) {
                                                AdClickCounter.closeCount = 0;
                                                android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
                                                MobclickAgent.onEvent(context, "native_ad_enter_prime");
                                            }
                                        }
                                    }
                                });
                                primeBanner.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        downloadDialog.dismiss();
                                        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
                                    }
                                });
                                // Dismissal rolls back the "other" key. bind restores "downloaded"
                                // if the folder exists, so a dialog left open after a successful
                                // download does not lose the pack when closed.
                                downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        primeBanner.setVisibility(View.GONE);
                                        downloadLayout.setVisibility(View.VISIBLE);
                                        OkGo.getInstance().cancelTag(position);
                                        holder.loadingView.setVisibility(View.INVISIBLE);
                                        holder.loadingView.stop();
                                        holder.downloadIcon.setVisibility(View.VISIBLE);
                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("other", null).apply();
                                        notifyDataSetChanged();
                                        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("start_sleep_timer"));
                                        if (nativeAd != null) {
                                            nativeAd.destroy();
                                            nativeAd = null;
                                            AdManager.getInstance(context.getApplicationContext()).loadAd(context, "banner");
                                            MobclickAgent.onEvent(context, "ad_request_download_sticker");
                                        }
                                    }
                                });
                                // Same window sizing as tab 8, with exceptions swallowed.
                                try {
                                    downloadDialog.show();
                                    WindowManager.LayoutParams dialogParams = downloadDialog.getWindow().getAttributes();
                                    dialogParams.width = Math.round(DensityUtils.dpToPx(ctx, 326.0f));
                                    dialogParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                    dialogParams.gravity = Gravity.CENTER;
                                    downloadDialog.getWindow().setAttributes(dialogParams);
                                } catch (Exception e) {
                                }
                                // Paired with start_sleep_timer from the dismiss listener above.
                                android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("stop_sleep_timer"));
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
    }

    NativeAd nativeAd;

    /**
     * Throws IOException before unzipping if any entry of the zip would resolve outside
     * destDirPath. Nothing is extracted here; the method only reads the entry names. The caller's
     * catch turns the exception into the download failure path.
     */
    private static void checkZipEntries(File zip, String destDirPath) throws IOException {
        // Canonicalizing the destination resolves links and dot segments, so both sides of the
        // comparison below are canonical paths.
        File destDir = new File(destDirPath).getCanonicalFile();
        String destPath = destDir.getPath();
        // The trailing separator stops a sibling whose name only begins with the destination's
        // name from passing. Example: with destination /r/pack, the path /r/packs/x fails the test
        // against /r/pack/.
        String destPrefix = destPath.endsWith(File.separator) ? destPath : destPath + File.separator;
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Example: under /r/pack, the entry emojis/a.png becomes /r/pack/emojis/a.png and
                // passes, while ../a.png becomes /r/a.png and throws. An entry resolving to the
                // destination itself passes through the equality test.
                String entryPath = new File(destDir, entry.getName()).getCanonicalPath();
                if (!entryPath.equals(destPath) && !entryPath.startsWith(destPrefix)) {
                    throw new IOException("Zip entry outside of target folder: " + entry.getName());
                }
            }
        } finally {
            // Closing in finally releases the zip both when every entry passes and when one
            // throws.
            zipFile.close();
        }
    }

    @Override
    public final int getItemCount() {
        // Ten tabs, set by the icon array; positions 8 and 9 must exist for the pack code to be
        // reachable.
        return unselectedIcons.length;
    }

    public final void setOnItemClickListener(OnItemClickListener listener) {
        // Replaces any previous listener; null is accepted, since every call site checks for it.
        itemClickListener = listener;
    }

    /**
     * Moves the highlight with no state or folder check. A value of -1, or any value outside 0 to
     * 9, leaves every tab unselected. onBindViewHolder reads selectedIcons only when a position
     * matches, so such a value does not cause an out-of-range read.
     */
    public final void setSelectedTab(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    /**
     * Stops pack downloads and clears their state, acting only on positions 8 and 9. A
     * "downloaded" state is left as it is; an absent or "downloading" state has its tag cancelled
     * and its key removed. An open dialog is then dismissed, which runs its dismiss listener and
     * that listener's own rollback.
     */
    public final void cancelDownloads() {
        int tabCount = unselectedIcons.length;
        for (int i = 0; i < tabCount; i++) {
            if (i == 8) {
                String state = PreferenceManager.getDefaultSharedPreferences(context).getString("emojis", null);
                // The absent and "downloading" branches do the same work: both cancel tag 8 and
                // remove the key.
                if (state == null) {
                    OkGo.getInstance().cancelTag(i);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("emojis", null).apply();
                } else if (state != null && state.equals("downloading")) {
                    OkGo.getInstance().cancelTag(i);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("emojis", null).apply();
                }
            } else if (i == 9) {
                String state = PreferenceManager.getDefaultSharedPreferences(context).getString("other", null);
                // Same handling for tab 9 with tag 9 and the "other" key.
                if (state == null) {
                    OkGo.getInstance().cancelTag(i);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("other", null).apply();
                } else if (state != null && state.equals("downloading")) {
                    OkGo.getInstance().cancelTag(i);
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("other", null).apply();
                }
            }
        }
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
        // The redraw lets bind reconcile both packs with their folders, restoring "downloaded"
        // where a folder exists.
        notifyDataSetChanged();
    }

    /**
     * Receives the tapped position and, for pack tabs, the absolute path of the unpacked folder;
     * local tabs pass null.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, String dirPath);
    }

    /**
     * Caches the four views looked up once per inflated item. downloadIcon and loadingView are not
     * private because the click handlers and download callbacks change them directly.
     */
    final class StickerTabHolder extends RecyclerView.ViewHolder {

        private ImageView tabIcon;
        ImageView downloadIcon;
        RotateLoading loadingView;
        /**
         * Shown on tab 3 until its red-point preference is set, and hidden on every other tab.
         */
        private View redPoint;

        StickerTabHolder(View itemView) {
            super(itemView);
            tabIcon = (ImageView) itemView.findViewById(R.id.sticker_tab);
            downloadIcon = (ImageView) itemView.findViewById(R.id.download_icon);
            loadingView = (RotateLoading) itemView.findViewById(R.id.progress_bar);
            redPoint = itemView.findViewById(R.id.red_point);
        }

    }
}
