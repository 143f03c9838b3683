/*
 * Displays the image just saved by the editor and offers navigation, sharing, an upgrade entry and
 * ads, with behaviour chosen by build variant and stored preference flags. onCreate decides
 * whether to show an interstitial ad, then loads the image from the intent extra or a stored
 * fallback path. It posts delayed native-ad loads and may show a rating dialog. A background
 * thread started in onCreate refreshes the static share-target list and sets the four
 * installed-app flags that onClick reads to choose between a targeted share and a not-installed
 * toast. All buttons share one lastClickTime debounce, and onDestroy detaches the preview drawable
 * and destroys any native ad.
 */
package com.base.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.base.common.UI.RateStar.RateDialogHelper;
import com.base.common.c.AdDisplayHelper;
import com.base.common.c.BuildVariant;
import com.base.common.c.PrimeDialogHelper;
import com.base.common.imageanim.PicViewActivity;
import com.base.common.util.AdClickCounter;
import com.base.common.util.SdCardUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mix.ad.AdListener;
import com.mix.ad.AdManager;
import com.mix.ad.NativeAd;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Random;

/**
 * One onClick dispatcher handles every button registered in onCreate; only the prime entry has its
 * own anonymous listener, which still shares the lastClickTime debounce.
 */
public class ShareActivity extends AppCompatActivity implements View.OnClickListener {
    private FrameLayout primeLayout;
    private LinearLayout removeAdLayout;
    private LinearLayout makeAgainLayout;

    private ImageView backUpButton;
    private ImageView backToHomeButton;

    private ImageView profileImage;

    //share
    private LinearLayout instagramLayout;
    private LinearLayout twitterLayout;
    private LinearLayout whatsappLayout;
    private LinearLayout facebookLayout;
    private LinearLayout moreShareLayout;

    LinearLayout adLayout;
    FrameLayout frameAdLayout;

    /**
     * Absolute path of the saved image. It comes from the launching intent or, failing that, from
     * the "edit_extra_output" preference, and it can stay null when neither is set.
     */
    private String outputPath;

    /**
     * Defaults to true when the launching intent carries no "enter_from_camera" extra; it only
     * changes the back-to-home icon for three specific package names.
     */
    private boolean isFromCamera;

