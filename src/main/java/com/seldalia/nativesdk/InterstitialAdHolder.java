/*
 * Holds one Google Mobile Ads interstitial together with the time it was created and whether it
 * has been shown. A log line is written when the holder is finalized.
 */
package com.seldalia.nativesdk;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.seldalia.nativesdk.utils.Util;

public final class InterstitialAdHolder {
    public final long createdTime;

    public InterstitialAd interstitialAd;

    public boolean shown;

    public InterstitialAdHolder() {
        this.createdTime = Util.timestamp();
        this.interstitialAd = null;
        this.shown = false;
        Util.randomName("it_");
    }

    @Override
    public final void finalize() throws Throwable {
        super.finalize();
        Util.log("PPInterstitialAd finalize");
    }

}
