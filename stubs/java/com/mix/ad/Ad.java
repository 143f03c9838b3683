/* Stand-in for the ad service's ad (see AdManager): never made, since no ad is ever shown. */
package com.mix.ad;

public class Ad {

    public void setAdListener(AdListener listener) {
    }

    public void destroy() {
    }

    public void release() {
    }
}
