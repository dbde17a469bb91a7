/*
 * Receives the result of an AdMob interstitial load. It stores a loaded ad in the shared
 * InterstitialAdHolder and reports ON_LOADED or ON_FAILED to the AdErrorListener.
 */
package com.seldalia.nativesdk;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.seldalia.nativesdk.admobext.exts.PPAdError;
import com.seldalia.nativesdk.utils.Util;

public final class InterstitialAdCallback extends InterstitialAdLoadCallback {

  public final InterstitialAdHolder holder;
  public final AdErrorListener callback;

  public InterstitialAdCallback(InterstitialAdHolder holder, AdErrorListener callback) {
    this.holder = holder;
    this.callback = callback;
  }

  @Override
  public void onAdFailedToLoad(LoadAdError loadAdError) {
    callback.onError(AdEventType.ON_FAILED, PPAdError.init(loadAdError));
  }

  @Override
  public void onAdLoaded(InterstitialAd interstitialAd) {
    // The ad is stored before the listener is told, so a listener that shows the ad on ON_LOADED
    // finds it in the holder.
    holder.interstitialAd = interstitialAd;
    Util.log("PPInterstitialAd load mediation: " +
        (holder.interstitialAd != null ? holder.interstitialAd
            .getResponseInfo().getMediationAdapterClassName() : null));
    callback.onError(AdEventType.ON_LOADED, PPAdError.noError());
  }
}
