/* Stand-in for the ad service's config fetcher (see com.mix.ad.AdManager): fetches nothing. */
package com.mix.ad.service;

import android.content.Context;

public final class MixAdIntentService {
    public static String configUrl;

    public static void start(Context context) {
    }
}
