/* Stand-in for the ad service's listener (see AdManager): never called, since no ad is shown. */
package com.mix.ad;

public abstract class AdListener {

    public void onAdImpressed() {
    }

    public void onAdClicked(Ad ad) {
    }

    public void onAdClicked(NativeAd ad) {
    }

    public void onAdClick(NativeAd ad) {
    }
}
