/* Stand-in for the ad service's native ad (see AdManager). */
package com.mix.ad;

public class NativeAd extends Ad {
}
