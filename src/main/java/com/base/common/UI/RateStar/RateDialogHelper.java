/*
 * Shows a three-button dialog asking the user to rate the app and records in the default shared
 * preferences when it was shown. Rate opens the app's store listing by its package name. Later
 * only closes the dialog and stores nothing.
 */
package com.base.common.UI.RateStar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.base.common.R;

/**
 * The prompt to rate the app. Showing it stores "key_show_rate_star_dialog_time", which the
 * share screen's two-day check reads; "Never" sets "key_dont_show".
 */
public final class RateDialogHelper {

    public static void showRateDialog(final Activity activity) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // The time is stamped before the dialog opens, so a prompt closed without any tap still
        // counts as shown.
        pref.edit().putLong("key_show_rate_star_dialog_time", System.currentTimeMillis()).apply();
        new AlertDialog.Builder(activity)
                .setMessage(R.string.share_rate_message)
                .setPositiveButton(R.string.share_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The market scheme is served by an installed store app. When none handles
                        // it, startActivity throws ActivityNotFoundException, and the same intent
                        // is retried with the listing's https address.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName()));
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="
                                    + activity.getPackageName()));
                            activity.startActivity(intent);
                        }
                    }
                })
                .setNeutralButton(R.string.share_later, null)
                .setNegativeButton(R.string.share_rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // pref is the instance taken when the dialog opened. apply() writes the
                        // flag in the background without blocking the click.
                        pref.edit().putBoolean("key_dont_show", true).apply();
                    }
                })
                .show();
    }
}
