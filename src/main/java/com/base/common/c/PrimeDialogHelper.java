package com.base.common.c;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.base.common.R;

/**
 * The dialog that offers the prime upgrade. startCount counts the starts of the screens that
 * show it; isPrime is only set by a purchase, which this build does not make.
 */
public final class PrimeDialogHelper {
    public static int startCount;
    public static boolean hasShown;
    public static boolean isPrime;

    /** Shows the offer once; its upgrade button opens the prime page ("show_prime_view"). */
    public static void showPrimeDialog(final Activity activity) {
        hasShown = true;
        new AlertDialog.Builder(activity)
                .setMessage(R.string.share_prime_message)
                .setPositiveButton(R.string.share_upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("show_prime_view"));
                    }
                })
                .setNegativeButton(R.string.share_later, null)
                .show();
    }
}
