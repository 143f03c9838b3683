/*
 * Shows a fixed list of downloadable stickers, downloads and unpacks one when it is tapped, and
 * reports the chosen one through OnEffectChangeListener. Each row's download state lives in
 * default SharedPreferences under "50109_" plus the sticker number (position + 12), with null,
 * "downloading" or "downloaded" as values. onBindViewHolder refreshes that key from the disk, the
 * click handler reads it to decide between selecting, gating and downloading, and the callbacks in
 * showDownloadDialog write it back. Some positions are gated unless the ad-removal or monthly
 * flags are set; they lead to the dialog built by showPrimeDialog or mark the next photo as
 * premium. Download URLs come from one of two parallel arrays, and the adapter switches arrays
 * after a failed or slow download.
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
import java.util.Random;

public final class StickerAdapter extends RecyclerView.Adapter {
    /**
     * Index of the highlighted row, where -1 means none. It is set after a tap on a downloaded
     * sticker or after a finished download, and cleared by resetSelection; each bind compares its
     * position to it to draw the selected background.
     */
    public int selectedIndex = -1;
    /**
     * May be null. Every place that reports a selection checks it first, so with no listener a
     * selection only moves the highlight.
     */
    OnEffectChangeListener listener;

    /**
     * Root under which each sticker is expected as a folder named "50109_N". The existence of that
     * folder is what the bind and the click handler treat as proof that the sticker is downloaded.
     */
    File stickerDir;
    /**
     * Public and replaceable: onBindViewHolder substitutes CameraPreviewActivity.getInstance()
     * when this is null.
     */
    public Context context;
    /**
     * Rewritten by each showDownloadDialog call. The download callbacks and close handlers dismiss
     * whichever dialog this field holds at the moment they run.
     */
    public Dialog downloadDialog;
    /**
     * Entry i is the thumbnail of sticker number i + 12, so position 0 shows sticker 12 and
     * position 28 shows sticker 40. Its length (29) sets getItemCount, and both URL arrays are
     * indexed by the same positions.
     */
    public int[] stickerIcons = new int[]{
            R.drawable.sticker_50109_12, R.drawable.sticker_50109_13,
            R.drawable.sticker_50109_14, R.drawable.sticker_50109_15,
            R.drawable.sticker_50109_16, R.drawable.sticker_50109_17,
            R.drawable.sticker_50109_18, R.drawable.sticker_50109_19,
            R.drawable.sticker_50109_20, R.drawable.sticker_50109_21,
            R.drawable.sticker_50109_22, R.drawable.sticker_50109_23,
            R.drawable.sticker_50109_24, R.drawable.sticker_50109_25,
            R.drawable.sticker_50109_26, R.drawable.sticker_50109_27,
            R.drawable.sticker_50109_28, R.drawable.sticker_50109_29,
            R.drawable.sticker_50109_30, R.drawable.sticker_50109_31,
            R.drawable.sticker_50109_32, R.drawable.sticker_50109_33,
            R.drawable.sticker_50109_34, R.drawable.sticker_50109_35,
            R.drawable.sticker_50109_36, R.drawable.sticker_50109_37,
            R.drawable.sticker_50109_38, R.drawable.sticker_50109_39,
            R.drawable.sticker_50109_40,
    };
    /**
     * One encoded entry per position, turned into a real address by UrlBuilder.build just before a
     * download. Every entry shares the same leading text, which onError and downloadProgress test
     * to tell which set served a download.
     */
    String[] cnServerUrls = new String[]{
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3k2Ak7QqGyxTQ==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3nLCdTWqqAh4g==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3nAdV5f3yhtRw==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3ka87LhSIiKow==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3mNJ1/Eb0nApw==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3kQOqMnDjSlyw==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3nmo/ts38lHcw==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3kQdHTYHupq6g==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3lKpjdA/29oGA==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3l7b3+3iz+grw==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3ljTyEy2kGMjg==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3m/Ic2O9ilE2Q==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3lHx5gDCo5alQ==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3nrCFYjj5Y52w==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3lfmZlIR07oPg==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3mb6ivO8K6aSg==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3lmYSQWr3yw8A==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3mbKHwEit/qmQ==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3lsQuQ6CCXDng==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3kjhlb7OykM/g==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3mNlTeTGBbHaQ==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3ndembF+hEAug==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3l+wqXPgnCqag==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3nYJ1jeH6BjTA==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3m6OEqeDLGo4Q==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3naJntbOqGbHQ==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3kfOswo1MJAqQ==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3nSN8lywwYbIA==",
            "Exc3HNWXe3n91gtHZYKZk6juUs/amsXUi/uFJ4jUayVfqMUQC+TE0PBhWFGZ6qtM4m0XSncPL3nCmR+GrhwXZg=="
    };
    /**
     * Same length and order as cnServerUrls. serverUrls points at one array or the other by
     * reference, so both must keep one entry per sticker in stickerIcons order.
     */
    String[] usServerUrls = new String[]{
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcEM4hk0GsXl1yQ==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcEOPdhWArAnIZQ==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcEM0Xhid8B3FCw==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcEOpNMlqjXCflQ==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcEO2jEAdbE6GZA==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcEP2KmDSzup2TQ==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcEP9ySYScQc4hw==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcEPKNypF8LG+aQ==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcEPHaYcgcXQRbg==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcEM1PeP0xmvNsQ==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcEPsY/Hxfz/n5g==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcEP0TphyywwrGw==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcEPz5c7V9RD8TA==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcENgAJSx6V3c7w==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcEMD/nzvgllCZA==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcEMg2zigmlaLQw==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcENEJgdTJ93KLA==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcENPGjmztIACGA==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcEO5sFYi6n6duA==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcEPlEGB22QjNGg==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcEOdeHyuLjUzEw==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcENPX9zKgVTDhg==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcEPP0TqRByUQCA==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcEPwDs615gcylA==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcEMxxcK7Ii4AoA==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcEPWdQZntp73Pg==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcENsSUwSI9fbOA==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcENutVrkPa1ENg==",
            "g4nvYhFcqIhm8fRYcIYKUa/Y3LnXjCPNQbLxVdm8oQMX+N701x9q0e6NRykrJ+q6MPrTzwOUcENSTTrXgeIq5Q=="
    };
    /**
     * Set from AppConfig.useCnServer at construction, and switched to the other set after a failed
     * or slow download.
     */
    String[] serverUrls;
    /**
     * Set by each showDownloadDialog call. It decides whether a finished or failed download closes
     * the dialog (no ad) or keeps it open so the ad stays visible, and whether a close counts
     * toward AdClickCounter.
     */
    boolean hasNativeAd = false;
    /**
     * Draws the one-in-showInterval chance of trying to place a banner in the download dialog.
     */
    Random random = new Random();
    /**
     * Banner of the current download dialog. The dialog's dismiss listener destroys it, sets it to
     * null and requests a new one.
     */
    NativeAd nativeAd;
    /**
     * Parsed from the string preference "fb_show_interval_times". It must be a positive integer,
     * because random.nextInt throws on zero or a negative bound.
     */
    int showInterval;
    /**
     * These dialog fields are overwritten by every showPrimeDialog call. showWatchVideoState can
     * therefore only reach the views of the most recent prime dialog.
     */
    public Dialog primeDialog;
    public LinearLayout watchVideoLayout;
    public LinearLayout loadingLayout;
    public RotateLoading loadingView;
    LinearLayout primeLayout;
    ImageView closeView;
    ImageView logoView;

    /**
     * Picks the server set once from AppConfig.useCnServer. Later switches change only this
     * instance's serverUrls, never the two source arrays.
     */
    public StickerAdapter(Context context) {
        this.context = context;
        stickerDir = new File(EffectDirectory.getRootPath());
        if (AppConfig.useCnServer) {
            serverUrls = cnServerUrls;
        } else {
            serverUrls = usServerUrls;
        }
        // Integer.valueOf throws NumberFormatException on non-numeric text, so a bad stored value
        // stops construction. Example: "3" makes nextInt(3) return 0, 1 or 2, so about one
        // download dialog in three tries to show an ad; the default "1" makes every dialog try.
        showInterval = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("fb_show_interval_times", "1"));
    }

    /**
     * Fills a row from stickerIcons, the selection, the premium badge and the stored state, then
     * installs the click handler that drives selection or download. The body sits in a try that
     * swallows every exception, so a failure leaves the row partly bound. The click handler runs
     * later, outside that try.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        try {
            if (context == null) {
                context = CameraPreviewActivity.getInstance();
            }
            viewHolder.thumbImage.setBackgroundResource(stickerIcons[position]);

            // A position that matches selectedIndex gets the selected background; every other row
            // clears it. Both cases are needed because recycled rows keep the previous background.
            if (position == selectedIndex) {
                viewHolder.imagePanel.setBackgroundResource(R.drawable.effect_item_selected_bg);
            } else {
                viewHolder.imagePanel.setBackgroundResource(0);
            }
            // The premium badge appears only when neither "is_remove_ad" nor "is_prime_month" is
            // true; otherwise every row hides it.
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad", false) && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month", false)) {
                // These ten gated positions are repeated in the click handler and in the download
                // success callback, and all copies must match. Example: position 2 is sticker
                // number 14 and is gated, while position 4 (sticker 16) is not.
                if (position == 2 || position == 3 || position == 5 || position == 14 || position == 17 || position == 18 || position == 20 || position == 24 || position == 26 || position == 28) {
                    viewHolder.primeIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.primeIcon.setVisibility(View.GONE);
                }
            } else {
                viewHolder.primeIcon.setVisibility(View.GONE);
            }
            // Ties a position to its files and keys: position 0 gives "50109_12" and position 28
            // gives "50109_40", matching the drawable suffixes in stickerIcons.
            final int number = position + 12;
            File stickerUnzipDir = new File(stickerDir.getPath() + File.separator + "50109_" + number);
            // Each bind rewrites the download-state key from the disk, so an extracted folder
            // always reads as "downloaded". When there is no folder, only "downloading" is kept.
            if (stickerUnzipDir.exists() && stickerUnzipDir.isDirectory()) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("50109_" + number, "downloaded").apply();
            } else {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("50109_" + number, AppConfig.stateWithoutFolder(context, "50109_" + number)).apply();
            }
            // Read back right after apply(), which updates the in-memory preference map at once,
            // so this sees the value just written.
            String state = PreferenceManager.getDefaultSharedPreferences(context).getString("50109_" + number, null);
            // Three looks: a spinning loader for "downloading", neither loader nor icon for
            // "downloaded", and the download icon for null or any other value.
            if (state != null && state.equals("downloading")) {
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.progressBar.start();
                viewHolder.downloadIcon.setVisibility(View.GONE);
            } else if (state != null && state.equals("downloaded")) {
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.progressBar.stop();
                viewHolder.downloadIcon.setVisibility(View.GONE);
            } else {
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.progressBar.stop();
                viewHolder.downloadIcon.setVisibility(View.VISIBLE);
            }
            // The state is read again at click time instead of reusing the bound value, because
            // download callbacks may have changed it since the row was bound.
            viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String state = PreferenceManager.getDefaultSharedPreferences(context).getString("50109_" + number, null);
                    File stickerUnzipDir = new File(stickerDir.getPath() + File.separator + "50109_" + number);
                    // A "downloaded" state is trusted only if the folder still exists. If the
                    // folder is gone, the key is cleared so the next tap starts a fresh download,
                    // and the highlight is dropped.
                    if (state != null && state.equals("downloaded")) {
                        if (stickerUnzipDir.exists() && stickerUnzipDir.isDirectory()) {
                            // For users without either flag, "take_sticker_photo_to_prime" records
                            // whether the picked sticker is gated. The broadcast then asks its
                            // receiver to refresh the photo button from that flag.
                            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad", false) && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month", false)) {
                                if (position == 2 || position == 3 || position == 5 || position == 14 || position == 17 || position == 18 || position == 20 || position == 24 || position == 26 || position == 28) {
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("take_sticker_photo_to_prime", true).apply();
                                } else {
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("take_sticker_photo_to_prime", false).apply();
                                }
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_takephoto_btn_state"));
                            }
                            // Set before notifyDataSetChanged so that the rebind moves the
                            // highlight to this row.
                            selectedIndex = position;
                            EffectModel.EffectInfo effectInfo = new EffectModel.EffectInfo("50109_" + number, stickerUnzipDir.getPath(), "50109_" + number, "effect");
                            if (listener != null) {
                                listener.onEffectSelected(effectInfo);
                            }
                            notifyDataSetChanged();
                        } else {
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("50109_" + number, null).apply();
                            resetSelection();
                        }
                    } else {
                        // A local copy of the field. Connectivity is checked only when it is
                        // non-null; otherwise available stays false and the "No network" branch
                        // runs.
                        Context context = StickerAdapter.this.context;
                        boolean available = false;
                        if (context != null) {
                            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                            // No active network counts as unavailable; otherwise
                            // NetworkInfo.isAvailable decides.
                            available = activeNetworkInfo != null ? activeNetworkInfo.isAvailable() : false;
                        }
                        if (available) {
                            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad", false) && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month", false)) {
                                // Gated positions start downloading directly. The premium
                                // requirement shows up afterwards through
                                // take_sticker_photo_to_prime, which is set to true when the
                                // sticker is selected.
                                if (position == 2 || position == 3 || position == 5 || position == 14 || position == 17 || position == 18 || position == 20 || position == 24 || position == 26 || position == 28) {
                                    // The null guard keeps a second download from starting while
                                    // the state is "downloading". A tap on a row that is already
                                    // downloading only logs the click.
                                    if (state == null) {
                                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                                        viewHolder.progressBar.start();
                                        viewHolder.downloadIcon.setVisibility(View.GONE);
                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("50109_" + number, "downloading").apply();
                                        showDownloadDialog(viewHolder, position, number);
                                        // Paired with "start_sleep_timer", which the download
                                        // dialog's dismiss listener sends.
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("stop_sleep_timer"));
                                    }
                                    MobclickAgent.onEvent(context, "prime_sticker_click");
                                    // Returning here skips the shared download block below, so a
                                    // gated tap can start at most one download.
                                    return;
                                } else {
                                    // Other positions need a per-position flag "unlock_50109_" +
                                    // position, keyed by position and not by number. Until that
                                    // flag is true, a tap opens the prime dialog instead of
                                    // downloading.
                                    if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("unlock_50109_" + position, false)) {
                                        // Both branches open the same dialog. When the "jl_video"
                                        // ad is not ready, the second branch also requests one and
                                        // logs how long it has been since the last request.
                                        if (AdManager.getInstance(context.getApplicationContext()).isAdReady("jl_video")) {
                                            showPrimeDialog(context, position);
                                            return;
                                        } else {
                                            showPrimeDialog(context, position);
                                            AdManager.getInstance(context.getApplicationContext()).loadAd(context, "jl_video");
                                            // The default is the current time, so the first logged
                                            // value is "0". Example: a previous request 12 s ago
                                            // logs "12"; one 45 s ago falls into the "31" bucket.
                                            // The current time is then stored for the next
                                            // measurement.
                                            long time = PreferenceManager.getDefaultSharedPreferences(context).getLong("ad_request_sticker_video_time", System.currentTimeMillis());
                                            MobclickAgent.onEvent(context, "ad_sticker_video_showfail_request_time", (System.currentTimeMillis() - time) / 1000 > 30 ? "31" : String.valueOf((System.currentTimeMillis() - time) / 1000));
                                            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("ad_request_sticker_video_time", System.currentTimeMillis()).apply();
                                            return;
                                        }
                                    }
                                }
                            }
                            // Reached when either ad flag is set, or for a non-gated position that
                            // is already unlocked.
                            if (state == null) {
                                viewHolder.progressBar.setVisibility(View.VISIBLE);
                                viewHolder.progressBar.start();
                                viewHolder.downloadIcon.setVisibility(View.GONE);
                                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("50109_" + number, "downloading").apply();
                                showDownloadDialog(viewHolder, position, number);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("stop_sleep_timer"));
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
            });
        } catch (Exception e) {
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.online_effect_item_layout, parent, false);
        ViewHolder viewHolder = new ViewHolder(itemView);
        viewHolder.thumbImage = (ImageView) itemView.findViewById(R.id.effect_thumb_image);
        viewHolder.rootLayout = (FrameLayout) itemView.findViewById(R.id.effect_root);
        viewHolder.imagePanel = (FrameLayout) itemView.findViewById(R.id.effect_img_panel);
        viewHolder.downloadIcon = (ImageView) itemView.findViewById(R.id.download_icon);
        viewHolder.progressBar = (RotateLoading) itemView.findViewById(R.id.progress_bar);
        viewHolder.progressText = (TextView) itemView.findViewById(R.id.download_progress);
        viewHolder.primeIcon = (ImageView) itemView.findViewById(R.id.prime_video);
        return viewHolder;
    }

    @Override
    public final int getItemViewType(int position) {
        // The adapter uses a single row type.
        return super.getItemViewType(position);
    }

    @Override
    public final int getItemCount() {
        // The row count follows stickerIcons.length. Each URL array must have at least that many
        // entries, because serverUrls is indexed by position.
        return stickerIcons.length;
    }

    public final void setOnEffectChangeListener(OnEffectChangeListener listener) {
        this.listener = listener;
    }

    /**
     * A plain cache of row views. Its fields are filled by onCreateViewHolder, not by its
     * constructor.
     */
    final class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbImage;
        public ImageView downloadIcon;
        public FrameLayout rootLayout;
        public FrameLayout imagePanel;
        public RotateLoading progressBar;
        public TextView progressText;
        public ImageView primeIcon;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Called after a tap on a downloaded sticker and after a download has been unpacked. Each call
     * passes "50109_N" as id and name, the sticker folder path, and the type "effect".
     */
    public interface OnEffectChangeListener {
        void onEffectSelected(EffectModel.EffectInfo effectInfo);
    }

    /**
     * Builds the download dialog, optionally places a native banner in it, starts the file
     * download tagged with the position, and wires every close path. Callers have already stored
     * "downloading" and started the row's loader. Every dismissal, by button, back key or code,
     * resets the row through the dismiss listener.
     */
    private void showDownloadDialog(final StickerAdapter.ViewHolder holder, final int position, final int number) {
        // Start time that downloadProgress uses to measure the whole download in seconds.
        final long startTime = System.currentTimeMillis();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        View view = View.inflate(context, R.layout.dialog_download, null);
        final ImageView closeAdView = (ImageView) view.findViewById(R.id.close_ad);
        final ImageView logoView = (ImageView) view.findViewById(R.id.logo);
        final FrameLayout closeLayout = (FrameLayout) view.findViewById(R.id.close);
        final TextView contentView = (TextView) view.findViewById(R.id.content);
        final NumberProgressBar progressBar = (NumberProgressBar) view.findViewById(R.id.number_bar);
        LinearLayout adLayout = (LinearLayout) view.findViewById(R.id.ad_layout);
        FrameLayout frameAdLayout = (FrameLayout) view.findViewById(R.id.frame_ad_layout);
        View dividerView = view.findViewById(R.id.divider);
        final ImageView primeBanner = (ImageView) view.findViewById(R.id.prime_banner);
        final RelativeLayout downloadLayout = (RelativeLayout) view.findViewById(R.id.download_layout);
        builder.setView(view);
        downloadDialog = builder.create();
        // Cancelable so the back key can close the dialog; the dismiss listener then does the same
        // cleanup as the buttons. Outside touches are ignored.
        downloadDialog.setCancelable(true);
        downloadDialog.setCanceledOnTouchOutside(false);

        logoView.setImageResource(stickerIcons[position]);

        // An ad is tried only when the random draw hits 0 and neither "is_remove_ad" nor
        // "is_prime_month" is true. Example: with showInterval 1, nextInt(1) is always 0, so every
        // such user gets the attempt.
        if (random.nextInt(showInterval) == 0 && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad", false) && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month", false)) {
            if (AdManager.getInstance(context.getApplicationContext()).isAdReady("banner")) {
                MobclickAgent.onEvent(context, "ad_download_sticker_show_para", "have");
                MobclickAgent.onEvent(context, "ad_show_para", "have");
                // The listener passed to showNativeAd repeats the close-button cleanup: dismiss,
                // cancel the download tag, reset the row and count the close.
                nativeAd = AdManager.getInstance(context.getApplicationContext()).showNativeAd(context, "banner", adLayout, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        downloadDialog.dismiss();
                        OkGo.getInstance().cancelTag(position);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.progressBar.stop();
                        holder.downloadIcon.setVisibility(View.VISIBLE);
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("50109_" + number, null).apply();
                        notifyDataSetChanged();
                        if (hasNativeAd) {
                            MobclickAgent.onEvent(context, "close_native_ad");
                            AdClickCounter.closeCount++;
                            // AdClickCounter.closeCount is shared static state. Every third close
                            // of a dialog that showed an ad resets it to 0 and opens the prime
                            // view.
                            if (AdClickCounter.closeCount == 3) {
                                AdClickCounter.closeCount = 0;
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
                                MobclickAgent.onEvent(context, "native_ad_enter_prime");
                            }
                        }
                    }
                });
                // showNativeAd may return null. In that case the plain close button replaces the
                // ad area and hasNativeAd stays false.
                if (nativeAd != null) {
                    closeAdView.setVisibility(View.VISIBLE);
                    frameAdLayout.setVisibility(View.VISIBLE);
                    dividerView.setVisibility(View.VISIBLE);
                    closeLayout.setVisibility(View.GONE);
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
                    closeAdView.setVisibility(View.GONE);
                    frameAdLayout.setVisibility(View.GONE);
                    dividerView.setVisibility(View.GONE);
                    closeLayout.setVisibility(View.VISIBLE);
                    hasNativeAd = false;
                }
            } else {
                closeAdView.setVisibility(View.GONE);
                frameAdLayout.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
                closeLayout.setVisibility(View.VISIBLE);
                hasNativeAd = false;
                MobclickAgent.onEvent(context, "ad_download_sticker_show_para", "no");
                MobclickAgent.onEvent(context, "ad_show_para", "no");
                // No banner was ready, so one is requested for later dialogs. The wait since the
                // last request is logged with the same 30-second cap used for video ads.
                AdManager.getInstance(context.getApplicationContext()).loadAd(context, "banner");
                long time = PreferenceManager.getDefaultSharedPreferences(context).getLong("ad_request_download_sticker_time", System.currentTimeMillis());
                MobclickAgent.onEvent(context, "ad_download_sticker_showfail_request_time", (System.currentTimeMillis() - time) / 1000 > 30 ? "31" : String.valueOf((System.currentTimeMillis() - time) / 1000));
                PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("ad_request_download_sticker_time", System.currentTimeMillis()).apply();
            }
        } else {
            closeAdView.setVisibility(View.GONE);
            frameAdLayout.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
            closeLayout.setVisibility(View.VISIBLE);
            hasNativeAd = false;
        }

        // The URL is taken from serverUrls at call time, so a server switch affects only later
        // downloads. The zip is saved as "camera/50109_N.zip" under the public Downloads folder,
        // and tag(position) lets every close path cancel it with cancelTag(position).
        OkGo.<File>get(UrlBuilder.build(serverUrls[position])).tag(position).execute(new FileCallback(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "camera", "50109_" + number + ".zip") {
            @Override
            public void onSuccess(Response<File> downloadResponse) {
                if (downloadResponse.isSuccessful()) {
                    // Without an ad the dialog closes at once. With an ad it stays open and swaps
                    // the progress area for the prime banner.
                    if (!hasNativeAd) {
                        downloadDialog.dismiss();
                    } else {
                        primeBanner.setVisibility(View.VISIBLE);
                        downloadLayout.setVisibility(View.GONE);
                    }

                    holder.progressBar.setVisibility(View.GONE);
                    holder.progressBar.stop();

                    File downloadedFile = downloadResponse.body();
                    String extractPath = downloadedFile.getAbsolutePath();
                    String folderName = "50109_" + number;
                    // Unpacks the zip at its saved path. The folder path built below assumes the
                    // result lands at stickerDir/50109_N, which is also what the bind and the
                    // click handler check.
                    EffectCache.extract(extractPath);

                    // If a later dismissal clears this key, the next bind still writes
                    // "downloaded" again because the extracted folder exists.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("50109_" + number, "downloaded").apply();

                    // The zip is deleted once it has been unpacked; only the folder is kept.
                    if (downloadedFile != null && downloadedFile.exists()) {
                        downloadedFile.delete();
                    }

                    // Clears the busy flag, so the next slow download shows no "server is busy"
                    // toast.
                    AppConfig.serverBusy = false;
                    File stickerUnzipDir = new File(stickerDir.getPath() + File.separator + "50109_" + number);
                    // The fresh sticker is selected and reported to the listener right away, just
                    // as a tap on a downloaded row would do.
                    selectedIndex = position;
                    EffectModel.EffectInfo effectInfo = new EffectModel.EffectInfo("50109_" + number, stickerUnzipDir.getPath(), "50109_" + number, "effect");
                    if (listener != null) {
                        listener.onEffectSelected(effectInfo);
                    }
                    notifyDataSetChanged();
                    // Sets the same gated-sticker photo flag as the click handler, so the photo
                    // button matches the sticker that was just selected.
                    if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad", false) && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month", false)) {
                        if (position == 2 || position == 3 || position == 5 || position == 14 || position == 17 || position == 18 || position == 20 || position == 24 || position == 26 || position == 28) {
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("take_sticker_photo_to_prime", true).apply();
                        } else {
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("take_sticker_photo_to_prime", false).apply();
                        }
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_takephoto_btn_state"));
                    }
                }
            }

            @Override
            public void onError(Response<File> downloadResponse) {
                super.onError(downloadResponse);

                primeBanner.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);
                if (!hasNativeAd) {
                    downloadDialog.dismiss();
                }
                // The error text can only be seen when an ad kept the dialog open; without an ad
                // the dialog has just been dismissed.
                contentView.setText(context.getResources().getString(R.string.error));
                OkGo.getInstance().cancelTag(position);
                holder.progressBar.setVisibility(View.GONE);
                holder.progressBar.stop();
                holder.downloadIcon.setVisibility(View.VISIBLE);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("50109_" + number, null).apply();
                File downloadedFile = downloadResponse.body();
                if (downloadedFile != null && downloadedFile.exists()) {
                    downloadedFile.delete();
                }
                // Counts as the cn set only when cn is configured and the current URL starts with
                // the text shared by every cnServerUrls entry. Example: a cn-configured user who
                // has already switched to the us set logs a us timeout.
                if (AppConfig.useCnServer && serverUrls[position].contains("Exc3HNWXe3n91gtHZYKZk6juUs")) {
                    MobclickAgent.onEvent(context, "download_from_cn_server_timeout_para", AppConfig.eventLabel);
                } else {
                    MobclickAgent.onEvent(context, "download_from_us_server_timeout_para", AppConfig.eventLabel);
                }
                // fall back to the other server for the next download
                if (serverUrls == cnServerUrls) {
                    serverUrls = usServerUrls;
                } else {
                    serverUrls = cnServerUrls;
                }
                // Marks the server as busy, so the next download that takes longer than 30 s shows
                // the busy toast.
                AppConfig.serverBusy = true;
                notifyDataSetChanged();
            }

            @Override
            public void downloadProgress(Progress progress) {
                super.downloadProgress(progress);
                // Percentage rounded to the nearest whole number. Example: 1536 of 2048 bytes
                // gives 0.75 × 100 = 75.
                int progressValue = Math.round(progress.currentSize * 1.0f / progress.totalSize * 1.0f * 100);
                progressBar.setProgress(progressValue);
                // Runs only when every byte has arrived. The elapsed time is cut to whole seconds,
                // so 30.9 s counts as 30 and is logged exactly.
                if (progress.currentSize == progress.totalSize) {
                    contentView.setText(context.getResources().getString(R.string.downloaded));
                    long endTime = System.currentTimeMillis();
                    long downloadTime = (endTime - startTime) / 1000;
                    // Up to 30 s logs the exact seconds. Longer downloads log "31", may show the
                    // busy toast, log a server timeout and switch server sets even though the file
                    // arrived.
                    if (downloadTime <= 30) {
                        MobclickAgent.onEvent(context, "download_time_live_sticker_para", String.valueOf(downloadTime));
                    } else {
                        MobclickAgent.onEvent(context, "download_time_live_sticker_para", "31");
                        // The toast appears only when an earlier failure or slow download already
                        // set serverBusy. Example: a first slow download sets the flag silently, a
                        // second slow one shows the toast, and any success clears the flag.
                        if (AppConfig.serverBusy) {
                            try {
                                Toast.makeText(context, "The server is busy, please try later", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                            }
                        }
                        if (AppConfig.useCnServer && serverUrls[position].contains("Exc3HNWXe3n91gtHZYKZk6juUs")) {
                            MobclickAgent.onEvent(context, "download_from_cn_server_timeout_para", AppConfig.eventLabel);
                        } else {
                            MobclickAgent.onEvent(context, "download_from_us_server_timeout_para", AppConfig.eventLabel);
                        }
                        // Comparing references works because serverUrls always points at one of
                        // the two arrays itself.
                        if (serverUrls == cnServerUrls) {
                            serverUrls = usServerUrls;
                        } else {
                            serverUrls = cnServerUrls;
                        }
                        AppConfig.serverBusy = true;
                    }
                }
            }
        });

        // Visible only when an ad is shown, while closeLayout is visible only without one. Both do
        // the same cleanup as the ad's own listener.
        closeAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadDialog.dismiss();
                OkGo.getInstance().cancelTag(position);
                holder.progressBar.setVisibility(View.GONE);
                holder.progressBar.stop();
                holder.downloadIcon.setVisibility(View.VISIBLE);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("50109_" + number, null).apply();
                notifyDataSetChanged();
                if (hasNativeAd) {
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
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadDialog.dismiss();
                OkGo.getInstance().cancelTag(position);
                holder.progressBar.setVisibility(View.GONE);
                holder.progressBar.stop();
                holder.downloadIcon.setVisibility(View.VISIBLE);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("50109_" + number, null).apply();
                notifyDataSetChanged();
                if (hasNativeAd) {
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
        // Visible only after a successful download that kept the dialog open for its ad. It closes
        // the dialog and opens the prime view.
        primeBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadDialog.dismiss();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
            }
        });
        // Runs on every dismissal, including those started by the handlers above, so the row reset
        // happens even when a close handler already did it. It also destroys the current banner
        // and requests a new one.
        downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                primeBanner.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);
                OkGo.getInstance().cancelTag(position);
                holder.progressBar.setVisibility(View.GONE);
                holder.progressBar.stop();
                holder.downloadIcon.setVisibility(View.VISIBLE);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("50109_" + number, null).apply();
                notifyDataSetChanged();
                // Matches the "stop_sleep_timer" broadcast sent when the download started.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("start_sleep_timer"));
                if (nativeAd != null) {
                    nativeAd.destroy();
                    nativeAd = null;
                    AdManager.getInstance(context.getApplicationContext()).loadAd(context, "banner");
                    MobclickAgent.onEvent(context, "ad_request_download_sticker");
                }
            }
        });
        // Failures while showing or sizing the dialog are ignored. The 326 dp width and centering
        // are applied after show() so they replace the size the window gets when it appears.
        try {
            downloadDialog.show();
            WindowManager.LayoutParams params = downloadDialog.getWindow().getAttributes();
            params.width = Math.round(DensityUtils.dpToPx(context, 326.0F));
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            downloadDialog.getWindow().setAttributes(params);
        } catch (Exception e) {
        }
    }

    /**
     * Offers a rewarded video or the prime view for a non-gated, still locked sticker. The
     * parameter context hides the field of the same name inside this method and its listeners.
     */
    private void showPrimeDialog(final Context context, final int position) {
        View view = View.inflate(context, R.layout.dialog_primevideo, null);
        closeView = (ImageView) view.findViewById(R.id.close);
        logoView = (ImageView) view.findViewById(R.id.logo);
        watchVideoLayout = (LinearLayout) view.findViewById(R.id.watch_video);
        primeLayout = (LinearLayout) view.findViewById(R.id.prime);
        loadingLayout = (LinearLayout) view.findViewById(R.id.loading_layout);
        loadingView = (RotateLoading) view.findViewById(R.id.loading);
        // A plain Dialog with a transparent window background, so only the inflated layout is
        // visible.
        primeDialog = new Dialog(context);
        primeDialog.setContentView(view);
        primeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Looks up the platform's title divider by name and makes it transparent only if such a
        // view is found.
        int dividerId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = primeDialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(Color.TRANSPARENT);
        }

        logoView.setImageResource(stickerIcons[position]);

        // Closing turns off CameraApplication.isVibrationEnabled and asks for another "jl_video"
        // ad, so a later tap can find one ready.
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                primeDialog.dismiss();
                CameraApplication.isVibrationEnabled = false;
                AdManager.getInstance(context.getApplicationContext()).loadAd(context, "jl_video");
            }
        });
        watchVideoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sticker name, built from position rather than number, is stored before the
                // broadcast so that the receiver of "show_rewarded_video_ad" can read it. This
                // button does not close the dialog.
                CameraPreviewActivity.rewardedStickerName = "50109_" + position;
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_rewarded_video_ad"));
            }
        });
        primeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("show_prime_view"));
                MobclickAgent.onEvent(context, "popup_sticker_click_prime");
                primeDialog.dismiss();
            }
        });
        try {
            primeDialog.show();
            WindowManager.LayoutParams params = primeDialog.getWindow().getAttributes();
            params.width = Math.round(DensityUtils.dpToPx(context, 316.0F));
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            // Made non-cancelable after showing, so only the close and prime buttons, or outside
            // code, can dismiss it.
            primeDialog.setCancelable(false);
            primeDialog.setCanceledOnTouchOutside(false);
            primeDialog.getWindow().setAttributes(params);
        } catch (Exception e) {
        }
    }

    /**
     * Clears the highlight and rebinds every row. The click handler calls it when a "downloaded"
     * sticker's folder is missing.
     */
    public final void resetSelection() {
        selectedIndex = -1;
        notifyDataSetChanged();
    }

    /**
     * Switches the latest prime dialog back to its watch-video button and stops its loader. Each
     * field is null-checked because all of them stay null until showPrimeDialog has run once.
     */
    public final void showWatchVideoState() {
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