    /**
     * Shared debounce timestamp: any tap within 500 ms of the last accepted tap is dropped. For
     * example, taps at 1000 ms and 1400 ms accept only the first, and a tap at 1600 ms is accepted
     * again.
     */
    long lastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Three variants are handled: prime builds, trial builds (which get no interstitial here),
        // and every other build, which also checks the "is_remove_ad" purchase flag.
        if (BuildVariant.isPrimeBuild(getPackageName())) {
            // The interval is stored as a string and must parse to a positive integer, because
            // Random.nextInt needs a bound above zero; the default "1" makes the ad eligible on
            // every visit.
            int interval = Integer.valueOf(PreferenceManager
                    .getDefaultSharedPreferences(this)
                    .getString("fb_show_interval_times", "1"));

            // nextInt(interval) returns 0 with probability 1/interval. With an interval of 3 it
            // returns 0, 1 or 2, so the ad is attempted on about one visit in three.
            if (random.nextInt(interval) == 0) {
                if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_prime_month", false)) {
                    // In prime builds the ad is shown only when the unit is already loaded;
                    // nothing is requested here when it is missing.
                    if (AdManager.getInstance(getApplicationContext()).isAdAvailable("edit_after_save")) {
                        AdDisplayHelper.showAd(this, "edit_after_save");
                        MobclickAgent.onEvent(this, "ad_save_back_show");
                    }
                }
            }

        } else if (!BuildVariant.isTrialBuild(getPackageName())) {
            int interval = Integer.valueOf(PreferenceManager
                    .getDefaultSharedPreferences(this)
                    .getString("fb_show_interval_times", "1"));

            if (random.nextInt(interval) == 0) {
                if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_remove_ad", false)
                        && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_prime_month", false)) {
                    // The "chaye" unit is tried first and "chaye2" is the fallback, so at most one
                    // interstitial is shown per visit.
                    if (AdManager.getInstance(getApplicationContext()).isAdAvailable("chaye")) {
                        AdDisplayHelper.showAd(this, "chaye");
                        AdClickCounter.trackAdShow(this, "chaye", "save_back");
                        MobclickAgent.onEvent(this, "ad_save_back_show");
                        MobclickAgent.onEvent(this, "ad_save_back_show_para", "have");
                        MobclickAgent.onEvent(this, "ad_show_para", "have");
                    } else if (AdManager.getInstance(getApplicationContext()).isAdAvailable("chaye2")) {
                        AdDisplayHelper.showAd(this, "chaye2");
                        AdClickCounter.trackAdShow(this, "chaye2", "save_back");
                        MobclickAgent.onEvent(this, "ad_save_back_show");
                        MobclickAgent.onEvent(this, "ad_save_back_show_para", "have");
                        MobclickAgent.onEvent(this, "ad_show_para", "have");
                    } else {
                        MobclickAgent.onEvent(this, "ad_save_back_show_para", "no");
                        MobclickAgent.onEvent(this, "ad_show_para", "no");
                        AdManager.getInstance(getApplicationContext()).loadAd(this, "chaye");
                        AdManager.getInstance(getApplicationContext()).loadAd(this, "chaye2");
                        // With no stored timestamp the default is the current time, so the first
                        // failure reports an elapsed time of 0 seconds.
                        long lastRequestSaveBackTime = PreferenceManager
                                .getDefaultSharedPreferences(this)
                                .getLong("ad_request_save_back_time", System.currentTimeMillis());
                        // Elapsed seconds are capped into a single bucket: 12 s reports "12",
                        // while 45 s reports "31" because anything above 30 collapses to that
                        // value.
                        MobclickAgent.onEvent(this, "ad_save_back_showfail_request_time",
                                ((System.currentTimeMillis() - lastRequestSaveBackTime) / 1000 > 30) ?
                                        "31" : String.valueOf((System.currentTimeMillis() - lastRequestSaveBackTime) / 1000));
                        // The stored timestamp is overwritten on every failure, so the next report
                        // measures only the gap since this one.
                        PreferenceManager
                                .getDefaultSharedPreferences(this).edit()
                                .putLong("ad_request_save_back_time", System.currentTimeMillis()).apply();
                    }
                }
            }
        }

        setContentView(R.layout.activity_share);
        outputPath = getIntent().getStringExtra("extra_output");
        isFromCamera = getIntent().getBooleanExtra("enter_from_camera", true);

        backUpButton = (ImageView) findViewById(R.id.back_up);
        backToHomeButton = (ImageView) findViewById(R.id.back_to_home);
        // Three package names pick the icon from isFromCamera, and one other picks it from the
        // static SdCardUtil.isFromHome flag; all remaining packages keep the icon from the layout.
        if (getPackageName().equals("com.camera.s9.camera")
                || getPackageName().equals("com.camera.mix.camera")
                || getPackageName().equals("com.camera.one.s10.camera")
                ) {
            if (isFromCamera) {
                backToHomeButton.setImageResource(R.drawable.selector_share_back_to_camera);
            } else {
                backToHomeButton.setImageResource(R.drawable.selector_share_close);
            }
        } else if (getPackageName().equals("com.camera.x")) {
            if (!SdCardUtil.isFromHome) {
                backToHomeButton.setImageResource(R.drawable.selector_share_back_to_camera);
            } else {
                backToHomeButton.setImageResource(R.drawable.selector_tab_home);
            }
        }

        profileImage = (ImageView) findViewById(R.id.profile_image);

        instagramLayout = (LinearLayout) findViewById(R.id.instagram);
        twitterLayout = (LinearLayout) findViewById(R.id.twitter);
        whatsappLayout = (LinearLayout) findViewById(R.id.whatsapp);
        facebookLayout = (LinearLayout) findViewById(R.id.facebook);
        moreShareLayout = (LinearLayout) findViewById(R.id.more_share);

        frameAdLayout = (FrameLayout) findViewById(R.id.frame_ad_layout);
        adLayout = (LinearLayout) findViewById(R.id.ad_layout);

        // Only non-trial builds show the prime entry. Both of its click branches send the same
        // "show_prime_view" broadcast, and some other registered receiver must handle it.
        if (!BuildVariant.isTrialBuild(getPackageName())) {
            primeLayout = (FrameLayout) findViewById(R.id.prime);
            primeLayout.setVisibility(View.VISIBLE);
            primeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same 500 ms debounce as onClick, sharing lastClickTime with every other
                    // button.
                    if (System.currentTimeMillis() - lastClickTime > 500) {
                        if (BuildVariant.isPrimeBuild(getPackageName())) {
                            LocalBroadcastManager.getInstance(ShareActivity.this).sendBroadcast(new Intent("show_prime_view"));
                        } else {
                            LocalBroadcastManager.getInstance(ShareActivity.this).sendBroadcast(new Intent("show_prime_view"));
                        }

                        MobclickAgent.onEvent(ShareActivity.this, "prime_entrance_para", "savepage");
                        MobclickAgent.onEvent(ShareActivity.this, "topbar_savepage_click_prime");

                        lastClickTime = System.currentTimeMillis();
                    }
                }
            });

        }

        removeAdLayout = (LinearLayout) findViewById(R.id.remove_ad);
        makeAgainLayout = (LinearLayout) findViewById(R.id.make_again);

        // Disk caching is turned off, so each load reads the current file at this path rather than
        // a cached copy. When both the extra and the preference are null, no image is loaded and
        // the preview stays empty.
        if (outputPath != null) {
            Glide
                    .with(this)
                    .load(outputPath)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .crossFade()
                    .into(profileImage);
        } else {
            // The fallback path is also written back into outputPath, so the viewer and share
            // actions use it as well.
            outputPath = PreferenceManager.getDefaultSharedPreferences(this).getString("edit_extra_output", null);
            if (outputPath != null) {
                Glide
                        .with(this)
                        .load(outputPath)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .crossFade()
                        .into(profileImage);
            }
        }

        backUpButton.setOnClickListener(this);
        backToHomeButton.setOnClickListener(this);

        profileImage.setOnClickListener(this);

        instagramLayout.setOnClickListener(this);
        twitterLayout.setOnClickListener(this);
        whatsappLayout.setOnClickListener(this);
        facebookLayout.setOnClickListener(this);
        moreShareLayout.setOnClickListener(this);

        removeAdLayout.setOnClickListener(this);
        makeAgainLayout.setOnClickListener(this);

        // Runs on the main thread 2 seconds after onCreate. The "is_prime_month" flag is read when
        // the runnable runs, not when it is posted.
        if (BuildVariant.isPrimeBuild(getPackageName())) {
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!PreferenceManager.getDefaultSharedPreferences(ShareActivity.this).getBoolean("is_prime_month", false)) {
                        adLayout.removeAllViews();
                        // loadNativeAd fills adLayout and returns the ad handle; its click
                        // listener is the ad's close action, which hides the whole frame.
                        nativeAd = AdManager.getInstance(getApplicationContext()).loadNativeAd(ShareActivity.this,
                                "download_sticker", adLayout, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        frameAdLayout.setVisibility(View.GONE);
                                    }
                                });
                        // The frame stays visible only when a handle came back and adLayout
                        // actually received child views; otherwise it is hidden again.
                        if (nativeAd != null) {
                            frameAdLayout.setVisibility(View.VISIBLE);
                            MobclickAgent.onEvent(ShareActivity.this, "ad_download_sticker_show");
                            if (adLayout.getChildCount() == 0) {
                                frameAdLayout.setVisibility(View.GONE);
                            }
                        } else {
                            frameAdLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }, 2000);

        }

        // Regular builds only. Like the interstitial path, this requires neither the
        // "is_remove_ad" nor the "is_prime_month" purchase flag.
        if (!BuildVariant.isPrimeBuild(getPackageName())
                && !BuildVariant.isTrialBuild(getPackageName())) {
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!PreferenceManager.getDefaultSharedPreferences(ShareActivity.this).getBoolean("is_remove_ad", false)
                            && !PreferenceManager.getDefaultSharedPreferences(ShareActivity.this).getBoolean("is_prime_month", false)) {
                        // The banner unit must already be loaded. Otherwise the frame is hidden
                        // and a load is requested for a later visit.
                        if (AdManager.getInstance(getApplicationContext()).isAdAvailable("banner")) {
                            MobclickAgent.onEvent(ShareActivity.this, "ad_download_sticker_show_para", "have");

                            adLayout.removeAllViews();
                            nativeAd = AdManager.getInstance(getApplicationContext()).loadNativeAd(ShareActivity.this,
                                    "banner", adLayout, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            MobclickAgent.onEvent(ShareActivity.this, "close_native_ad");
                                            frameAdLayout.setVisibility(View.GONE);

                                            // every third close of the ad opens the prime page
                                            AdClickCounter.closeCount++;
                                            // closeCount is a static field, so closes accumulate
                                            // across visits to this screen until the third close
                                            // resets the count to 0 and broadcasts the prime view.
                                            if (AdClickCounter.closeCount == 3) {
                                                AdClickCounter.closeCount = 0;

                                                LocalBroadcastManager.getInstance(ShareActivity.this).sendBroadcast(new Intent("show_prime_view"));

                                                MobclickAgent.onEvent(ShareActivity.this, "native_ad_enter_prime");
                                            }
                                        }
                                    });
                            if (nativeAd != null) {
                                frameAdLayout.setVisibility(View.VISIBLE);
                                MobclickAgent.onEvent(ShareActivity.this, "ad_download_sticker_show");
                                if (adLayout.getChildCount() == 0) {
                                    frameAdLayout.setVisibility(View.GONE);
                                }

                                // Impressions are tracked through the listener rather than at load
                                // time, so an ad that never gets shown is not counted; units that
                                // AdClickCounter blacklists are skipped.
                                nativeAd.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdImpressed() {
                                        if (AdClickCounter.isBlackAdUnit("banner")) {
                                            return;
                                        }
                                        AdClickCounter.trackAdShow(ShareActivity.this, "banner", "save_page");
                                    }
                                });

                            } else {
                                frameAdLayout.setVisibility(View.GONE);
                            }
                        } else {
                            frameAdLayout.setVisibility(View.GONE);
                            MobclickAgent.onEvent(ShareActivity.this, "ad_download_sticker_show_para", "no");
                            AdManager.getInstance(getApplicationContext()).loadAd(ShareActivity.this, "banner");
                            // Uses the same elapsed-seconds bucketing as the interstitial failure
                            // report: above 30 seconds reports "31", and the first failure reports
                            // "0".
                            long lastRequestDownloadStickerTime = PreferenceManager
                                    .getDefaultSharedPreferences(ShareActivity.this)
                                    .getLong("ad_request_download_sticker_time", System.currentTimeMillis());
                            MobclickAgent.onEvent(ShareActivity.this, "ad_download_sticker_showfail_request_time",
                                    ((System.currentTimeMillis() - lastRequestDownloadStickerTime) / 1000 > 30) ?
                                            "31" : String.valueOf((System.currentTimeMillis() - lastRequestDownloadStickerTime) / 1000));
                            PreferenceManager
                                    .getDefaultSharedPreferences(ShareActivity.this).edit()
                                    .putLong("ad_request_download_sticker_time", System.currentTimeMillis()).apply();
                        }
                    }
                }
            }, 2000);
        }

        // The share-target query runs off the main thread. The four has* flags therefore read
        // false until this thread finishes, and a tap before then shows the not-installed toast.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ShareActivity context = ShareActivity.this;
                // The static list is cleared and then replaced by a new query result, which must
                // be non-null because size() is called on it next.
                if (SdCardUtil.shareTargets != null && SdCardUtil.shareTargets.size() > 0) {
                    SdCardUtil.shareTargets.clear();
                }
                SdCardUtil.shareTargets = SdCardUtil.queryShareTargets(context.getApplicationContext());

                if (SdCardUtil.shareTargets.size() > 0) {
                    for (ShareTarget target : SdCardUtil.shareTargets) {
                        // Matching uses contains on the package name, so any target whose package
                        // includes the given text sets the flag.
                        if (target.packageName.contains("com.facebook.katana")) {
                            context.hasFacebook = true;
                        }
                        if (target.packageName.contains("com.instagram.android")) {
                            context.hasInstagram = true;
                        }
                        if (target.packageName.contains("com.twitter.android")) {
                            context.hasTwitter = true;
                        }
                        if (target.packageName.contains("com.whatsapp")) {
                            context.hasWhatsapp = true;
                        }
                    }
                }
            }
        }).start();

        // Removing the window background means only the layout's own drawing is shown behind the
        // content.
        getWindow().setBackgroundDrawable(null);

        // Prime builds count every save-screen visit. That count later qualifies a user for the
        // rating dialog once it reaches 5.
        if (BuildVariant.isPrimeBuild(getPackageName())) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int key_count_save = pref.getInt("key_count_save", 0);
            pref.edit().putInt("key_count_save", ++key_count_save).apply();

            Context context = getApplicationContext();

            SharedPreferences firstSave = PreferenceManager.getDefaultSharedPreferences(context);
            // The very first save always shows the rating dialog and clears the flag, so the
            // checks below apply only from the second save on.
            boolean first_save = firstSave.getBoolean("key_first_save", true);
            if (first_save) {
                firstSave.edit().putBoolean("key_first_save", false).apply();
                RateDialogHelper.showRateDialog(this);
            } else {
                pref = PreferenceManager.getDefaultSharedPreferences(context);
                // A stored "don't show" choice suppresses the dialog, and the return ends onCreate
                // because this is its last block.
                if (pref.getBoolean("key_dont_show", false)) return;

                boolean overTwoDays = false;
                // A default of -1 makes the difference roughly the current epoch time, so a user
                // who has never seen the dialog always passes the two-day check.
                long time = pref.getLong("key_show_rate_star_dialog_time", -1l);

                new StringBuilder("current: ").append(System.currentTimeMillis());
                new StringBuilder("差值: ").append(System.currentTimeMillis() - time);

                // 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, which still fits in an int. A dialog
                // last shown 47 hours ago fails this check, and one shown 49 hours ago passes.
                overTwoDays = System.currentTimeMillis() - time >= 2 * 24 * 60 * 60 * 1000;

                if (!overTwoDays) return;

                int key_count_click_gallery = pref.getInt("key_count_click_gallery", 0);
                int saveCount = pref.getInt("key_count_save", 0);

                boolean donotUseTheApp = false;
                boolean oldUser = false;

                // Either condition is enough: 10 or more gallery clicks, or else 5 or more saves.
                // For example, 3 gallery clicks and 6 saves still show the dialog.
                if (10 <= key_count_click_gallery) {
                    donotUseTheApp = true;
                } else if (5 <= saveCount) {
                    oldUser = true;
                }

                if (donotUseTheApp || oldUser) {
                    RateDialogHelper.showRateDialog(this);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Back only closes this screen. The back-to-home and make-again branches below also
        // broadcast "receiver_finish" before closing, and some other receiver acts on it.
        if (v == backUpButton) {
            if (System.currentTimeMillis() - lastClickTime > 500) {
                ShareActivity.this.finish();
                overridePendingTransition(0, R.anim.activity_out);

                MobclickAgent.onEvent(this, "savepage_click_back");

                lastClickTime = System.currentTimeMillis();
            }
        } else if (v == backToHomeButton) {
            if (System.currentTimeMillis() - lastClickTime > 500) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("receiver_finish"));

                ShareActivity.this.finish();
                overridePendingTransition(0, R.anim.activity_out);

                MobclickAgent.onEvent(ShareActivity.this, "savepage_click_camera");

                lastClickTime = System.currentTimeMillis();
            }
        } else if (v == profileImage) {
            // The viewer receives the path, the preview's on-screen bounds and its scale type.
            // Passing 0, 0 to the transition disables the default activity animation.
            if (System.currentTimeMillis() - lastClickTime > 500) {
                Intent intent = new Intent(this, PicViewActivity.class);
                intent.putExtra("image_file", outputPath);

                Rect r = new Rect();
                profileImage.getGlobalVisibleRect(r);
                intent.putExtra("rect", r);
                intent.putExtra("scaleType", profileImage.getScaleType());
                startActivity(intent);
                overridePendingTransition(0, 0);

                lastClickTime = System.currentTimeMillis();
            }
        } else if (v == instagramLayout) {
            if (System.currentTimeMillis() - lastClickTime > 500) {
                MobclickAgent.onEvent(this, "savepage_click_share_para", "instagram");
                // Each targeted share depends on its flag from the background query; if the app
                // was not found, only a toast is shown, and that toast is wrapped so a failure to
                // display it is ignored.
                if (hasInstagram) {
                    shareToApp("com.instagram.android");
                } else {
                    try {
                        Toast.makeText(ShareActivity.this, "You have not installed this app", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                    }

                }
                lastClickTime = System.currentTimeMillis();
            }
        } else if (v == twitterLayout) {
            if (System.currentTimeMillis() - lastClickTime > 500) {
                MobclickAgent.onEvent(this, "savepage_click_share_para", "twitter");
                if (hasTwitter) {
                    shareToApp("com.twitter.android");
                } else {
                    try {
                        Toast.makeText(ShareActivity.this, "You have not installed this app", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                    }
                }
                lastClickTime = System.currentTimeMillis();
            }
        } else if (v == whatsappLayout) {
            if (System.currentTimeMillis() - lastClickTime > 500) {
                MobclickAgent.onEvent(this, "savepage_click_share_para", "whatsapp");
                if (hasWhatsapp) {
                    shareToApp("com.whatsapp");
                } else {
                    try {
                        Toast.makeText(ShareActivity.this, "You have not installed this app", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                    }
                }
                lastClickTime = System.currentTimeMillis();
            }
        } else if (v == facebookLayout) {
            if (System.currentTimeMillis() - lastClickTime > 500) {
                MobclickAgent.onEvent(this, "savepage_click_share_para", "facebook");
                if (hasFacebook) {
                    shareToApp("com.facebook.katana");
                } else {
                    try {
                        Toast.makeText(ShareActivity.this, "You have not installed this app", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                    }

                }
                lastClickTime = System.currentTimeMillis();
            }
        } else if (v == moreShareLayout) {
            if (System.currentTimeMillis() - lastClickTime > 500) {
                MobclickAgent.onEvent(this, "savepage_click_share");

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // A null path becomes an empty path, which does not exist as a file, so the user
                // gets the "Error!" toast instead of a chooser.
                File file = new File(outputPath == null ? "" : outputPath);
                if (file.exists() && file.isFile()) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        sendIntent.setType("image/*");
                        sendIntent.putExtra(Intent.EXTRA_STREAM, getSharableUri(file));
                    } else {
                        sendIntent.setType("image/*");
                        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    }

                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "");
                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(sendIntent, "Share"));

                } else {
                    try {
                        Toast.makeText(ShareActivity.this, "Error!", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }

                lastClickTime = System.currentTimeMillis();
            }

        } else if (v == removeAdLayout) {
            if (System.currentTimeMillis() - lastClickTime > 500) {
                if (BuildVariant.isPrimeBuild(getPackageName())) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("show_prime_view"));
                } else {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("show_prime_view"));
                }
                lastClickTime = System.currentTimeMillis();
            }
        } else if (v == makeAgainLayout) {
            if (System.currentTimeMillis() - lastClickTime > 500) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("receiver_finish"));
                ShareActivity.this.finish();
                overridePendingTransition(0, R.anim.activity_out);
                lastClickTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Returns a MediaStore content URI for the file. It reuses an existing row whose DATA column
     * equals the absolute path, inserts a new row when there is none, and returns null if neither
     * step yields a URI.
     */
    private Uri getSharableUri(File mFile) {
        Uri uri = null;
        String filePath = mFile.getAbsolutePath();
        String[] projection = {MediaStore.Images.Media._ID};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            uri = Uri.withAppendedPath(baseUri, "" + id);
            cursor.close();
        } else if (mFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // Covers the case where the query returned a cursor but moveToFirst failed, which the
        // first branch does not close.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return uri;
    }

    /**
     * Set by the background query thread in onCreate, read by onClick, and reset in onDestroy.
     */
    boolean hasFacebook;
    boolean hasInstagram;
    boolean hasTwitter;
    boolean hasWhatsapp;

    /**
     * Sends the image to a single app by restricting the chooser intent to its package. Any
     * exception, such as no matching activity, is caught and ignored without telling the user.
     */
    private void shareToApp(String app) {
        try {
            if (outputPath != null) {
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                File file = new File(outputPath);
                // When the path does not point to an existing file, the intent is still sent, but
                // without a type or stream.
                if (file.exists() && file.isFile()) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        sendIntent.setType("image/*");
                        sendIntent.putExtra(Intent.EXTRA_STREAM, getSharableUri(file));
                    } else {
                        sendIntent.setType("image/*");
                        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    }

                }
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "");
                sendIntent.setPackage(app);
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(sendIntent, "Share"));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed (returns true) and mirrors the back button: it finishes with the exit
        // animation and logs the same event. Every other key goes to the default handling.
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, R.anim.activity_out);

            MobclickAgent.onEvent(this, "savepage_click_back");
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    private Bitmap outputBitmap;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (outputBitmap != null && !outputBitmap.isRecycled()) {
                outputBitmap.recycle();
                outputBitmap = null;
            }
        } catch (Exception e) {
        }

        // Prime builds also ask, through a local broadcast, for the editor item screen to close
        // once this screen is destroyed.
        if (BuildVariant.isPrimeBuild(getPackageName())) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("finish_editor_item_activity"));
        }

        // The share flags are reset so stale values are not read if this instance is touched after
        // destruction.
        hasFacebook = false;
        hasInstagram = false;
        hasTwitter = false;
        hasWhatsapp = false;

        // Clearing the drawable callback and dropping the view reference removes the links from
        // the loaded image back to this activity's view.
        if (profileImage != null) {
            Drawable drawable = profileImage.getDrawable();
            if (drawable != null) {
                drawable.setCallback(null);
            }
            profileImage.setBackground(null);
            profileImage = null;
        }

        // In regular builds, destroying the native ad also requests a fresh banner and logs the
        // request, so an ad may be ready on the next visit.
        if (!BuildVariant.isPrimeBuild(getPackageName())
                && !BuildVariant.isTrialBuild(getPackageName())) {
            if (nativeAd != null) {
                nativeAd.destroy();

                AdManager.getInstance(getApplicationContext()).loadAd(this, "banner");
                MobclickAgent.onEvent(this, "ad_request_download_sticker");
            }
        } else if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        String packageName = getPackageName();
        // Only two specific package names count starts. The static counter triggers the prime
        // dialog on exactly the 20th start when it has not been shown and the user is not prime,
        // then resets to 0.
        if("com.nice.photo.editor".equals(packageName) || "com.photo.collage.photo.grid".equals(packageName)) {
            PrimeDialogHelper.startCount++;
            if (PrimeDialogHelper.startCount == 20
                    && !PrimeDialogHelper.hasShown && !PrimeDialogHelper.isPrime) {
                PrimeDialogHelper.showPrimeDialog(this);
                PrimeDialogHelper.startCount = 0;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onPageStart("ShareActivity");
        MobclickAgent.onResume(this);

        // Either purchase flag hides the prime entry. Because this check runs on every resume, a
        // purchase made on another screen takes effect when the user returns here.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_remove_ad", false)
                || PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_prime_month", false)) {

            if (primeLayout != null) {
                primeLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("ShareActivity");
        MobclickAgent.onPause(this);
    }

    /**
     * Handle for the native ad loaded by the delayed runnables; it is null when no ad was loaded
     * and is destroyed in onDestroy.
     */
    NativeAd nativeAd;
    /**
     * This field is initialised along with the instance, so it is already set when onCreate draws
     * the interstitial chance from it.
     */
    private Random random = new Random();
}
